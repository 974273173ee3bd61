/*
 * Writes one sync request as a stream of command frames, and performSync sets their order. It
 * sends an optional start-upload frame, device info, stored error records, the bundle and
 * business-object acks, and optional scan-time metadata. After that it sends exactly one kind of
 * payload: integration calls, blob requests, queue entries chosen by push filters, or queue
 * entries chosen by sync type. Frames go out through the inherited logger, and any frame that sets
 * numDataBytes is followed at once by that many raw bytes on the connection. The stores are
 * fetched once in the constructor, and lastError records the last error frame written, for callers
 * of getLastError.
 */
package app.sync;

import com.ixlalix.operations.sync.thrift.BlobPathEntryTimestampTO;
import com.ixlalix.operations.sync.thrift.MobilePlatformTypeTO;
import com.ixlalix.operations.sync.thrift.MonitoringOperationsTO;
import com.ixlalix.operations.sync.thrift.SyncRequestBundleAckCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestBusinessObjectAckCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestCallIntegrationInCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestDeviceInfoCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestDownloadBlobCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestDownloadBlobsCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestErrorSeverityTO;
import com.ixlalix.operations.sync.thrift.SyncRequestErrorUploadCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestMetadataUploadCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestQueueUploadCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestStartUploadCommandTO;
import com.ixlalix.operations.sync.thrift.SyncRequestUploadBlobCommandTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import app.cloud.CloudManager;

import app.db.BlobStore;
import app.db.BundleStore;
import app.db.ErrorLogStore;
import app.db.BusinessObjectStore;
import app.db.QueueStore;
import app.db.StoreException;

import app.model.BlobEntry;
import app.model.BlobMetadataRecord;
import app.model.CleanupScope;
import app.model.IntegrationCall;
import app.model.LogAction;
import app.model.LogRecord;
import app.model.LogLevel;
import app.model.QueueEntry;

import connection.SyncConnection;
import util.BlobUtils;
import logging.SyncLogger;
import app.settings.DeviceInfoProvider;

import sync.AbstractReader;

import app.blob.BlobRequest;
import xb.QueueEntryFilter;
import xb.SyncPlan;
import app.events.SyncProgressListener;

/**
 * Writes one sync request as a sequence of SyncRequestCommandTO frames through the logger. Frames with
 * a payload are followed by their raw bytes on the connection, and the request ends with an end-of-request
 * frame.
 */
public class SyncRequestProcessor extends AbstractReader {

    private final CloudManager context;
    private final SyncPlan syncPlan;
    private final DeviceInfoProvider deviceInfoProvider;
    private final ErrorLogStore errorStore;
    private final BundleStore bundleStore;
    private final QueueStore queueStore;
    private final BlobStore blobStore;
    private final BusinessObjectStore businessObjectStore;
    private final String className = SyncRequestProcessor.class.getSimpleName();
    /**
     * Holds the records most recently listed by writeErrors. Each call replaces the list, even
     * when the new list is empty.
     */
    private List<LogRecord> pendingErrors;
    /**
     * Receives one callback per uploaded blob, error record, integration call or queue entry, each
     * sent only after its frame and any raw bytes are written.
     */
    private SyncProgressListener listener;
    /**
     * Checked together with the plan's integration flag in performSync. When both are true,
     * integration calls replace every blob and queue frame in the request.
     */
    private final boolean integrationEnabled;
    /**
     * Sent in both acks and used to pick queue entries when no filters apply. The CURRENTUSER
     * cleanup scope swaps it for null in the queue query.
     */
    private final Set<Integer> applicationIds;
    /**
     * Assigned only inside writeErrors, after each error frame is written.
     */
    private LogRecord lastError;

