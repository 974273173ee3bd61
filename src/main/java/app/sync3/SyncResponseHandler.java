/*
 * Reads sync response commands one at a time and routes each to the handler for whichever command
 * field is set, managing store transactions around them. Metadata, bundle and queue-upload
 * commands run in a common transaction that is committed at the end of handleResponse. Business
 * object meta and entry commands share a user transaction that spans 200 commands.
 * commitTimestamps writes the committed layer to the business object store.
 */
package app.sync3;

import com.ixlalix.operations.sync.thrift.SyncResponseCommandTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cloud.CloudManager;
import app.db.StoreException;
import model.BusinessObjectSyncTimestamp;
import app.model.LogAction;
import app.model.LogLevel;
import app.model.ValueFlags;

import connection.SyncConnection;
import util.QueryFilters;
import logging.SyncLogger;
import sync.AbstractReader;
import app.events.SyncProgressListener;
import syncapi.SyncSink;

/**
 * Reads one response command per handleResponse call and hands it to the matching handler.
 * Timestamps are kept in three layers: stored (loaded from the business object store), committed, and
 * pending (gathered inside the open user transaction).
 */
public class SyncResponseHandler extends AbstractReader {
	private final String tag = SyncResponseHandler.class.getSimpleName();

	private SyncResponseCommandTO response;
	/**
	 * Counts meta and entry commands across calls and decides where user transactions open and
	 * commit, so commands 1 to 200 share one transaction.
	 */
	private int batchCounter = 0;
	private boolean syncTriggered = false;
	
	private MetadataCommandHandler   metadataHandler;
	private BusinessObjectPoolMetaHandler metaHandler;
	private BusinessObjectHandler     entryHandler;
	private BundleHandler            bundleHandler;
	private QueueUploadAckHandler queueUploadHandler;
	private MessageCommandHandler messageHandler;
	private CallIntegrationInHandler      callIntegrationInHandler;
	private BlobUploadHandler        blobUploadHandler;
	private BlobDownloadHandler      blobDownloadHandler;
	
	/**
	 * Each layer nests pool id, then group id, then thing id, mapped to a timestamp.
	 */
	private final Map<Integer, Map<Integer, Map<Integer, Long>>> storedTimestamps;
	private final Map<Integer, Map<Integer, Map<Integer, Long>>> committedTimestamps;
	private final Map<Integer, Map<Integer, Map<Integer, Long>>> pendingTimestamps;
	private SyncProgressListener callback;
	
	public SyncResponseHandler(
			CloudManager cloudManager, 
			SyncConnection conn, 
			SyncLogger logger,
			SyncSink processingSink, 
			SyncProgressListener callback
		) throws StoreException {
		super(conn, logger, cloudManager.getCloudSettings());
		metadataHandler   = new MetadataCommandHandler(cloudManager, conn, logger);
		metaHandler       = new BusinessObjectPoolMetaHandler(conn, logger, store);
		entryHandler      = new BusinessObjectHandler(conn, logger, store);
		bundleHandler     = new BundleHandler(conn, logger, store, entryHandler, processingSink, callback);
		queueUploadHandler= new QueueUploadAckHandler(conn, logger, store);
		messageHandler = new MessageCommandHandler(conn, logger, store, processingSink);
		callIntegrationInHandler         = new CallIntegrationInHandler(conn, logger, store, processingSink, callback);
		blobUploadHandler = new BlobUploadHandler(conn, logger, store);
		blobDownloadHandler = new BlobDownloadHandler(conn, logger, store);
		
		// timestamp maps
		storedTimestamps = store.getBusinessObjectStore().getSyncTimestamps();
		committedTimestamps = new HashMap<>();
		pendingTimestamps = new HashMap<>();
		this.callback = callback;
	}

	/**
	 * Copies every pending timestamp into committed with an unconditional put, then empties
	 * pending. It runs after each user-transaction commit and at the start of commitTimestamps.
	 */
	private void moveTimestampsToCommitted() {
		for (Map.Entry<Integer, Map<Integer, Map<Integer, Long>>> poolEntry : pendingTimestamps.entrySet()) {
			Integer poolId = poolEntry.getKey();
			for (Map.Entry<Integer, Map<Integer, Long>> groupEntry : poolEntry.getValue().entrySet()) {
				Integer groupId = groupEntry.getKey();
				for (Map.Entry<Integer, Long> thingEntry : groupEntry.getValue().entrySet()) {
					Integer thingId = thingEntry.getKey();
					Long timestamp = thingEntry.getValue();
					QueryFilters.put(committedTimestamps, poolId, groupId, thingId, timestamp);
				}
			}
		}
		pendingTimestamps.clear();
	}

