/*
 * Creates and drops the TargetListener table or its Tmp copy with one layout.
 */
package app.schema;

/**
 * Target listeners of a component. Queries without a projection read name, componentKey and
 * contextInputs at positions 0, 1 and 4.
 */
public class TargetListenerTable {

    public static String tableName(boolean tmp) {
        return tmp ? "TargetListenerTmp" : "TargetListener";
    }

    public static String createSql(boolean tmp) {
        // Positional reads rely on this column order, so new columns must go at the end; a
        // listener name is unique per component and application.
        return "CREATE TABLE IF NOT EXISTS " + tableName(tmp) + " (name TEXT NOT NULL, componentKey TEXT NOT NULL, "
                + "bundlename TEXT NOT NULL, applicationId INTEGER NOT NULL, contextInputs BLOB, priority INTEGER, "
                + "PRIMARY KEY (name, componentKey, applicationId));";
    }

    public static String dropSql(boolean tmp) {
        return "DROP TABLE IF EXISTS " + tableName(tmp) + ";";
    }
}
