package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class MasterdataOpenHelper extends VersionedDbHelper {

    public MasterdataOpenHelper(final Context context, final String userName, final String portalHost) {
        // Host and user name are joined with no separator. For example, host "h1" and user "bob"
        // give the file "h1bob#Masterdata.db".
        super(context, portalHost + userName + "#Masterdata.db", null, 1);

        new StringBuilder().append("Masterdata.db: ").append(portalHost).append(userName).append("#")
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
