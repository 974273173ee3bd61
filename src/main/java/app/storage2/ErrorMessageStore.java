/*
 * Keeps error log records in an ErrorMessage table on the SQLiteDatabase it is given, and
 * implements the ErrorLogStore operations on it. The constructor has to run before anything else:
 * it drops a table that lacks the errorCode or errorTimestamp columns, then creates the table and
 * its indexes. Records are added with insert, counted or listed with optional application and
 * severity filters, and removed up to a key or all at once. Database failures in each operation
 * are rethrown as StoreException.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.db.ErrorLogStore;
import app.db.StoreException;
import db.DbUtils;
import app.model.LogAction;
import app.model.LogLevel;
import app.model.LogRecord;
import app.sql.SqlScripts;

public class ErrorMessageStore
    implements ErrorLogStore
{

    private final String tag = ErrorMessageStore.class.getSimpleName();
    /**
     * Set once by the constructor and used by every method; this class never closes it, so the
     * caller owns the connection.
     */
    private SQLiteDatabase database;

    public ErrorMessageStore(SQLiteDatabase sqlitedatabase)
    {
        database = sqlitedatabase;
        // Drop an outdated table that lacks the current columns
        if (DbUtils.tableExists(sqlitedatabase, "ErrorMessage") && !DbUtils.hasColumns(database, "ErrorMessage", new String[] {
    "errorCode", "errorTimestamp"
}))
        {
            // Dropping the table discards every stored record; createTable then builds the current
            // layout.
            DbUtils.dropTable(database, "ErrorMessage");
        }
        // Creation follows the drop, so an outdated table is replaced, while a current one is kept
        // as it is through IF NOT EXISTS.
        createTable();
        createIndexes();
    }

    private void createIndexes()
    {
        database.execSQL(SqlScripts.createIndexes);
    }

    private void createTable()
    {
        // The column order matters, because listErrors reads columns by position 0 to 8 in exactly
        // this order, from key through operation.
        database.execSQL("CREATE TABLE IF NOT EXISTS ErrorMessage (key INTEGER NOT NULL, applicationId INTEGER NOT NULL, errorTimestamp INTEGER NOT NULL, errorCode INTEGER, otherKey TEXT, stacktrace TEXT, additional TEXT, severity INTEGER NOT NULL, operation INTEGER NOT NULL, PRIMARY KEY (key));");
    }

    @Override
    public int countErrors(Integer applicationId, LogLevel level)
        throws StoreException
    {
        String selection = "";
        long count;
        try
        {
            String appSelection;
            if (applicationId != null)
            {
                appSelection = "applicationId" + "=" + applicationId.toString();
            } else
            {
                appSelection = null;
            }
            // For example, applicationId 7 and a level whose value is 2 give "applicationId=7 AND
            // severity=2". When both are null the selection stays null and every row is counted.
            if (level != null)
            {
                if (appSelection != null)
                {
                    selection = appSelection + " AND " + "severity" + "=" + level.value;
                } else
                {
                    selection = "severity" + "=" + level.value;
                }
            } else
            {
                selection = appSelection;
            }
            count = DatabaseUtils.queryNumEntries(database, "ErrorMessage", selection, null);
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int)count;
    }

    @Override
    public void deleteErrors(Integer maxKey)
        throws StoreException
    {
        try
        {
            // Deletes every record whose key is at most maxKey; for example, maxKey 10 removes key
            // 10 and keeps key 11.
            database.delete("ErrorMessage", "key <= ?", new String[] {
                String.valueOf(maxKey)
            });
            return;
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
    }

    @Override
    public List<LogRecord> listErrors(Integer applicationId, Integer limit)
        throws StoreException
    {
        Cursor cursor = null;
        String selection;
        if (applicationId != null)
        {
            selection = "applicationId" + "=" + applicationId.toString();
        } else
        {
            selection = null;
        }
        try
        {
            // Orders the rows oldest first by timestamp, and passes limit as the SQL LIMIT, or no
            // limit when it is null.
            cursor = database.query("ErrorMessage", null, selection, null, null, null, "errorTimestamp ASC", limit != null ? limit.toString() : null);
            List<LogRecord> arraylist = new ArrayList<>();
            // SQLite treats a negative LIMIT as no limit, so a limit of 0 or below returns an
            // empty list here instead of every row. The finally block still closes the cursor.
            if (limit != null && limit.intValue() < 1)
            {
                return arraylist;
            }
            while (cursor.moveToNext())
            {
                arraylist.add(new LogRecord(Integer.valueOf(cursor.getInt(0)), Integer.valueOf(cursor.getInt(1)), Long.valueOf(cursor.getLong(2)), Short.valueOf(cursor.getShort(3)), cursor.getString(4), cursor.getString(5), cursor.getString(6), LogLevel.fromValue(cursor.getInt(7)), LogAction.fromValue(cursor.getInt(8))));
            }
            // A full page also takes the remaining records sharing the last record's timestamp
            if (limit != null && arraylist.size() > 0 && arraylist.size() == limit.intValue())
            {
                // The first cursor is closed before the variable is reassigned, because the
                // finally block closes only the cursor the variable holds last.
                cursor.close();
                LogRecord logrecord = arraylist.get(limit.intValue() - 1);
                // For example, with limit 2, key 1 at 100, key 2 at 200 and key 3 at 200, a first
                // page of keys 1 and 2 is extended by key 3. The returned list can therefore be
                // longer than limit.
                cursor = database.query("ErrorMessage", null, "errorTimestamp = ? AND key > ?", new String[] {
                    String.valueOf(logrecord.getTimestamp()), String.valueOf(logrecord.getKey())
                }, null, null, "key ASC");
                while (cursor.moveToNext())
                {
                    arraylist.add(new LogRecord(Integer.valueOf(cursor.getInt(0)), Integer.valueOf(cursor.getInt(1)), Long.valueOf(cursor.getLong(2)), Short.valueOf(cursor.getShort(3)), cursor.getString(4), cursor.getString(5), cursor.getString(6), LogLevel.fromValue(cursor.getInt(7)), LogAction.fromValue(cursor.getInt(8))));
                }
            }
            return arraylist;
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    @Override
    public void insert(Integer applicationId, Long timestamp, Short errorCode, String otherKey, String stacktrace, String additional, 
            LogLevel level, LogAction action)
        throws StoreException
    {
        ContentValues contentvalues = new ContentValues();
        try
        {
            // A null key lets SQLite pick the value, since the INTEGER primary key column stands
            // in for the rowid.
            contentvalues.putNull("key");
            contentvalues.put("applicationId", applicationId);
            // A missing timestamp becomes the current time in milliseconds.
            if (timestamp == null)
            {
                long now = System.currentTimeMillis();
                contentvalues.put("errorTimestamp", Long.valueOf(now));
            } else
            {
                contentvalues.put("errorTimestamp", timestamp);
            }
            // A missing error code is stored as -1, so the column holds a number even when no code
            // is given.
            if (errorCode == null)
            {
                contentvalues.put("errorCode", Short.valueOf((short)-1));
            } else
            {
                contentvalues.put("errorCode", errorCode);
            }
            contentvalues.put("otherKey", otherKey);
            contentvalues.put("stacktrace", stacktrace);
            contentvalues.put("additional", additional);
            // level and action have to be non-null. A null value throws inside the try block and
            // reaches the caller as StoreException.
            contentvalues.put("severity", Integer.valueOf(level.value));
            contentvalues.put("operation", Integer.valueOf(action.value));
            // replaceOrThrow throws SQLException on failure instead of returning -1, and the catch
            // turns that into StoreException.
            database.replaceOrThrow("ErrorMessage", null, contentvalues);
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
        finally
        {
            contentvalues.clear();
        }
    }

    @Override
    public void clearAll()
        throws StoreException
    {
        try
        {
            database.execSQL(SqlScripts.clearAll);
            return;
        }
        catch (Exception exception)
        {
            throw new StoreException(exception);
        }
    }
}
