/*
 * Stores module rows for an application's bundle in SQLite, picking the temporary or permanent
 * module table on each call, and hands each module's configs, target listeners, triggers, flow
 * data and listener entries to the superclass under a component id. saveModule writes the module
 * row through insertOrUpdateModule and then writes each kind of dependent data that is not null.
 * getModule and listModuleNames read from one table at a time. commitModules is the staging path:
 * it collects every module and its data from the temporary side, deletes the bundle's permanent
 * module rows, then replays each module through saveModule with the temporary flag set to false.
 * The single-item lookups read the permanent side, or call superclass methods that take no flag.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.db.ModuleStore;
import app.db.StoreException;
import app.model.BundleConfiguration;
import app.model.ComponentNames;
import app.model.ComponentType;
import app.model.ConfigValue;
import app.model.FlowBundle;
import app.model.Listener;
import app.model.ListenerEntry;
import app.model.ModuleRecord;
import app.model.ModuleType;
import app.model.TargetTrigger;
import schema.ModuleTable;

/**
 * Module rows live in two parallel tables, a temporary one and a permanent one, and the boolean
 * flag picks between them through ModuleTable.tableName. Configs, listeners, triggers and flow
 * data are kept through the superclass and keyed by the id from ComponentNames.of.
 */
public class SqliteModuleStore extends BusinessObjectListenerDao implements ModuleStore {
    private final String tag = SqliteModuleStore.class.getSimpleName();

    /**
     * The handle goes to the superclass, and every method here reaches it through the inherited
     * database field.
     */
    public SqliteModuleStore(final SQLiteDatabase database) {

        super(database);
        // Runs after the superclass constructor. Both the temporary and the permanent module table
        // are created on every construction.
        createTables();
    }

    /**
     * Upserts one module row. The row id returned by replace is not checked, so only exceptions
     * thrown while building or writing the values become StoreException.
     */
    private void insertOrUpdateModule(final boolean temporary,
                                      final Integer applicationId,
                                      final String bundleName,
                                      final String moduleName,
                                      final ModuleType moduleType,
                                      final String parentModuleName,
                                      final Short priority) throws StoreException {

        new StringBuilder().append("insertOrUpdateModule (bundlename=")
                .append(bundleName).append(", modulename=")
                .append(moduleName).append(")");
        ContentValues values = new ContentValues();
        // A null moduleType throws NullPointerException at moduleType.code inside this try, and it
        // is rethrown as StoreException.
        try {
            values.put("modulename", moduleName);
            values.put("bundlename", bundleName);
            // applicationId and priority are boxed types, and ContentValues stores a null Integer
            // or Short as SQL NULL.
            values.put("applicationId", applicationId);
            // The stored value is the enum's numeric code, and getModule reads it back with
            // ModuleType.fromCode.
            values.put("moduleType", moduleType.code);
            values.put("parentModulename", parentModuleName);
            values.put("priority", priority);

            database.replace(ModuleTable.tableName(temporary), null, values);
        } catch (Exception ex) {
            throw new StoreException(ex);
        } finally {
            // Runs whether or not replace succeeded. The map is local and is not used again after
            // this method.
            values.clear();
        }
    }

    /**
     * The permanent table (false) is created before the temporary one (true). Whether this
     * succeeds on a database that already has them depends on the SQL that
     * ModuleTable.createTableSql returns.
     */
    private void createTables() {

        database.execSQL(ModuleTable.createTableSql(false));
        database.execSQL(ModuleTable.createTableSql(true));
    }

