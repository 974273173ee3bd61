package app.db;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import app.model.BoQuery;
import app.model.CleanupScope;
import app.model.NamedField;
import app.model.SecondaryIndex;
import app.model.StorageType;
import app.model.ThingInfo;
import app.model.ThingKeysSelection;
import app.model.ThingSelection;

/**
 * Returned by StoreManager.getBusinessObjectStore and backed by both the business object and master data
 * databases. flushStores clears it. Pools are addressed by name, by id, or by both.
 */
public interface BusinessObjectStore extends Store {

   void insertEntry(Integer applicationId, String poolName, Integer poolId, String key, byte[] data) throws StoreException;

   int countEntries(Integer applicationId, ThingSelection selection) throws StoreException;

   void deleteEntries(Integer applicationId, String poolName, Integer poolId, String key, String[] fields, String[] values) throws StoreException;

   /**
    * Three levels of Integer keys, ending in a Long value.
    */
   Map<Integer, Map<Integer, Map<Integer, Long>>> getMetricCounters() throws StoreException;

   StorageType getMetricConfig(Integer applicationId) throws StoreException;

   void writeEntry(Integer applicationId, Integer poolId, Integer entryId, String key, byte[] data, boolean overwrite) throws StoreException;

   Map<String, Map<String, Object>> loadMetricMap(Integer applicationId, BoQuery query) throws StoreException;

   Object readMetric(Integer applicationId, BoQuery query) throws StoreException;

   void deletePool(Integer applicationId, boolean includeData) throws StoreException;

   List<ThingInfo> listPools(CleanupScope scope, boolean includeSystem, boolean includeUser) throws StoreException;

   Double queryNumericValue(Integer applicationId, ThingKeysSelection selection) throws StoreException;

   /**
    * The pools to remove are passed explicitly, together with the same include flags that
    * listPools takes.
    */
   void removePoolsOfScope(CleanupScope scope, boolean includeSystem, List<ThingInfo> pools, boolean includeUser, boolean dropTables) throws StoreException;

   Map<String, Object> loadMetricSummary(Integer applicationId, BoQuery query) throws StoreException;

   void insertSyncTimestamp(Integer applicationId, Integer poolId, Integer entryId, Long timestamp) throws StoreException;

   void deleteGroupsById(Integer applicationId, Integer poolId, Set<Integer> ids) throws StoreException;

   Integer getPoolId(Integer applicationId, String poolName) throws StoreException;

   void deleteSyncTimestamp(Integer applicationId, Integer poolId, Integer entryId) throws StoreException;

   /**
    * fields is a SortedMap, so fields are visited in ascending Short key order.
    */
   void insertPoolMetadata(Integer applicationId, Integer poolId, String poolName, Boolean shared, Map<Integer, String> names, SortedMap<Short, NamedField> fields, List<SecondaryIndex> indexes) throws StoreException;

   void deleteEntry(Integer applicationId, String poolName, Integer poolId, String key) throws StoreException;

   void deleteEntryInternal(Integer applicationId, String poolName, Integer poolId) throws StoreException;

   Map<String, Object> loadMetricSnapshot(Integer applicationId, BoQuery query) throws StoreException;

   Map<String, Map<String, Object>> loadMetricGroups(Integer applicationId, BoQuery query) throws StoreException;

   String getMetricValue(Integer applicationId, Integer poolId) throws StoreException;

   Map<String, Object> loadMetricDelta(Integer applicationId, BoQuery query) throws StoreException;
}