	/**
	 * The result of each putIfNewer check gates the next one: pending (only when workOnPending is
	 * set), then committed, then stored. Only if all pass is the value put into pending or
	 * committed. Otherwise a warning naming the application and key is logged, and the timestamp
	 * is not put.
	 */
	private void applyTimestamps(Integer appId, boolean workOnPending, List<BusinessObjectSyncTimestamp> syncTimestamps) {
		for (BusinessObjectSyncTimestamp syncTimestamp : syncTimestamps) {
			Integer poolId = syncTimestamp.getPoolId();
			Integer groupId = syncTimestamp.getGroupId();
			Integer thingId = syncTimestamp.getThingId();
			Long  timestamp = syncTimestamp.getTimestamp();
			boolean success = true;
			if (workOnPending)
				success = QueryFilters.putIfNewer(pendingTimestamps, poolId, groupId, thingId, timestamp);
			if (success)
				success = QueryFilters.putIfNewer(committedTimestamps, poolId, groupId, thingId, timestamp);
			if (success)
				success = QueryFilters.putIfNewer(storedTimestamps, poolId, groupId, thingId, timestamp);
			if (success)
				QueryFilters.put(
					workOnPending ? pendingTimestamps : committedTimestamps, 
					poolId, groupId, thingId, timestamp
				);
			else {
				CloudManager.getInstance().logError(
					ValueFlags.FLAG_THREE,
					null,
					null,
					"Invalid BusinessObjectSyncTimestamp received. Received BusinessObjectSyncTimestamp[applicationId="
					+appId+", poolId="+poolId+", groupId="+groupId+", thingIdAck="+thingId+", timestamp="+timestamp+
					"] is older than latest BusinessObjectSyncTimestamp.",
					LogLevel.WARNING,
					LogAction.EXECUTE
				);
			}
		}
	}

	/**
	 * Discards pending timestamps without moving them, so commitTimestamps never writes them.
	 */
	public void clearPendingTimestamps() {
		pendingTimestamps.clear();
	}

	/**
	 * Reads the last response from handleResponse, so at least one call must come first.
	 */
	public boolean isEndOfSync() {
		return response.endOfSync;
	}
	
	/**
	 * Set only when an end-of-sync response is read.
	 */
	public boolean isSyncTriggered() {
		return syncTriggered;
	}
	
	/**
	 * Moves pending into committed, then writes every committed entry. A timestamp of 0 deletes
	 * the stored row for that pool, group and thing, and any other value inserts it. Committed is
	 * not cleared, so a repeated call writes the same entries again.
	 */
	public void commitTimestamps() throws StoreException {
		moveTimestampsToCommitted();
		for (Map.Entry<Integer, Map<Integer, Map<Integer, Long>>> poolEntry : committedTimestamps.entrySet()) {
			Integer poolId = poolEntry.getKey();
			for (Map.Entry<Integer, Map<Integer, Long>> groupEntry : poolEntry.getValue().entrySet()) {
				Integer groupId = groupEntry.getKey();
				for (Map.Entry<Integer, Long> thingEntry : groupEntry.getValue().entrySet()) {
					Integer thingId = thingEntry.getKey();
					Long    timestamp = thingEntry.getValue();
					if (timestamp == 0)
						store.getBusinessObjectStore().deleteSyncTimestamp(poolId, groupId, thingId);
					else
						store.getBusinessObjectStore().insertSyncTimestamp(poolId, groupId, thingId, timestamp);
				}
			}
		}
	}
	