    public SyncRequestProcessor(CloudManager context, SyncPlan syncPlan, SyncConnection connection, SyncLogger logger, SyncProgressListener listener, boolean integrationEnabled, Set<Integer> applicationIds) {
        super(connection, logger, context.getCloudSettings());
        this.context = context;
        this.syncPlan = syncPlan;
        // The login state serves as the source of device identity and of every fallback limit when
        // the plan's options leave a value unset.
        this.deviceInfoProvider = context.getLoginState();
        this.errorStore = SyncStores.getErrorLogStore();
        this.bundleStore = SyncStores.getBundleStore();
        this.queueStore = SyncStores.getQueueStore();
        this.blobStore = SyncStores.getBlobStore();
        this.businessObjectStore = SyncStores.getBusinessObjectStore();
        this.listener = listener;
        this.integrationEnabled = integrationEnabled;
        this.applicationIds = applicationIds;
    }

    /**
     * Always writes both acks together in a single frame, even when both flags are false. The
     * stores' current sync timestamps and the application ids are sent either way, and the flags
     * only mark whether each kind of sync is wanted.
     */
    private void writeBundleAcks(boolean doBundleSync, boolean doBusinessObjectSync, Set<Integer> applicationIds) throws IOException, StoreException {
        SyncRequestBundleAckCommandTO bundleAck = new SyncRequestBundleAckCommandTO.Builder()
                .bundleSyncTimestamps(bundleStore.getSyncTimestamps())
                .syncApplications(applicationIds)
                .doBundleSync(doBundleSync)
                .build();
        SyncRequestBusinessObjectAckCommandTO businessObjectAck = new SyncRequestBusinessObjectAckCommandTO.Builder()
                .businessObjectSyncTimestamps(businessObjectStore.getSyncTimestamps())
                .syncApplications(applicationIds)
                .doBusinessObjectSync(doBusinessObjectSync)
                .build();
        SyncRequestCommandTO requestCommand = new SyncRequestCommandTO.Builder()
                .bundleAck(bundleAck)
                .businessObjectAck(businessObjectAck)
                .build();
        requestCommand.write(logger);
    }

    /**
     * Expresses a delete as an upload command with deleteEntry set to true. It carries the blob's
     * identity but no mime type, metadata or ttl.
     */
    private void writeBlobDelete(BlobRequest blobRequest) throws IOException {
        SyncRequestUploadBlobCommandTO blobCommand = new SyncRequestUploadBlobCommandTO.Builder()
                .applicationid(blobRequest.getApplicationId())
                .cmdid(blobRequest.getCmdId())
                .containerName(blobRequest.getContainerName())
                .path(blobRequest.getPath())
                .filename(blobRequest.getFilename())
                .deleteEntry(true)
                .build();
        // A delete carries no payload, so the count is 0 and nothing is written to the connection.
        SyncRequestCommandTO requestCommand = new SyncRequestCommandTO.Builder()
                .blobUpload(blobCommand)
                .numDataBytes(0)
                .build();
        requestCommand.write(logger);
        new StringBuilder().append("blobStorageDeleteEntry cmdId=").append(blobRequest.getCmdId()).append(", containername=")
                .append(blobRequest.getContainerName()).append(", path=").append(blobRequest.getPath()).append(", filename=")
                .append(blobRequest.getFilename());
    }

