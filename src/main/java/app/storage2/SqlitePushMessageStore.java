/*
 * Keeps push messages for each application in a PushMessage table, one row per applicationId and
 * timestamp, with the payload as a blob. The constructor creates the table if it is missing. Every
 * reader and deleter selects by applicationId, and popPushMessages combines a read with a delete.
 * No method here inserts rows. Every database failure except those in the constructor is rethrown
 * as StoreException.
 */
package app.storage2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.db.PushMessageStore;
import app.db.StoreException;
import app.model.PushMessage;

/**
 * Push messages per application. The key (applicationId, timestamp) allows only one message per
 * application and timestamp.
 */
public class SqlitePushMessageStore implements PushMessageStore {
    private final String tag = SqlitePushMessageStore.class.getSimpleName();

    private SQLiteDatabase database;

    public SqlitePushMessageStore(final SQLiteDatabase database) {

        this.database = database;
        createTable();
    }

    private void createTable() {

        // IF NOT EXISTS makes the statement do nothing when the table is already there, so
        // constructing another store on the same database keeps the stored messages.
        database.execSQL("CREATE TABLE IF NOT EXISTS PushMessage "
                                 + "(applicationId INTEGER NOT NULL, "
                                 + "timestamp INTEGER NOT NULL, "
                                 + "data BLOB NOT NULL, "
                                 + "PRIMARY KEY (applicationId, timestamp)"
                                 + ");");
    }

    @Override
    public List<PushMessage> getPushMessages(final Integer applicationId) throws StoreException {
        Cursor cursor = null;
        try {
            // A null projection returns all columns, which the positional reads below rely on. No
            // order is requested, so messages come back in whatever order SQLite yields them.
            cursor = database.query("PushMessage",
                                    null,
                                    "applicationId = ?",
                                    new String[] {String.valueOf(applicationId)},
                                    null, null, null);
            // An application with no messages gives an empty list, never null.
            List<PushMessage> ret = new ArrayList<>();
            while (cursor.moveToNext()) {
                // Columns are read by position in table order: applicationId, timestamp, data.
                ret.add(new PushMessage(cursor.getInt(0), cursor.getLong(1), cursor.getBlob(2)));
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

    @Override
    public void deletePushMessage(final Integer applicationId, final Long timestamp) throws StoreException {
        try {
            // Deleting a message that is not stored removes nothing and does not throw, because
            // the returned row count is ignored.
            database.delete("PushMessage",
                            "applicationId = ? AND timestamp = ?",
                            new String[] {String.valueOf(applicationId), String.valueOf(timestamp)});
        } catch (Exception ex) {
            throw new StoreException(ex);
        }
    }

    @Override
    public void clearAll() throws StoreException {
        try {
            // Empties the table for every application at once, not just one.
            database.execSQL("DELETE FROM PushMessage;");
        } catch (Exception ex) {
            throw new StoreException(ex);
        }
    }

    @Override
    public List<PushMessage> popPushMessages(final Integer applicationId) throws StoreException {
        // Reads before deleting, so the returned list holds the messages just before removal. If
        // the delete fails, the list is not returned.
        List<PushMessage> ret = getPushMessages(applicationId);
        deletePushMessages(applicationId);
        return ret;
    }

    @Override
    public void deletePushMessages(final Integer applicationId) throws StoreException {
        try {
            // Removes every message of the application, and nothing is returned.
            database.delete("PushMessage", "applicationId = ?", new String[] {String.valueOf(applicationId)});
        } catch (Exception ex) {
            throw new StoreException(ex);
        }
    }
}
