package db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.model.ValueType;

/**
 * SQLite helpers. quote makes a string literal; quoteIdentifier makes a quoted identifier.
 */
public class DbUtils {

    /**
     * Any nonzero value counts as true, so -1 and 2 both give true.
     */
    public static boolean toBoolean(int value) {
        return value != 0;
    }

    public static int toInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * A null Boolean is stored as 0, the same as false.
     */
    public static int toInt(Boolean value) {
        return value != null && value ? 1 : 0;
    }

    /**
     * null becomes the bare keyword NULL with no quotes. Any other text goes through
     * sqlEscapeString, which wraps it in single quotes and doubles any single quotes inside.
     */
    public static String quote(String value) {
        return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
    }

    public static String quoteIdentifier(String name) {
        return "\"" + name + "\"";
    }

    public static boolean tableExists(SQLiteDatabase db, String table) {
        // The name is bound as a parameter, so it is compared exactly as given. The result is true
        // when at least one row matches.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { table });
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * The name is used as given, so a name that needs quoting must come quoted.
     */
    public static void dropTable(SQLiteDatabase db, String table) {
        db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    public static List<String> listTables(SQLiteDatabase db, String prefix) {
        List<String> tables = new ArrayList<>();
        // Matches names that start with prefix. SQLite's LIKE ignores ASCII case and treats an
        // underscore or percent sign in prefix as a wildcard.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE ?", new String[] { prefix + "%" });
        try {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return tables;
    }

    /**
     * True when the table has every given column. Column names may come quoted.
     */
    public static boolean hasColumns(SQLiteDatabase db, String table, String[] columns) {
        Set<String> existing = new HashSet<>();
        // The table name is unquoted and then quoted again, so items and "items" read the same
        // table. A table that does not exist gives no rows.
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + quoteIdentifier(unquote(table)) + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        // An empty columns array returns true. When any column is asked for, a missing table
        // returns false.
        for (String column : columns) {
            if (!existing.contains(unquote(column))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds the table with createSql and copies the listed columns from the old table.
     */
    public static void rebuildTable(SQLiteDatabase db, String table, String createSql, String[] copyColumns) {
        // With no existing table there is nothing to copy, so createSql runs alone, outside a
        // transaction.
        if (!tableExists(db, table)) {
            db.execSQL(createSql);
            return;
        }
        // For table items the old copy is items_old. Any leftover table of that name is dropped
        // first so the rename cannot collide. The table name must come bare, because it is quoted
        // here.
        String oldTable = table + "_old";
        // copyColumns are joined as written, so {"id", "name"} gives id, name. Each one must exist
        // in both the old and the new table.
        String columns = String.join(", ", copyColumns);
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + quoteIdentifier(oldTable));
            db.execSQL("ALTER TABLE " + quoteIdentifier(table) + " RENAME TO " + quoteIdentifier(oldTable));
            db.execSQL(createSql);
            db.execSQL("INSERT INTO " + quoteIdentifier(table) + " (" + columns + ") SELECT " + columns + " FROM " + quoteIdentifier(oldTable));
            db.execSQL("DROP TABLE " + quoteIdentifier(oldTable));
            db.setTransactionSuccessful();
        } finally {
            // When setTransactionSuccessful has not run, for example because a statement threw,
            // endTransaction rolls everything back and the original table keeps its name.
            db.endTransaction();
        }
    }

    /**
     * Table and column names are used as given (quoted by the caller).
     */
    public static void addColumn(SQLiteDatabase db, String table, String column, ValueType type, boolean notNull, Object defaultValue) {
        StringBuilder sql = new StringBuilder("ALTER TABLE ").append(table).append(" ADD COLUMN ").append(column).append(' ').append(sqlType(type));
        if (notNull) {
            sql.append(" NOT NULL");
        }
        if (defaultValue != null) {
            // Numbers are written as they are, so 0 gives DEFAULT 0. Anything else is quoted text:
            // "x" gives DEFAULT 'x', and a Boolean true gives DEFAULT 'true'.
            sql.append(" DEFAULT ").append(defaultValue instanceof Number ? defaultValue.toString() : quote(defaultValue.toString()));
        }
        db.execSQL(sql.toString());
    }

    public static String sqlType(ValueType type) {
        switch (type) {
            case INT:
            case BOOLEAN:
                return "INTEGER";
            case FLOAT:
                return "REAL";
            case STRING:
                return "TEXT";
            // Any other ValueType constant falls back to BLOB.
            default:
                return "BLOB";
        }
    }

    private static String unquote(String name) {
        // Strips one pair of double quotes only when both ends have one, so "a" gives a, while a
        // lone " or "a stays unchanged.
        return name.length() > 1 && name.startsWith("\"") && name.endsWith("\"") ? name.substring(1, name.length() - 1) : name;
    }
}
