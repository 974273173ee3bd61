/*
 * String constants for the property table. CREATE_TABLE is assembled from the name and column
 * constants, so renaming a constant also changes the SQL.
 */
package schema;

/**
 * Global properties: one serialized value per key.
 */
public class PropertyTable {

    public static final String TABLE_NAME = "GlobalProperty";
    public static final String COLUMN_KEY = "key";
    public static final String COLUMN_VALUE = "value";
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_KEY + " TEXT NOT NULL, "
            + COLUMN_VALUE + " BLOB, PRIMARY KEY (" + COLUMN_KEY + "));";
    /**
     * Removes every row but keeps the table and its schema.
     */
    public static final String CLEAR_TABLE = "DELETE FROM " + TABLE_NAME + ";";
}