    /**
     * Reports the files already held locally under one container and path, so the frame lists what
     * exists rather than naming a single file.
     */
    private void writeBlobDownloadPaths(BlobRequest blobRequest) throws IOException, StoreException {
        Integer applicationid = blobRequest.getApplicationId();
        String containerName = blobRequest.getContainerName();
        String path = blobRequest.getPath();
        List<BlobEntry> blobEntries = SyncStores.getBlobStore().listBlobs(applicationid, containerName, path);
        List<BlobPathEntryTimestampTO> existingBlobPathEntryTimestamps = new ArrayList<BlobPathEntryTimestampTO>();
        for (BlobEntry entry : blobEntries) {
            Long timestamp = entry.getLocalTimestamp();
            // Only entries with a positive local timestamp are reported. For example, entries with
            // timestamps null, 0 and 1500 produce a list holding just the 1500 entry.
            if (timestamp != null && timestamp.longValue() > 0) {
                BlobPathEntryTimestampTO pathFile = new BlobPathEntryTimestampTO.Builder()
                        .path(entry.getPath())
                        .filename(entry.getFilename())
                        .localTimestamp(entry.getLocalTimestamp())
                        .build();
                existingBlobPathEntryTimestamps.add(pathFile);
            }
        }
        // The frame is written even when no entry qualifies, with an empty list of existing
        // timestamps.
        SyncRequestDownloadBlobsCommandTO downloadBlobsCommand = new SyncRequestDownloadBlobsCommandTO.Builder()
                .applicationid(blobRequest.getApplicationId())
                .cmdid(blobRequest.getCmdId())
                .containerName(blobRequest.getContainerName())
                .path(blobRequest.getPath())
                .existingBlobPathEntryTimestamps(existingBlobPathEntryTimestamps)
                .build();
        // This frame sets no numDataBytes, so nothing follows it on the connection.
        SyncRequestCommandTO requestCommand = new SyncRequestCommandTO.Builder()
                .blobsDownload(downloadBlobsCommand)
                .build();
        requestCommand.write(logger);
        new StringBuilder().append("added blobDownloadPathRequest cmdId=").append(blobRequest.getCmdId())
                .append(", containername=").append(blobRequest.getContainerName()).append(", path=").append(blobRequest.getPath())
                .append(", applicationId=").append(blobRequest.getApplicationId());
    }

    /**
     * Asks for one named file, sending along the timestamp the blob store holds for it.
     */
    private void writeBlobDownload(BlobRequest blobRequest) throws IOException, StoreException {
        Long localTimestamp = blobStore.getBlobTimestamp(blobRequest.getApplicationId(), blobRequest.getContainerName(), blobRequest.getPath(), blobRequest.getFilename());
        SyncRequestDownloadBlobCommandTO checkTimestampCommand = new SyncRequestDownloadBlobCommandTO.Builder()
                .applicationid(blobRequest.getApplicationId())
                .cmdid(blobRequest.getCmdId())
                .containerName(blobRequest.getContainerName())
                .path(blobRequest.getPath())
                .filename(blobRequest.getFilename())
                .localTimestamp(localTimestamp)
                .build();
        SyncRequestCommandTO requestCommand = new SyncRequestCommandTO.Builder()
                .blobDownload(checkTimestampCommand)
                .build();
        requestCommand.write(logger);
        new StringBuilder().append("added blobDownloadRequest cmdId=").append(blobRequest.getCmdId()).append(", containername=")
                .append(blobRequest.getContainerName()).append(", path=").append(blobRequest.getPath()).append(", filename=")
                .append(blobRequest.getFilename());
    }

