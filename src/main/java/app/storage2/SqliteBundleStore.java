/*
 * Keeps bundle records in a live and a pending table and handles the data attached to each bundle
 * through the BusinessObjectListenerDao superclass. Callers stage a bundle with saveBundle and
 * pending true. commitBundle then reads the staged record with its configs, listeners, triggers,
 * flow data and listener entries, clears the live copy with removeBundle and writes everything
 * again with pending false. Single-bundle reads go through findBundleRow on the table the flag
 * picks, while getAutoStartBundle, listMenuBundles and listChildBundles query the table named
 * Bundle directly. The constructor creates all tables, and after dropTables only a new instance
 * creates the bundle tables again.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.BundleStore;
import app.db.StoreException;
import app.model.BundleRecord;
import app.model.BundleConfiguration;
import app.model.BundleType;
import app.model.ComponentNames;
import app.model.ComponentType;
import app.model.ConfigValue;
import app.model.FlowBundle;
import app.model.Listener;
import app.model.ListenerEntry;
import app.model.TargetTrigger;
import app.schema.BundleTables;
import db.DbUtils;

/**
 * Keeps bundle rows in two tables, picked by the pending flag through BundleTables.tableName.
 * Configs, listeners, triggers and flow data go through the superclass with the same flag. A
 * separate table holds one sync timestamp per application.
 */
public class SqliteBundleStore extends BusinessObjectListenerDao implements BundleStore
{
    private final String tag = SqliteBundleStore.class.getSimpleName();
    public SqliteBundleStore(SQLiteDatabase database)
    {
        // The superclass receives the same database, so bundle rows and their related data use one
        // connection.
        super(database);
        // Tables are created on every construction, so the store needs a writable database from
        // the start.
        this.createTables();
    }

    /**
     * replace() inserts a whole row and does not merge columns. Any null argument is stored as
     * NULL. A null bundleType fails on .value and surfaces as StoreException.
     */
    private void saveBundleRow(boolean pending, Integer applicationId, String bundlename, BundleType bundleType, String parentBundlename, 
            Boolean showInMainMenu, Short priority, Boolean autoStart, String title, String version, String versionInfo) 
                    throws StoreException
    {
        ContentValues values = new ContentValues();
        try 
        {
            // bundlename and applicationId identify the row. The other eight columns are written
            // in full on every save, so a caller must pass every value and not only the changed
            // ones.
            values.put("bundlename", bundlename);
            values.put("applicationId", applicationId);
            // Stored as the type's value and read back through BundleType.fromValue.
            values.put("bundleType", bundleType.value);
            values.put("parentBundlename", parentBundlename);
            // Boolean values are read back with getInt and DbUtils.toBoolean.
            values.put("showInMainMenu", showInMainMenu);
            // Written as a Short but read back through getInt; commitBundle narrows it back with
            // shortValue.
            values.put("priority", priority);
            values.put("autoStart", autoStart);
            values.put("title", title);
            values.put("version", version);
            values.put("versionInfo", versionInfo);
            
            // SQLite REPLACE deletes any row that clashes on a unique key before inserting, so
            // saving a bundle again overwrites it.
            database.replace(BundleTables.tableName(pending), null, values);  
        } catch(Exception ex) {
            throw new StoreException(ex);
        } finally {
            values.clear();
        } 
    }
    