	/**
	 * Fields are tested in the order below, and a response with no command throws
	 * IllegalStateException.
	 */
	public void handleResponse() throws IOException, StoreException
	{
		new SyncResponseCommandTO.Builder().build();
		response = SyncResponseCommandTO.ADAPTER.read(connection);
		// End of sync returns before any handler, so no transaction is begun or committed.
		if (response.endOfSync) {
			syncTriggered = response.triggerSync;
			return;
			}

		if (response.metadataCommand != null) {
			store.beginCommonTransaction();
			metadataHandler.handleMetadata(response.metadataCommand);
		} else
		if (response.bundleCommand != null) {
			store.beginCommonTransaction();
			bundleHandler.handleBundle(response, response.bundleCommand);
		} else
		if (response.businessObjectMetaCommand != null) {
			// Post-increment tests the count before this command, so counter 0, 200, 400 and so on
			// opens a transaction.
			if (batchCounter++ % 200 == 0)
				store.beginUserTransaction();
			metaHandler.handlePoolMeta(response.application, response.businessObjectMetaCommand);
			// After the increment, only the 200th command of a batch commits (counter 199 becomes
			// 200). A partial batch stays open when this method returns.
			if (batchCounter % 200 == 0) {
				store.commitUserTransaction();
				moveTimestampsToCommitted();
			}
			return;
		} else 
		if (response.businessObjectEntryCommand != null) {
			if (batchCounter++ % 200 == 0)
				store.beginUserTransaction();
			entryHandler.handleEntry(
				response.application, 
				response.businessObjectEntryCommand.type, 
				response.numDataBytes, 
				response.businessObjectEntryCommand,
				callback
			);
			// The entry's own timestamp is recorded only when both timestamp and group id are
			// present, with thingidAck preferred over thingidEntry.
			List<BusinessObjectSyncTimestamp> syncTimestamps = new ArrayList<>();
			if (	response.businessObjectEntryCommand.timestamp != null &&
					response.businessObjectEntryCommand.groupid != null) {
				syncTimestamps.add(new BusinessObjectSyncTimestamp(
					response.businessObjectEntryCommand.poolId, 
					response.businessObjectEntryCommand.groupid, 
					response.businessObjectEntryCommand.thingidAck != null ? 
						response.businessObjectEntryCommand.thingidAck :
						response.businessObjectEntryCommand.thingidEntry,
					response.businessObjectEntryCommand.timestamp
				));
			}
			// Each nested entry adds a timestamp built from the entry's poolId, the outer key and
			// the inner key, in the same argument order as above.
			Map<Integer, Map<Integer, Long>> updateAckTimestamps = response.businessObjectEntryCommand.updateAckTimestamps;
			if (updateAckTimestamps != null) {
				for (Map.Entry<Integer, Map<Integer, Long>> poolEntry : updateAckTimestamps.entrySet()) {
					Integer poolId = poolEntry.getKey();
					for (Map.Entry<Integer, Long> grpEntry : poolEntry.getValue().entrySet()) {
						Integer groupId = grpEntry.getKey();
						Long    timestamp = grpEntry.getValue();
						syncTimestamps.add(new BusinessObjectSyncTimestamp(response.businessObjectEntryCommand.poolId, poolId, groupId, timestamp));
					}
				}
			}
			// These go to pending because they belong to the open user transaction.
			applyTimestamps(response.application, true, syncTimestamps);
			if (batchCounter % 200 == 0) {
				store.commitUserTransaction();
				moveTimestampsToCommitted();
			}
			return;
		} else
		if (response.queueUploadCommand != null) {
			store.beginCommonTransaction();
			queueUploadHandler.handleQueueUpload(response.queueUploadCommand);		
		} else
		if (response.messageCommand != null) {
			// Message, integration and blob commands return without beginning or committing any
			// transaction.
			messageHandler.handleMessage(response.messageCommand);
			return;
		} else
		if (response.callIntegrationInCommand != null) {
			callIntegrationInHandler.handleCallIntegrationIn(response.callIntegrationInCommand, response.numDataBytes);
			return;
		} else
		if (response.blobUploadCommand != null) {
			blobUploadHandler.handleBlobUpload(response, response.blobUploadCommand);
			return;
		} else
		if (response.blobDownloadCommand != null) {
			blobDownloadHandler.handleBlobDownload(response, response.blobDownloadCommand, callback);
			return;
		} else {
			throw new IllegalStateException("No command in SyncResponseCommandTO.");
		}
		// Reached only by the metadata, bundle and queue-upload branches, which commits the common
		// transaction each of them began.
		store.commitCommonTransaction();
	}

}
