/*
 * Creates and drops the Config table or its ConfigTmp copy, both with the same layout.
 */
package app.schema;

/**
 * Configurations of a bundle or module, one serialized blob per component key.
 */
public class ConfigTable {

    public static String tableName(boolean tmp) {
        return tmp ? "ConfigTmp" : "Config";
    }

    public static String createSql(boolean tmp) {
        // The key (componentKey, applicationId) holds one blob per component within each
        // application; configs may be null.
        return "CREATE TABLE IF NOT EXISTS " + tableName(tmp) + " (componentKey TEXT NOT NULL, applicationId INTEGER NOT NULL, "
                + "bundlename TEXT NOT NULL, configs BLOB, PRIMARY KEY (componentKey, applicationId));";
    }

    public static String dropSql(boolean tmp) {
        return "DROP TABLE IF EXISTS " + tableName(tmp) + ";";
    }
}
