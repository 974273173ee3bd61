/*
 * Creates and drops the live Bundle table and its pending BundleTmp copy from one column layout,
 * so both always have the same shape.
 */
package app.schema;

/**
 * The live bundle table and its pending copy, which sync fills before a bundle version is
 * committed. Columns are read by position, in the order of the create statement.
 */
public class BundleTables {

    public static String tableName(boolean pending) {
        return pending ? "BundleTmp" : "Bundle";
    }

    public static String createTableSql(boolean pending) {
        // The key (bundlename, applicationId) allows one row per bundle name within each
        // application; only the first three columns are required.
        return "CREATE TABLE IF NOT EXISTS " + tableName(pending) + " (bundlename TEXT NOT NULL, applicationId INTEGER NOT NULL, "
                + "bundleType INTEGER NOT NULL, parentBundlename TEXT, showInMainMenu INTEGER, priority INTEGER, autoStart INTEGER, "
                + "title TEXT, version TEXT, versionInfo TEXT, PRIMARY KEY (bundlename, applicationId));";
    }

    public static String dropTableSql(boolean pending) {
        return "DROP TABLE IF EXISTS " + tableName(pending) + ";";
    }
}