    private void writeBlobUpload(BlobRequest blobRequest) throws IOException, StoreException {
        Integer cmdid = blobRequest.getCmdId();
        Integer applicationid = blobRequest.getApplicationId();
        String containerName = blobRequest.getContainerName();
        String path = blobRequest.getPath();
        String filename = blobRequest.getFilename();
        // Despite its name, this flag is true whenever the request carries its own upload data. In
        // that case the mime type, metadata, ttl and bytes all come from the request, and the
        // bytes are loaded by BlobUtils from either the inline data or the data path. Otherwise
        // the same values are read from the blob store.
        boolean isCompressed = blobRequest.hasUploadData();
        String mimeType = null;
        Map<String, String> metadata = null;
        Integer ttl = null;
        byte[] blob = null;

        if (isCompressed) {
            mimeType = blobRequest.getMimeType();
            metadata = blobRequest.getMetadata();
            ttl = blobRequest.getTtl();
            blob = BlobUtils.loadData(blobRequest.getData(), blobRequest.getDataPath());
        } else {
            BlobMetadataRecord record = blobStore.getBlobMetadata(applicationid, containerName, path, filename);
            // When the store has no metadata record, mime type, metadata and ttl stay null and are
            // passed to the builder as null. The file bytes are still read.
            if (record != null) {
                mimeType = record.getMimeType();
                metadata = record.getMetadata();
                ttl = record.getTtl();
            }
            blob = blobStore.readFile(applicationid, containerName, path, filename);
        }
        SyncRequestUploadBlobCommandTO blobStorageUploadEntryCommand = new SyncRequestUploadBlobCommandTO.Builder()
                .cmdid(cmdid).
                applicationid(applicationid)
                .containerName(containerName)
                .path(path)
                .filename(filename)
                .deleteEntry(false)
                .mimeType(mimeType)
                .metadata(metadata)
                .ttl(ttl)
                .build();
        // A missing or empty blob is not sent: a warning is logged and the store record with this
        // cmdId is removed. A zero-length upload frame is never written.
        if (blob == null || blob.length == 0) {
            SyncStores
                    .getErrorLogStore()
                    .insert(blobRequest.getApplicationId(), System.currentTimeMillis(), (short) 0, null, null,
                            "Cannot add blob storage entry upload for containername=" + blobRequest.getContainerName()
                                    + ", path=" + blobRequest.getPath() + ", filename=" + blobRequest.getFilename()
                                    + " - No data exists to upload.",
                            LogLevel.WARNING, LogAction.EXECUTE);
            // The error record is inserted before the request is removed, and nothing is written
            // to the connection on this path.
            blobStore.removeBlobRequest(blobRequest.getCmdId());
            return;
        }
        // numDataBytes announces the exact length of the raw bytes written to the connection right after
        // this frame. The header must go first, and the two counts must match, or the stream goes
        // out of step.
        SyncRequestCommandTO requestCommand = new SyncRequestCommandTO.Builder()
                .blobUpload(blobStorageUploadEntryCommand)
                .numDataBytes(blob.length)
                .build();
        requestCommand.write(logger);
        connection.write(blob, 0, blob.length);
        // The listener is called only after both the header and the raw bytes have gone out.
        listener.onBlobUploaded();
        new StringBuilder().append("added blobUploadRequest cmdId=").append(blobRequest.getCmdId()).append(", containername=")
                .append(blobRequest.getContainerName()).append(", path=").append(blobRequest.getPath()).append(", filename=")
                .append(blobRequest.getFilename());
    }

    /**
     * The platform type is fixed to Android. The package name is read through
     * CloudManager.getInstance() rather than through the context passed to the constructor.
     */
    private void writeDeviceInfo() throws IOException {
        SyncRequestDeviceInfoCommandTO deviceInfoCommand = new SyncRequestDeviceInfoCommandTO.Builder()
                .clientVersion("1.1.4")
                .deviceId(deviceInfoProvider.getDeviceId())
                .deviceInfo(deviceInfoProvider.getDeviceInfo())
                .firebaseToken(deviceInfoProvider.getFirebaseToken())
                .platformType(MobilePlatformTypeTO.ANDROID)
                .containerVersion("2.1.2")
                .containerPackagename(CloudManager.getInstance().getActivity().getPackageName())
                .build();
        SyncRequestCommandTO requestCommand = new SyncRequestCommandTO.Builder()
                .deviceInfo(deviceInfoCommand)
                .build();
        requestCommand.write(logger);
    }

    /**
     * performSync writes this frame last, after every other frame. If an earlier step throws, the
     * exception propagates and this frame is not written.
     */
    private void writeEndOfRequest() throws IOException {
        SyncRequestCommandTO requestCommand = new SyncRequestCommandTO.Builder()
                .endOfRequest(true)
                .build();
        requestCommand.write(logger);
    }

