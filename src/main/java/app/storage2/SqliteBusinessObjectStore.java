/*
 * Stores business objects in two SQLite databases, one for standard pools and one for master data
 * pools. Each database holds four shared metadata tables (pools, groups, named fields, sync
 * timestamps) plus one entry table per pool, named by BoTableSql.tableName(applicationId, poolId).
 * The constructor migrates old entry tables and creates the metadata tables, and
 * insertPoolMetadata creates a pool's entry table and its metadata rows. Lookups of pool ids,
 * names, types, application ids, groups and named fields go through in-memory maps that are filled
 * on demand from the databases and evicted on deletion. Queries turn pool names in joins and
 * selections into quoted entry table names.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import app.cloud.CloudManager;
import util.Base64Codec;
import util.QueryFilters;
import util.Serializer;
import util.StringUtils;
import app.db.BusinessObjectStore;
import app.db.StoreException;
import app.model.BoQuery;
import app.model.ByteBufferCodec;
import app.model.CleanupScope;
import app.model.NamedField;
import app.model.SecondaryIndex;
import app.model.StorageType;
import app.model.ThingInfo;
import app.model.ThingKeysSelection;
import app.model.ThingSelection;
import app.model.ValueType;
import app.schema.BoTableSql;
import db.DbUtils;

/**
 * A pool's storage type is never stored in a column. It is always derived from which database
 * contains the pool's entry table, so getPoolType and databaseOf work only for pools whose entry
 * table exists.
 */
public class SqliteBusinessObjectStore implements BusinessObjectStore {

    /**
     * getDatabase returns this connection for StorageType.STANDARD and masterDataDb for
     * StorageType.MASTERDATA.
     */
    private SQLiteDatabase standardDb;
    private SQLiteDatabase masterDataDb;
    /**
     * Used for two things: turning application ids into names in loadPools, and supplying the
     * allowed application ids for the CURRENTAPPLICATION scope.
     */
    private CloudManager applicationContext;
    
    /**
     * Maps applicationId to poolName to poolId. Only cachePool writes it, and only when a pool
     * name is known, so lookups by id alone never add entries here.
     */
    private final Map<Integer, Map<String, Integer>> poolIdsByName;
    /**
     * The pool name, type and application id maps are keyed by poolId. cachePool fills them
     * independently, so a pool can have an application id cached while its type or name is still
     * missing.
     */
    private final Map<Integer, String> poolNames;
    private final Map<Integer, StorageType> poolTypes;
    private final Map<Integer, Integer> applicationIds;
    /**
     * Maps poolId to groupName to groupId, the inverse of the map passed to insertPoolMetadata.
     * deleteGroups, evictPool and clearCaches drop whole pool entries from it.
     */
    private final Map<Integer, Map<String, Integer>> groupIdsByName;
    /**
     * Holds named fields per poolId only; the application id is not part of the key.
     * loadNamedFields caches an empty list for pools with no stored row.
     */
    private final Map<Integer, List<NamedField>> namedFieldsByPool;

    private final String logTag = SqliteBusinessObjectStore.class.getSimpleName();

    public SqliteBusinessObjectStore(SQLiteDatabase standardDb, SQLiteDatabase masterDataDb, CloudManager applicationContext)
	    throws StoreException {
	this.standardDb = standardDb;
	this.masterDataDb = masterDataDb;
	this.applicationContext = applicationContext;

	this.poolIdsByName = new HashMap<Integer, Map<String, Integer>>();
	this.poolNames = new HashMap<Integer, String>();
	this.poolTypes = new HashMap<Integer, StorageType>();
	this.applicationIds = new HashMap<Integer, Integer>();
	this.groupIdsByName = new HashMap<Integer, Map<String, Integer>>();
	this.namedFieldsByPool = new HashMap<Integer, List<NamedField>>();

	// Migration runs before table creation and works only on entry tables in the standard
	// database. createTables then adds any missing metadata tables to both databases.
	this.migrateEntryColumns();
	this.createTables();
    }

    /**
     * Drops the legacy single entry table if it exists. Then, for the per-pool entry tables, it
     * adds the #immutable and #lastChange columns (INT, default 0) wherever they are missing.
     */
    private void migrateEntryColumns() {
	if (DbUtils.tableExists(this.standardDb, "BusinessObjectEntryTable"))
	    DbUtils.dropTable(this.standardDb, "BusinessObjectEntryTable");
	
	List<String> tableNames = DbUtils.listTables(this.standardDb, "BusinessObjectEntry#");
	if (tableNames != null && tableNames.size() > 0) {
	    String checkColumn = tableNames.get(0);
	    // Only the first listed entry table is checked for each column. All entry tables are
	    // assumed to be migrated together, so when the first one lacks the column, every table
	    // gets it.
	    if (!DbUtils.hasColumns(this.standardDb, checkColumn, new String[]{ DbUtils.quoteIdentifier("#immutable") })) {
		// migrate all tables and add the immutable column
		for (String tableName : tableNames) {
		    DbUtils.addColumn(this.standardDb, DbUtils.quoteIdentifier(tableName), DbUtils.quoteIdentifier("#immutable"), ValueType.INT, true, 0);
		}
	    }
	}
	
	if (tableNames != null && tableNames.size() > 0) {
	    String checkColumn = tableNames.get(0);
	    if (!DbUtils.hasColumns(this.standardDb, checkColumn, new String[]{ DbUtils.quoteIdentifier("#lastChange") })) {
		// migrate all tables and add the last change column
		for (String tableName : tableNames) {
		    // add last change column
		    DbUtils.addColumn(this.standardDb, DbUtils.quoteIdentifier(tableName), DbUtils.quoteIdentifier("#lastChange"), ValueType.INT, true, 0);
		}
	    }
	}
    }

