/*
 * Keeps settings as key-value rows in one SQLite table, with each value turned into a blob by
 * Serializer. Every typed put method goes through writeValue, and every get method reads through
 * readValue, casts the result and falls back to the caller's default through Defaults. The
 * constructor runs PropertyTable.CREATE_TABLE before any read or write. Failures inside readValue
 * and writeValue are rethrown as StoreException.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.SettingsStore;
import app.db.StoreException;
import util.Defaults;
import util.Serializer;
import schema.PropertyTable;

public class GlobalPropertyStore implements SettingsStore {
    private SQLiteDatabase database;

    public GlobalPropertyStore(final SQLiteDatabase database) {

        this.database = database;
        // Runs before any read or write, so the other methods can rely on the table already
        // existing.
        createTable();
    }

    private void createTable() {
        database.execSQL(PropertyTable.CREATE_TABLE);
    }

    /**
     * Uses only the first matching row. It returns null when no row matches or when the stored
     * blob is null, which lets the getters fall back to their defaults. Deserialization errors are
     * also wrapped in StoreException.
     */
    private Object readValue(final String k) throws StoreException {
        Cursor cursor = null;
        try {
            cursor = database.query(PropertyTable.TABLE_NAME,
                                    new String[] {PropertyTable.COLUMN_VALUE}, PropertyTable.COLUMN_KEY + " = ?",
                                    new String[] {k}, null, null, null);

            Object ret = null;
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {

                    ret = Serializer.deserialize(data);
                }
            }
            return ret;
        } catch (Exception ex) {
            throw new StoreException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void writeValue(final String k, final Object v) throws StoreException {
        ContentValues values = new ContentValues();
        try {
            values.put(PropertyTable.COLUMN_KEY, k);
            values.put(PropertyTable.COLUMN_VALUE, Serializer.serialize(v));
            // replace is INSERT OR REPLACE, so a row that conflicts on a unique constraint is
            // overwritten. It reports a failed insert by returning -1 rather than throwing, so
            // only exceptions raised by serialization or by the call itself become StoreException.
            database.replace(PropertyTable.TABLE_NAME, null, values);
        } catch (Exception ex) {
            throw new StoreException(ex);
        } finally {
            values.clear();
        }
    }

    @Override
    public void putString(String key, String value) throws StoreException {
        writeValue(key, value);
    }

    @Override
    public void putBoolean(String key, Boolean value) throws StoreException {
        writeValue(key, value);
    }

    @Override
    public void putStringArray(String key, String[] value) throws StoreException {
        writeValue(key, value);
    }

    @Override
    public void clearAll() {
        // Runs outside any try block, so an SQL error propagates unwrapped rather than as
        // StoreException.
        database.execSQL(PropertyTable.CLEAR_TABLE);
    }

    @Override
    public String getString(String key, String defaultValue) throws StoreException {
        // The cast sits outside readValue's catch. A key that was written by another put method,
        // for example putInt, throws ClassCastException here instead of StoreException.
        return Defaults.stringOrDefault((String) readValue(key), defaultValue);
    }

    @Override
    public Integer getInt(String key, Integer defaultValue) throws StoreException {
        return Defaults.integerOrDefault((Integer) readValue(key), defaultValue);
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) throws StoreException {
        return Defaults.booleanOrDefault((Boolean) readValue(key), defaultValue);
    }

    @Override
    public void putInt(String key, Integer value) throws StoreException {
        writeValue(key, value);
    }

    @Override
    public void putLong(String key, Long value) throws StoreException {
        writeValue(key, value);
    }

    @Override
    public String[] getStringArray(String key, String[] defaultValue) throws StoreException {
        // The value is cast to Object[] before Defaults.arrayOrDefault, so an array stored by
        // putStringArray comes back through this generic array type.
        return Defaults.arrayOrDefault((Object[]) readValue(key), defaultValue);
    }

    @Override
    public Long getLong(String key, Long defaultValue) throws StoreException {
        return Defaults.longOrDefault((Long) readValue(key), defaultValue);
    }
}