    /**
     * Writes stored error records, one frame per record, up to a resolved maximum count.
     */
    private void writeErrors() throws IOException, StoreException {
        SyncOptions syncOptions = syncPlan.getOptions();
        Integer maxErrors = null;
        if (syncOptions != null) {
            maxErrors = syncOptions.getMaxErrors();
        }
        // The limit comes from the plan's options when they set one, and from the device setting
        // otherwise. For example, options with maxErrors 20 give 20, while null options or a null
        // value fall back to the provider.
        if (maxErrors == null) {
            maxErrors = deviceInfoProvider.getMaxErrors();
        }
        pendingErrors = errorStore.listErrors(null, maxErrors);
        for (LogRecord error : pendingErrors) {
            SyncRequestErrorUploadCommandTO errorUploadCommand = new SyncRequestErrorUploadCommandTO.Builder()
                    .applicationid(error.getApplicationId())
                    .otherkey(error.getOtherKey())
                    .additonal(error.getAdditional())
                    .stacktrace(error.getStacktrace())
                    .severity(SyncRequestErrorSeverityTO.findByValue(error.getLevel().value))
                    .operation(MonitoringOperationsTO.findByValue(error.getOperation().value))
                    .build();
            SyncRequestCommandTO requestCommand = new SyncRequestCommandTO.Builder()
                    .clientError(errorUploadCommand)
                    .build();
            requestCommand.write(logger);
            // lastError is set after the write succeeds. If a write throws midway through the
            // list, lastError still points to the last record fully written.
            lastError = error;
            listener.onErrorUploaded();
        }
    }

    /**
     * Frames each planned integration call as a header whose numDataBytes equals its data length,
     * followed by the data itself. A null call list writes nothing.
     */
    private void writeIntegrationCalls() throws IOException {
        List<IntegrationCall> integrationCalls = syncPlan.getIntegrationRequest().getCalls();
        if (integrationCalls != null) {
            for (IntegrationCall integrationCall : integrationCalls) {
                SyncRequestCallIntegrationInCommandTO integrationCallCommand = new SyncRequestCallIntegrationInCommandTO.Builder()
                        .applicationid(integrationCall.getApplicationId())
                        .thingid(integrationCall.getThingId())
                        .cmdid(integrationCall.getCmdId())
                        .integrationInName(integrationCall.getIntegrationInName())
                        .parameters(integrationCall.getParameters())
                        .headers(integrationCall.getHeaders())
                        .build();
                SyncRequestCommandTO requestCommand = new SyncRequestCommandTO.Builder()
                        .callIntegrationIn(integrationCallCommand)
                        .numDataBytes(integrationCall.getData().length)
                        .build();
                requestCommand.write(logger);
                // These raw bytes must follow their own header immediately, before the next call's
                // header, so the receiver can split the stream by the announced counts.
                connection.write(integrationCall.getData(), 0, integrationCall.getData().length);
                listener.onIntegrationCallUploaded();
            }
        }
    }

    private void writeMetadata() throws IOException {
        Long minBarcodeScanTimestamp = deviceInfoProvider.getFirstSeen();
        Long maxBarcodeScanTimestamp = deviceInfoProvider.getLastSeen();
        // Long.MAX_VALUE as first-seen and 0 as last-seen are treated as unset, and the frame is
        // sent only when neither applies. For example, first-seen 1000 and last-seen 2000 send a
        // frame, while a last-seen of 0 sends nothing.
        if (minBarcodeScanTimestamp != Long.MAX_VALUE && maxBarcodeScanTimestamp != 0) {
            SyncRequestMetadataUploadCommandTO metadata = new SyncRequestMetadataUploadCommandTO.Builder()
                    .minBarcodeScanTimestamp(minBarcodeScanTimestamp)
                    .maxBarcodeScanTimestamp(maxBarcodeScanTimestamp)
                    .build();
            SyncRequestCommandTO requestCommand = new SyncRequestCommandTO.Builder()
                    .metadata(metadata)
                    .build();
            requestCommand.write(logger);
        }
    }

