package app.sync2;

import app.cloud.CloudManager;
import app.db.BlobStore;

/**
 * The stores SyncModule reads, from the running CloudManager.
 */
class StoreProvider {

    /** The blob store. */
    static BlobStore getBusinessObjectStore() {
        return CloudManager.getInstance().getCloudSettings().getBlobStore();
    }
}
