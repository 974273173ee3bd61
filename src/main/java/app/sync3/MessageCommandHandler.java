/*
 * Converts a server message command into a LogEntry and records it on the sink, mapping the
 * severity value through LogLevel.fromValue and passing the text and monitoring fields unchanged.
 */
package app.sync3;

import com.ixlalix.operations.sync.thrift.SyncResponseMessageCommandTO;

import app.db.StoreManager;
import app.model.LogLevel;
import connection.SyncConnection;
import logging.SyncLogger;
import sync.AbstractReader;
import syncapi.LogEntry;
import syncapi.SyncSink;

public class MessageCommandHandler extends AbstractReader {

	private SyncSink logSink;
	
	public MessageCommandHandler(SyncConnection conn, SyncLogger logger, StoreManager store, SyncSink sink) {
		super(conn, logger, store);
		logSink = sink;
	}

	public void handleMessage(SyncResponseMessageCommandTO cmd) {
		// A null sink or a null command is ignored silently and nothing is logged.
		if (logSink != null && cmd != null) {
			cmd.toString(); // result is discarded
			logSink.recordLog(new LogEntry(
				LogLevel.fromValue(cmd.severity.value),
				cmd.text,
				cmd.monitoringObject,
				cmd.monitoringOperation,
				cmd.monitoringTimestamp,
				cmd.technicaldetails
			));
		}
	}
	
}
