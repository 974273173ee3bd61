package app.sync;

import app.cloud.CloudManager;
import app.db.BusinessObjectStore;
import app.db.ItemStore;
import app.db.ListStore;
import app.db.MetricStore;
import app.db.QueueStore;
import app.db.StoreException;

/**
 * The stores a sync reads and writes, from the running CloudManager.
 */
public class SyncStores {

    /** The error log. */
    public static ListStore getErrorLogStore() {
        return CloudManager.getInstance().getCloudSettings().getCounterStore();
    }

    public static ItemStore getBundleStore() {
        return CloudManager.getInstance().getCloudSettings().getItemStore();
    }

    public static QueueStore getQueueStore() {
        return CloudManager.getInstance().getCloudSettings().getDocumentStore();
    }

    /** The blob store. */
    public static BusinessObjectStore getBlobStore() {
        return CloudManager.getInstance().getCloudSettings().getBusinessObjectStore();
    }

    public static MetricStore getBusinessObjectStore() {
        return CloudManager.getInstance().getCloudSettings().getMetricStore();
    }

    public static void deleteItem(Integer applicationId, String bundleName) throws StoreException {
        CloudManager.getInstance().getCloudSettings().deleteItem(applicationId, bundleName);
    }
}