    /**
     * Reads every row of BusinessObjectSyncTimestamp in the given database and merges it into the
     * nested map poolId -> groupId -> thingIdAck -> syncTimestamp. Any failure is wrapped in a
     * StoreException.
     */
    private void loadSyncTimestamps(StorageType poolType,
	    Map<Integer, Map<Integer, Map<Integer, Long>>> sysctimestamps) throws StoreException {
	Cursor cursor = null;
	try {
	    SQLiteDatabase db = this.getDatabase(poolType);
	    String selection = null;
	    String[] selectionArgs = null;
	    String groupBy = null;
	    String having = null;
	    String sortOrder = null;
	    cursor = db.query("BusinessObjectSyncTimestamp", null, selection, selectionArgs,
		    groupBy, having, sortOrder);
	    while (cursor.moveToNext()) {
		// The column indexes 0 to 3 depend on the column order in the CREATE TABLE statement in
		// createTablesFor (poolId, groupId, thingIdAck, syncTimestamp), because the query projects
		// all columns.
		int poolId = cursor.getInt(0);
		int groupId = cursor.getInt(1);
		int thingIdAck = cursor.getInt(2);
		long syncTimestamp = cursor.getLong(3);

		QueryFilters.put(sysctimestamps, poolId, groupId, thingIdAck, syncTimestamp);

	    }
	} catch (Exception e) {
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
    }

    /**
     * Adds one ThingInfo per pool row of the given database, optionally filtered to one
     * application. A pool is added only when its application id resolves and the id map store
     * knows a name for that application; other rows are skipped silently.
     */
    private void loadPools(StorageType poolType, Integer applicationId, List<ThingInfo> poolInfo)
	    throws StoreException {
	Cursor cursor = null;

	try {
	    SQLiteDatabase db = this.getDatabase(poolType);
	    String[] projection = new String[2];
	    projection[0] = "poolId";
	    projection[1] = "poolName";
	    String selection = null;
	    if (applicationId != null)
		selection = "applicationId = " + applicationId;	    
	    String[] selectionArgs = null;
	    String groupBy = null;
	    String having = null;
	    String sortOrder = null;
	    cursor = db.query("BusinessObjectPool", projection, selection, selectionArgs, groupBy, having, sortOrder);

	    while (cursor.moveToNext()) {

		int poolId = cursor.getInt(0);
		String poolName = cursor.getString(1);
		// The parameter is reused for each row. The id comes from the cache, or from
		// BusinessObjectPool in standard and then master data, so the filtered and unfiltered
		// cases resolve it the same way.
		applicationId = this.resolveApplicationId(poolId);
		if (applicationId != null) {
		    String applicationName = this.applicationContext.getCloudSettings().getIdMapStore()
			    .getNameFor(applicationId);
		    
		    if (applicationName != null) {
			poolInfo.add(new ThingInfo(applicationId, applicationName, poolId, poolName, poolType));
			// The pool is cached with its name but with a null type. The type is resolved later by
			// getPoolType from the existence of the entry table.
			this.cachePool(applicationId, poolName, poolId, null);
		    }
		}

	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
    }

    /**
     * Tries the cache first, then the standard database, then the master data database. It returns
     * null when no BusinessObjectPool row has this poolId in either one.
     */
    private Integer resolveApplicationId(final Integer poolId) throws StoreException {
	Integer applicationId = this.cachedApplicationId(poolId);
	if (applicationId == null)
	    applicationId = this.queryApplicationId(StorageType.STANDARD, poolId);
	if (applicationId == null)
	    applicationId = this.queryApplicationId(StorageType.MASTERDATA, poolId);
	return applicationId;
    }
    
    /**
     * Returns the applicationId of the first BusinessObjectPool row with this poolId in the given
     * database, or null. A found id is cached without name or type.
     */
    private Integer queryApplicationId(StorageType poolType, final Integer poolId) throws StoreException {
	Cursor cursor = null;

	try {
	    SQLiteDatabase db = this.getDatabase(poolType);
	    String[] projection = new String[1];
	    projection[0] = "applicationId";
	    String selection = "poolId = ?";
	    String[] selectionArgs = new String[1];
	    selectionArgs[0] = String.valueOf(poolId);
	    String groupBy = null;
	    String having = null;
	    String sortOrder = null;
	    cursor = db.query("BusinessObjectPool", projection, selection, selectionArgs, groupBy, having, sortOrder);
	    // The primary key is (poolId, applicationId), so several rows could share a poolId; only
	    // the first row returned is used.
	    if (cursor.moveToFirst()) {
		Integer applicationId = cursor.getInt(0);
		this.cachePool(applicationId, null, poolId, null);
		return applicationId;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
	return null;
    }
    
    private Integer cachedApplicationId(Integer poolId) {
	return this.applicationIds.get(poolId);
    }

    /**
     * getPoolType returns null for pools whose entry table exists in neither database. getDatabase
     * then throws a StoreException, so every caller of databaseOf fails for such pools.
     */
    private SQLiteDatabase databaseOf(Integer poolId) throws StoreException {
	return getDatabase(getPoolType(poolId));
    }

    /**
     * A null or unknown type throws instead of returning null, so callers never get a null
     * database from here.
     */
    private SQLiteDatabase getDatabase(StorageType poolType) throws StoreException {
	if (poolType != null && poolType == StorageType.STANDARD)
	    return standardDb;
	else if (poolType != null && poolType == StorageType.MASTERDATA)
	    return masterDataDb;
	throw new StoreException("Could not resolve database for BOPoolType null");
    }

    /**
     * Each field key is turned into a list of ByteBuffers so the map can be keyed by its content.
     * List and ByteBuffer compare by content in equals and hashCode, while plain arrays compare by
     * identity.
     */
    private Map<List<ByteBuffer>, String> buildKeyTypeMap(List<NamedField> namedFields) {
	Map<List<ByteBuffer>, String> keyTypeMap = new HashMap<List<ByteBuffer>, String>();
	for (NamedField field : namedFields) {
	    keyTypeMap.put(ByteBufferCodec.toBufferList(field.getKey()), field.getName());
	}
	return keyTypeMap;
    }

    /**
     * Converts one cursor column according to the named field's ValueType. SQL NULL becomes Java
     * null for every type. A null cursor, a null type or an unhandled type throws an unchecked
     * RuntimeException, which the public callers wrap in a StoreException.
     */
    private Object readColumnValue(Cursor cursor, int colIndex, ValueType dataType, String columnName) {
	if (cursor == null || dataType == null)
	    throw new RuntimeException("Mismatch between data type and object type in result of queryBOs (columnName=" + columnName + ")");
	
	if (cursor.isNull(colIndex))
	    return null;

	switch (dataType) {
	
	    case BLOB_BASE64:
		// BLOB_BASE64 columns are stored as raw bytes and returned as Base64 text. putContentValue
		// does the reverse when writing.
		return Base64Codec.encode(ByteBuffer.wrap(cursor.getBlob(colIndex)));
	    case ANY:
		return cursor.getBlob(colIndex);
	    case STRING:
		return cursor.getString(colIndex);
	    case INT:
		return cursor.getInt(colIndex);
	    case FLOAT:
		return cursor.getDouble(colIndex);
	    case BOOLEAN:
		return DbUtils.toBoolean(cursor.getInt(colIndex));
	    default:
		throw new RuntimeException("Mismatch between data type and object type in result of queryBOs (columnName=" + columnName + ")");
	}

    }

    /**
     * Returns the pool's named field list, read once from BusinessObjectNamedField (a single
     * serialized blob) and then served from the cache. The database is chosen through databaseOf,
     * so the pool's entry table must already exist.
     */
    private List<NamedField> loadNamedFields(final Integer applicationId, final Integer poolId) throws StoreException {

	// load from cache, if exists
	List<NamedField> cachedNamedFields = cachedNamedFields(poolId);
	if (cachedNamedFields != null) {
	    return cachedNamedFields;
	}

	Cursor cursor = null;
	try {
	    SQLiteDatabase db = this.databaseOf(poolId);
	    String[] projection = new String[1];
	    projection[0] = "data";
	    String selection = "applicationId = ? AND poolId = ?";
	    String groupBy = null;
	    String having = null;
	    String sortOrder = null;
	    String[] selectionArgs = new String[2];
	    selectionArgs[0] = String.valueOf(applicationId);
	    selectionArgs[1] = String.valueOf(poolId);

	    cursor = db.query("BusinessObjectNamedField", projection, selection, selectionArgs, groupBy, having, sortOrder);

	    // With no stored row the result is an empty list, which is cached too. Later calls return
	    // it without querying until insertNamedFields replaces it or the pool is evicted.
	    List<NamedField> namedFields = new ArrayList<NamedField>();
	    if (cursor.moveToFirst()) {
		byte[] data = cursor.getBlob(0);
		namedFields = deserializeNamedFields(data);
	    }

	    // put loaded namedFields in cache
	    this.cacheNamedFields(poolId, namedFields);
	    return namedFields;
	} catch (Exception e) {
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
    }

    private List<NamedField> cachedNamedFields(Integer poolId) {
	return this.namedFieldsByPool.get(poolId);
    }

    /**
     * Looks up a pool id by application id and name in one database. On a hit it caches the name,
     * the id and the storage type of the database that answered, so later getPoolType calls need
     * no table check.
     */
    private Integer queryPoolId(StorageType poolType, final Integer applicationId, final String poolName) throws StoreException {
	Cursor cursor = null;

	try {

	    SQLiteDatabase db = this.getDatabase(poolType);
	    String[] projection = new String[1];
	    projection[0] = "poolId";
	    String selection = "applicationId = ? AND poolName = ?";
	    String[] selectionArgs = new String[2];
	    selectionArgs[0] = String.valueOf(applicationId);
	    selectionArgs[1] = poolName;
	    String groupBy = null;
	    String having = null;
	    String sortOrder = null;
	    cursor = db.query("BusinessObjectPool", projection, selection, selectionArgs, groupBy, having, sortOrder);
	    if (cursor.moveToFirst()) {
		Integer poolId = cursor.getInt(0);
		this.cachePool(applicationId, poolName, poolId, poolType);
		return poolId;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
	return null;
    }

    /**
     * This is a two-level lookup: a missing application entry and a missing name both give null,
     * and the caller then falls back to the databases.
     */
    private Integer cachedPoolId(Integer applicationId, String poolName) {
	if (this.poolIdsByName.containsKey(applicationId)) {
	    return this.poolIdsByName.get(applicationId).get(poolName);
	}
	return null;
    }

    private String cachedPoolName(Integer poolId) {
	return this.poolNames.get(poolId);
    }

    private StorageType cachedPoolType(Integer poolId) {
	return this.poolTypes.get(poolId);
    }

    /**
     * Splitting on the double-quote character isolates each quoted identifier. Each element
     * starting with the entry table prefix is kept once, in the order it first appears. For
     * example, a join over "BusinessObjectEntry#3#7" and "BusinessObjectEntry#3#9" gives those two
     * names with the base table first.
     */
    private List<String> extractEntryTables(String values) {
	String[] array = values.split("\"");
	List<String> entryTables = new ArrayList<String>();
	for (String element : array) {
	    if (element.startsWith("BusinessObjectEntry#")) {
		if (!entryTables.contains(element))
		    entryTables.add(element);
	    }
	}
	return entryTables;
    }

    /**
     * Starts with the quoted entry table of the query's base pool, which getPoolId resolves and
     * which throws if the pool is unknown. Then it appends each join after buildJoinPart has
     * rewritten it, separated by single spaces.
     */
    private String buildJoinClause(Integer applicationId, BoQuery boQuery,
	    List<ThingInfo> allPools) throws StoreException {
	StringBuilder builder = new StringBuilder();
	builder.append(DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId,
		this
			.getPoolId(applicationId, boQuery.getPoolName()))));

	String[] joins = boQuery.getJoins();
	if (joins != null && joins.length > 0) {
	    for (String join : joins) {
		builder.append(" ");
		builder.append(buildJoinPart(applicationId, join, allPools));
	    }
	}

	return builder.toString();
    }

    /**
     * Writes the pool row into the database of the given type. Because replace is used, a second
     * call with the same poolId and applicationId overwrites the stored name.
     */
    private void insertPool(Integer applicationId, Integer poolId, String poolName, StorageType poolType)
	    throws StoreException {
	String logMessage = "InsertOrUpdateBusinessObjectPool " + "poolId=" + poolId + ", "
		+ "poolName=" + poolName + ", " + "poolType=" + poolType;

	ContentValues values = new ContentValues();
	try {
	    // create Pool
	    values.put("poolId", poolId);
	    values.put("poolName", poolName);
	    values.put("applicationId", applicationId);
	    SQLiteDatabase db = this.getDatabase(poolType);
	    // replace is SQLite's INSERT OR REPLACE, so rows that conflict on the primary key are
	    // deleted before the insert.
	    db.replace
			    ("BusinessObjectPool", // table
				    null, // nullColumnHack
				    values // key/value -> keys = column names/ values = column values
		    );

	} catch (Exception e) {
	    e.printStackTrace();
	    throw new StoreException(e);
	} finally {
	    values.clear();
	    values = null;
	}
    }

    /**
     * Writes one BusinessObjectGroup row per entry of the id-to-name map. A null map writes
     * nothing.
     */
    private void insertGroups(Integer applicationId, final Integer poolId,
	    StorageType poolType, Map<Integer, String> groups) throws StoreException {
	ContentValues values = new ContentValues();
	try {
	    // create groups
	    if (groups != null) {
		for (Map.Entry<Integer, String> entry : groups.entrySet()) {

		    Integer groupId = entry.getKey();
		    String groupName = entry.getValue();

		    // create group
		    values.put("poolId", poolId);
		    // One ContentValues object is reused across iterations. This works because every
		    // iteration overwrites all four keys before replace, so no value leaks from the
		    // previous group.
		    values.put("groupId", groupId);
		    // The group's name is stored in the column called poolName, as the BusinessObjectGroup
		    // schema defines it.
		    values.put("poolName", groupName);
		    values.put("applicationId", applicationId);

		    String logMessage = "insertOrUpdateBusinessObjectGroup(" + "groupId="
			    + groupId + ", " + "poolId=" + poolId + ", " + "groupName="
			    + groupName + ", " + "applicationId=" + applicationId + ")";
		    SQLiteDatabase db = this.getDatabase(poolType);
		    db.replace
				    ("BusinessObjectGroup", // table
					    null, // nullColumnHack
					    values // key/value -> keys = column names/ values = column values
			    );
		}
	    }

	} catch (Exception e) {
	    e.printStackTrace();
	    throw new StoreException(e);
	} finally {
	    values.clear();
	}
    }

    /**
     * Serializes all named fields of a pool into one blob row keyed by (poolId, applicationId),
     * then puts the same list in the cache. A null application id, pool id or field map makes it
     * return without writing.
     */
    private void insertNamedFields(Integer applicationId, final Integer poolId,
	    StorageType poolType, SortedMap<Short, NamedField> namedFields) throws StoreException {

	if (applicationId == null || poolId == null || namedFields == null)
	    return;

	ContentValues values = new ContentValues();
	try {
	    // The SortedMap is keyed by Short, so the list is in ascending key order. The stored
	    // order, and the column order seen by loadNamedFields, follow that key order.
	    List<NamedField> namedFieldList = this.toNamedFieldList(namedFields);

	    // create named field
	    values.put("poolId", poolId);
	    values.put("applicationId", applicationId);
	    values.put("data", this.serializeNamedFields(namedFieldList));

	    SQLiteDatabase db = this.getDatabase(poolType);
	    db.replace
			    (
					    "BusinessObjectNamedField",
					    null,
					    values);

	    // put createdKeyIds in cache
	    this.cacheNamedFields(poolId, namedFieldList);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new StoreException(e);
	} finally {
	    values.clear();
	    values = null;
	}
    }

    /**
     * True when the pool's entry table is found in either database (or its type is cached). For a
     * pool whose metadata exists but whose table does not, this is false.
     */
    private boolean hasPoolType(Integer poolId) throws StoreException {
	StorageType type = getPoolType(poolId);
	if (type == null) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * A null map gives an empty list, so createBoTable and insertNamedFields can pass the caller's
     * map through without checking it.
     */
    private List<NamedField> toNamedFieldList(Map<Short, NamedField> namedFields) {
	List<NamedField> namedFieldList = new ArrayList<NamedField>();
	if (namedFields != null) {
	    for (Map.Entry<Short, NamedField> namedField : namedFields.entrySet()) {
		namedFieldList.add(namedField.getValue());
	    }
	}
	return namedFieldList;
    }

    /**
     * Removes every master data pool of every application, then clears all caches for both
     * databases. With removePoolTables it also empties the four metadata tables of the master data
     * database.
     */
    private void clearMasterDataPools(boolean removePoolTables) throws StoreException {
        List<ThingInfo> allPools = this.listPools(CleanupScope.CURRENTUSER, false, true);
	this.removePools(allPools, removePoolTables);
        // The caches are cleared after removePools because deletePool caches pool data again while
        // it resolves types and names.
        this.clearCaches();
        if (removePoolTables)
	    this.deleteAllRows(StorageType.MASTERDATA);
    }
        
    /**
     * This is the standard-database counterpart of clearMasterDataPools. It lists only standard
     * pools and, when tables are dropped, empties only the standard metadata tables.
     */
    private void clearStandardPools(boolean removePoolTables) throws StoreException {
        List<ThingInfo> allPools = this.listPools(CleanupScope.CURRENTUSER, true, false);
	this.removePools(allPools, removePoolTables);
        this.clearCaches();
        if (removePoolTables)
            this.deleteAllRows(StorageType.STANDARD);
    }

    /**
     * Replaces pool names in an ON clause with the quoted entry table names, using the given
     * application id for every pool. The form "Name." wins; "(Name)" is replaced only when "Name."
     * does not occur. For example, "Orders.cid = Customers.id" has both "Orders." and "Customers."
     * replaced.
     */
    private String qualifyOnClause(Integer applicationId, String onClause, List<ThingInfo> allPools) {
        if (StringUtils.isEmpty(onClause))
            return onClause;
        
        String updatedOnClause = new String(onClause);
	
        for (ThingInfo poolInfo : allPools) {
            Integer poolId = poolInfo.getPoolId();
            String poolName = poolInfo.getPoolName();
            String oldValue = null;
            String newValue = null;
            // The test looks at the original clause, not the clause after replacements, so text
            // produced by one pool's rewrite never triggers another pool's rewrite.
            if (onClause.contains(poolName + ".")) {
        	oldValue = poolName + ".";
        	newValue = DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId)) + ".";
            } else if (onClause.contains("(" + poolName + ")")) {
        	oldValue = "(" + poolName + ")";
        	newValue = "(" + DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId)) + ")";
            } else {
                continue;
            }
	    
	    updatedOnClause = updatedOnClause.replace(oldValue, newValue);
        }
        return updatedOnClause;
    }
    
    /**
     * Replaces every plain occurrence of each pool name with that pool's quoted entry table name.
     * buildJoinPart also uses it to rewrite the table part of a join, which is just a pool name.
     */
    private String qualifyUsingClause(Integer applicationId, String usingClause, List<ThingInfo> allPools) {
        if (StringUtils.isEmpty(usingClause))
            return usingClause;
        
        String updatedUsingClause = new String(usingClause);
	
        for (ThingInfo poolInfo : allPools) {
            Integer poolId = poolInfo.getPoolId();
            String poolName = poolInfo.getPoolName();
            if (usingClause.contains(poolName)) {
        	String oldValue = poolName;
        	String newValue = DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId));
        	updatedUsingClause = updatedUsingClause.replace(oldValue, newValue);
            }
        }
        return updatedUsingClause;
    }
    
    /**
     * Splits a join into an optional NATURAL prefix, one join keyword, the joined table and an ON
     * or USING clause. The table is rewritten with qualifyUsingClause and the clause with
     * qualifyOnClause. Joins without a recognised keyword go whole through qualifyOnClause.
     */
    private String buildJoinPart(Integer applicationId, String join, List<ThingInfo> allPools) {
	StringBuffer builder = new StringBuffer();

	// handle optional join parameters
	if (!StringUtils.isEmpty(join)) {
	    // The lowercase copy is used only to find keywords and indexes. Text is always cut from
	    // the trimmed original, whose indexes match as long as lowercasing keeps the length.
	    String lowerCaseJoin = join.trim().toLowerCase();

	    String clause = null;
	    int tableEndIndex = -1;
	    int clauseIndex = -1;
	    List<String> optionalParameters = new ArrayList<String>();

	    // Only one join keyword is kept. "left join" is tested before "left outer join", which is
	    // safe because the outer form does not contain "left join" as a substring.
	    if (lowerCaseJoin.startsWith("NATURAL".toLowerCase()))
		optionalParameters.add("NATURAL");
	    if (lowerCaseJoin.contains("LEFT JOIN".toLowerCase()))
		optionalParameters.add("LEFT JOIN");
	    else if (lowerCaseJoin.contains("LEFT OUTER JOIN".toLowerCase()))
		optionalParameters.add("LEFT OUTER JOIN");
	    else if (lowerCaseJoin.contains("INNER JOIN".toLowerCase()))
		optionalParameters.add("INNER JOIN");
	    else if (lowerCaseJoin.contains("CROSS JOIN".toLowerCase()))
		optionalParameters.add("CROSS JOIN");

	    for (String parameter : optionalParameters) {
		builder.append(parameter);
		builder.append(" ");
	    }

	    if (optionalParameters.size() > 0) {

		// The length of the rebuilt prefix is used as the start index of the table name inside the
		// original text. This requires the join to begin with exactly those keywords, each
		// followed by a single space. Example: "LEFT JOIN Customers ON a.x = b.y" has a prefix
		// length of 10.
		int joinLength = builder.toString().length();

		// check whether there is an on or using clause
		tableEndIndex = lowerCaseJoin.indexOf(" " + "ON".toLowerCase() + " ");
		// For the same example, " on " is found at index 19, so the table part is substring(10,
		// 19), "Customers", and clauseIndex is 23, where "a.x = b.y" starts.
		if (tableEndIndex != -1) {
		    clause = "ON";
		    clauseIndex = tableEndIndex + (" " + "ON".toLowerCase() + " ").length();
		} else {
		    clause = "USING";
		    // For USING, the index points just after " using" and no space is added, so the
		    // remainder (for example " (id)") keeps its own leading space.
		    tableEndIndex = lowerCaseJoin.indexOf(" " + "USING".toLowerCase());
		    if (tableEndIndex != -1) {
			clauseIndex = tableEndIndex + (" " + "USING".toLowerCase()).length();
		    } else {
			// clear clause because there is no clause
			clause = null;
		    }

		}

		if (tableEndIndex != -1) {
		    // qualify the joined table part in front of the clause
		    String tablePart = join.trim().substring(joinLength, tableEndIndex).trim();
		    // The table part is just the pool name, so whole-name replacement turns it into the
		    // quoted entry table name.
		    tablePart = this.qualifyUsingClause(applicationId, tablePart, allPools);
		    builder.append(tablePart);
		    builder.append(" ");
		}

		if (clause != null) {
		    boolean addSpace = clause.equals("ON");
		    builder.append(clause);
		    if (addSpace)
			builder.append(" ");
		    builder.append(qualifyOnClause(applicationId, join.trim().substring(clauseIndex), allPools));
		}

		return builder.toString();
	    }
	}

	// if we have not returned at this point
	// we can simply return the join parameter
	// because no optional parameters were defined.
	return qualifyOnClause(applicationId, join, allPools);
    }

    /**
     * Replaces "PoolName." prefixes in a WHERE clause with the quoted entry table of that pool,
     * using each pool's own application id, not the caller's. Null or empty selections are
     * returned unchanged.
     */
    private String qualifyWhereClause(Integer applicationId, String selection, List<ThingInfo> allPools) {
        if (StringUtils.isEmpty(selection))
            return selection;
        
        String updatedSelection = new String(selection);
        for (ThingInfo poolInfo : allPools) {
            Integer curAppId = poolInfo.getApplicationId();
            Integer poolId = poolInfo.getPoolId();
            String poolName = poolInfo.getPoolName();
            String oldValue = null;
            String newValue = null;
            // Unlike qualifyOnClause, the check runs on the partly rewritten selection, so text
            // added by earlier replacements can match a later pool name.
            if (updatedSelection.contains(poolName + ".")) {
        	oldValue = poolName + ".";
        	newValue = DbUtils.quoteIdentifier(BoTableSql.tableName(curAppId, poolId)) + ".";
		updatedSelection = updatedSelection.replace(oldValue, newValue);
            }
        }
        return updatedSelection;
    }
    
    /**
     * Converts each field to bytes and serializes the list of byte arrays. deserializeNamedFields
     * reads it back with the NamedField byte-array constructor, so both must keep the same format.
     */
    private byte[] serializeNamedFields(List<NamedField> namedFields) {
	List<byte[]> namedFieldsData = new ArrayList<byte[]>();
	if (namedFields != null) {
	    for (NamedField namedField : namedFields) {
		namedFieldsData.add(namedField.toBytes());
	    }
	}
	return Serializer.serialize(namedFieldsData);
    }

    /**
     * Fills a row map from the current cursor row. It starts at index 1, so index 0 is the key
     * column. #lastChange is read as a long and #value is deserialized. Any other column is
     * included only if a named field has that exact name, after its double quotes are removed.
     */
    private void fillRowValues(HashMap<String, Object> rowValues, Cursor cursor, String[] columns, List<NamedField> namedFields){
	for (int i = 1; i < columns.length; i++) {
	    String columnName = columns[i].replace("\"", "");
	    if (columnName.equals("#lastChange")){
		long lastChange = cursor.getLong(i);
	        rowValues.put("#lastChange", lastChange);
	    } else if (columnName.equals("#value")) {
		byte[] data = cursor.getBlob(i);
		Object value = Serializer.deserialize(data);
		rowValues.put("#value", value);
	    } else {
		// check whether the column is in the pool metadata
		// if the named field exists the following for-loop is executed
		for (NamedField namedField : namedFields) {
		    // Columns with no matching named field, such as #key or #thingId, are left out of the
		    // map entirely instead of being put with a null value.
		    if (namedField.getName().equals(columnName)) {
			Object value = readColumnValue(cursor, i, namedField.getDataType(), columnName);
			rowValues.put(columnName, value);
			break;
		    }
		}
	    }
        }
    }

    /**
     * Adds one value to ContentValues after checking that the Java object fits the declared
     * ValueType. A null name, type or ContentValues makes it a silent no-op, and a null value
     * becomes SQL NULL. A mismatched combination falls through to the RuntimeException at the end.
     */
    private void putContentValue(ContentValues values, String name, ValueType type, Object obj) {

	if (values == null || name == null || type == null)
	    return;

	if (obj == null) {
	    values.putNull(name);
	    return;
	}

	switch (type) {

	    case BLOB_BASE64:
		// BLOB_BASE64 accepts Base64 text, decoded to bytes before storing, or raw bytes as they
		// are. This mirrors readColumnValue, which always returns the encoded text.
		if (obj instanceof String) {
		    values.put(name, Base64Codec.decode((String) obj).array());
		    return;
		} else if (obj instanceof byte[]) {
		    values.put(name, (byte[]) obj);
		    return;
		}
		break;
	    case ANY:
		if (obj instanceof byte[]) {
		    values.put(name, (byte[]) obj);
		    return;
		}
		break;
	    case STRING:
		if (obj instanceof String) {
		    values.put(name, (String) obj);
		    return;
		}
		break;
	    case INT:
		if (obj instanceof Byte) {
		    values.put(name, ((Byte) obj).intValue());
		    return;
		} else if (obj instanceof Short) {
		    values.put(name, ((Short) obj).intValue());
		    return;
		} else if (obj instanceof Integer) {
		    values.put(name, (Integer) obj);
		    return;
		} else if (obj instanceof Long) {
		    values.put(name, ((Long) obj).longValue());
		    return;
		} else if (obj instanceof Double) {
		    values.put(name, ((Double) obj).longValue());
		    return;
		} else if (obj instanceof Float) {
		    values.put(name, ((Float) obj).longValue());
		    return;
		}
		break;
	    case FLOAT:
		if (obj instanceof Byte) {
		    values.put(name, ((Byte) obj).doubleValue());
		    return;
		} else if (obj instanceof Short) {
		    values.put(name, ((Short) obj).doubleValue());
		    return;
		} else if (obj instanceof Integer) {
		    values.put(name, ((Integer) obj).doubleValue());
		    return;
		} else if (obj instanceof Long) {
		    values.put(name, ((Long) obj).doubleValue());
		    return;
		} else if (obj instanceof Double) {
		    values.put(name, (Double) obj);
		    return;
		} else if (obj instanceof Float) {
		    values.put(name, ((Float) obj).doubleValue());
		    return;
		}
		break;
	    case BOOLEAN:
		if (obj instanceof Boolean) {
		    // Booleans are stored as the integers DbUtils.toInt returns, which isEntryImmutable
		    // and readColumnValue compare against and convert back.
		    values.put(name, DbUtils.toInt(((Boolean) obj).booleanValue()));
		    return;
		}
		break;
	    default:
		break;

	}

	// The message includes the value itself, so the offending field and type can be seen in the
	// exception.
	throw new RuntimeException("Mismatch between data type and provided object type in adding content values for sqlite insert (fieldName="
		+ name + ", dataType=" + type.name() + ", value=" + obj + ")");


    }

    /**
     * Stores the inverse map (group name to group id) and merges it with any groups already cached
     * for the pool. A null pool id or a null or empty map changes nothing.
     */
    private void cacheGroupIds(Integer poolId, Map<Integer, String> groups) {

	if (poolId != null && groups != null && groups.size() > 0) {
	    Map<String, Integer> gIds = this.groupIdsByName.get(poolId);
	    if (gIds == null) {
		gIds = new HashMap<String, Integer>();
		this.groupIdsByName.put(poolId, gIds);
	    }
	    for (Map.Entry<Integer, String> entry : groups.entrySet()) {
		gIds.put(entry.getValue(), entry.getKey());
	    }
	}

    }

    private void cacheNamedFields(Integer poolId, List<NamedField> boNamedFields) {

	if (poolId != null && boNamedFields != null) {
	    this.namedFieldsByPool.put(poolId, boNamedFields);
	}
    }

    /**
     * Records what is known about a pool without erasing what is already cached. A null type or
     * name leaves the earlier cached value in place, and a missing application id or pool id makes
     * the call do nothing.
     */
    private void cachePool(Integer applicationId, String poolName, Integer poolId, StorageType poolType) {

	if (applicationId != null && poolId != null) {
	    this.applicationIds.put(poolId, applicationId);
	    if (poolType != null) {
		this.poolTypes.put(poolId, poolType);
	    }
	    if (poolName != null) {
		this.poolNames.put(poolId, poolName);
		Map<String, Integer> poolIdsByName = this.poolIdsByName
			.get(applicationId);
		if (poolIdsByName == null) {
		    poolIdsByName = new HashMap<String, Integer>();
		    this.poolIdsByName.put(applicationId, poolIdsByName);
		}
		poolIdsByName.put(poolName, poolId);
	    }
	}

    }

    /**
     * Removes every per-pool cache entry. The name-to-id entry can only be removed when both the
     * application id and the name are given, because that map is keyed by them.
     */
    private void evictPool(Integer applicationId, Integer poolId, String poolName) {
	if (poolId != null) {
	    this.poolNames.remove(poolId);
	    this.poolTypes.remove(poolId);
	    this.applicationIds.remove(poolId);
	    this.groupIdsByName.remove(poolId);
	    this.namedFieldsByPool.remove(poolId);

	    if (applicationId != null && poolName != null) {
		Map<String, Integer> poolIdsByName = this.poolIdsByName.get(applicationId);
		if (poolIdsByName != null)
		    poolIdsByName.remove(poolName);
	    }
	}
    }

    /**
     * Empties all six caches, for both databases, at once.
     */
    private void clearCaches() {
	this.poolIdsByName.clear();
	this.poolNames.clear();
	this.poolTypes.clear();
	this.applicationIds.clear();
	this.groupIdsByName.clear();
	this.namedFieldsByPool.clear();
    }

    private void createTables() throws StoreException {
	createTablesFor(StorageType.STANDARD);
	createTablesFor(StorageType.MASTERDATA);
    }
    
    /**
     * Every statement uses IF NOT EXISTS, so running it on each construction keeps existing data.
     * The primary keys make replace in insertPool, insertGroups, insertNamedFields and
     * insertSyncTimestamp act as upserts on those keys.
     */
    private void createTablesFor(StorageType poolType) throws StoreException {
	SQLiteDatabase db = this.getDatabase(poolType);
	
	// TABLE NamedField
	String createTableNamedField = "CREATE TABLE IF NOT EXISTS BusinessObjectNamedField (poolId INTEGER NOT NULL, "
			+ "applicationId INTEGER NOT NULL, data BLOB NOT NULL, PRIMARY KEY (poolId, applicationId));";
	db.execSQL(createTableNamedField);

	// TABLE pool
	String createTableBusinessObjectPools = "CREATE TABLE IF NOT EXISTS BusinessObjectPool (poolId INTEGER NOT NULL, "
			+ "poolName TEXT NOT NULL, applicationId INTEGER NOT NULL, PRIMARY KEY (poolId, applicationId));";
	db.execSQL(createTableBusinessObjectPools);

	// TABLE GROUP
	String createTableBusinessObjectGroups = "CREATE TABLE IF NOT EXISTS BusinessObjectGroup (poolId INTEGER NOT NULL, "
			+ "groupId INTEGER NOT NULL, poolName TEXT NOT NULL, applicationId INTEGER NOT NULL, "
			+ "PRIMARY KEY (poolId, groupId, applicationId));";
	db.execSQL(createTableBusinessObjectGroups);

	// TABLE GROUP-TIMESTAMP
	String createTableBusinessObjectSyncTimestamps = "CREATE TABLE IF NOT EXISTS BusinessObjectSyncTimestamp (poolId INTEGER NOT NULL, "
			+ "groupId INTEGER NOT NULL, thingIdAck INTEGER NOT NULL, syncTimestamp INTEGER NOT NULL, "
			+ "PRIMARY KEY (poolId, groupId, thingIdAck));";
	db.execSQL(createTableBusinessObjectSyncTimestamps);

    }

    /**
     * Creates the pool's entry table and then one index per SecondaryIndex, in the database chosen
     * by poolType. From then on, the table's presence is what lets getPoolType resolve the pool.
     */
    private void createBoTable(Integer applicationId, Integer poolId, StorageType poolType, Map<Short, NamedField> namedFields, List<SecondaryIndex> secondaryIndexes)
	    throws StoreException {
	try {

	    // create BOEntry table
	    List<NamedField> namedFieldList = this.toNamedFieldList(namedFields);
	    // BoTableSql builds the column list from the named fields, so every named field becomes a
	    // column that writeEntry fills.
	    String sql = BoTableSql.createTableSql(applicationId, poolId, namedFieldList);
	    String logMessage = "create BO Table: " + sql;
	    SQLiteDatabase db = this.getDatabase(poolType);
	    db.execSQL(sql);

	    // create secondary indices
	    if (secondaryIndexes != null) {
		for (SecondaryIndex secondaryIndex : secondaryIndexes) {
		    // Index SQL gets the original map rather than the list, so BoTableSql can resolve
		    // index fields by their Short keys.
		    sql = BoTableSql.createIndexSql(applicationId, poolId, namedFields, secondaryIndex);
		    db.execSQL(sql);
		}
	    }

	} catch (Exception e) {
	    throw new StoreException(e);
	}
    }

    /**
     * Deletes every row of the four metadata tables in one database. Entry tables are left alone,
     * so callers drop or empty those first through removePools.
     */
    private void deleteAllRows(StorageType poolType) throws StoreException {
	SQLiteDatabase db = this.getDatabase(poolType);
	db.execSQL("DELETE FROM BusinessObjectNamedField;");
	db.execSQL("DELETE FROM BusinessObjectPool;");
	db.execSQL("DELETE FROM BusinessObjectGroup;");
	db.execSQL("DELETE FROM BusinessObjectSyncTimestamp;");
    }

    /**
     * Deletes all group rows of one pool in the pool's own database and drops its cached group
     * names. Because databaseOf is used, the entry table must still exist.
     */
    private void deleteGroups(final Integer applicationId, final Integer poolId)
	    throws StoreException {
	try {

	    SQLiteDatabase db = this.databaseOf(poolId);

	    String whereClause = "applicationId = ? AND poolId = ?";
	    String[] whereArgs = new String[2];
	    whereArgs[0] = String.valueOf(applicationId);
	    whereArgs[1] = String.valueOf(poolId);

	    db.delete("BusinessObjectGroup", // table
		    whereClause, // selections
		    whereArgs // selection args
	    );

	    // invalidate cache
	    this.groupIdsByName.remove(poolId);

	} catch (Exception e) {
	    throw new StoreException(e);
	}
    }

    private void deleteNamedFields(final Integer applicationId, final Integer poolId)
	    throws StoreException {
	try {

	    SQLiteDatabase db = this.databaseOf(poolId);
	    String whereClause = "applicationId = ? AND poolId = ?";

	    String[] whereArgs = new String[2];
	    whereArgs[0] = String.valueOf(applicationId);
	    whereArgs[1] = String.valueOf(poolId);
	    db.delete("BusinessObjectNamedField", // table
		    whereClause, // selections
		    whereArgs // selection args
	    );

	    // evict cache
	    this.namedFieldsByPool.remove(poolId);

	} catch (Exception e) {
	    throw new StoreException(e);
	}
    }

    /**
     * Runs on both databases, so it does not need the pool's storage type. deletePool calls it
     * first, before it checks whether the type can still be resolved.
     */
    private void deleteTimestampsForPool(final Integer poolId, final Integer groupId) throws StoreException {
        this.deleteTimestampsFor(StorageType.STANDARD, poolId, groupId);
        this.deleteTimestampsFor(StorageType.MASTERDATA, poolId, groupId);
    }
    
    private void deleteTimestampsFor(StorageType poolType, final Integer poolId, final Integer groupId) throws StoreException {
	try {

	    SQLiteDatabase db = this.getDatabase(poolType);
	    StringBuilder builder = new StringBuilder();
	    builder.append("poolId = " + poolId);
	    // A null group id leaves the filter at poolId only, so every group's timestamps for the
	    // pool are deleted.
	    if (groupId != null) {
		builder.append(" AND groupId = " + groupId);
	    }

	    db.delete("BusinessObjectSyncTimestamp", builder.toString(), null);

	} catch (Exception e) {
	    throw new StoreException(e);
	}
    }

    /**
     * Worker method to remove given pools from content store. The pool infos list stem from some scope like a user/application.
     * 
     * @param poolInfos List of pool infos to be deleted.
     * @param removePoolTables True if pool tables should be removed. False if only data related to the pool should be removed.
     * @throws StoreException
     */
    private void removePools(List<ThingInfo> poolInfos, boolean removePoolTables) throws StoreException {

	// Pools are deleted one at a time. If one deletion throws, the loop stops and the remaining
	// pools in the list are kept.
	if (poolInfos == null || poolInfos.isEmpty())
	    return;

	// for each pool
	for (ThingInfo poolInfo : poolInfos) {

	    // delete pool
	    this.deletePool(poolInfo.getPoolId(), removePoolTables);
	}
    }

    /**
     * The blob must be a serialized list of byte arrays as written by serializeNamedFields. Each
     * element becomes one NamedField, in stored order.
     */
    private List<NamedField> deserializeNamedFields(byte[] data) {
	List<byte[]> serializedFields = (List<byte[]>) Serializer.deserialize(data);
	List<NamedField> namedFields = new ArrayList<NamedField>();
	for (byte[] serializedField : serializedFields) {
	    NamedField namedField = new NamedField(serializedField);
	    namedFields.add(namedField);
	}
	return namedFields;
    }

    /**
     * Writes or overwrites an entry and keeps its current immutability flag. The existing row's
     * #immutable value (false when there is no row) is read first and written back, so insertEntry
     * never changes an entry from immutable to mutable or back.
     */
    @Override
    public void insertEntry(final Integer applicationId, final String boPoolname, final Integer thingId, final String key,
	    final byte[] value) throws StoreException {
	final Integer poolId = this.getPoolId(applicationId, boPoolname);
	this.writeEntry(applicationId, poolId, thingId, key, value, isEntryImmutable(applicationId, boPoolname, key, thingId));
    }

    /**
     * Counts the entry rows that match the selection in the pool's table. The result is narrowed
     * from long to int.
     */
    @Override
    public int countEntries(Integer applicationId, ThingSelection thingSelection) throws StoreException {
	long rows = 0;
	try {
	    Integer poolId = getPoolId(applicationId, thingSelection.getPoolName());
	    List<NamedField> namedFields = this.loadNamedFields(applicationId, poolId);
	    // The selection arguments are placed into the text by QueryFilters.buildSelection, which
	    // is why queryNumEntries gets null as its argument array.
	    String where = QueryFilters.buildSelection(thingSelection.getSelection(), thingSelection.getSelectionArgs(), this.loadNamedFields(applicationId, poolId));
	    QueryFilters.validateSelection(where, namedFields, applicationId, poolId);
	    SQLiteDatabase db = databaseOf(poolId);
	    String tablename = DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId));
	    rows = DatabaseUtils.queryNumEntries(db, tablename, where, null);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new StoreException(e);
	}
	return (int) rows;
    }

    /**
     * Deletes the mutable entries of one thing, optionally narrowed by a selection and a list of
     * keys. Rows whose #immutable column holds the true value are never deleted here.
     */
    @Override
    public void deleteEntries(final Integer applicationId, final String boPoolname, final Integer thingId,
	    final String whereClause, final String[] whereParams, final String[] keys) throws StoreException {
	try {
	    Integer poolId = this.getPoolId(applicationId, boPoolname);
	    StringBuilder builder = new StringBuilder();
	    if (!StringUtils.isEmpty(whereClause)) {
		builder.append("(");
		builder.append(QueryFilters.buildSelection(whereClause, whereParams,
			this.loadNamedFields(applicationId, poolId)));
		builder.append(") AND ");
		List<NamedField> namedFields = this
			.loadNamedFields(applicationId, poolId);
		QueryFilters.validateSelection(builder.toString(), namedFields, applicationId, poolId);
	    }

	    // select only unlocked entries
	    builder.append("(");
	    // The WHERE clause reads as "(selection) AND (#immutable = ? AND #thingId = ?) AND (#key
	    // IN (?, ?))". The user selection already has its arguments inlined, so the placeholders
	    // are only the fixed ones and the keys.
	    builder.append(DbUtils.quoteIdentifier("#immutable"));
	    builder.append(" = ?");
	    builder.append(" AND ");
	    builder.append(DbUtils.quoteIdentifier("#thingId"));
	    builder.append(" = ?)");
	    
	    // An empty or null keys array adds no key filter, which deletes every mutable entry of the
	    // thing that matches the selection.
	    if (keys != null && keys.length > 0) {
		builder.append(" AND (");
		builder.append(DbUtils.quoteIdentifier("#key"));
		builder.append(" IN (");
		for (int i = 0; i < keys.length; i++) {
		    builder.append("?");
		    if (i < keys.length - 1) {
			builder.append(", ");
		    }
		}
		builder.append(")");
		builder.append(")");
	    }

	    // The argument order must follow the placeholder order: the false flag, then the thing id,
	    // then each key. With thingId 4 and keys a and b, that is four arguments ending in "4",
	    // "a", "b".
	    List<String> whereArgs = new ArrayList<String>();
	    whereArgs.add(String.valueOf(DbUtils.toInt(false)));
	    whereArgs.add(String.valueOf(thingId));
	    if (keys != null) {
		for (String key : keys) {
		    whereArgs.add(key);
		}
	    }

	    this.databaseOf(poolId).delete(
		    DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId)),
		    builder.toString(), whereArgs.toArray(new String[0]));
	} catch (Exception e) {
	    throw new StoreException(e);
	}
    }

    /**
     * Merges the timestamps of both databases into one nested map. It returns null rather than an
     * empty map when neither database has any rows.
     */
    @Override
    public Map<Integer, Map<Integer, Map<Integer, Long>>> getSyncTimestamps() throws StoreException {
	Map<Integer, Map<Integer, Map<Integer, Long>>> syncTimestamps = new HashMap<Integer, Map<Integer, Map<Integer, Long>>>();
	this.loadSyncTimestamps(StorageType.STANDARD, syncTimestamps);
	this.loadSyncTimestamps(StorageType.MASTERDATA, syncTimestamps);

	// A pool's timestamps live in its own database, so in practice the two loads never produce the
	// same key. If they did, the master data value would overwrite the standard one.
	if (syncTimestamps.size() <= 0) {
	    return null;
	} else {
	    return syncTimestamps;
	}
    }

    /**
     * Returns the cached type, or derives it from the existence of the entry table. The standard
     * database is checked before the master data database, and the result is cached only when
     * found. It returns null when the application id cannot be resolved or no entry table exists.
     */
    @Override
    public StorageType getPoolType(Integer poolId) throws StoreException {
	StorageType poolType = this.cachedPoolType(poolId);
	if (poolType != null)
	    return poolType;
	
	try {
	    Integer applicationId = this.resolveApplicationId(poolId);
	    if (applicationId != null) {
		String tablename = BoTableSql.tableName(applicationId, poolId);
		// If both databases had a table with this name, STANDARD would win because it is checked
		// first.
		if (DbUtils.tableExists(this.standardDb, tablename)) {
		    poolType = StorageType.STANDARD;
		} else if (DbUtils.tableExists(this.masterDataDb, tablename)) {
		    poolType = StorageType.MASTERDATA;
		}
		
		if (poolType != null) {
		    this.cachePool(applicationId, null, poolId, poolType);
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new StoreException(e);
	}
	return poolType;
    }

    /**
     * Builds one entry row: key, thing id, the raw value blob, one column per named field taken
     * from the deserialized value, the immutability flag and the current time in milliseconds. It
     * then writes the row with INSERT OR REPLACE into the pool's entry table.
     */
    @Override
    public void writeEntry(final Integer applicationId, final Integer poolId, final Integer thingId, final String key,
	    final byte[] value, boolean isImmutableEntry) throws StoreException {

	ContentValues values = new ContentValues();
	try {
	    values.put(DbUtils.quoteIdentifier("#key"), key);
	    values.put(DbUtils.quoteIdentifier("#thingId"), thingId);
	    values.put(DbUtils.quoteIdentifier("#value"), value);

	    // put additional columns from namedFields into values
	    List<NamedField> namedFields = this.loadNamedFields(applicationId, poolId);
	    // Pools without named fields store only the fixed columns. The value stays a single opaque
	    // blob in #value.
	    if (namedFields != null && namedFields.size() > 0) {
		Map<List<ByteBuffer>, String> keyTypeMap = this.buildKeyTypeMap(namedFields);

		// split values into key-value pairs.
		// only used to put values which are actually requested by
		// dataType
		Map<List<ByteBuffer>, Object> valuePairs = Serializer.deserializeFields(value, keyTypeMap);

		// iterate all content columns from table
		for (NamedField namedField : namedFields) {
		    String name = namedField.getName();
		    Object pairValue = valuePairs.get(name);
		    this.putContentValue(values, name, namedField.getDataType(), pairValue);
		}

	    }

	    // #lastChange is set on every write, so a replace always moves it forward to the current
	    // time.
	    values.put(DbUtils.quoteIdentifier("#immutable"), isImmutableEntry);
	    values.put(DbUtils.quoteIdentifier("#lastChange"), System.currentTimeMillis());
	    
	    SQLiteDatabase db = this.databaseOf(poolId);
	    // replace deletes any row that conflicts on the entry table's unique constraints before
	    // inserting, so rewriting an existing entry does not fail.
	    db.replace(
		    DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId)), // table
		    null, // nullColumnHack
		    values // key/value -> keys = column names
			    // / values = column values
	    );
	} catch (Exception e) {
	    throw new StoreException(e);
	} finally {
	    values.clear();
	    values = null;
	}
    }

    /**
     * Runs a join over entry tables and returns, per key of the first table, a map from
     * "PoolName.field" to the typed column value. Each requested column must look like "<quoted
     * entry table>.<field>", because the table's application id and pool id are parsed from it.
     */
    @Override
    public Map<String, Map<String, Object>> joinQueryBOsWithSelectedColumns(Integer applicationId, BoQuery boQuery) throws StoreException {
	Cursor cursor = null;
	Map<String, Map<String, Object>> result = null;
	try {
	    final String logMessage = "queryBOs(" + "applicationId=" + applicationId + ", "
		    + "boQuery=" + boQuery + ")";
	    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

	    // The pools of all allowed applications are collected so that any of them can be named in
	    // a join.
	    List<ThingInfo> allPools = this.listPools(CleanupScope.CURRENTAPPLICATION, true, true);
	    String[] columns = boQuery.getColumns();
	    String joinExpression = this.buildJoinClause(applicationId, boQuery, allPools);
	    queryBuilder.setTables(joinExpression);
	    List<String> tableNames = this.extractEntryTables(joinExpression);
	    if (tableNames.size() == 0) {
		throw new StoreException("Could not find tables in joinQuery");
	    }
	    // Projection index 0 holds the first table's #key, which becomes the row key of the
	    // result. Requested column i is at index i + 1, and the read loop below depends on that
	    // offset.
	    String[] projection = new String[columns.length + 1];
	    // add the primary key column
	    projection[0] = DbUtils.quoteIdentifier(tableNames
		    .get(0))
		    + "." + DbUtils.quoteIdentifier("#key");

	    List<List<NamedField>> namedFields = new ArrayList<List<NamedField>>(columns.length);
	    for (int i = 0; i < columns.length; i++) {
		projection[i + 1] = columns[i];
		// parse column name to get table name
		String[] table = columns[i].split("\\.")[0].replace("\"", "").split(
			"\\#");
		// From a column such as "\"BusinessObjectEntry#3#7\".price", removing the quotes and
		// splitting the table part on '#' gives the parts at index 1 (3) and 2 (7), which are
		// passed as application id and pool id.
		namedFields.add(this.loadNamedFields(Integer.valueOf(table[1]), Integer
			.valueOf(table[2])));
	    }

	    String selection = boQuery.getSelection();
	    String[] selectionArgs = boQuery.getSelectionArgs();
	    String groupBy = boQuery.getGroupBy();
	    String having = boQuery.getHaving();
	    String sortOrder = boQuery.getSortOrder();
	    String limit = boQuery.getLimit();
	    // The whole join runs on the database of the base pool. SQLite cannot join across separate
	    // connections, so all joined pools must be stored in that same database.
	    SQLiteDatabase db = this.databaseOf(this.getPoolId(applicationId, boQuery.getPoolName()));
	    cursor = queryBuilder.query
		    (
			    db, // the database to query
			    projection, // the columns to project
			    selection, // the where clause
			    selectionArgs, // the arguments to the where clause
			    groupBy, // the group by clause
			    having, // the having clause
			    sortOrder, // the sort specification for the result
			    limit);

	    result = new HashMap<String, Map<String, Object>>();

	    // for every row in the cursor
	    while (cursor.moveToNext()) {
		Map<String, Object> rowResult = new HashMap<String, Object>();
		// get the row key
		String rowKey = cursor.getString(0);
		for (int i = 0; i < columns.length; i++) {
		    // the last column from the dot is the column name (e.g. #value)
		    String columnNameString = columns[i].split("\\.")[1];
		    String[] table = columns[i].split("\\.")[0].replace("\"", "").split(
			    "\\#");
		    // Only columns whose field part equals a named field's name are put in the row map.
		    // #value and other fixed columns are skipped here.
		    for (NamedField namedField : namedFields.get(i)) {
			if (namedField.getName().equals(columnNameString)) {
			    Object value = readColumnValue(cursor, i + 1, namedField.getDataType(), columnNameString);
			    rowResult.put(
				    this.getPoolName(Integer.valueOf(table[1]), Integer
					    .valueOf(table[2]))
					    + "."
					    + namedField.getName(), value);
			    break;
			}
		    }
		}
		// Rows are keyed by the first table's #key, so several result rows with the same key keep
		// only the last one.
		result.put(rowKey, rowResult);
	    }
	} catch (Exception e) {
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
	return result;
    }

    /**
     * Returns the deserialized #value of the first row with the given key, and also the given
     * thing id when one is set. With a null thing id, any thing's row with that key may be
     * returned. It returns null when no row matches.
     */
    @Override
    public Object queryBO(final Integer applicationId, BoQuery boQuery) throws StoreException {

	Cursor cursor = null;
	Object objectFromBlob = null;
	try {

	    final Integer poolId = this.getPoolId(applicationId, boQuery.getPoolName());
	    final String key = boQuery.getKey();
	    final Integer thingId = boQuery.getThingId();
	    final String logMessage = "queryBO(" + "applicationId=" + applicationId + ", "
		    + "boQuery=" + boQuery + ")";

	    SQLiteDatabase db = this.databaseOf(poolId);
	    String tableName = DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId));
	    String[] columns = { DbUtils.quoteIdentifier("#value") };
	    String selection = null;
	    // The selection and its argument array are built under the same null check, so their
	    // placeholders always line up.
	    if (thingId == null) {
		selection = DbUtils.quoteIdentifier("#key") + " = ?";
	    } else {
		selection = DbUtils.quoteIdentifier("#key") + " = ? AND "
			+ DbUtils.quoteIdentifier(("#thingId")) + " = ?";
	    }
	    String[] selectionArgs;
	    if (thingId == null) {
		selectionArgs = new String[1];
		selectionArgs[0] = key;
	    } else {
		selectionArgs = new String[2];
		selectionArgs[0] = key;
		selectionArgs[1] = String.valueOf(thingId);
	    }
	    String groupBy = null;
	    String having = null;
	    String sortOrder = null;
	    cursor = db.query(
		    tableName,
		    columns,
		    selection,
		    selectionArgs,
		    groupBy,
		    having,
		    sortOrder
	    );

	    // Only the first row is read even if several things share the key.
	    if (cursor.moveToFirst()) {
		byte[] objectBlob = cursor.getBlob(0);
		objectFromBlob = Serializer.deserialize(objectBlob);
	    }
	} catch (Exception e) {
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
	return objectFromBlob;
    }

    /**
     * Reads the #immutable flag of the matching entry. It is true only when the column equals the
     * integer DbUtils.toInt gives for true. With a null thing id it checks the first row with that
     * key.
     */
    public boolean isEntryImmutable(final Integer applicationId, final String boPoolname, final String key, final Integer thingId)
	    throws StoreException {
	Cursor cursor = null;
	try {

	    final String logMessage = "isBOMutable(" + "applicationId=" + applicationId + ", "
		    + "poolname=" + boPoolname + ", " + "key=" + key + ", " + "thingId=" + thingId
		    + ")";

	    Integer poolId = this.getPoolId(applicationId, boPoolname);
	    SQLiteDatabase db = this.databaseOf(poolId);
	    String tableName = DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId));
	    String[] columns = { DbUtils.quoteIdentifier("#immutable") };
	    String selection = null;
	    if (thingId == null) {
		selection = DbUtils.quoteIdentifier("#key") + " = ?";
	    } else {
		selection = DbUtils.quoteIdentifier("#key") + " = ? AND "
			+ DbUtils.quoteIdentifier("#thingId") + " = ?";
	    }
	    String[] selectionArgs;
	    if (thingId == null) {
		selectionArgs = new String[1];
		selectionArgs[0] = key;
	    } else {
		selectionArgs = new String[2];
		selectionArgs[0] = key;
		selectionArgs[1] = String.valueOf(thingId);
	    }
	    String groupBy = null;
	    String having = null;
	    String sortOrder = null;
	    cursor = db.query(
		    tableName,
		    columns,
		    selection,
		    selectionArgs,
		    groupBy,
		    having,
		    sortOrder
	    );

	    if (cursor.moveToFirst()) {
		return cursor.getInt(0) == DbUtils.toInt(true) ? true : false;
	    }

	} catch (Exception e) {
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
	// A missing entry counts as mutable, so insertEntry creates new entries with the flag off.
	return false;
    }

    /**
     * Removes a pool's timestamps, groups and cache entries. Then it either drops the entry table
     * and deletes the named fields and pool rows, or only deletes all entries while keeping the
     * table and metadata. A pool whose type or application id cannot be resolved loses only its
     * timestamps.
     */
    @Override
    public void deletePool(Integer poolId, boolean togglePoolTable) throws StoreException {
        
        // Timestamps are deleted before any check, so they go even when the rest of the pool can
        // no longer be resolved.
        this.deleteTimestampsForPool(poolId, null);
        Integer applicationId = this.resolveApplicationId(poolId);
	String poolName = null;
	if (this.hasPoolType(poolId) && applicationId != null) {
	    this.deleteGroups(applicationId, poolId);
	    // The name is read before evictPool, while it may still be cached, because evictPool needs
	    // it to remove the name-to-id entry.
	    poolName = this.getPoolName(applicationId, poolId);

	    // evict pool cache
	    this.evictPool(applicationId, poolId, poolName);
	    
	    if (togglePoolTable) {
		// remove pool table
		String tablename = BoTableSql.tableName(applicationId, poolId);
		// Eviction cleared the cached type, so this call finds the type again while the table
		// still exists and caches it. The later deleteNamedFields and getPoolType calls depend on
		// that cached type once the table is dropped.
		SQLiteDatabase poolDb = this.databaseOf(poolId);
		DbUtils.dropTable(poolDb, DbUtils.quoteIdentifier(tablename));

		// remove namedFields
		this.deleteNamedFields(applicationId, poolId);

		// remove pool
		SQLiteDatabase db = this.getDatabase(this.getPoolType(poolId));
		// Every BusinessObjectPool row with this poolId is deleted, whatever its application id.
		String whereClause = "poolId = ?";
		String[] whereArgs = { String.valueOf(poolId) };
		db.delete("BusinessObjectPool", // the table
			whereClause, // the columns to use for where selection
			whereArgs // the columns values to use for where
				  // selection
		);
	    }
	    else {
		// Without a table drop the entry table stays in place with its named fields and pool row,
		// so the pool can be written to again.
		String deleteSql = BoTableSql.deleteAllSql(applicationId, poolId);
		SQLiteDatabase poolDb = this.databaseOf(poolId);
		poolDb.execSQL(deleteSql);
	    }

	}
    }
    
    /**
     * Lists pools as ThingInfo. CURRENTUSER reads every pool in the chosen databases,
     * CURRENTAPPLICATION only pools of the allowed application ids, and any other scope returns an
     * empty list. Pools whose application has no known name are left out in every case.
     */
    @Override
    public List<ThingInfo> listPools(CleanupScope cleanupScope, boolean includeStandard,
	    boolean includeMasterdata) throws StoreException {
        ArrayList<ThingInfo> existingApplications = new ArrayList<ThingInfo>();
        if (cleanupScope == CleanupScope.CURRENTUSER) {
            if (includeStandard)
        	this.loadPools(StorageType.STANDARD, null, existingApplications);
            if (includeMasterdata)
        	this.loadPools(StorageType.MASTERDATA, null, existingApplications);
        } else if (cleanupScope == CleanupScope.CURRENTAPPLICATION) {
            // Each allowed application gets its own query per database, so the list is grouped by
            // application and, within it, standard before master data.
            Set<Integer> applicationIds = this.applicationContext.getAllowedApplicationIds();
            for (Integer applicationId : applicationIds) {
                if (includeStandard)
                    this.loadPools(StorageType.STANDARD, applicationId, existingApplications);
                if (includeMasterdata)
                    this.loadPools(StorageType.MASTERDATA, applicationId, existingApplications);
            }
        }
        return existingApplications;
    }
    
    /**
     * Drops every pool's entry table in both databases, clears the caches after removal because
     * removal caches data again, and then empties all metadata tables, including timestamps of
     * pools that were not listed.
     */
    @Override
    public void clearAll() throws StoreException {
        List<ThingInfo> allPools = this.listPools(CleanupScope.CURRENTUSER, true, true);
	this.removePools(allPools, true);
        this.clearCaches();
	this.deleteAllRows(StorageType.STANDARD);
	this.deleteAllRows(StorageType.MASTERDATA);
    }
    
    /**
     * Computes one numeric value, such as an aggregate given as the select function, over the
     * entries that match the selection. Both the function and the selection are checked against
     * the named fields first. It returns null for no rows or a NULL result.
     */
    @Override
    public Double queryNumericValue(final Integer applicationId, final ThingKeysSelection thingKeysSelection)
	    throws StoreException {
	Cursor cursor = null;
	double value = 0;
	try {
	    Integer poolId = this.getPoolId(applicationId, thingKeysSelection.getPoolName());
	    List<NamedField> namedFields = this.loadNamedFields(applicationId, poolId);
	    // The select function is used as the only projected column, so its result is read from
	    // index 0.
	    String column = thingKeysSelection.getSelectFunction();
	    QueryFilters.validateSelection(column, namedFields, applicationId, poolId);
	    String where = QueryFilters.buildSelection(thingKeysSelection.getSelectionWithKeys(), thingKeysSelection.getSelectionArgs(), this.loadNamedFields(applicationId, poolId));
	    QueryFilters.validateSelection(where, namedFields, applicationId, poolId);
	    SQLiteDatabase db = this.databaseOf(poolId);
	    String table = DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId));
	    String[] columns = new String[1];
	    columns[0] = column;
	    String groupBy = null;
	    String having = null;
	    String sortOrder = null;
	    cursor = db.query(
		    table, // The table to query
		    columns, // The array of columns to return (pass null to get
			     // all)
		    where, // The columns for the where clause
		    null, // The values for the where clause
		    groupBy, // don't group the rows
		    having, // don't filter by row groups
		    sortOrder // The sort order
	    );

	    // The loop never runs past the first row: it returns the value, or null when that value is
	    // NULL.
	    while (cursor.moveToNext()) {
		if (!cursor.isNull(0)) {
		    value = cursor.getDouble(0);
		    return value;
		}
		return null;
	    }
	} catch (Exception e) {
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
	return null;
    }

    /**
     * Removes pools in one scope. With a list, only listed pools that fit the scope and have a
     * resolvable type are removed. Without a list, every pool of the scope in the chosen databases
     * is removed.
     */
    @Override
    public void removePoolsOfScope(CleanupScope cleanupScope, boolean removePoolTable,
	    List<ThingInfo> poolInfos, boolean removeStandardPools, boolean removeMasterdataPools) throws StoreException {
	
	if (poolInfos != null) {
	    Set<Integer> currentApplicationIds = this.applicationContext.getAllowedApplicationIds();
	    List<ThingInfo> removePools = new ArrayList<ThingInfo>();
	    for (ThingInfo poolInfo : poolInfos) {
		
		Integer applicationId = poolInfo.getApplicationId();
		Integer poolId = poolInfo.getPoolId();
		
	        // For CURRENTUSER every listed pool passes this check. For CURRENTAPPLICATION only
	        // pools of allowed applications pass, and the others are skipped without an error.
	        if (cleanupScope == CleanupScope.CURRENTUSER || (cleanupScope == CleanupScope.CURRENTAPPLICATION && currentApplicationIds.contains(applicationId))) {
	            StorageType poolType = this.getPoolType(poolId);
	            if (poolType != null) {
	        	// A pool whose type is not enabled by the flags throws before anything is deleted,
	        	// because the removal happens after the loop.
	        	if (!(poolType == StorageType.STANDARD && removeStandardPools) && !(poolType == StorageType.MASTERDATA && removeMasterdataPools)) {
	        	    throw new StoreException("Pool " + poolInfo.getPoolName() + " with poolType=" + poolType + " does not match condition for poolType restriction");
	        	}
	        	removePools.add(poolInfo);
	            }
	        }
	        
	    }
	    // Pools whose type cannot be resolved were never added, so they are skipped here.
	    this.removePools(removePools, removePoolTable);
	}
        // no poolinfos available -> remove all pools of certain scope
        else if (cleanupScope == CleanupScope.CURRENTUSER) {
            // delete all existing rows
            if (removeStandardPools && removeMasterdataPools) {
        	// Each clear method also clears all caches and, when dropping tables, empties that
        	// database's metadata tables. If neither flag is set, nothing is removed.
        	this.clearStandardPools(removePoolTable);
        	this.clearMasterDataPools(removePoolTable);
        	return;
            }
            if (removeStandardPools) {
        	this.clearStandardPools(removePoolTable);
        	return;
            }
            if (removeMasterdataPools) {
        	this.clearMasterDataPools(removePoolTable);
        	return;
            }
        }
        else if (cleanupScope == CleanupScope.CURRENTAPPLICATION) {
            // For CURRENTAPPLICATION the type flags become the include flags of listPools, so only
            // pools of the enabled types are removed.
            List<ThingInfo> poolInfosOfApplication = this.listPools(cleanupScope, removeStandardPools, removeMasterdataPools);
            this.removePools(poolInfosOfApplication, removePoolTable);
        }
    }

    /**
     * Runs a join and returns, per key of the first table, a map from pool name to that pool's
     * deserialized #value. The result includes every entry table named in the join expression, in
     * the order it appears there.
     */
    @Override
    public Map<String, Object> joinQueryBOs(Integer applicationId, BoQuery boQuery) throws StoreException {
	Cursor cursor = null;
	Map<String, Object> result = null;
	try {
	    final String logMessage = "joinQueryBOs(" + "applicationId=" + applicationId + ", "
		    + "boQuery=" + boQuery + ")";

	    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
	    List<ThingInfo> allIds = this.listPools(CleanupScope.CURRENTAPPLICATION, true, true);
	    String joinExpression = this.buildJoinClause(applicationId, boQuery, allIds);
	    queryBuilder.setTables(joinExpression);
	    List<String> tableNames = this.extractEntryTables(joinExpression);
	    if (tableNames.size() == 0) {
		throw new StoreException("Could not find tables in joinQuery");
	    }
	    List<String> columnNames = new ArrayList<String>();
	    List<String> poolNames = new ArrayList<String>();

	    List<String> projection = new ArrayList<String>();
	    // add the key column
	    projection.add(DbUtils.quoteIdentifier(tableNames.get(0)) + "." + DbUtils.quoteIdentifier("#key"));
	    // Each table adds one #value column, so table i is read from cursor index i + 1, after the
	    // key at index 0.
	    for (String table : tableNames) {
		// add table.#value
		projection.add(DbUtils.quoteIdentifier(table)
			+ "." + DbUtils.quoteIdentifier("#value"));
		// The name holds no dot, so the split keeps it whole. Splitting on '#' then gives the
		// application id at index 1 and the pool id at index 2, used to look up the pool name.
		String[] fields = table.split("\\.")[0]
			.replace("\"", "").split("\\#");
		columnNames.add("#value");
		poolNames.add(this.getPoolName(Integer.valueOf(fields[1]), Integer
			.valueOf(fields[2])));
	    }

	    // Pool-name prefixes in the selection are rewritten to entry table names here.
	    // joinQueryBOsWithSelectedColumns passes its selection through unchanged.
	    String selection = this.qualifyWhereClause(applicationId, boQuery.getSelection(), allIds);
	    String[] selectionArgs = boQuery.getSelectionArgs();
	    String groupBy = boQuery.getGroupBy();
	    String having = boQuery.getHaving();
	    String sortOrder = boQuery.getSortOrder();
	    String limit = boQuery.getLimit();
	    // As in joinQueryBOsWithSelectedColumns, all joined tables must be in the base pool's
	    // database.
	    SQLiteDatabase db = this.databaseOf(this.getPoolId(applicationId, boQuery.getPoolName()));
	    cursor = queryBuilder.query
		    (
			    db, // the database to query
			    projection.toArray(new String[0]), // the columns to project
			    selection, // the where clause
			    selectionArgs, // the arguments to the where clause
			    groupBy, // the group by clause
			    having, // the having clause
			    sortOrder, // the sort specification for the result
			    limit);

	    result = new HashMap<String, Object>();

	    // for every row in the cursor
	    while (cursor.moveToNext()) {
		// get the row key
		String rowKey = cursor.getString(0);
		// A TreeMap keeps each row's pools sorted by name. Two joined pools with the same name
		// would share one map entry, and the later table's value would be kept.
		Map<String, Object> rowResult = new TreeMap<String, Object>();
		int i = 0;
		for (String columnName : columnNames) {
		    String poolName = poolNames.get(i);
		    // Every #value column is deserialized as it is, so a NULL value from an outer join is
		    // passed to Serializer.deserialize.
		    Object value = Serializer.deserialize(cursor.getBlob(i + 1));
		    rowResult.put(poolName, value);
		    i++;
		}
		result.put(rowKey, rowResult);
	    }
	} catch (Exception e) {
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
	return result;
    }

    /**
     * Stores or replaces the sync timestamp for (poolId, groupId, thingIdAck) in the pool's own
     * database. The primary key on those three columns makes this an upsert.
     */
    @Override
    public void insertSyncTimestamp(Integer poolId, Integer groupIdForSyncType, Integer cloudThingId, Long syncTimestamp) throws StoreException {
	String logMessage = "insertOrUpdateBusinessObjectSyncTimestamp(" +
		"poolId=" + poolId + ", " +
		"groupId=" + groupIdForSyncType + ", " +
		"thingIdAck=" + cloudThingId + ", " +
		"syncTimestamp=" + syncTimestamp + ")";
	ContentValues values = new ContentValues();
	try {

	    // create sync timestamp
	    values.put("poolId", poolId);
	    values.put("groupId", groupIdForSyncType);
	    values.put("thingIdAck", cloudThingId);
	    values.put("syncTimestamp", syncTimestamp);
	    SQLiteDatabase db = this.databaseOf(poolId);
	    // databaseOf means the pool's entry table must exist. Otherwise the StoreException from
	    // getDatabase is wrapped again here.
	    db.replace
			    ("BusinessObjectSyncTimestamp", // table
				    null, // nullColumnHack
				    values); // key/value -> keys = column names/ values = column values

	} catch (Exception e) {
	    throw new StoreException(e);
	} finally {
	    values.clear();
	    values = null;
	}
    }

    /**
     * Deletes one BusinessObjectGroup row per given group id in the pool's database. Group ids
     * with no row are ignored by the delete.
     */
    @Override
    public void deleteGroupsById(Integer applicationId, Integer poolId, Set<Integer> groupIdsToRemove) throws StoreException {
	try {
	    for (Integer eachGroupId : groupIdsToRemove) {
		final SQLiteDatabase db = this.databaseOf(poolId);
		final String whereClause = "applicationId = ? AND poolId  = ? AND groupId = ?";
		final String[] whereArgs = new String[3];
		whereArgs[0] = String.valueOf(applicationId);
		whereArgs[1] = String.valueOf(poolId);
		whereArgs[2] = String.valueOf(eachGroupId);
		db.delete("BusinessObjectGroup",
			whereClause,
			whereArgs);
	    }
	} catch (Exception e) {
	    throw new StoreException(e);
	}

    }

    /**
     * Resolves a pool id from the cache, then the standard database, then master data. Unlike
     * queryPoolId it never returns null: an unknown name throws a StoreException, which makes
     * every public method that takes a pool name fail early.
     */
    @Override
    public Integer getPoolId(final Integer applicationId, final String poolName) throws StoreException {

	Integer poolId = this.cachedPoolId(applicationId, poolName);
	if (poolId == null)
	    poolId = this.queryPoolId(StorageType.STANDARD, applicationId, poolName);
	if (poolId == null)
	    poolId = this.queryPoolId(StorageType.MASTERDATA, applicationId, poolName);
	if (poolId == null)
	    throw new StoreException("Poolname=" + poolName + " does not exist in BusinessObject DB.");
	return poolId;
    }

    /**
     * Deletes one timestamp row. If the pool id, group id or thing id is null, it does nothing and
     * returns normally.
     */
    @Override
    public void deleteSyncTimestamp(Integer poolId, Integer groupIdForSyncType, Integer cloudThingId) throws StoreException {

	if (poolId != null && groupIdForSyncType != null && cloudThingId != null) {
	    try {
		final String whereClause = "poolId = " + poolId +
			" AND groupId = " + groupIdForSyncType +
			" AND thingIdAck = " + cloudThingId;
		SQLiteDatabase db = this.databaseOf(poolId);
		db.delete("BusinessObjectSyncTimestamp", // delete the timestamp row
			whereClause,
			null);
	    } catch (Exception e) {
		throw new StoreException(e);
	    }
	}
    }

    /**
     * Registers a pool. A null or false flag means STANDARD. The entry table and indexes are
     * created first, then the pool, group and named field rows are written with replace, and
     * finally the pool and group caches are filled.
     */
    @Override
    public void insertPoolMetadata(Integer applicationId, Integer poolId, String poolName, Boolean masterDataFlag,
	    Map<Integer, String> groupNamesByGroupIds, SortedMap<Short, NamedField> namedFields, List<SecondaryIndex> secondaryIndexes) throws StoreException {
	String logMessage = "InsertOrUpdateBusinessObjectPoolMetadata " + "poolId=" + poolId + ", "
		+ "poolName=" + poolName;

	try {

	    StorageType poolType = null;
	    if (masterDataFlag != null && masterDataFlag) {
		poolType = StorageType.MASTERDATA;
	    } else {
		poolType = StorageType.STANDARD;
	    }

	    // The entry table has to exist before the other steps, because the pool's type, and so its
	    // database, is derived from that table.
	    this.createBoTable(applicationId, poolId, poolType, namedFields, secondaryIndexes);
	    this.insertPool(applicationId, poolId, poolName, poolType);
	    this.insertGroups(applicationId, poolId, poolType, groupNamesByGroupIds);
	    this.insertNamedFields(applicationId, poolId, poolType, namedFields);
	    
	    // Caching with the known type means later calls do not need to check which database holds
	    // the table.
	    this.cachePool(applicationId, poolName, poolId, poolType);
	    this.cacheGroupIds(poolId, groupNamesByGroupIds);

	} catch (Exception e) {
	    e.printStackTrace();
	    throw new StoreException(e);
	}
    }

    /**
     * Deletes one entry but refuses immutable ones with a StoreException. The pool name is
     * resolved first, so an unknown pool throws before the immutability check.
     */
    @Override
    public void deleteEntry(final Integer applicationId, final String boPoolname, final Integer thingId, final String key)
	    throws StoreException {
	final Integer poolId = this.getPoolId(applicationId, boPoolname);

	// prevent deletion if isMutable == false
	boolean isEntryImmutable = this.isEntryImmutable(applicationId, boPoolname, key, thingId);
	if (isEntryImmutable) {
	    throw new StoreException("Cannot delete BusinessObjectEntry(applicationId=" + applicationId + ", "
		    + "poolname=" + boPoolname + ", " + "key=" + key + ", "
		    + "thingId= " + thingId + ". "
		    + "Entry is marked as immutable.");
	}

	this.deleteEntryInternal(poolId, key, thingId);
    }

    /**
     * Deletes one entry by key and thing id with no immutability check. If the pool's type or
     * application id cannot be resolved, nothing is deleted and no error is raised.
     */
    @Override
    public void deleteEntryInternal(final Integer poolId, final String key, final Integer thingId)
	    throws StoreException {
	try {

	    final Integer applicationId = this.resolveApplicationId(poolId);
	    if (this.hasPoolType(poolId) && applicationId != null) {
		final SQLiteDatabase db = this.databaseOf(poolId);
		final String whereClause = DbUtils.quoteIdentifier("#key")
			+ " = ? AND "
			+ DbUtils.quoteIdentifier(("#thingId")) + " = ?";
		final String[] whereArgs = { key, String.valueOf(thingId) };
		db.delete(DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId)),
			whereClause,
			whereArgs);
	    }

	} catch (Exception e) {
	    throw new StoreException(e);
	}
    }

    /**
     * Reads the requested columns of the first entry that matches the key, and the thing id when
     * one is set. It returns an empty map when nothing matches. Column names are first checked
     * against the pool's named field names.
     */
    @Override
    public Map<String, Object> queryBOWithSelectedColumns(Integer applicationId, BoQuery boQuery) throws StoreException {
	Cursor cursor = null;
	HashMap<String, Object> values = null;
	try {
	    final Integer poolId = this.getPoolId(applicationId, boQuery.getPoolName());
	    final String key = boQuery.getKey();
	    final Integer thingId = boQuery.getThingId();
	    final String[] columns = boQuery.getColumns();

	    // validate column names
	    List<NamedField> namedFields = this.loadNamedFields(applicationId, poolId);
	    Set<String> columnNames = QueryFilters.fieldNames(namedFields);
	    QueryFilters.validateColumns(columns, columnNames, applicationId, poolId);

	    final String logMessage = "queryBOWithSelectedColumns(" + "applicationId=" + applicationId + ", "
		    + "boQuery=" + boQuery + ")";

	    SQLiteDatabase db = this.databaseOf(poolId);

	    String tableName = DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId));
	    String[] projection = boQuery.getColumns();
	    String selection = null;

	    if (thingId == null) {
		selection = DbUtils.quoteIdentifier("#key") + " = ?";
	    } else {
		selection = DbUtils.quoteIdentifier("#key") + " = ? AND "
			+ DbUtils.quoteIdentifier("#thingId") + " = ?";
	    }

	    String[] selectionArgs;
	    if (thingId == null) {
		selectionArgs = new String[1];
		selectionArgs[0] = key;
	    } else {
		selectionArgs = new String[2];
		selectionArgs[0] = key;
		selectionArgs[1] = String.valueOf(thingId);
	    }
	    String groupBy = null;
	    String having = null;
	    String sortOrder = null;

	    cursor = db.query(
		    tableName,
		    projection,
		    selection,
		    selectionArgs,
		    groupBy,
		    having,
		    sortOrder
	    );
	    values = new HashMap<String, Object>();
	    // fillRowValues starts at the second column, so the first requested column is treated like
	    // the key column and is not copied into the map.
	    if (cursor.moveToFirst()) {
		this.fillRowValues(values, cursor, columns, namedFields);
	    }
	} catch (Exception e) {
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
	return values;
    }

    /**
     * Runs a filtered query over the requested columns and returns one value map per row, keyed by
     * the first projected column. That column is read as the row key and left out of each value
     * map.
     */
    @Override
    public Map<String, Map<String, Object>> queryBOsWithSelectedColumns(Integer applicationId, BoQuery boQuery) throws StoreException {
	Cursor cursor = null;
	Map<String, Map<String, Object>> result = null;
	try {
	    boQuery.includesWildcard();
	    final Integer poolId = this.getPoolId(applicationId, boQuery.getPoolName());
	    final String logMessage = "queryBOs(" + "applicationId=" + applicationId + ", "
		    + "boQuery=" + boQuery + ")";

	    // validate column names
	    List<NamedField> namedFields = this.loadNamedFields(applicationId, poolId);
	    final String[] columns = boQuery.getColumns();
	    Set<String> columnNames = QueryFilters.fieldNames(namedFields);
	    QueryFilters.validateColumns(columns, columnNames, applicationId, poolId);

	    // buildSelection places the arguments into the text, so the query below gets null as its
	    // argument array.
	    String selection = QueryFilters.buildSelection(boQuery.getSelection(), boQuery.getSelectionArgs(), this.loadNamedFields(applicationId, poolId));
	    // validate field names in selection
	    QueryFilters.validateSelection(selection, namedFields, applicationId, poolId);

	    SQLiteDatabase db = this.databaseOf(poolId);

	    cursor = db.query
		    (
			    boQuery.getDistinct(), // distinct
			    DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId)), // The table to query
			    boQuery.getColumns(), // The array of columns to return
			    selection, // The columns for the where clause
			    null, // The values for the where clause
			    boQuery.getGroupBy(), // group by
			    boQuery.getHaving(), // having
			    boQuery.getSortOrder(), // The sort order
			    boQuery.getLimit());

	    result = new HashMap<String, Map<String, Object>>();

	    // iterate over each row
	    while (cursor.moveToNext()) {
		// Rows that share the first column's value overwrite each other, so only the last one is
		// kept.
		String key = cursor.getString(0);
		HashMap<String, Object> values = new HashMap<String, Object>();

		this.fillRowValues(values, cursor, columns, namedFields);

		result.put(key, values);
	    }
	} catch (Exception e) {
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
	return result;
    }

    /**
     * Returns the cached name, or reads it from BusinessObjectPool in the pool's database and
     * caches it. It returns null when no row matches. The database lookup goes through databaseOf,
     * so the pool's entry table must exist unless the name is already cached.
     */
    @Override
    public String getPoolName(Integer applicationId, Integer poolId) throws StoreException {
	String poolName = this.cachedPoolName(poolId);
	if (poolName != null)
	    return poolName;
	
	Cursor cursor = null;
	try {
	    SQLiteDatabase db = this.databaseOf(poolId);
	    String[] projection = new String[1];
	    projection[0] = "poolName";
	    String selection = "applicationId = ? AND poolId = ?";
	    String[] selectionArgs = new String[2];
	    selectionArgs[0] = String.valueOf(applicationId);
	    selectionArgs[1] = String.valueOf(poolId);
	    String groupBy = null;
	    String having = null;
	    String sortOrder = null;
	    cursor = db.query("BusinessObjectPool", projection, selection, selectionArgs, groupBy, having, sortOrder);
	    if (cursor.moveToFirst()) {
		poolName = cursor.getString(0);
		this.cachePool(applicationId, poolName, poolId, null);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
	return poolName;
    }

    /**
     * Returns each matching entry's deserialized #value keyed by #key, with the selection checked
     * against the named fields. A null distinct flag means false.
     */
    @Override
    public Map<String, Object> queryBOs(Integer applicationId, BoQuery boQuery)
	    throws StoreException {
	Cursor cursor = null;
	Map<String, Object> result = null;
	try {

	    boQuery.includesWildcard();
	    final Integer poolId = this.getPoolId(applicationId, boQuery.getPoolName());
	    final String logMessage = "queryBOs(" + "applicationId=" + applicationId + ", "
		    + "boQuery=" + boQuery + ")";

	    List<NamedField> namedFields = this.loadNamedFields(applicationId, poolId);

	    QueryFilters.fieldNames(namedFields);

	    String selection = QueryFilters.buildSelection(boQuery.getSelection(), boQuery.getSelectionArgs(), namedFields);
	    QueryFilters.validateSelection(selection, namedFields, applicationId, poolId);

	    boolean distinct = boQuery.getDistinct() != null ? boQuery.getDistinct() : false;

	    SQLiteDatabase db = this.databaseOf(poolId);

	    cursor = db.query(
		    distinct,
		    DbUtils.quoteIdentifier(BoTableSql.tableName(applicationId, poolId)), // The table to query
		    // The array of columns to return
		    new String[] { DbUtils.quoteIdentifier("#key"), DbUtils.quoteIdentifier("#value") },
		    selection, // The columns for the where clause
		    null, // The values for the where clause
		    boQuery.getGroupBy(), // group by
		    boQuery.getHaving(), // having
		    boQuery.getSortOrder(), // The sort order
		    boQuery.getLimit());
	    result = new HashMap<String, Object>();
	    // iterate over each row
	    while (cursor.moveToNext()) {
		String key = cursor.getString(0);
		byte[] data = cursor.getBlob(1);
		Object value = Serializer.deserialize(data);
		// The map is keyed by #key alone, so entries of different things with the same key keep
		// only the last row read.
		result.put(key, value);
	    }
	} catch (Exception e) {
	    throw new StoreException(e);
	} finally {
	    if (cursor != null) {
		cursor.close();
		cursor = null;
	    }
	}
	return result;
    }

}
