/*
 * Keeps login records in a MobileUser table keyed by username. saveUser writes a whole row,
 * getUser reads one row, listUsers reads every row and clearAll deletes them all. The constructor
 * creates the table if it is missing. Both readers map columns by position and turn the two
 * INTEGER flags into booleans through DbUtils.toBoolean. Database errors are rethrown as
 * StoreException.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.db.StoreException;
import app.db.UserStore;
import app.model.UserEntity;
import db.DbUtils;

public class MobileUserStore implements UserStore {
    private final String tag = MobileUserStore.class.getSimpleName();

    private final SQLiteDatabase database;

    public MobileUserStore(final SQLiteDatabase database) {

        this.database = database;
        // IF NOT EXISTS lets the constructor run again on a database that already holds the table
        // without failing or losing rows.
        createTable();
    }

    private void createTable() {

        // getUser and listUsers read columns by index 0 to 5 in this declared order. Reordering or
        // inserting a column here would shift those indexes.
        database.execSQL("CREATE TABLE IF NOT EXISTS MobileUser "
                                 + "(username TEXT NOT NULL, "
                                 + "passwordHash TEXT NOT NULL, "
                                 + "token TEXT, "
                                 + "remember INTEGER NOT NULL, "
                                 + "autoLogin INTEGER NOT NULL, "
                                 + "lastLogin INTEGER NOT NULL, "
                                 + "PRIMARY KEY (username)"
                                 + ");");
    }

    @Override
    public UserEntity getUser(final String username) throws StoreException {
        // A null username returns null before any query is run.
        if (username == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            // A null projection returns all columns in table order, which matches the indexes used
            // below. Because username is the primary key, at most one row can match.
            cursor = database.query("MobileUser",
                                    null,
                                    "username = ?",
                                    new String[] {username},
                                    null, null, null);
            if (cursor.moveToFirst()) {
                return new UserEntity(cursor.getString(0),
                                      cursor.getString(1),
                                      cursor.getString(2),
                                      DbUtils.toBoolean(cursor.getInt(3)),
                                      DbUtils.toBoolean(cursor.getInt(4)),
                                      cursor.getLong(5));
            }
            // When no user matches, the method returns null instead of throwing.
            return null;
        } catch (Exception ex) {
            throw new StoreException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void clearAll() throws StoreException {
        try {
            database.execSQL("DELETE FROM MobileUser;");
        } catch (Exception ex) {
            throw new StoreException(ex);
        }
    }

    @Override
    public void saveUser(final String username,
                         final String passwordHash,
                         final String token,
                         final Boolean remember,
                         final Boolean autoLogin,
                         final Long lastLogin) throws StoreException {
        ContentValues values = new ContentValues();
        // replaceOrThrow() throws on a constraint failure, so a null in a NOT NULL column
        // produces a StoreException.
        try {
            values.put("username", username);
            values.put("passwordHash", passwordHash);
            values.put("token", token);
            // Boolean values are bound as 1 or 0 in the INTEGER columns, which DbUtils.toBoolean
            // later reads back.
            values.put("remember", remember);
            values.put("autoLogin", autoLogin);
            values.put("lastLogin", lastLogin);
            // Because username is the primary key, saving "bob" twice leaves a single row holding
            // the second call's values.
            database.replaceOrThrow("MobileUser", null, values);
        } catch (Exception ex) {
            throw new StoreException(ex);
        } finally {
            values.clear();
        }
    }

    @Override
    public List<UserEntity> listUsers() throws StoreException {
        List<UserEntity> ret = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = database.query("MobileUser", null, null, null, null, null, null);
            // The cursor starts before the first row, so moveToNext visits every row. An empty
            // table skips the loop.
            while (cursor.moveToNext()) {
                ret.add(new UserEntity(cursor.getString(0),
                                       cursor.getString(1),
                                       cursor.getString(2),
                                       DbUtils.toBoolean(cursor.getInt(3)),
                                       DbUtils.toBoolean(cursor.getInt(4)),
                                       cursor.getLong(5)));
            }
        } catch (Exception ex) {
            throw new StoreException(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The result is never null. It is empty when the table has no rows.
        return ret;
    }
}