    /**
     * Copies the bundle's modules from the temporary tables into the permanent ones, using the given priority.
     */
    @Override
    public void commitModules(final Integer applicationId, final String bundleName, short newStatus) throws
                                                                                                         StoreException {

        // The six lists are parallel: index i in each belongs to the i-th temporary module. A null
        // is added where data is missing so the indices stay aligned.
        List<ModuleRecord> oldModules = new ArrayList<>();
        List<Map<String, ConfigValue>> oldConfigs = new ArrayList<>();
        // This list receives getTargetListenerMap results and is passed in saveModule's
        // targetListeners position.
        List<Map<String, Listener>> oldConfigVals = new ArrayList<>();
        // This list receives getTargetTriggerMap results and is passed in saveModule's
        // targetTriggers position.
        List<Map<String, TargetTrigger>> oldTargetListeners = new ArrayList<>();
        List<FlowBundle> oldFlowdata = new ArrayList<>();
        List<List<ListenerEntry>> oldListenerEntries = new ArrayList<>();

        // Reads only from the temporary tables. Everything is collected before the permanent rows
        // are deleted.
        for (String oldModuleName : listModuleNames(true, applicationId, bundleName)) {
            // getModule returns null when no row matches. commitModules has no try block, so a
            // NullPointerException on the next line would reach the caller unwrapped.
            ModuleRecord module = getModule(true, applicationId, bundleName, oldModuleName);
            oldModules.add(module);

            BundleConfiguration oldConfig = super.getConfigs(true, applicationId, module.getComponentKey());
            // A missing config is kept as a null entry. saveModule then skips writing configs for
            // that module.
            oldConfigs.add(oldConfig != null ? oldConfig.getValues() : null);

            oldConfigVals.add(super.getTargetListenerMap(true, applicationId, module.getComponentKey()));
            oldTargetListeners.add(super.getTargetTriggerMap(true, applicationId, module.getComponentKey()));
            oldFlowdata.add(super.getFlowData(true, applicationId, module.getComponentKey()));

            // saveModule writes listener entries by bundle, so every iteration of the loop below
            // writes its list under the same bundle name.
            oldListenerEntries.add(super.getListenerEntries(true, applicationId, module.getComponentKey()));
        }

        // Removes only the permanent module rows of this bundle. Superclass data is rewritten by
        // saveModule below, not deleted here. The temporary rows are left in place.
        deleteModules(false, applicationId, bundleName);

        // Example: with temporary modules A and B, moduleCount is 2, and A's data at index 0 is
        // written before B's at index 1. With no temporary modules, the permanent rows are still
        // deleted and nothing is written back.
        int moduleCount = oldModules.size();
        for (int i = 0; i < moduleCount; i++) {
            ModuleRecord module = oldModules.get(i);
            // newStatus is passed in the priority position, so it becomes each copied module's
            // priority.
            saveModule(false, applicationId, bundleName, module.getModuleName(),
                       module.getParentName(), module.getModuleType(), newStatus,
                       oldConfigs.get(i), oldConfigVals.get(i), oldTargetListeners.get(i),
                       oldFlowdata.get(i), oldListenerEntries.get(i));
        }
    }

