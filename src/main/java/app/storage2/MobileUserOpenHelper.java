/*
 * Opens the "MobileUser.db" file at schema version 1 through VersionedDbHelper; creating it adds
 * no tables, and both upgrade and downgrade end in that empty onCreate.
 */
package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MobileUserOpenHelper extends VersionedDbHelper {

    public MobileUserOpenHelper(final Context context) {
        super(context, "MobileUser.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldV, int newV) {
        onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldV, int newV) {
        onUpgrade(database, oldV, newV);
    }

}