    /**
     * With filters, each filter is queried with its own limit, and the applicationIds and
     * maxQueueEntryUploads arguments are not used.
     */
    private void writeQueueUploads(List<QueueEntryFilter> queueEntryFilters, Set<Integer> applicationIds, Integer maxQueueEntryUploads) throws IOException, StoreException {
        if (queueEntryFilters != null) {
            // cmd ids already written, so that entries matched by several filters are sent once
            Stack<Integer> uploadedCmdIds = new Stack<Integer>();
            for (QueueEntryFilter queueEntryFilter : queueEntryFilters) {
                List<QueueEntry> queueEntries = queueStore.queryEntries(queueEntryFilter.getApplicationId(),
                        queueEntryFilter.getQueueName(), queueEntryFilter.getThingId(), queueEntryFilter.getEntryKey(),
                        queueEntryFilter.getPartitionKey(), queueEntryFilter.getType(), queueEntryFilter.getLimit());
                for (QueueEntry queueEntry : queueEntries) {
                    // The lookup in uploadedCmdIds is a linear scan. For example, if filter A
                    // yields cmdIds 5 and 7 and filter B yields 7 and 9, the frames written are 5,
                    // 7 and 9, and 7 goes out only once.
                    if (uploadedCmdIds.contains(queueEntry.getCmdId())) {
                        new StringBuilder()
                                .append("Filtering QueueUploadEntry on upload which was already uploaded by another "
                                        + "filter: cmdId=").append(queueEntry.getCmdId());
                    } else {
                        // The cmdId is recorded only after writeQueueEntry returns. If the write
                        // throws, the exception ends the method before any record is made.
                        writeQueueEntry(queueEntry);
                        uploadedCmdIds.push(queueEntry.getCmdId());
                    }
                }
            }
        } else {
            // Without filters, the store chooses the entries by application ids and limit. The
            // limit is only used on this path.
            List<QueueEntry> queueEntries = queueStore.queryByApplicationIds(applicationIds, maxQueueEntryUploads);
            for (QueueEntry queueEntry : queueEntries) {
                writeQueueEntry(queueEntry);
            }
        }
    }

    /**
     * Uses the timeout from the options when set, and the device setting otherwise. A timeout of 0
     * or less means no start frame is written at all. For example, null options with a device
     * value of 30 send a frame with 30, and a device value of 0 sends none.
     */
    private void writeStartUpload(SyncOptions syncOptions) throws IOException {
        Integer syncTimeout = null;
        if (syncOptions != null) {
            syncTimeout = syncOptions.getConnectionTimeoutSeconds();
        }
        if (syncTimeout == null) {
            syncTimeout = deviceInfoProvider.getSyncConnectionTimeoutSeconds();
        }

        if (syncTimeout.intValue() > 0) {
            SyncRequestStartUploadCommandTO startUpload = new SyncRequestStartUploadCommandTO.Builder()
                    .syncConnectionTimeoutSeconds(syncTimeout)
                    .build();
            SyncRequestCommandTO requestCommand = new SyncRequestCommandTO.Builder()
                    .start(startUpload)
                    .build();
            requestCommand.write(logger);
        }
    }

    /**
     * Resolves the upload limit from the options first and the device setting second. It is used only
     * when selecting queue entries for upload.
     */
    private Integer resolveMaxQueueEntryUploads(SyncOptions syncOptions) {
        Integer maxQueueEntryUploads = null;
        if (syncOptions != null) {
            maxQueueEntryUploads = syncOptions.getMaxNumQueueEntryUploads();
        }
        if (maxQueueEntryUploads == null) {
            maxQueueEntryUploads = deviceInfoProvider.getMaxNumQueueEntryUploads();
        }
        return maxQueueEntryUploads;
    }

