package app.db;

import java.util.List;
import java.util.Map;

import app.model.BundleConfiguration;
import app.model.BundleType;
import app.model.ConfigValue;
import app.model.FlowBundle;
import app.model.ItemRecord;
import app.model.Listener;
import app.model.ListenerEntry;
import app.model.TargetTrigger;

/**
 * Returned by StoreManager.getItemStore. Holds bundle records keyed by application id and bundle
 * id.
 */
public interface ItemStore extends Store {

   ItemRecord getItem(Integer applicationId, String bundleId) throws StoreException;

   BundleConfiguration getItemState(Integer applicationId, String bundleId) throws StoreException;

   boolean hasItem(Integer applicationId, String bundleId) throws StoreException;

   Map<Integer, List<ListenerEntry>> getItemGroups() throws StoreException;

   ItemRecord getItemByKey(Integer applicationId, String key) throws StoreException;

   TargetTrigger getItemEntry(Integer applicationId, String bundleId, String name) throws StoreException;

   void updateItemTime(Integer applicationId, Long time) throws StoreException;

   ItemRecord getLatestItem() throws StoreException;

   /**
    * StoreManagerImpl.commitBundle reads the record back with getItem right after this call and
    * dereferences it, so the record must still be readable afterwards.
    */
   void commitItem(Integer applicationId, String bundleId) throws StoreException;

   List<ItemRecord> listItems() throws StoreException;

   List<TargetTrigger> listItemEntries(Integer applicationId, String bundleId) throws StoreException;

   void removeItem(boolean pending, Integer applicationId, String bundleId) throws StoreException;

   /**
    * commitBundle uses this to find the children of an abstract bundle.
    */
   List<ItemRecord> listItemsFor(Integer applicationId, String bundleId) throws StoreException;

   Map<Integer, Long> getItemCounts() throws StoreException;

   Map<Integer, List<ListenerEntry>> getItemGroupsDetail() throws StoreException;

   /**
    * replace comes first. enabled and visible are both Boolean, so swapping them still compiles.
    */
   void saveItem(boolean replace, Integer applicationId, String bundleId, BundleType type, String parentId, Boolean enabled, Short status, Boolean visible, String name, String description, String version, Map<String, ConfigValue> configValues, Map<String, Listener> listeners, Map<String, TargetTrigger> triggers, FlowBundle flowBundle, List<ListenerEntry> listenerEntries) throws StoreException;

   List<Listener> listItemValues(Integer applicationId, String bundleId) throws StoreException;

   Listener getItemValue(Integer applicationId, String bundleId, String name) throws StoreException;

   FlowBundle getItemMeta(Integer applicationId, String bundleId) throws StoreException;
}
