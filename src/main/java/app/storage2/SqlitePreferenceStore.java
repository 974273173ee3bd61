/*
 * Persists per-application Long and Boolean settings in one SQLite table and reads them back with
 * a caller-supplied default. Setters serialize the value through Serializer and write it with
 * replace. Getters query the single value column, deserialize the blob and cast it to the
 * requested type. The table is created from Schema in the constructor, so the database must
 * already be open by then. Database and serializer errors become StoreException, except in
 * clearAll.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import app.db.PreferenceStore;
import app.db.StoreException;
import tables.Schema;
import util.Defaults;
import util.Serializer;

/**
 * Stores each setting as a serialized blob keyed by application id and setting name.
 */
public class SqlitePreferenceStore implements PreferenceStore {
    /**
     * Supplied by the caller; nothing in this class opens or closes it.
     */
    private SQLiteDatabase database;

    public SqlitePreferenceStore(SQLiteDatabase sqLiteDatabase){
        database = sqLiteDatabase;
        // The schema statement runs every time a store is constructed.
        this.createTable();
    }

    private void createTable(){
        database.execSQL(Schema.CREATE_TABLE);
    }

    private Object readValue(Integer applicationId, String settingName) throws StoreException {
        Cursor c = null;
        try {
            // Only the value column is projected, so index 0 below is that column. The id is bound
            // as its decimal text, so 7 becomes "7".
            c = database.query(Schema.TABLE_NAME, new String[]{Schema.VALUE_COLUMN},
                    Schema.ID_COLUMN + " = ? AND " + Schema.NAME_COLUMN + " = ?",
                    new String[]{String.valueOf(applicationId), settingName}, null, null, null);
            // Only the first matching row is read. No row gives null, which the getters turn into
            // the caller's default.
            if (c.moveToFirst()){
                byte[] blob = c.getBlob(0);
                // A null blob reads as absent, so the getters return their default.
                return null == blob ? null : Serializer.deserialize(blob);
            } else {
                return null;
            }
        } catch (Exception ex) {
            // Query and deserialization failures both surface as StoreException.
            throw new StoreException(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private void writeValue(Integer applicationId, String settingName, Object settingValue) throws StoreException {
        ContentValues values = new ContentValues();
        try {
            values.put(Schema.ID_COLUMN, applicationId);
            values.put(Schema.NAME_COLUMN, settingName);
            // Serialization runs before replace, so a value that cannot be serialized throws
            // without touching the table.
            values.put(Schema.VALUE_COLUMN, Serializer.serialize(settingValue));
            // replace overwrites any row that conflicts on a unique key instead of failing.
            database.replace(Schema.TABLE_NAME, null, values);
        } catch (Exception ex) {
            throw new StoreException(ex);
        } finally {
            values.clear();
        }
    }

    @Override
    public Long getPreferenceLong(Integer applicationId, String settingName, Long defaultValue) throws StoreException {
        // The cast runs outside readValue, so a value of another type stored under this name
        // throws ClassCastException, not StoreException.
        return Defaults.longOrDefault((Long) readValue(applicationId, settingName), defaultValue);
    }

    @Override
    public void clearAll() {
        // Runs Schema.CLEAR_TABLE directly, without the StoreException wrapping the other methods
        // use, so an SQL failure reaches the caller as an unchecked exception.
        database.execSQL(Schema.CLEAR_TABLE);
    }

    @Override
    public void setPreferenceBoolean(Integer applicationId, String settingName, Boolean settingValue) throws StoreException {
        // Booleans and Longs share the same writeValue path; only the getter's cast recovers the
        // type.
        writeValue(applicationId, settingName, settingValue);
    }

    @Override
    public void setPreferenceLong(Integer applicationId, String settingName, Long settingValue) throws StoreException {
        writeValue(applicationId, settingName, settingValue);
    }

    @Override
    public Boolean getPreferenceBoolean(Integer applicationId, String settingName, Boolean defaultValue) throws StoreException {
        return Defaults.booleanOrDefault((Boolean) readValue(applicationId, settingName), defaultValue);
    }
}
