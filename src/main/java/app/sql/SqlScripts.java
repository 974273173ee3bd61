/*
 * Holds the index creation and full deletion statements for the ErrorMessage table as constants.
 */
package app.sql;

/**
 * Statements for the ErrorMessage table. Each string holds one statement, as execSQL runs only one.
 */
public class SqlScripts {

    /**
     * Orders the index by timestamp, then key.
     */
    public static final String createIndexes = "CREATE INDEX IF NOT EXISTS ErrorMessageTimestampIndex ON ErrorMessage (errorTimestamp, key);";
    public static final String clearAll = "DELETE FROM ErrorMessage;";
}
