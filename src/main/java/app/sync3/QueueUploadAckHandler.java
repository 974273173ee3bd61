/*
 * Handles the server's acknowledgement of an uploaded queue entry by deleting that entry, keyed by
 * the command id, from the queue store. A null command does nothing.
 */
package app.sync3;

import com.ixlalix.operations.sync.thrift.SyncResponseQueueUploadCommandTO;

import app.db.QueueStore;
import app.db.StoreException;
import app.db.StoreManager;
import connection.SyncConnection;
import logging.SyncLogger;
import sync.AbstractReader;

public class QueueUploadAckHandler extends AbstractReader {

	private final QueueStore queueStore;
	
	public QueueUploadAckHandler(SyncConnection conn, SyncLogger logger, StoreManager store) {
		super(conn, logger, store);
		queueStore = store.getQueueStore();
	}

	public void handleQueueUpload(SyncResponseQueueUploadCommandTO cmd) throws StoreException {
		if (cmd != null) {
			new StringBuilder().append("UploadQueueEntry ack for cmdId=").append(cmd.cmdid);
			// The delete runs inside the common transaction that the dispatcher begins before
			// calling this handler.
			queueStore.deleteEntry(cmd.cmdid);
		}
	}
	
}