    /**
     * With null columns the query returns the table's columns in table order. Positions 0–9 must
     * match the BundleRecord constructor: name, applicationId, type, parent, showInMainMenu, priority,
     * autoStart, title, version, versionInfo. A null applicationId binds the text "null" and
     * matches nothing.
     */
    private BundleRecord findBundleRow(boolean pending, Integer applicationId, String bundlename) throws StoreException 
    {
       
        Cursor cursor = null;
        try { 
            // The flag picks the table name, so the same lookup serves live and pending reads.
            // applicationId is bound as its decimal text.
            cursor = database.query(BundleTables.tableName(pending), 
                    null, 
                    "applicationId = ? AND bundlename = ?", 
                    new String[] { String.valueOf(applicationId), bundlename }, 
                    null, null, null);
            
            // Only the first matching row is used; with no match the result is null.
            if(cursor.moveToFirst())
            {
                // getAutoStartBundle, listMenuBundles and listChildBundles map the same positions,
                // so a change to the columns must be made in all four places.
                BundleRecord bundle = new BundleRecord(cursor.getString(0), 
                        cursor.getInt(1), 
                        BundleType.fromValue(cursor.getInt(2)), 
                        cursor.getString(3),
                        DbUtils.toBoolean(cursor.getInt(4)),
                        cursor.getInt(5), 
                        DbUtils.toBoolean(cursor.getInt(6)),
                        cursor.getString(7), 
                        cursor.getString(8),
                        cursor.getString(9));
                return bundle;
            }
            return null;
            
        } catch(Exception ex) {
            throw new StoreException(ex);
            
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * The sync table keys on applicationId, so each application has at most one timestamp.
     */
    private void createTables()
    {
        // Both bundle tables come from the same SQL builder and differ only by the pending flag,
        // so their columns match and findBundleRow can read either one.
        database.execSQL(BundleTables.createTableSql(false));
        database.execSQL(BundleTables.createTableSql(true));
        
        database.execSQL("CREATE TABLE IF NOT EXISTS BundleSyncTimestamp (applicationId INTEGER NOT NULL, syncTimestamp INTEGER NOT NULL, PRIMARY KEY (applicationId));");
    }

    @Override
    public BundleRecord getBundle(Integer applicationId, String bundlename) throws StoreException
    {
        // Reads the live table, while hasPendingBundle and getPendingBundle read the pending table.
        return this.findBundleRow(false, applicationId, bundlename);
    }

    @Override
    public BundleConfiguration getConfiguration(Integer applicationId, String bundlename) throws StoreException
    {
        // Reads the live configuration; commitBundle reads the pending one through the same
        // superclass call.
        return super.getConfigs(false, applicationId, bundlename);
    }

    @Override
    public boolean hasPendingBundle(Integer applicationId, String bundlename) throws StoreException
    {
        // True when a pending row exists. It does not check whether a live row exists as well.
        return this.findBundleRow(true, applicationId, bundlename) != null;
    }

    @Override
    public BundleRecord getPendingBundle(Integer applicationId, String bundlename) throws StoreException
    {
        return this.findBundleRow(true, applicationId, bundlename);
    }

    @Override
    public TargetTrigger getTrigger(Integer applicationId, String bundlename, String targetName) throws StoreException
    {
        // No pending flag is passed, unlike getConfiguration; the superclass decides which rows it
        // reads.
        return super.getTargetTrigger(applicationId, bundlename, targetName);
    } 

    @Override
    public void setSyncTimestamp(Integer applicationId, Long timestamp) throws StoreException
    {

        new StringBuilder().append("insertOrUpdateBundleSyncTimestamp(applicationId=").append(applicationId)
                .append(", syncTimestamp=").append(timestamp).append(")");


        ContentValues values = new ContentValues();

        try {
            
            values.put("applicationId", applicationId);
            // syncTimestamp is NOT NULL, so a null timestamp makes replace() return -1 without
            // throwing, and no row is stored and no StoreException is raised.
            values.put("syncTimestamp", timestamp);
            // A second call for the same applicationId replaces the earlier timestamp.
            database.replace("BundleSyncTimestamp", null, values);
                         
        } catch(Exception ex) {
            throw new StoreException(ex);
            
        } finally {
            values.clear();
        }
        
    }

    /**
     * Returns the highest-priority bundle with autoStart set, or null if there is none. Equal
     * priorities come back in an order SQLite does not fix.
     */
    @Override
    public BundleRecord getAutoStartBundle() throws StoreException
    {
        Cursor cursor = null;
        try {
            // Searches the bundles of every application in the table named Bundle. Sorting by
            // priority DESC in SQL puts the highest priority in the first row, so reading only
            // that row finds the maximum.
            cursor = database.query("Bundle", 
                    null,
                    "autoStart = ?", 
                    new String[] { String.valueOf(DbUtils.toInt(true)) }, 
                    null, null, 
                    "priority DESC");
            
            if(cursor.moveToFirst())
            {
                BundleRecord bundle = new BundleRecord(cursor.getString(0), 
                        cursor.getInt(1), 
                        BundleType.fromValue(cursor.getInt(2)), 
                        cursor.getString(3),
                        DbUtils.toBoolean(cursor.getInt(4)),
                        cursor.getInt(5), 
                        DbUtils.toBoolean(cursor.getInt(6)),
                        cursor.getString(7), 
                        cursor.getString(8),
                        cursor.getString(9));
                return bundle;
            }
            return null;
            
        } catch(Exception ex) {
            throw new StoreException(ex);
            
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }


    /**
     * Promotes the pending copy of a bundle to live and leaves the pending copy in place. Nothing
     * happens when there is no pending row.
     */
    @Override
    public void commitBundle(Integer applicationId, String bundlename) throws StoreException 
    {
        // The pending record must exist, and its getBundleName() is used for every related read
        // below.
        BundleRecord bundle = this.findBundleRow(true, applicationId, bundlename);
        if(bundle != null) 
        {
            
            // configs stays null when there is no pending configuration, so saveBundle writes none.
            BundleConfiguration state = super.getConfigs(true, applicationId, bundle.getBundleName());
            Map<String, ConfigValue> configs = null;
            if(state != null) {
                // getValues gives the map that saveBundle writes as configs.
                configs = state.getValues();
            }
            
            Map<String, Listener> targetListeners = super.getTargetListenerMap(true, applicationId, bundle.getBundleName());
            Map<String, TargetTrigger> targetTriggers = super.getTargetTriggerMap(true, applicationId, bundle.getBundleName());
            // Flow data is read from the pending tables; getFlow reads the live copy after the
            // commit.
            FlowBundle flowData = super.getFlowData(true, applicationId, bundle.getBundleName());            
            List<ListenerEntry> listeners = super.getListenerEntries(true, applicationId, bundle.getBundleName());
            
            // Live data is deleted before saving. saveBundle skips null collections, so parts absent
            // from the pending copy would otherwise survive in the live tables.
            this.removeBundle(false, applicationId, bundlename);
            // priority comes back through getInt, and shortValue narrows it to the Short that
            // saveBundle takes; a value first saved as a Short always fits. If this save throws,
            // the live bundle stays removed and the pending copy is unchanged.
            this.saveBundle(false, applicationId, bundlename, 
                    bundle.getBundleType(), bundle.getParentName(), bundle.getShowInMainMenu(), bundle.getPriority().shortValue(), 
                    bundle.getAutoStart(), bundle.getTitle(), bundle.getVersion(), bundle.getVersionInfo(),
                    configs, targetListeners, targetTriggers, flowData, listeners);
        }        
    }

    /**
     * Superclass tables go first. The bundle tables are dropped and only come back through the
     * constructor. Sync timestamps are only deleted, so their table remains for setSyncTimestamp.
     */
    @Override
    public void dropTables() throws StoreException
    {
        try {
            // Superclass tables are dropped first. If that throws, the bundle tables and the
            // timestamps remain.
            super.dropTables();
            // After these drops, methods that use BundleTables.tableName fail until a new instance
            // runs createTables.
            database.execSQL(BundleTables.dropTableSql(false));
            database.execSQL(BundleTables.dropTableSql(true));
            database.execSQL("DELETE FROM BundleSyncTimestamp;");
        } catch(Exception ex) {
            throw new StoreException(ex);
        }
    }

    /**
     * Returns menu bundles of every application, highest priority first. On success the result is
     * an empty list when none match, never null.
     */
    @Override
    public List<BundleRecord> listMenuBundles() throws StoreException
    {
        List<BundleRecord> bundles = null;
        Cursor cursor = null;
        try {
            // Like getAutoStartBundle, this reads the table named Bundle and spans all
            // applications.
            cursor = database.query("Bundle", 
                    null,
                    "showInMainMenu = ?", 
                    new String[] { String.valueOf(DbUtils.toInt(true)) }, 
                    null, null, 
                    "priority DESC");
            
            // The list exists only after the query succeeds, so a failure throws StoreException
            // and never returns a partial list.
            bundles = new ArrayList<BundleRecord>();
            while(cursor.moveToNext())
            {
                bundles.add(new BundleRecord(cursor.getString(0), 
                        cursor.getInt(1), 
                        BundleType.fromValue(cursor.getInt(2)),
                        cursor.getString(3),
                        DbUtils.toBoolean(cursor.getInt(4)),
                        cursor.getInt(5), 
                        DbUtils.toBoolean(cursor.getInt(6)),
                        cursor.getString(7), 
                        cursor.getString(8),
                        cursor.getString(9)));
            }
            return bundles;
            
        } catch(Exception ex) {
            throw new StoreException(ex);
            
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }

    @Override
    public List<TargetTrigger> listTriggers(Integer applicationId, String bundlename) throws StoreException
    {
        // Delegates without a pending flag, like getTrigger.
        return super.getTargetTriggers(applicationId, bundlename);
    }

    /**
     * Deletes the bundle row and all its related data for the chosen flag. If one delete throws,
     * the later ones are skipped.
     */
    @Override
    public void removeBundle(boolean pending, Integer applicationId, String bundlename) throws StoreException 
    {
        try {
            // The bundle row goes first. If a later superclass delete throws, the bundle row is
            // already gone while some related data remains.
            database.delete(BundleTables.tableName(pending),
                    "applicationId = ? AND bundlename = ?", 
                    new String[] { String.valueOf(applicationId), bundlename });
            
            // Related data is removed with the same flag, so removing a pending bundle never
            // touches live rows.
            super.deleteListenerEntries(pending, applicationId, bundlename);
            super.deleteConfigs(pending, applicationId, bundlename);
            super.deleteFlowData(pending, applicationId, bundlename);
            super.deleteTargetListeners(pending, applicationId, bundlename);
            super.deleteTargetTriggers(pending, applicationId, bundlename);
            
        } catch(Exception ex) {
            throw new StoreException(ex);
        } 
    }

    /**
     * "= ?" never matches a NULL parent, so bundles without a parent are not returned. A null
     * parentBundlename fails when bound and surfaces as StoreException.
     */
    @Override
    public List<BundleRecord> listChildBundles(Integer applicationId, String parentBundlename) throws StoreException 
    {
        List<BundleRecord> bundles = null;
        Cursor cursor = null;
        try {
            
            // Only direct children match, those whose parentBundlename equals the given name, and
            // grandchildren are not followed.
            cursor = database.query("Bundle",
                    null, 
                    "applicationId = ? AND parentBundlename = ?", 
                    new String[] { String.valueOf(applicationId), parentBundlename }, 
                    null, null, null);
            
            // No match returns an empty list.
            bundles = new ArrayList<BundleRecord>();
            while(cursor.moveToNext())
            {
                bundles.add(new BundleRecord(cursor.getString(0), 
                        cursor.getInt(1), 
                        BundleType.fromValue(cursor.getInt(2)), 
                        cursor.getString(3),
                        DbUtils.toBoolean(cursor.getInt(4)),
                        cursor.getInt(5),
                        DbUtils.toBoolean(cursor.getInt(6)),
                        cursor.getString(7), 
                        cursor.getString(8),
                        cursor.getString(9)));
            }
            
            return bundles;
            
        } catch(Exception ex) {
            throw new StoreException(ex);
            
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns applicationId to sync timestamp, following the column order of the CREATE TABLE. The
     * map is empty when nothing was recorded.
     */
    @Override
    public Map<Integer, Long> getSyncTimestamps() throws StoreException
    {
       
        Map<Integer, Long> syncTimesMap = null;
        Cursor cursor = null;
        
        try 
        {
            // Reads every row with no filter. At most one row per applicationId exists because of
            // the primary key.
            cursor = database.query("BundleSyncTimestamp", null, null, null, null, null, null);
            
            syncTimesMap = new HashMap<Integer, Long>();
            while(cursor.moveToNext())
            {
                // Position 0 is applicationId and position 1 the timestamp. Example: a row (7,
                // 1000) gives the entry 7 -> 1000.
                syncTimesMap.put(cursor.getInt(0), cursor.getLong(1));
            }
            
            return syncTimesMap;
            
        } catch(Exception ex) {
            throw new StoreException(ex);
            
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * The bundle row is written first. Each collection that is null is skipped and its stored rows
     * are kept. Every component is named through ComponentNames.of(bundlename, null), and
     * priority is also passed to the target listeners.
     */
    @Override
    public void saveBundle(boolean pending, 
            Integer applicationId, 
            String bundlename, 
            BundleType bundleType, 
            String parentBundlename, 
            Boolean showInMainMenu, 
            Short priority,
            Boolean autoStart, 
            String title, 
            String version, 
            String versionInfo,
            Map<String, ConfigValue> configs, 
            Map<String, Listener> targetListeners, 
            Map<String, TargetTrigger> targetTriggers, 
            FlowBundle flowData, 
            List<ListenerEntry> listeners) throws StoreException       
    {
        try 
        {
            // A StoreException from saveBundleRow is caught below and wrapped in another
            // StoreException. If a later step throws, the bundle row and the parts written before
            // it stay written.
            this.saveBundleRow(pending, applicationId, bundlename, bundleType, parentBundlename, showInMainMenu, priority, autoStart, title, version, versionInfo);
            if(configs != null)
                super.saveConfigs(pending, applicationId, ComponentNames.of(bundlename, null), bundlename, configs);
            if(targetListeners != null)
                super.saveTargetListeners(pending, applicationId, ComponentNames.of(bundlename, null), bundlename, priority, targetListeners);
            if(targetTriggers != null)
                super.saveTargetTriggers(pending, applicationId, ComponentNames.of(bundlename, null), bundlename, targetTriggers);
            if(flowData != null)
                super.saveFlowData(pending, applicationId, ComponentNames.of(bundlename, null), bundlename, flowData);
            // Listener entries are saved without a component name, unlike the four parts above.
            if(listeners != null)
                super.saveListeners(pending, applicationId, bundlename, listeners);
            
        } catch(Exception ex) {
            throw new StoreException(ex);
        }
        
    }

    @Override
    public List<Listener> listListeners(Integer applicationId, String listenerName) throws StoreException
    {
        // Passes null for the bundle name together with ComponentType.BUNDLE; the superclass
        // decides how these narrow the lookup.
        return super.getTargetListenersByScope(applicationId, null, listenerName, ComponentType.BUNDLE);
    }

    @Override
    public Listener getListener(Integer applicationId, String bundlename, String targetName) throws StoreException
    {
        // Delegates to the superclass with no pending flag.
        return super.getTargetListener(applicationId, bundlename, targetName);
    }

    @Override
    public FlowBundle getFlow(Integer applicationId, String bundlename) throws StoreException
    {
        // Reads flow data from the live tables.
        return super.getFlowData(false, applicationId, bundlename);
    }


}
