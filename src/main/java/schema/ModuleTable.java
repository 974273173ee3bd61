/*
 * Builds the create and drop SQL for one module schema under two table names chosen by the flag.
 * Because both names come from the same string, the permanent and temporary tables always share
 * their columns and key.
 */
package schema;

/**
 * The permanent module table and its temporary copy, which sync fills before a bundle version is
 * committed.
 */
public class ModuleTable {

    public static String tableName(boolean temporary) {
        return temporary ? "ModuleTmp" : "Module";
    }

    public static String createTableSql(boolean temporary) {
        // The key combines module, bundle and application, so the same module name can appear in
        // several bundles or applications.
        return "CREATE TABLE IF NOT EXISTS " + tableName(temporary) + " (modulename TEXT NOT NULL, bundlename TEXT NOT NULL, "
                + "applicationId INTEGER NOT NULL, moduleType INTEGER NOT NULL, parentModulename TEXT, priority INTEGER, "
                + "PRIMARY KEY (modulename, bundlename, applicationId));";
    }

    public static String dropTableSql(boolean temporary) {
        return "DROP TABLE IF EXISTS " + tableName(temporary) + ";";
    }
}
