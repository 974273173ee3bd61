/*
 * Creates and drops the Flow table or its FlowTmp copy, which share one layout.
 */
package app.schema;

/**
 * Flow data of a bundle or module, one blob per component key.
 */
public class FlowTable {

    public static String tableName(boolean tmp) {
        return tmp ? "FlowTmp" : "Flow";
    }

    public static String createSql(boolean tmp) {
        // One data blob per component key within each application, keyed on that pair.
        return "CREATE TABLE IF NOT EXISTS " + tableName(tmp) + " (componentKey TEXT NOT NULL, applicationId INTEGER NOT NULL, "
                + "bundlename TEXT NOT NULL, data BLOB, PRIMARY KEY (componentKey, applicationId));";
    }

    public static String dropSql(boolean tmp) {
        return "DROP TABLE IF EXISTS " + tableName(tmp) + ";";
    }
}
