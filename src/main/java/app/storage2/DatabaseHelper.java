package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHelper extends VersionedDbHelper {
    public DatabaseHelper(Context context, String simplePackage, String customSalt) {
        // The file name is customSalt + simplePackage + "#ApplicationData.db"; for example, "s"
        // and "p" give "sp#ApplicationData.db".
        super(context, customSalt + simplePackage + "#" + "ApplicationData" + ".db", null, 1);
        new StringBuilder().append("ApplicationData.db: ").append(customSalt).append(simplePackage).append("#")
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
