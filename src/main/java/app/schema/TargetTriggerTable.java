/*
 * Creates and drops the TargetTrigger table or its Tmp copy with one layout.
 */
package app.schema;

/**
 * Target triggers of a component.
 */
public class TargetTriggerTable {

    public static String tableName(boolean tmp) {
        return tmp ? "TargetTriggerTmp" : "TargetTrigger";
    }

    public static String createSql(boolean tmp) {
        // Each trigger name appears once per component and application; contextOutputs holds the
        // serialized target that TargetTrigger decodes.
        return "CREATE TABLE IF NOT EXISTS " + tableName(tmp) + " (name TEXT NOT NULL, componentKey TEXT NOT NULL, "
                + "applicationId INTEGER NOT NULL, bundlename TEXT NOT NULL, contextOutputs BLOB, "
                + "PRIMARY KEY (name, componentKey, applicationId));";
    }

    public static String dropSql(boolean tmp) {
        return "DROP TABLE IF EXISTS " + tableName(tmp) + ";";
    }
}
