/*
 * Persists a mapping between integer application ids and application names in one SQLite table and
 * answers lookups in both directions. The constructor creates the table, so every method can
 * assume it exists. Each query opens a Cursor and closes it in a finally block. SQLite failures
 * are wrapped in StoreException, which getIdFor rethrows without declaring it.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.db.IdMapStore;
import app.db.StoreException;

import java.util.HashMap;
import java.util.Map;

public class SqliteApplicationRegistry implements IdMapStore{
    private final String tag = SqliteApplicationRegistry.class.getSimpleName();
    private SQLiteDatabase database;

    public SqliteApplicationRegistry(SQLiteDatabase database) {
        this.database = database;
        this.createTable();
    }

    private void createTable() {
        // IF NOT EXISTS lets a second registry on the same database keep the existing rows.
        // applicationId is the primary key, so each id holds at most one name, while one name may
        // appear under several ids.
        database.execSQL("CREATE TABLE IF NOT EXISTS ApplicationMetadata (applicationId INTEGER NOT NULL, applicationName TEXT NOT NULL, PRIMARY KEY (applicationId));");
    }

    @Override
    public Map<Integer, String> getIdMap() throws StoreException {
        Cursor cursor = null;
        try {
            // Null columns select every column in table order, so index 0 is applicationId and
            // index 1 is applicationName; an empty table yields an empty map.
            cursor = database.query("ApplicationMetadata", null, null, null, null, null, null);
            Map<Integer, String> mapping = new HashMap<>();
            while (cursor.moveToNext()) {
                mapping.put(cursor.getInt(0), cursor.getString(1));
            }
            return mapping;
        } catch (Exception ex) {
            throw new StoreException(ex);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    @Override
    public void clearAll() throws StoreException {
        try {
            database.execSQL("DELETE FROM ApplicationMetadata;");
        } catch (Exception ex) {
            throw new StoreException(ex);
        }
    }

    @Override
    public Integer getIdFor(String applicationName) {
        Cursor cursor = null;
        try {
            // applicationName has no unique constraint, so when several ids share a name the first
            // row the query returns is used; no match gives null.
            cursor = database.query("ApplicationMetadata", new String[]{"applicationId"}, "applicationName = ?", new String[]{applicationName}, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return null;
        } catch (Exception ex) {
            // The interface method declares no checked exception, so the store error is thrown unchecked.
            throw sneakyThrow(new StoreException(ex));
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    @Override
    public void setIdFor(Integer applicationId, String applicationName) throws StoreException {
        ContentValues v = new ContentValues();
        try {
            v.put("applicationId", String.valueOf(applicationId));
            v.put("applicationName", applicationName);
            // replace inserts the row or, when applicationId already exists, overwrites it, so
            // calling setIdFor twice with one id keeps only the latest name.
            database.replace("ApplicationMetadata", null, v);
        } catch (Exception ex) {
            throw new StoreException(ex);
        } finally {
            v.clear();
        }
    }

    @Override
    public String getNameFor(Integer applicationId) throws StoreException {
        Cursor cursor = null;
        try {
            cursor = database.query("ApplicationMetadata", new String[]{"applicationName"}, "applicationId = ?", new String[]{String.valueOf(applicationId)}, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } catch (Exception ex) {
            throw new StoreException(ex);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
