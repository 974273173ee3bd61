package app.sync2;

import app.cloud.CloudManager;
import app.db.BusinessObjectStore;

/**
 * The stores SyncModule reads, from the running CloudManager.
 */
class StoreProvider {

    /** The blob store. */
    static BusinessObjectStore getBusinessObjectStore() {
        return CloudManager.getInstance().getCloudSettings().getBusinessObjectStore();
    }
}
