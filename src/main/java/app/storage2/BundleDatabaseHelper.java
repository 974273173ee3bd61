package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BundleDatabaseHelper extends VersionedDbHelper
{
    public BundleDatabaseHelper(Context context, String workspaceName, String prefix)
    {
        // The file name is prefix + workspaceName + "#BusinessObject.db". For prefix "p_" and
        // workspace "w" that gives "p_w#BusinessObject.db".
        super(context, prefix + workspaceName + "#" + "BusinessObject" + ".db", null, 1);

        new StringBuilder().append("BusinessObject.db: ").append(prefix).append(workspaceName).append("#")
                .append("BusinessObject").append(".db");

    }

    /**
     * Creates nothing; the stores create their own tables.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        this.onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Routing downgrade to upgrade avoids the default downgrade exception and leaves the
        // schema as it is.
        this.onUpgrade(database, oldVersion, newVersion);
    }
}
