package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MasterdataOpenHelper extends VersionedDbHelper {

    public MasterdataOpenHelper(final Context context, final String userName, final String databaseDir) {
        // Directory and user name are joined with no separator. For example, directory "h1" and
        // user "bob" give the file "h1bob#Masterdata.db".
        super(context, databaseDir + userName + "#Masterdata.db", null, 1);

        new StringBuilder().append("Masterdata.db: ").append(databaseDir).append(userName).append("#")
                .append("Masterdata").append(".db");
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    /**
     * Upgrades and downgrades both fall through to the empty onCreate, so no schema work happens
     * on a version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldV, int newV) {
        onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldV, int newV) {
        onUpgrade(database, oldV, newV);
    }
}
