/*
 * Builds CREATE TABLE, CREATE INDEX and DELETE statements for a pool's business object table, and
 * derives every name from tableName so they stay consistent.
 */
package app.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.model.NamedField;
import app.model.SecondaryIndex;
import db.DbUtils;

/**
 * SQL of the per-pool business-object tables. The table name "BusinessObjectEntry#<app>#<pool>" is
 * returned unquoted (callers quote it and split it at '#'); each named field has its own column.
 */
public class BoTableSql {

    public static String tableName(Integer applicationId, Integer poolId) {
        // Application 3 and pool 7 give BusinessObjectEntry#3#7; a null id appears as the text
        // null.
        return "BusinessObjectEntry#" + applicationId + "#" + poolId;
    }

    public static String createTableSql(Integer applicationId, Integer poolId, List<NamedField> namedFields) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(DbUtils.quoteIdentifier(tableName(applicationId, poolId)))
                .append(" (\"#key\" TEXT NOT NULL, \"#thingId\" INTEGER NOT NULL, \"#value\" BLOB, ")
                .append("\"#immutable\" INTEGER NOT NULL DEFAULT 0, \"#lastChange\" INTEGER NOT NULL DEFAULT 0, ");
        // Each named field adds one column named after it, with its type from DbUtils.sqlType,
        // after the five fixed #-prefixed columns.
        for (NamedField namedField : namedFields) {
            sql.append(DbUtils.quoteIdentifier(namedField.getName())).append(' ').append(DbUtils.sqlType(namedField.getDataType())).append(", ");
        }
        // Every column ends with a comma that the PRIMARY KEY clause then closes; the key pair
        // lets one entry key recur once per thing.
        return sql.append("PRIMARY KEY (\"#key\", \"#thingId\"));").toString();
    }

    public static String createIndexSql(Integer applicationId, Integer poolId, Map<Short, NamedField> namedFields, SecondaryIndex secondaryIndex) {
        List<String> columns = new ArrayList<String>();
        for (Short fieldId : secondaryIndex.getFieldIds()) {
            // A field id that is absent from namedFields makes getName throw NullPointerException.
            columns.add(DbUtils.quoteIdentifier(namedFields.get(fieldId).getName()));
        }
        String table = tableName(applicationId, poolId);
        // The index name adds #<index name> to the table name, so each index name is scoped to its
        // pool's table.
        return "CREATE INDEX IF NOT EXISTS " + DbUtils.quoteIdentifier(table + "#" + secondaryIndex.getName()) + " ON "
                + DbUtils.quoteIdentifier(table) + " (" + String.join(", ", columns) + ");";
    }

    public static String deleteAllSql(Integer applicationId, Integer poolId) {
        return "DELETE FROM " + DbUtils.quoteIdentifier(tableName(applicationId, poolId)) + ";";
    }
}
