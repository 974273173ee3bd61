package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BlobStorageHelper extends VersionedDbHelper {
    private static final int VERSION = 1;

    public BlobStorageHelper(Context context, String user, String applicationCode) {
        // One database file per application and user, for example "app1" and "u1" give
        // "app1u1#BlobStorage.db".
        super(context,
                applicationCode + user + "#BlobStorage.db",
                null // null factory for default cursor
                , VERSION
        );
        StringBuilder sb = new StringBuilder();
        sb.append("BlobStorage.db: ").append(applicationCode).append(user).append("#").append("BlobStorage").append(".db");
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
