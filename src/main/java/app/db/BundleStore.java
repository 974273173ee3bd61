package app.db;

import java.util.List;
import java.util.Map;

import app.model.BundleConfiguration;
import app.model.BundleType;
import app.model.ConfigValue;
import app.model.FlowBundle;
import app.model.BundleRecord;
import app.model.Listener;
import app.model.ListenerEntry;
import app.model.TargetTrigger;

/**
 * Returned by StoreManager.getBundleStore. Holds bundle records keyed by application id and bundle
 * id.
 */
public interface BundleStore extends Store {

   BundleRecord getBundle(Integer applicationId, String bundleId) throws StoreException;

   BundleConfiguration getConfiguration(Integer applicationId, String bundleId) throws StoreException;

   boolean hasPendingBundle(Integer applicationId, String bundleId) throws StoreException;

   Map<Integer, List<ListenerEntry>> getUpdateListeners() throws StoreException;

   BundleRecord getPendingBundle(Integer applicationId, String bundleId) throws StoreException;

   TargetTrigger getTrigger(Integer applicationId, String bundleId, String name) throws StoreException;

   void setSyncTimestamp(Integer applicationId, Long timestamp) throws StoreException;

   BundleRecord getAutoStartBundle() throws StoreException;

   /**
    * StoreManagerImpl.commitBundle reads the record back with getBundle right after this call and
    * dereferences it, so the record must still be readable afterwards.
    */
   void commitBundle(Integer applicationId, String bundleId) throws StoreException;

   List<BundleRecord> listMenuBundles() throws StoreException;

   List<TargetTrigger> listTriggers(Integer applicationId, String bundleId) throws StoreException;

   void removeBundle(boolean pending, Integer applicationId, String bundleId) throws StoreException;

   /**
    * commitBundle uses this to find the children of an abstract bundle.
    */
   List<BundleRecord> listChildBundles(Integer applicationId, String bundleId) throws StoreException;

   Map<Integer, Long> getSyncTimestamps() throws StoreException;

   Map<Integer, List<ListenerEntry>> getDeleteListeners() throws StoreException;

   /**
    * pending comes first. showInMainMenu and autoStart are both Boolean, so swapping them still
    * compiles.
    */
   void saveBundle(boolean pending, Integer applicationId, String bundleId, BundleType type, String parentId, Boolean showInMainMenu, Short priority, Boolean autoStart, String title, String version, String versionInfo, Map<String, ConfigValue> configValues, Map<String, Listener> listeners, Map<String, TargetTrigger> triggers, FlowBundle flowBundle, List<ListenerEntry> listenerEntries) throws StoreException;

   List<Listener> listListeners(Integer applicationId, String listenerName) throws StoreException;

   Listener getListener(Integer applicationId, String bundleId, String name) throws StoreException;

   FlowBundle getFlow(Integer applicationId, String bundleId) throws StoreException;
}
