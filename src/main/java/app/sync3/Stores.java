package app.sync3;

import app.cloud.CloudManager;
import app.db.ItemStore;
import app.db.BusinessObjectStore;
import app.db.StoreException;

/**
 * The stores the response handlers write, from the running CloudManager.
 */
class Stores {

    static ItemStore getItemStore() {
        return CloudManager.getInstance().getCloudSettings().getItemStore();
    }

    static BusinessObjectStore getMetricStore() {
        return CloudManager.getInstance().getCloudSettings().getBusinessObjectStore();
    }

    static void deleteItem(Integer applicationId, String bundleName) throws StoreException {
        CloudManager.getInstance().getCloudSettings().commitBundle(applicationId, bundleName);
    }
}
