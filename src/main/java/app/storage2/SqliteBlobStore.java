package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.blob.BlobRequest;
import app.blob.BlobRequestType;
import app.cloud.CloudManager;
import app.db.BlobStore;
import app.db.StoreException;
import app.model.BlobDownload;
import app.model.BlobEntry;
import app.model.BlobMetadataRecord;
import app.model.CleanupScope;
import db.DbUtils;
import app.storage.FileBlobStorage;
import util.Serializer;
import util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link BlobStore} implementation that stores the blob request queue and the blob metadata
 * in one SQLite database.
 */
public class SqliteBlobStore extends FileBlobStorage implements BlobStore {
    @SuppressWarnings("unused")
    private final String tag = SqliteBlobStore.class.getSimpleName();
    private SQLiteDatabase database;

    /**
     * Tables are created on every construction and the CREATE statements use IF NOT EXISTS, so an
     * existing database keeps its rows. createTables must run before any query method is used.
     */
    public SqliteBlobStore(CloudManager cm, SQLiteDatabase sqLiteDatabase, String userName) {
        super(cm, userName);
        this.database = sqLiteDatabase;
        createTables();
        initialize();
    }

    private void initialize() {

    }

    private void createTables() {
        // cmdId is the only primary key column and is declared INTEGER, so it aliases the SQLite
        // rowid. This lets saveBlobRequest insert a null cmdId and have SQLite assign one.
        this.database.execSQL(
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (%s INTEGER NOT NULL, %s INTEGER NOT NULL, %s INTEGER NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL, PRIMARY KEY (%s));"
                        , "BlobRequest"
                        , "cmdId"
                        , "requestType"
                        , "applicationId"
                        , "containername"
                        , "path"
                        , "filename"
                        , "priority"
                        , "cmdId"
                )
        );
        // The composite key makes one row per file (applicationId, containername, path, filename).
        // replace() in saveBlobMetadata therefore overwrites the existing row for the same file
        // instead of adding a second one.
        this.database.execSQL(
                String.format(
                        "CREATE TABLE IF NOT EXISTS %s (%s INTEGER NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT, %s BLOB, %s INTEGER, %s INTEGER NOT NULL, PRIMARY KEY (%s, %s, %s, %s));"
                        , "BlobMetadata"
                        , "applicationId"
                        , "containername"
                        , "path"
                        , "filename"
                        , "mimeType"
                        , "metaData"
                        , "ttl"
                        , "timestamp"
                        , "applicationId"
                        , "containername"
                        , "path"
                        , "filename"
                )
        );
    }

    /**
     * Builds a base where clause and optionally appends the filename condition.
     *
     * @param blobRequestType request type, optional
     * @param applicationId   applicationId, optional
     * @param containername   containername, optional
     * @param path            path, matched with path LIKE path% if startsWithPath is set
     * @param filename        filename, optional
     * @return where clause
     */
    private String buildRequestWhere(BlobRequestType blobRequestType, Integer applicationId, String containername, String path, boolean startsWithPath, String filename, String col_requestType, String col_applicationId, String col_containername, String col_path, String col_filename) {
        // The filename condition is always an exact match, even when the path is matched by
        // prefix.
        String where = buildWhereClause(blobRequestType, applicationId, containername, path, startsWithPath, col_requestType, col_applicationId, col_containername, col_path);
        StringBuilder q = new StringBuilder();
        q.append(where);
        if (filename != null) {
            if (!StringUtils.isEmpty(q.toString())) {
                q.append(" AND ");
            }
            q.append(col_filename);
            q.append("=" + DbUtils.quote(filename));
        }
        return q.toString();
    }

    /**
     * Builds a where clause for a blob request query; null values are left out.
     */
    private String buildWhereClause(BlobRequestType blobRequestType, Integer applicationId, String containername, String path, boolean startsWithPath, String col_requestType, String col_applicationId, String col_containername, String col_path) {
        // Each null argument drops its condition. If every argument is null the result is an empty
        // string, and the Android query, delete and count helpers then apply no WHERE and touch
        // all rows.
        StringBuilder q = new StringBuilder();

        if (blobRequestType != null) {
            q.append(col_requestType);
            q.append("=" + blobRequestType.value);
        }
        if (applicationId != null) {
            if (!StringUtils.isEmpty(q.toString())) {
                q.append(" AND ");
            }
            q.append(col_applicationId);
            q.append("=" + applicationId);
        }
        if (containername != null) {
            if (!StringUtils.isEmpty(q.toString())) {
                q.append(" AND ");
            }
            q.append(col_containername);
            q.append("=" + DbUtils.quote(containername));
        }

        if (path != null) {
            if (!StringUtils.isEmpty(q.toString())) {
                q.append(" AND ");
            }
            q.append(col_path);
            String pathw;

            // Prefix match: path "docs/a" matches "docs/a", "docs/a/x" and also "docs/ab".
            if (startsWithPath) {
                pathw = " LIKE " + DbUtils.quote((path + '%'));
            } else {
                pathw = "=" + DbUtils.quote(path);
            }
            q.append(pathw);
        }

        return q.toString();
    }

    /**
     * Matches the path exactly, not by prefix. Returns the first matching cmdId, or null when no
     * request exists for the file.
     */
    private Integer findCmdId(BlobRequestType typ, Integer applicationId, String containerName, String path, String filename) throws StoreException {
        Cursor cursor = null;
        Integer r = null;
        try {
            {
                cursor = this.database.query("BlobRequest",
                        new String[]{"cmdId"},
                        buildRequestWhere(typ, applicationId, containerName, path, false, filename, "requestType", "applicationId", "containername", "path", "filename")
                        , null, null, null, null);
            }
            if (cursor.moveToFirst()) {
                r = cursor.getInt(0);
                return r;
            }
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return r;
    }

    /**
     * Removes the metadata from BlobMetadata table.
     *
     * @param applicationId applicationId where the file is removed from, null to exclude
     * @param containerName containername where the file is removed from, null to exclude
     * @param path          path, optional,
     * @param filename      filename optional, if null removes all files to all other query params in path
     * @throws StoreException
     */
    @Override
    public void deleteBlobMetadata(Integer applicationId, String containerName, String path, String filename) throws StoreException {
        try {
            // With no filename, every file under the path prefix is removed. With all four
            // arguments null the where clause is empty, which deletes every metadata row.
            String where = buildRequestWhere(null, applicationId, containerName, path, filename == null, filename, null, "applicationId", "containername", "path", "filename");
            this.database.delete("BlobMetadata", where, null);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Lists the files for the applicationId, containername and path prefix.
     *
     * @param applicationId List for applicationId.
     * @param containername List for containername
     * @param path          List for path LIKE path%.
     * @return list of matching entries
     * @throws StoreException On application error
     */
    @Override
    public List<BlobEntry> listBlobs(Integer applicationId, String containername, String path) throws StoreException {
        // Unlike buildWhereClause, all three conditions are always written. The caller must supply
        // every argument, because a null is put into the SQL text rather than dropped.
        StringBuilder where = new StringBuilder();
        where.append("applicationId").append("=" + applicationId);
        where.append(" AND ").append("containername").append("=" + DbUtils.quote(containername));
        where.append(" AND ").append("path").append(" LIKE " + DbUtils.quote((path + '%')));
        Cursor cursor = null;
        try {
            cursor = this.database.query("BlobMetadata",
                    new String[]{"path", "filename", "timestamp"},
                    where.toString()
                    , null, null, null, null, null);
            List<BlobEntry> entries = new ArrayList<BlobEntry>();
            while (cursor.moveToNext()) {
                BlobEntry e = new BlobEntry(cursor.getString(0), cursor.getString(1), cursor.getLong(2));
                entries.add(e);
            }
            return entries;
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets timestamp values in SQLite
     *
     * @param applicationId applicationId
     * @param containername containername
     * @param path          path
     * @param filename      filename
     * @param timestamp     timestamp value
     * @throws StoreException
     */
    @Override
    public void setBlobTimestamp(Integer applicationId, String containername, String path, String filename, Long timestamp) throws StoreException {

        ContentValues cv = new ContentValues();
        try {
            // update() only changes an existing row and never inserts, so a file without metadata
            // is left without any.
            cv.put("timestamp", timestamp);
            this.database.update("BlobMetadata", cv, "applicationId" + " = ? AND " + "containername" + " = ? AND " + "path" + " = ? AND " + "filename" + " = ?", new String[]{String.valueOf(applicationId), containername, path, filename});
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            cv.clear();
        }

    }

    /**
     * Removes the blob request using cmd id.
     *
     * @param cmdId command id of the request
     */
    @Override
    public void removeBlobRequest(Integer cmdId) {
        this.database.delete("BlobRequest", "cmdId" + " = ?", new String[]{String.valueOf(cmdId)});
    }

    /**
     * Cleans up for the given scope: all blob requests and metadata for the current user,
     * otherwise the metadata and files of the application.
     *
     * @param applicationId applicationId
     * @param scope         cleanup scope
     * @throws StoreException
     */
    @Override
    public void cleanupBlobs(Integer applicationId, CleanupScope scope) throws StoreException {
        switch (scope) {
            case CURRENTUSER:
                // For the current user, requests are cleared as well as metadata and files. Other
                // scopes keep the request queue.
                clearAll();
                break;
            default:
                // A null applicationId gives an empty where clause here, so all metadata rows
                // would be deleted.
                deleteBlobMetadata(applicationId, null, null, null);
                deleteFiles(applicationId, null, null);
        }
    }

    /**
     * Returns a list of requests matching the query params.
     *
     * @param blobRequestType blob request type, null to match all
     * @param applicationId   applicationId, optional
     * @param containername   containername, optional
     * @param path            path, optional, will use path LIKE path% if matching.
     * @param limit           limit size
     * @return the request list matching the query params, ordered by priority and cmdId
     * @throws StoreException
     */
    @Override
    public List<BlobRequest> queryBlobRequests(BlobRequestType blobRequestType, Integer applicationId, String containername, String path, Integer limit) throws StoreException {
        String where = buildWhereClause(blobRequestType, applicationId, containername, path, true, "requestType", "applicationId", "containername", "path");
        Cursor cursor = null;
        try {
            // Highest priority comes first, and ties are served oldest cmdId first. A null limit
            // returns every match.
            cursor = this.database.query("BlobRequest",
                    null
                    , where
                    , null, null, null
                    , String.format("%s DESC, %s ASC", "priority", "cmdId")
                    , limit != null ? String.valueOf(limit) : null);
            List<BlobRequest> list = new ArrayList<BlobRequest>();
            while (cursor.moveToNext()) {
                // Column indexes follow the CREATE TABLE order: 0 cmdId, 1 requestType, 2
                // applicationId, 3 containername, 4 path, 5 filename. The constructor takes the
                // type first and the cmdId second.
                BlobRequest r = new
                        BlobRequest(BlobRequestType.fromValue(cursor.getInt(1)), cursor.getInt(0), cursor.getInt(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
                list.add(r);
            }
            return list;
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Gets the blob content and metadata bundle.
     *
     * @param applicationId        applicationId
     * @param containername        containername
     * @param path                 path
     * @param filename             filename
     * @param loadAndReturnContent true to auto load contents
     * @return the metadata bundle, containing metadata mappings, optionally the contents, or null if no metadata is found
     * @throws StoreException
     */
    @Override
    public BlobDownload getBlob(Integer applicationId, String containername, String path, String filename, boolean loadAndReturnContent) throws StoreException {
        // The metadata row decides existence. Without it, null is returned even if a file is on
        // disk.
        BlobMetadataRecord m = getBlobMetadata(applicationId, containername, path, filename);
        BlobDownload bc = null;
        if (m != null) {
            String content = null;
            if (loadAndReturnContent) {
                content = loadFileBase64(applicationId, containername, path, filename);
            }
            String diskName = null;
            // diskName is set only when the resolved path exists as a regular file. Content may
            // still have been loaded or be null independently of this.
            File file = resolveFile(applicationId, containername, path, filename);
            if (file != null && file.isFile()) {
                diskName = file.getAbsolutePath();
            }
            bc = new BlobDownload(applicationId, containername, path, filename, m.getMimeType(), m.getMetadata(), m.getTtl(), content, diskName, m.getTimestamp());
        }
        return bc;
    }

    /**
     * Returns the stored timestamp of the file.
     *
     * @param applicationId applicationId
     * @param containername containername
     * @param path          path
     * @param filename      filename
     * @return timestamp or 0 if not found
     * @throws StoreException
     */
    @Override
    public Long getBlobTimestamp(Integer applicationId, String containername, String path, String filename) throws StoreException {
        Cursor cursor = null;
        try {
            cursor = this.database.query("BlobMetadata",
                    new String[]{"timestamp"},
                    "applicationId" + " = ? AND " + "containername" + " = ? AND " + "path" + " = ? AND " + "filename" + " = ?"
                    , new String[]{String.valueOf(applicationId), containername, path, filename}
                    , null, null, null);
            // 0 means that no metadata row exists for the file.
            Long timestamp = 0l;
            if (cursor.moveToFirst()) {
                timestamp = cursor.getLong(0);
            }
            return timestamp;
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Clears entire application metadata and associated downloaded files.
     *
     * @throws StoreException
     */
    @Override
    public void clearAll() throws StoreException {
        try {
            // Both tables are emptied before the files are removed by the superclass.
            this.database.execSQL("DELETE FROM BlobRequest;");
            this.database.execSQL("DELETE FROM BlobMetadata;");
            super.clearAll();
        } catch (Exception e1) {
            throw new StoreException(e1);
        }
    }

    /**
     * Lists the requests of the given applications, all requests if none are given.
     *
     * @param applicationIds application ids whose requests are returned
     * @return commands
     * @throws StoreException
     */
    @Override
    public List<BlobRequest> listBlobRequests(Set<Integer> applicationIds) throws StoreException {
        StringBuilder where = new StringBuilder();
        {
            // A null or empty set leaves the where clause empty, so all requests are returned. For
            // example, {3, 7} gives "applicationId=3 OR applicationId=7".
            int c = applicationIds != null ? applicationIds.size() : 0;
            if (c > 0) {
                int i = 0;

                for (Integer id : applicationIds) {
                    if (i > 0) {
                        where.append(" OR ");
                    }
                    where.append("applicationId");
                    where.append("=" + id);
                    i++;
                }
            }
        }
        Cursor cursor = null;
        try {
            cursor = this.database.query("BlobRequest",
                    null
                    , !StringUtils.isEmpty(where.toString()) ? where.toString() : null,
                    null,
                    null,
                    null,
                    String.format("%s DESC, %s ASC", "priority", "cmdId")
                    , null);
            List<BlobRequest> list = new ArrayList<BlobRequest>();
            while (cursor.moveToNext()) {
                BlobRequest r = new BlobRequest(BlobRequestType.fromValue(cursor.getInt(1)),
                        cursor.getInt(0),
                        cursor.getInt(2),
                        cursor.getString(3),
                        cursor.getString(4),
                        cursor.getString(5));
                list.add(r);
            }
            return list;
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the next command id for blob requests.
     *
     * @return highest stored cmdId plus one, or 1 if there are no requests.
     * @throws StoreException
     */
    @Override
    public Integer nextBlobRequestId() throws StoreException {

        // MAX over an empty table still returns one row, holding NULL, which maps to 1. For
        // example, a highest cmdId of 41 gives 42.
        final String SQL_MAX = "MAX(" + "cmdId" + ")";
        Cursor cursor = null;
        try {
            Integer r = 1;
            cursor = this.database.query("BlobRequest",
                    new String[]{SQL_MAX},
                    null, null, null, null, null);
            if (cursor.moveToNext()) {
                if (!cursor.isNull(0)) {
                    r = cursor.getInt(0);
                    r++;
                } else {
                    r = 1;
                }
            }
            return r;
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Updates an existing or adds a new blob request.
     * Checks if there already is a blob request for the file and uses that ID for the request.
     *
     * @param blobRequestType blob request type, required
     * @param applicationId   applicationId, required
     * @param containername   containername, required
     * @param path            path, required
     * @param filename        filename, required
     * @param priority        request priority
     */
    @Override
    public void saveBlobRequest(BlobRequestType blobRequestType, Integer applicationId, String containername, String path, String filename, Integer priority) throws StoreException {
        ContentValues cv = new ContentValues();
        try {
            // Reusing the existing cmdId makes replace() overwrite that request. The file keeps
            // its single queue entry and its place among equal priorities, while type and priority
            // are updated.
            Integer id = findCmdId(null, applicationId, containername, path, filename);
            if (id != null) {
                cv.put("cmdId", id);
            } else {
                // A null cmdId lets SQLite assign a new rowid-based id.
                cv.putNull("cmdId");
            }

            cv.put("requestType", blobRequestType.value);
            cv.put("applicationId", applicationId);
            cv.put("containername", containername);
            cv.put("path", path);
            cv.put("filename", filename);
            cv.put("priority", priority);

            this.database.replace("BlobRequest", null, cv);
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            cv.clear();
        }
    }

    /**
     * Returns a single file metadata values by path.
     *
     * @param applicationId applicationId
     * @param containername cont
     * @param path          path
     * @param filename      file name
     * @return the metadata record or <code>null</code> if the blob is not found
     * @throws StoreException Store fails.
     */
    @Override
    public BlobMetadataRecord getBlobMetadata(Integer applicationId, String containername, String path, String filename) throws StoreException {
        Cursor cursor = null;
        try {
            cursor = this.database.query("BlobMetadata",
                    null,
                    "applicationId" + " = ? AND " + "containername" + " = ? AND " + "path" + " = ? AND " + "filename" + " = ?",
                    new String[]{String.valueOf(applicationId), containername, path, filename},
                    null, null, null);
            // Indexes follow the BlobMetadata CREATE order. ttl is nullable, so it is checked for
            // NULL rather than read as 0. metaData holds the serialized map written by
            // saveBlobMetadata.
            if (cursor.moveToFirst()) {
                return new BlobMetadataRecord(cursor.getInt(0), cursor.getString(1),
                        cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        (Map<String, String>) (Serializer.deserialize(cursor.getBlob(5))),
                        cursor.isNull(6) ? null : cursor.getInt(6),
                        cursor.getLong(7));
            }
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Save loaded business object in to database.
     *
     * @param applicationId applicationI
     * @param containername containerName
     * @param path          path
     * @param filename      file name
     * @param mimeType      mime-type
     * @param metadata      metadata mapping
     * @param ttl           optional time to live
     * @param timestamp     current timestamp
     * @throws StoreException On store error
     */
    @Override
    public void saveBlobMetadata(Integer applicationId, String containername, String path, String filename, String mimeType, Map<String, ?> metadata, Integer ttl, Long timestamp) throws StoreException {
        ContentValues cv = new ContentValues();
        try {
            cv.put("applicationId", applicationId);
            cv.put("containername", containername);
            cv.put("path", path);
            cv.put("filename", filename);
            cv.put("mimeType", mimeType);
            // The map is stored as a BLOB and must be readable by Serializer.deserialize in
            // getBlobMetadata.
            cv.put("metaData", Serializer.serialize(metadata));
            cv.put("ttl", ttl);
            cv.put("timestamp", timestamp);
            // replace() deletes any row with the same four key values and inserts this one, so all
            // columns are overwritten.
            this.database.replace("BlobMetadata", null, cv);
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            cv.clear();
        }
    }

    /**
     * Number of request entries matching the where query.
     *
     * @param blobRequestType request type
     * @param applicationId   applicationId
     * @param containername   containername
     * @param path            path
     * @return number of entries
     */
    @Override
    public int countBlobRequests(BlobRequestType blobRequestType, Integer applicationId, String containername, String path) throws StoreException {
        try {
            // Path is matched by prefix, as in queryBlobRequests, so the count agrees with what
            // that method returns. The long count is narrowed to int.
            String where = buildWhereClause(blobRequestType, applicationId, containername, path, true, "requestType", "applicationId", "containername", "path");
            long len1 = DatabaseUtils.queryNumEntries(this.database, "BlobRequest", where, null);
            return (int) len1;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }
}