    /**
     * true selects the temporary table instead of the permanent one. The two tables are never
     * queried together.
     */
    public List<String> listModuleNames(boolean includeTempTables,
                                        final Integer applicationId,
                                        final String bundleName) throws StoreException {

        // The names come back in whatever order the query returns them, because no orderBy is
        // given.
        List<String> ret = new ArrayList<>();

        Cursor cursor = null;
        try {
            // String.valueOf turns a null applicationId into the text "null", and that text is
            // bound as the first selection argument.
            cursor = database
                    .query(ModuleTable.tableName(includeTempTables),
                           new String[] {"modulename"},
                           "applicationId = ? AND bundlename = ?",
                           new String[] {String.valueOf(applicationId), bundleName},
                           null, null, null);
            // When no row matches, ret stays empty rather than null.
            while (cursor.moveToNext()) {
                ret.add(cursor.getString(0));
            }
        } catch (Exception ex) {
            throw new StoreException(ex);
        } finally {
            // cursor is still null if query threw, so it is checked before closing.
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    @Override
    public void saveModule(final boolean temporary,
                           final Integer applicationId,
                           final String bundleName,
                           final String moduleName,
                           final String parentModuleName,
                           final ModuleType moduleType,
                           final Short priority,
                           final Map<String, ConfigValue> configValues,
                           final Map<String, Listener> targetListeners,
                           final Map<String, TargetTrigger> targetTriggers,
                           final FlowBundle flow,
                           final List<ListenerEntry> listenerEntries) throws StoreException {
        // No transaction is opened here. If a later save throws, the module row and any data
        // already written stay in the database.
        try {

            // The id depends only on bundle and module name. The same pair maps to the same id in
            // both the temporary and the permanent tables.
            String moduleId = ComponentNames.of(bundleName, moduleName);
            // The module row is written before its dependent data. Each null argument below leaves
            // that kind of data unwritten, not cleared.
            insertOrUpdateModule(temporary, applicationId, bundleName, moduleName, moduleType, parentModuleName,
                                 priority);

            if (configValues != null) {
                super.saveConfigs(temporary, applicationId, moduleId, bundleName, configValues);
            }
            // priority is also handed to saveTargetListeners. When commitModules calls this
            // method, its newStatus value therefore reaches the listener rows as well.
            if (targetListeners != null) {
                super
                        .saveTargetListeners(temporary, applicationId, moduleId, bundleName, priority, targetListeners);
            }
            if (targetTriggers != null) {
                super.saveTargetTriggers(temporary, applicationId, moduleId, bundleName, targetTriggers);
            }
            if (flow != null) {
                super.saveFlowData(temporary, applicationId, moduleId, bundleName, flow);
            }
            if (listenerEntries != null) {
                // Listener entries are saved per bundle, not per module id.
                super.saveListeners(temporary, applicationId, bundleName, listenerEntries);
            }

        } catch (Exception ex) {
            // The trace is printed before wrapping, so the failure is also logged when callers
            // catch StoreException.
            ex.printStackTrace();
            // Every failure, including one from insertOrUpdateModule that is already a
            // StoreException, is wrapped in a new StoreException.
            throw new StoreException(ex);
        }
    }

    /**
     * Returns null when no row matches. bundleName comes from the argument, and the other fields
     * are read in the order of the projection array.
     */
    public ModuleRecord getModule(boolean temporary,
                                  final Integer applicationId,
                                  final String bundleName,
                                  final String moduleName) throws StoreException {

        Cursor cursor = null;
        try {
            cursor = database.query(ModuleTable.tableName(temporary),
                                    new String[] {"modulename", "applicationId", "moduleType", "priority",
                                            "parentModulename"},
                                    "applicationId = ? AND bundlename = ? AND modulename = ? ",
                                    new String[] {String.valueOf(applicationId), bundleName, moduleName}, null, null,
                                    null);
            // Only the first matching row is used. Any other rows with the same application,
            // bundle and module name are ignored.
            if (cursor.moveToFirst()) {
                return new ModuleRecord(bundleName,
                                        cursor.getString(0),
                                        cursor.getInt(1),
                                        ModuleType.fromCode(cursor.getInt(2)),
                                        cursor.getInt(3),
                                        cursor.getString(4));
            }
            // The finally block still closes the cursor after this return, and after the one
            // above.
            return null;
        } catch (Exception ex) {
            throw new StoreException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public ModuleRecord getStoredModule(final Integer applicationId, final String bundleName, final String moduleName)
            throws StoreException {

        // Always reads the permanent table.
        return getModule(false, applicationId, bundleName, moduleName);
    }

    @Override
    public FlowBundle getFlow(final Integer applicationId, final String bundleName, final String moduleName)
            throws StoreException {

        // Reads from the permanent tables only.
        return super.getFlowData(false, applicationId, ComponentNames.of(bundleName, moduleName));
    }

    @Override
    public TargetTrigger getTrigger(final Integer applicationId,
                                           final String bundleName,
                                           final String moduleName,
                                           final String propertyName) throws StoreException {

        // No temporary flag is passed. Which table is read is up to the superclass's
        // getTargetTrigger.
        return super.getTargetTrigger(applicationId, ComponentNames.of(bundleName, moduleName), propertyName);
    }

    @Override
    public void dropTables() throws StoreException {
        try {
            // Superclass tables are dropped first. If that throws, both module tables are left in
            // place and the exception is wrapped.
            super.dropTables();
            database.execSQL(ModuleTable.dropTableSql(false));
            database.execSQL(ModuleTable.dropTableSql(true));
        } catch (Exception ex) {
            throw new StoreException(ex);
        }
    }

    @Override
    public void deleteModules(boolean temporary, final Integer applicationId, final String bundleName)
            throws StoreException {
        try {
            // Removes every row for this application and bundle in the chosen table, and leaves
            // the dependent data in the superclass tables untouched. Zero matching rows is not an
            // error, and the count that delete returns is not used.
            database.delete(ModuleTable.tableName(temporary),
                            "applicationId = ? AND bundlename = ?",
                            new String[] {String.valueOf(applicationId), bundleName});
        } catch (Exception ex) {
            throw new StoreException(ex);
        }
    }

    @Override
    public Listener getListener(final Integer applicationId,
                                       final String bundleName,
                                       final String moduleName,
                                       final String parameterName) throws StoreException {

        // Like getTrigger, this passes no temporary flag and leaves the table choice to the
        // superclass.
        return super.getTargetListener(applicationId, ComponentNames.of(bundleName, moduleName), parameterName);
    }

    @Override
    public List<Listener> listListeners(final Integer applicationId,
                                               final String bundleName,
                                               final String listenerName) throws StoreException {

        // Keeps only listeners whose component key starts with bundleName. This is a prefix test,
        // not equality. A null result from the superclass yields an empty list.
        List<Listener> allListeners = super
                .getTargetListenersByScope(applicationId, bundleName, listenerName, ComponentType.MODULE);
        List<Listener> ret = new ArrayList<>();

        if (allListeners != null) {
            for (Listener thisListener : allListeners) {
                // Example: with bundleName "ab", component keys that begin with "ab" and with
                // "abc" both pass this test.
                if (thisListener.getComponentKey().startsWith(bundleName)) {
                    ret.add(thisListener);
                }
            }
        }
        return ret;
    }

    @Override
    public BundleConfiguration getConfiguration(final Integer applicationId,
                                                 final String bundleName,
                                                 final String moduleName) throws StoreException {
        // Reads the permanent side and returns the superclass result unchanged. commitModules
        // shows that getConfigs can return null.
        return super.getConfigs(false, applicationId, ComponentNames.of(bundleName, moduleName));
    }
}
