package app.sync;

import app.cloud.CloudManager;
import app.db.BlobStore;
import app.db.ItemStore;
import app.db.ErrorLogStore;
import app.db.BusinessObjectStore;
import app.db.QueueStore;

/**
 * The stores a sync request reads, from the running CloudManager.
 */
class LogStoreProvider {

    /** The error log. */
    static ErrorLogStore getOrCreate() {
        return CloudManager.getInstance().getCloudSettings().getErrorLogStore();
    }

    static ItemStore getBundleStore() {
        return CloudManager.getInstance().getCloudSettings().getItemStore();
    }

    static QueueStore getQueueStore() {
        return CloudManager.getInstance().getCloudSettings().getQueueStore();
    }

    /** The blob store. */
    static BlobStore getBlobStore() {
        return CloudManager.getInstance().getCloudSettings().getBlobStore();
    }

    static BusinessObjectStore getBusinessObjectStore() {
        return CloudManager.getInstance().getCloudSettings().getBusinessObjectStore();
    }
}
