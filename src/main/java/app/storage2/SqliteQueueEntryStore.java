/*
 * Keeps queued upload entries in one SQLite table, QueueUploadEntry, and implements QueueStore
 * over it. The constructor makes sure the table, its entryKey column and an index exist before any
 * other method runs. Filtered reads, counts and deletes share buildSelection, which joins the
 * given filters into one WHERE string. saveEntry can look up a matching row with findEntry and
 * reuse its key, so that replace() overwrites that row instead of adding a second one. Database
 * errors are wrapped in StoreException, except in countByApplicationIds.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import db.DbUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.model.QueueEntry;

import app.db.QueueStore;
import app.db.StoreException;

import util.Serializer;
import util.StringUtils;

public class SqliteQueueEntryStore implements QueueStore {

    private final String TAG = SqliteQueueEntryStore.class.getSimpleName();

    private SQLiteDatabase database;

    public SqliteQueueEntryStore(SQLiteDatabase database) {
        this.database = database;
        // Runs first so that the column check and the index below always have a table to work on.
        this.createTable();
        // Migration check: tables without the entryKey column are rebuilt
        boolean entryKeyColumnExists = DbUtils.hasColumns(this.database, "QueueUploadEntry", 
            new String[] { "entryKey" });
        // Older tables lack entryKey; rebuildTable recreates the table with the full schema and
        // copies over the listed columns, which leave out entryKey because the old table has none.
        if (!entryKeyColumnExists) {
            this.createTableIfMissing();
        }
        // Must come after the migration, since the index covers entryKey and would fail on a table
        // without that column.
        this.createEntryKeyIndex();
    }

    /**
     * Adds " AND " only when a condition is already present, so the first condition gets no
     * leading separator.
     */
    private void appendAndSeparator(StringBuilder sb) {
        if (sb != null && sb.length() > 0) {
            sb.append(" AND ");
        }
    }

    private void createTableIfMissing() {
        DbUtils.rebuildTable(database, "QueueUploadEntry", 
            "CREATE TABLE IF NOT EXISTS QueueUploadEntry (key INTEGER NOT NULL, applicationId INTEGER NOT NULL, queuename TEXT NOT NULL, entryKey TEXT, thingId INTEGER, partitionKey TEXT, type TEXT, value BLOB NOT NULL, PRIMARY KEY (key));",
            new String[] { "key", "applicationId", "queuename", "thingId", "partitionKey", "type", "value" });
    }
    
    private void createEntryKeyIndex() {
        database.execSQL("CREATE INDEX IF NOT EXISTS EntryKeyIndex ON QueueUploadEntry (applicationId, queuename, entryKey, type);");
    }

    private void createTable() {
        database.execSQL("CREATE TABLE IF NOT EXISTS QueueUploadEntry (key INTEGER NOT NULL, applicationId INTEGER NOT NULL, queuename TEXT NOT NULL, entryKey TEXT, thingId INTEGER, partitionKey TEXT, type TEXT, value BLOB NOT NULL, PRIMARY KEY (key));");
    }
    
    /**
     * Builds a WHERE clause for queue queries based on specified filter parameters.
     * 
     * @param applicationId Optional application ID filter
     * @param queueName Optional queue name filter
     * @param thingId Optional thing ID filter
     * @param entryKey Optional entry key filter
     * @param partitionKey Optional partition key filter
     * @param type Optional type filter
     * @param allowNullType If true, uses IS NULL for type when type parameter is null
     * @return WHERE clause string without the "WHERE" keyword
     */
    private String buildSelection(Integer applicationId, String queueName, Integer thingId, String entryKey, String partitionKey, String type, boolean allowNullType) {
        // Each non-null filter adds one equality. For example applicationId 3, queueName "q", type
        // null and allowNullType true give "applicationId=3 AND queuename=" plus the quoted name
        // plus " AND type IS NULL". With no filters the result is an empty string, which the
        // Android query and delete calls treat as no WHERE clause, matching every row.
        StringBuilder selBuilder = new StringBuilder();
        if (applicationId != null) {
            appendAndSeparator(selBuilder);
            selBuilder.append("applicationId");
            selBuilder.append("=" + applicationId);
        }
        if (queueName != null) {
            appendAndSeparator(selBuilder);
            selBuilder.append("queuename");
            selBuilder.append("=" + DbUtils.quote(queueName));
        }
        if (entryKey != null) {
            appendAndSeparator(selBuilder);
            selBuilder.append("entryKey");
            selBuilder.append("=" + DbUtils.quote(entryKey));
        }
        if (thingId != null) {
            appendAndSeparator(selBuilder);
            selBuilder.append("thingId");
            selBuilder.append("=" + thingId);
        }
        if (partitionKey != null) {
            appendAndSeparator(selBuilder);
            selBuilder.append("partitionKey");
            selBuilder.append("=" + DbUtils.quote(partitionKey));
        }
        // A null type is ignored unless allowNullType is set; then it matches only rows whose type
        // is NULL, since "=" never matches NULL in SQL.
        if (type != null) {
            appendAndSeparator(selBuilder);
            selBuilder.append("type");
            selBuilder.append("=" + DbUtils.quote(type));
        } else if (allowNullType) {
            appendAndSeparator(selBuilder);
            selBuilder.append("type");
            selBuilder.append(" IS NULL");
        }
        return selBuilder.toString();
    }
    
    @Override
    public void deleteEntries(Integer applicationId, String queueName, Integer thingId, String entryKey, String type, boolean isNullType) throws StoreException {
        try {
            // partitionKey is never used as a delete filter. Passing no other filters and
            // isNullType false gives an empty selection, which deletes every row.
            String selection = this.buildSelection(applicationId, queueName, thingId, entryKey, null, type, isNullType);
            this.database.delete("QueueUploadEntry", selection, null);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Called by saveEntry to find the row it should overwrite.
     */
    public QueueEntry findEntry(Integer applicationId, String queueName, Integer thingId, String entryKey, String type) throws StoreException {
        Cursor cursor = null;
        try {
            // allowNullType is always true here, so a null type finds only rows stored without a
            // type, not rows of any type.
            String selection = this.buildSelection(applicationId, queueName, thingId, entryKey, null, type, true);
            cursor = this.database.query("QueueUploadEntry", null, selection, null, null, null, null);
            // Only the first row is read. There is no ORDER BY, so if several rows match, which
            // one comes back is left to SQLite.
            if (cursor.moveToNext()) {
                // Column positions follow the CREATE TABLE order: key, applicationId, queuename,
                // entryKey, thingId, partitionKey, type, value. A NULL thingId becomes 0.
                QueueEntry queueUploadEntry = new QueueEntry(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), !cursor.isNull(4) ? Integer.valueOf(cursor.getInt(4)) : 0, cursor.getString(5), cursor.getString(6), cursor.getBlob(7));
                return queueUploadEntry;
            }
            return null;
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            // Closing in finally releases the cursor on the return paths and when an exception is
            // wrapped.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void saveEntry(Integer applicationId, String queueName, String entryKey, Integer thingId, String partitionKey, String type, Object value, boolean replaceEntryWithKey) throws StoreException {
        ContentValues contentValues;
        QueueEntry currentEntry;
        contentValues = new ContentValues();
        try {
            // The existing row is looked up only for a non-empty entryKey and only when
            // replaceEntryWithKey is false. In every other case the entry is written as a new row.
            if (!StringUtils.isEmpty(entryKey)) {
                if (!replaceEntryWithKey) {
                    currentEntry = findEntry(applicationId, queueName, thingId, entryKey, type);
                } else {
                    currentEntry = null;
                }
            } else {
                currentEntry = null;
            }
            // Reusing the key of an existing entry makes replace() overwrite it
            if (currentEntry != null) {
                contentValues.put("key", currentEntry.getCmdId());
            } else {
                // A null key lets SQLite assign the next rowid, because key is the table's INTEGER
                // PRIMARY KEY.
                contentValues.putNull("key");
            }
            contentValues.put("applicationId", applicationId);
            contentValues.put("queuename", queueName);
            contentValues.put("entryKey", entryKey);
            contentValues.put("thingId", thingId);
            contentValues.put("partitionKey", partitionKey);
            contentValues.put("type", type);
            // The value is stored as the serialized BLOB, and value is NOT NULL, so a failure here
            // is wrapped like any database error.
            contentValues.put("value", Serializer.serialize(value));
            this.database.replace("QueueUploadEntry", null, contentValues);
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            // Runs even when an error is thrown, so the ContentValues is emptied on every path.
            contentValues.clear();
        }
    }

    @Override
    public List<QueueEntry> queryByApplicationIds(Set<Integer> applicationIds, Integer limit) throws StoreException {
        Cursor cursor = null;
        try {
            try {
                StringBuilder sb = new StringBuilder();
                int counter = 0;
                int size = applicationIds != null ? applicationIds.size() : 0;
                if (size > 0) {
                    // Joins the ids with OR. For example {1, 2} gives "applicationId=1 OR
                    // applicationId=2".
                    for (Iterator it = applicationIds.iterator(); it.hasNext(); ) {
                        counter++;
                        Integer applicationId = (Integer) it.next();
                        if (counter > 1) {
                            sb.append(" OR ");
                        }
                        sb.append("applicationId");
                        sb.append("=" + applicationId);
                    }
                }
                // A null or empty set leaves the selection null, so every row is returned, up to
                // the limit.
                String selection = sb.length() > 0 ? sb.toString() : null;
                String limitString = limit != null ? limit.toString() : null;
                // Ordering by key ascending returns rows in key order, oldest first while keys
                // come from the rowid. A null limit returns all matches.
                cursor = this.database.query("QueueUploadEntry", null, selection, null, null, null, "key ASC", limitString);
                List<QueueEntry> results = new ArrayList();
                while (cursor.moveToNext()) {
                    QueueEntry queueUploadEntry = new QueueEntry(Integer.valueOf(cursor.getInt(0)), Integer.valueOf(cursor.getInt(1)), cursor.getString(2), cursor.getString(3), Integer.valueOf(cursor.isNull(4) ? 0 : cursor.getInt(4)), cursor.getString(5), cursor.getString(6), cursor.getBlob(7));
                    results.add(queueUploadEntry);
                }
                return results;
            } catch (Exception e) {
                throw new StoreException(e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public List<QueueEntry> queryEntries(Integer applicationId, String queueName, Integer thingId, String entryKey, String partitionKey, String type, Integer limit) throws StoreException {
        Cursor cursor = null;
        try {
            try {
                // allowNullType is false, so a null type means "any type" here, unlike in
                // findEntry.
                String selection = this.buildSelection(applicationId, queueName, thingId, entryKey, partitionKey, type, false);
                String limitString = limit != null ? limit.toString() : null;
                cursor = this.database.query("QueueUploadEntry", null, selection, null, null, null, "key ASC", limitString);
                List<QueueEntry> results = new ArrayList();
                while (cursor.moveToNext()) {
                    QueueEntry queueUploadEntry = new QueueEntry(Integer.valueOf(cursor.getInt(0)), Integer.valueOf(cursor.getInt(1)), cursor.getString(2), cursor.getString(3), Integer.valueOf(!cursor.isNull(4) ? cursor.getInt(4) : 0), cursor.getString(5), cursor.getString(6), cursor.getBlob(7));
                    results.add(queueUploadEntry);
                }
                return results;
            } catch (Exception e) {
                throw new StoreException(e);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void clearAll() throws StoreException {
        try {
            // Removes every row but keeps the table and its index.
            this.database.execSQL("DELETE FROM QueueUploadEntry;");
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    @Override
    public int countEntries(Integer applicationId, String queueName, Integer thingId, String entryKey, String partitionKey, String type) throws StoreException {
        try {
            String selection = this.buildSelection(applicationId, queueName, thingId, entryKey, partitionKey, type, false);
            // queryNumEntries returns a long, and it is cast to int.
            return (int) DatabaseUtils.queryNumEntries(database, "QueueUploadEntry", selection, null);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    @Override
    public void deleteEntry(Integer key) throws StoreException {
        try {
            // The key is passed as a bound argument rather than joined into the SQL.
            this.database.delete("QueueUploadEntry", "key = ?", new String[]{String.valueOf(key)});
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }
    
    @Override
    public int countByApplicationIds(Set<Integer> applicationIds) {
        StringBuilder sb = new StringBuilder();
        int counter = 0;
        int size = applicationIds != null ? applicationIds.size() : 0;
        if (size > 0) {
            for (Iterator it = applicationIds.iterator(); it.hasNext(); ) {
                counter++;
                Integer applicationId = (Integer) it.next();
                if (counter > 1) {
                    sb.append(" OR ");
                }
                sb.append("applicationId");
                sb.append("=" + applicationId);
            }
        }
        String selection = !StringUtils.isEmpty(sb.toString()) ? sb.toString() : null;
        return (int) DatabaseUtils.queryNumEntries(database, "QueueUploadEntry", selection, null);
    }
	
}
