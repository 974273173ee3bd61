/*
 * Opens the per-user application data database at version 1. Creating it sets up no tables, and an
 * upgrade or downgrade only calls that empty creation.
 */
package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ApplicationDataOpenHelper extends VersionedDbHelper {
    /**
     * No separator is inserted, so databaseDir must end with one for the file to land inside it;
     * the database is opened at version 1.
     */
    public ApplicationDataOpenHelper(Context context, String userName, String databaseDir) {
        // The file name is databaseDir + userName + "#ApplicationData.db"; for example, "s"
        // and "p" give "sp#ApplicationData.db" (directory first).
        super(context, databaseDir + userName + "#" + "ApplicationData" + ".db", null, 1);
        new StringBuilder().append("ApplicationData.db: ").append(databaseDir).append(userName).append("#")
                .append("ApplicationData").append(".db");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Downgrade and upgrade both end in the empty onCreate; the stores create their own
        // tables.
        onUpgrade(sqLiteDatabase, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        onCreate(sqLiteDatabase);
    }
}
