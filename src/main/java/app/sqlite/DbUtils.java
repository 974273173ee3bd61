package app.sqlite;

/**
 * The SQLite helpers of db.DbUtils, where quote makes a quoted identifier (table and column
 * names of the business object pools).
 */
public class DbUtils extends db.DbUtils {

    public static String quote(String name) {
        return quoteIdentifier(name);
    }
}