    /**
     * Writes the queue entry's header with numDataBytes equal to the length of its data, then
     * writes that data on the connection, then notifies the listener.
     */
    private void writeQueueEntry(QueueEntry queueEntry) throws IOException {
        SyncRequestQueueUploadCommandTO queueUploadEntry = new SyncRequestQueueUploadCommandTO.Builder()
                .applicationid(queueEntry.getApplicationId())
                .thingid(queueEntry.getThingId())
                .queueName(queueEntry.getQueueName())
                .entryKey(queueEntry.getEntryKey())
                .cmdid(queueEntry.getCmdId())
                .partitionKey(queueEntry.getPartitionKey())
                .type(queueEntry.getType())
                .build();
        SyncRequestCommandTO requestCommand = new SyncRequestCommandTO.Builder()
                .queueUpload(queueUploadEntry)
                .numDataBytes(queueEntry.getData().length)
                .build();
        requestCommand.write(logger);
        // The data is written straight after its header. Any other frame placed between them would
        // break the length count announced in the header.
        connection.write(queueEntry.getData(), 0, queueEntry.getData().length);
        listener.onQueueEntryUploaded();
        new StringBuilder().append("UploadQueueEntry cmdId=").append(queueEntry.getCmdId()).append(", queuename=")
                .append(queueEntry.getQueueName()).append(" dataSize=").append(queueEntry.getData().length);
    }

    /**
     * The frames before the branch are written on every call, in the order shown. Only one branch
     * below adds payload frames, and the end-of-request frame closes each call that returns
     * normally.
     */
    public void performSync() throws IOException, StoreException {
        writeStartUpload(syncPlan.getOptions());
        writeDeviceInfo();
        writeErrors();
        writeBundleAcks(syncPlan.isBundleSync(), syncPlan.isBusinessObjectSync(), applicationIds);
        writeMetadata();
        // Integration takes priority over everything else: when it applies, no blob or queue
        // frames are written in this request, even if the plan also asks for them.
        if (syncPlan.isIntegrationSync() && integrationEnabled) {
            writeIntegrationCalls();
        } else {
            // Blob sync in turn takes priority over push and over sync-type queue uploads.
            if (syncPlan.isBlobSync()) {
                List<BlobRequest> blobRequests = syncPlan.getBlobRequests();
                // A null or empty request list writes nothing here. Operation values other than
                // the four cases listed below also write nothing.
                if (blobRequests != null && blobRequests.size() > 0) {
                    for (BlobRequest blobRequest : blobRequests) {
                        switch (blobRequest.getOperation()) {
                            case DOWNLOAD:
                                writeBlobDownload(blobRequest);
                                break;
                            case UPLOAD:
                                writeBlobUpload(blobRequest);
                                break;
                            case DELETE:
                                writeBlobDelete(blobRequest);
                                break;
                            case DOWNLOAD_PATH:
                                writeBlobDownloadPaths(blobRequest);
                                break;
                        }
                    }
                }
            } else if (syncPlan.isPushEnabled()) {
                Integer maxQueueEntryUploads = resolveMaxQueueEntryUploads(syncPlan.getOptions());
                writeQueueUploads(syncPlan.getPushConfig().getFilters(), applicationIds, maxQueueEntryUploads);
            } else if (syncPlan.getSyncType() != null) {
                switch (syncPlan.getSyncType()) {
                    case FULL_SYNC:
                    case UPLOAD_ONLY:
                    case UPLOAD_QUEUE_ENTRIES_ONLY:
                        SyncOptions syncOptions = syncPlan.getOptions();
                        Integer maxQueueEntryUploads = resolveMaxQueueEntryUploads(syncOptions);
                        // With cleanup scope CURRENTUSER, queryByApplicationIds gets null instead of the
                        // configured application ids. Missing options count as not CURRENTUSER.
                        if (syncOptions == null || syncOptions.getScope() != CleanupScope.CURRENTUSER) {
                            writeQueueUploads(null, applicationIds, maxQueueEntryUploads);
                        } else {
                            writeQueueUploads(null, null, maxQueueEntryUploads);
                        }
                        break;
                }
            }
        }
        // This frame is reached on every path that does not throw, including paths that wrote no
        // payload frames.
        writeEndOfRequest();
    }

    /**
     * Returns the last record written by writeErrors, or null if none has been written yet. The
     * field is never reset, so if a later performSync writes no errors it keeps its value from an
     * earlier call.
     */
    public LogRecord getLastError() {
        return lastError;
    }
}
