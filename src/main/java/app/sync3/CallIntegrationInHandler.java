/*
 * Turns an incoming integration-call response into an IntegrationResponse, delivers it to the sink
 * under the command id, and then notifies the progress listener. A failed command carries only its
 * exception message and reads no payload. Otherwise bytesToRead bytes are read and converted to
 * text.
 */
package app.sync3;

import util.Serializer;

import com.ixlalix.operations.sync.thrift.SyncResponseCallIntegrationInCommandTO;

import java.io.IOException;

import app.db.StoreManager;
import app.model.IntegrationResponse;

import connection.SyncConnection;
import logging.SyncLogger;
import sync.AbstractReader;
import app.events.SyncProgressListener;
import syncapi.SyncSink;

public class CallIntegrationInHandler extends AbstractReader {
	
	private SyncSink resultSink;
	private SyncProgressListener callback;
	
	public CallIntegrationInHandler(SyncConnection conn, SyncLogger logger, StoreManager store, SyncSink sink, SyncProgressListener callback) {
		super(conn, logger, store);
		resultSink = sink;
		this.callback = callback;
	}

	public void handleCallIntegrationIn(SyncResponseCallIntegrationInCommandTO cmd, int bytesToRead) throws IOException {
		if (cmd != null) {
			new StringBuilder().append("IncomingIntegration response for cmdId=")
				.append(cmd.cmdid).append(" bytes to read: ").append(bytesToRead);
			
			if (cmd.failedWithException != null) {
				resultSink.deliverIntegrationResult(
					cmd.cmdid, 
					new IntegrationResponse(null, cmd.exceptionMessage)
				);
			} else {
				// readBytes consumes the payload that follows the command on the connection, so
				// the next command read starts after it.
				byte[] response = readBytes(bytesToRead);
				resultSink.deliverIntegrationResult(
					cmd.cmdid, 
					new IntegrationResponse(Serializer.toText(response), null)
				);
			}
			// The result is counted once per handled command, whichever way it ended.
			callback.onIntegrationResultReceived();
		}
	}
	
}
