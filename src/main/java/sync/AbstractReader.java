/*
 * Base for sync readers that share a connection, logger and store. readBytes gathers exactly the
 * requested number of bytes from the connection, one chunk at a time.
 */
package sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import connection.SyncConnection;
import logging.SyncLogger;
import app.db.StoreManager;

public abstract class AbstractReader {

    protected SyncConnection connection;
    protected SyncLogger logger;
    protected StoreManager store;
    /**
     * Reused scratch space for chunks of 8192 bytes or more; a smaller remainder gets a fresh
     * array of exactly its size, so no read asks for more than is still owed.
     */
    private final byte[] buffer = new byte[8192];

    public AbstractReader(SyncConnection connection, SyncLogger logger, StoreManager store) {
        this.connection = connection;
        this.logger = logger;
        this.store = store;
    }

    public byte[] readBytes(int length) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            int blockToRead = length;
            while (blockToRead > 0) {
                final byte[] buffer;
                if (blockToRead < this.buffer.length)
                    buffer = new byte[blockToRead];
                else
                    buffer = this.buffer;
                // A read may return fewer bytes than asked, so the loop runs until the remaining
                // count reaches zero; for 10000 bytes with full reads, 8192 and then 1808 are
                // read.
                int read = connection.read(buffer, 0, buffer.length);
                outputStream.write(buffer, 0, read);
                blockToRead -= read;
            }
            return outputStream.toByteArray();
        } finally {
            outputStream.close();
        }
    }

}
