package app.db;

import java.util.List;
import java.util.Map;

import app.model.BundleConfiguration;
import app.model.ConfigValue;
import app.model.FlowBundle;
import app.model.Listener;
import app.model.ListenerEntry;
import app.model.ModuleRecord;
import app.model.ModuleType;
import app.model.TargetTrigger;

/**
 * Returned by StoreManager.getModuleStore and backed by the common database.
 */
public interface ModuleStore extends Store {

   /**
    * priority is a primitive short. commitBundle unboxes the bundle's priority into it, so a null
    * priority throws there.
    */
   void commitModules(Integer applicationId, String bundleId, short priority) throws StoreException;

   void saveModule(boolean temporary, Integer applicationId, String bundleId, String moduleId, String parentModuleId, ModuleType type, Short priority, Map<String, ConfigValue> configValues, Map<String, Listener> listeners, Map<String, TargetTrigger> triggers, FlowBundle flowBundle, List<ListenerEntry> listenerEntries) throws StoreException;

   ModuleRecord getStoredModule(Integer applicationId, String bundleId, String moduleId) throws StoreException;

   FlowBundle getFlow(Integer applicationId, String bundleId, String moduleId) throws StoreException;

   TargetTrigger getTrigger(Integer applicationId, String bundleId, String moduleId, String name) throws StoreException;

   /**
    * StoreManagerImpl.commitBundle calls this with true, after the pending bundle has been removed.
    */
   void deleteModules(boolean temporary, Integer applicationId, String bundleId) throws StoreException;

   Listener getListener(Integer applicationId, String bundleId, String moduleId, String name) throws StoreException;

   List<Listener> listListeners(Integer applicationId, String bundleId, String listenerName) throws StoreException;

   BundleConfiguration getConfiguration(Integer applicationId, String bundleId, String moduleId) throws StoreException;
}
