/*
 * Applies one bundle file command. ADD marks the file as added and then streams numDataBytes bytes
 * from the inherited connection into the bundle file store, chunk by chunk, passing the executable
 * flag with each write. DELETE only marks the file as removed. Other command types match no case
 * and do nothing.
 */
package app.sync3;

import connection.SyncConnection;
import app.db.FileStorage;
import app.db.StoreException;
import app.db.StoreManager;
import logging.SyncLogger;

import com.ixlalix.operations.sync.thrift.SyncResponseBundleCommandTO;

import java.io.IOException;

import sync.AbstractReader;

public class BundleFileHandler extends AbstractReader
{
    private final int chunkSize;
    private final FileStorage bundleFileStore;

    public BundleFileHandler(SyncConnection conn, SyncLogger logger, StoreManager db)
    {
        super(conn, logger, db);

        // Chunk upper bound. A 2500-byte file arrives as chunks of 1024, 1024 and 452 bytes.
        this.chunkSize = 1024;
        bundleFileStore = db.getBundleFileStore();
    }

    public void handleBundleFile(Integer applicationId, Integer numDataBytes, SyncResponseBundleCommandTO command) throws IOException, StoreException
    {
        int remainingBytes;
        switch (command.type)
        {
            case ADD:
                new StringBuilder().append("ADD bundleFile numDataBytes=").append(numDataBytes);
                remainingBytes = numDataBytes;

                // The file is marked as added before any bytes are written, so it is registered
                // even when numDataBytes is 0 and the loop body never runs.
                this.bundleFileStore.markAdded(applicationId, command.bundlename, command.bundleFileCommand.filename, command.bundleFileCommand.executable);
                while (remainingBytes > 0)
                {
                    byte[] chunkB = remainingBytes >= chunkSize ? new byte[chunkSize] : new byte[remainingBytes];
                    // A read can return fewer bytes than requested. Only numBytes are counted and
                    // written, and the loop continues until remainingBytes reaches 0.
                    int numBytes = connection.read(chunkB, 0, chunkB.length);
                    remainingBytes -= numBytes;

                    this.bundleFileStore.writeBytes(applicationId, command.bundlename, command.bundleFileCommand.filename, chunkB, numBytes, command.bundleFileCommand.executable);
                }
                break;

            case DELETE:
                this.bundleFileStore.markRemoved(applicationId, command.bundlename, command.bundleFileCommand.filename);
                break;
        }
    }
}
