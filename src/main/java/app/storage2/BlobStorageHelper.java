package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BlobStorageHelper extends VersionedDbHelper {
    private static final int VERSION = 1;

    public BlobStorageHelper(Context context, String userName, String databaseDir) {
        // One database file per user in the given directory, for example "dir/" and "u1" give
        // "dir/u1#BlobStorage.db".
        super(context,
                databaseDir + userName + "#BlobStorage.db",
                null // null factory for default cursor
                , VERSION
        );
        StringBuilder sb = new StringBuilder();
        sb.append("BlobStorage.db: ").append(databaseDir).append(userName).append("#").append("BlobStorage").append(".db");
    }

    /**
     * Left empty because SqliteBlobStore creates its tables itself.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // tables are created by SqliteBlobStore
    }

    /**
     * A database from a newer version is opened without any schema changes.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // When a BlobStorage db is opened which is created with a newer version.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
