/*
 * Creates and drops the change listener table or its Tmp copy, both with one layout.
 */
package app.schema;

/**
 * Business-object entry change listeners, one row per component and pool.
 */
public class EntryTable {

    public static String tableName(boolean tmp) {
        return tmp ? "BusinessObjectEntryChangeListenerTmp" : "BusinessObjectEntryChangeListener";
    }

    public static String createSql(boolean tmp) {
        // The key (applicationId, componentKey, poolId) allows one row per component and pool;
        // both listener flags are required integers, emitEvents defaults to 0 and script may be
        // null.
        return "CREATE TABLE IF NOT EXISTS " + tableName(tmp) + " (applicationId INTEGER NOT NULL, componentKey TEXT NOT NULL, "
                + "bundlename TEXT NOT NULL, poolId INTEGER NOT NULL, updateListener INTEGER NOT NULL, deleteListener INTEGER NOT NULL, "
                + "script BLOB, emitEvents INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (applicationId, componentKey, poolId));";
    }

    public static String dropSql(boolean tmp) {
        return "DROP TABLE IF EXISTS " + tableName(tmp) + ";";
    }
}
