/*
 * Decorates the connection's protocol. Each write goes on to the connection, and writeStructBegin
 * first logs the struct name at verbose under the tag SyncLogger.
 */
package logging;

import android.util.Log;

import com.microsoft.thrifty.protocol.DecoratingProtocol;

import connection.SyncConnection;

import java.io.IOException;

/**
 * Writes the request frames through to the connection and logs the name of each struct written.
 */
public class SyncLogger extends DecoratingProtocol {

    public SyncLogger(SyncConnection connection) {
        super(connection);
    }

    @Override
    public void writeStructBegin(String structName) throws IOException {
        // The name is logged before the write, so it appears even when writing throws.
        Log.v("SyncLogger", structName);
        super.writeStructBegin(structName);
    }
}
