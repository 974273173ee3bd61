/*
 * Declares operations on pools of business-object entries, addressed by pool name or pool id:
 * writing, deleting, counting and querying entries, recording per-pool sync timestamps, and
 * creating, listing and removing pools with their metadata. Entry data travels as byte arrays
 * under a string key and a thing id, and query results come back as maps keyed by string.
 */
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
 * databases. resetCurrentUserBusinessObjectData clears it. Pools are addressed by name, by id, or by
 * both.
 */
public interface BusinessObjectStore extends Store {

   /**
    * Addresses the pool by name; writeEntry below does the same by pool id and adds an immutable
    * flag.
    */
   void insertEntry(Integer applicationId, String poolName, Integer thingId, String key, byte[] data) throws StoreException;

   int countEntries(Integer applicationId, ThingSelection selection) throws StoreException;

   void deleteEntries(Integer applicationId, String poolName, Integer thingId, String selection, String[] selectionArgs, String[] keys) throws StoreException;

   /**
    * Three levels of Integer keys ending in a Long, matching the three ids that
    * insertSyncTimestamp and deleteSyncTimestamp take.
    */
   Map<Integer, Map<Integer, Map<Integer, Long>>> getSyncTimestamps() throws StoreException;

   StorageType getPoolType(Integer poolId) throws StoreException;

   void writeEntry(Integer applicationId, Integer poolId, Integer thingId, String key, byte[] data, boolean immutable) throws StoreException;

   Map<String, Map<String, Object>> joinQueryBOsWithSelectedColumns(Integer applicationId, BoQuery query) throws StoreException;

   Object queryBO(Integer applicationId, BoQuery query) throws StoreException;

   void deletePool(Integer poolId, boolean dropTable) throws StoreException;

   List<ThingInfo> listPools(CleanupScope scope, boolean includeStandard, boolean includeMasterdata) throws StoreException;

   Double queryNumericValue(Integer applicationId, ThingKeysSelection selection) throws StoreException;

   /**
    * The pools argument has the element type that listPools returns for the same scope and include
    * flags.
    */
   void removePoolsOfScope(CleanupScope scope, boolean dropTables, List<ThingInfo> pools, boolean includeStandard, boolean includeMasterdata) throws StoreException;

   Map<String, Object> joinQueryBOs(Integer applicationId, BoQuery query) throws StoreException;

   void insertSyncTimestamp(Integer poolId, Integer groupId, Integer thingIdAck, Long timestamp) throws StoreException;

   void deleteGroupsById(Integer applicationId, Integer poolId, Set<Integer> ids) throws StoreException;

   /**
    * getPoolId and getPoolName translate between the two ways of addressing a pool within one
    * application.
    */
   Integer getPoolId(Integer applicationId, String poolName) throws StoreException;

   void deleteSyncTimestamp(Integer poolId, Integer groupId, Integer thingIdAck) throws StoreException;

   void insertPoolMetadata(Integer applicationId, Integer poolId, String poolName, Boolean masterData, Map<Integer, String> groupNames, SortedMap<Short, NamedField> fields, List<SecondaryIndex> indexes) throws StoreException;

   void deleteEntry(Integer applicationId, String poolName, Integer thingId, String key) throws StoreException;

   /**
    * Takes key before thingId, the reverse of deleteEntry, and takes a pool id with no application
    * id.
    */
   void deleteEntryInternal(Integer poolId, String key, Integer thingId) throws StoreException;

   Map<String, Object> queryBOWithSelectedColumns(Integer applicationId, BoQuery query) throws StoreException;

   /**
    * queryBOsWithSelectedColumns and joinQueryBOsWithSelectedColumns return a nested map keyed by
    * string, while queryBOs and joinQueryBOs return a flat map of String to Object.
    */
   Map<String, Map<String, Object>> queryBOsWithSelectedColumns(Integer applicationId, BoQuery query) throws StoreException;

   String getPoolName(Integer applicationId, Integer poolId) throws StoreException;

   Map<String, Object> queryBOs(Integer applicationId, BoQuery query) throws StoreException;
}
