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
    * status is a primitive short. deleteItem unboxes the item's status into it, so a null status
    * throws there.
    */
   void setDocumentStatus(Integer applicationId, String bundleId, short status) throws StoreException;

   void saveModule(boolean replace, Integer applicationId, String bundleId, String moduleId, String name, ModuleType type, Short status, Map<String, ConfigValue> configValues, Map<String, Listener> listeners, Map<String, TargetTrigger> triggers, FlowBundle flowBundle, List<ListenerEntry> listenerEntries) throws StoreException;

   ModuleRecord getStoredModule(Integer applicationId, String bundleId, String moduleId) throws StoreException;

   FlowBundle getModuleDetails(Integer applicationId, String bundleId, String moduleId) throws StoreException;

   TargetTrigger getModuleProperty(Integer applicationId, String bundleId, String moduleId, String name) throws StoreException;

   /**
    * StoreManagerImpl.deleteItem calls this with true, after the item flag has been set.
    */
   void deleteModules(boolean deleted, Integer applicationId, String bundleId) throws StoreException;

   Listener getModuleParameter(Integer applicationId, String bundleId, String moduleId, String name) throws StoreException;

   List<Listener> listDocumentVersions(Integer applicationId, String bundleId, String moduleId) throws StoreException;

   BundleConfiguration getDocumentRecord(Integer applicationId, String bundleId, String moduleId) throws StoreException;
}
