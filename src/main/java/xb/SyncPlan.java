/*
 * Describes one sync call. Each non-null part switches on one kind of work, and the is* methods
 * only test those parts, so one plan can ask for several kinds at once. Bundle sync and business
 * object sync are not stored; both follow from the sync type and the integration request.
 */
package xb;

import java.net.URL;
import java.util.List;

import app.blob.BlobRequest;
import app.cloud.CloudManager;
import app.sync.SyncOptions;

/**
 * What one sync call is to do: a sync type, or integration calls, blob requests or a queue upload.
 */
public class SyncPlan {
    private final SyncType syncType;
    private final SyncOptions options;
    private final IntegrationRequest integrationRequest;
    private final List<BlobRequest> blobRequests;
    private final QueueEntryRequest queueRequest;

    public SyncPlan(SyncType syncType, SyncOptions options, IntegrationRequest integrationRequest, List<BlobRequest> blobRequests, QueueEntryRequest queueRequest) {
        this.syncType = syncType;
        this.options = options;
        this.integrationRequest = integrationRequest;
        this.blobRequests = blobRequests;
        this.queueRequest = queueRequest;
    }

    public SyncType getSyncType() { return syncType; }

    public SyncOptions getOptions() { return options; }

    public IntegrationRequest getIntegrationRequest() { return integrationRequest; }

    public List<BlobRequest> getBlobRequests() { return blobRequests; }

    /**
     * Returns the queue upload request; isPushEnabled tests the same field.
     */
    public QueueEntryRequest getPushConfig() { return queueRequest; }

    public boolean isIntegrationSync() { return integrationRequest != null; }

    public boolean isBlobSync() { return blobRequests != null; }

    public boolean isPushEnabled() { return queueRequest != null; }

    /** Bundles come down only with a full sync. */
    public boolean isBundleSync() { return syncType == SyncType.FULL_SYNC; }

    /**
     * UPLOAD_ONLY with no integration request gives false. The same type with an integration
     * request that asks for new assignments gives true.
     */
    public boolean isBusinessObjectSync() {
        return syncType == SyncType.FULL_SYNC || (integrationRequest != null && integrationRequest.isSyncNewAssignments());
    }

    /** Read at each call, since the host changes after a failed connection. */
    public URL getServerUrl() { return CloudManager.getInstance().getSyncUrl(); }
}
