/*
 * Static accessors for the stores a sync uses. Each one resolves the store from CloudManager's
 * current cloud settings on every call instead of caching it, so a replaced settings object is
 * seen at once. commitBundle forwards to the same settings object and passes its StoreException
 * through.
 */
package app.sync;

import app.cloud.CloudManager;
import app.db.BlobStore;
import app.db.BundleStore;
import app.db.ErrorLogStore;
import app.db.BusinessObjectStore;
import app.db.QueueStore;
import app.db.StoreException;

/**
 * The stores a sync reads and writes, from the running CloudManager.
 */
public class SyncStores {

    /** The error log. */
    public static ErrorLogStore getErrorLogStore() {
        // The chain through getInstance and getCloudSettings has no null checks, so a null
        // settings object throws NullPointerException.
        return CloudManager.getInstance().getCloudSettings().getErrorLogStore();
    }

    public static BundleStore getBundleStore() {
        return CloudManager.getInstance().getCloudSettings().getBundleStore();
    }

    public static QueueStore getQueueStore() {
        return CloudManager.getInstance().getCloudSettings().getQueueStore();
    }

    /** The blob store. */
    public static BlobStore getBlobStore() {
        return CloudManager.getInstance().getCloudSettings().getBlobStore();
    }

    public static BusinessObjectStore getBusinessObjectStore() {
        return CloudManager.getInstance().getCloudSettings().getBusinessObjectStore();
    }

    public static void commitBundle(Integer applicationId, String bundleName) throws StoreException {
        CloudManager.getInstance().getCloudSettings().commitBundle(applicationId, bundleName);
    }
}
