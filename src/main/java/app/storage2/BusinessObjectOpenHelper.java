/*
 * Opens one SQLite database file per user and directory at schema version 1 and creates no tables
 * itself, since the stores that receive the database create their own. Upgrade and downgrade both
 * end in the empty onCreate, so a version change leaves existing tables and rows untouched.
 */
package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BusinessObjectOpenHelper extends VersionedDbHelper
{
    public BusinessObjectOpenHelper(Context context, String userName, String databaseDir)
    {
        // The file name is databaseDir + userName + "#BusinessObject.db". For databaseDir "p_" and
        // user "w" that gives "p_w#BusinessObject.db".
        super(context, databaseDir + userName + "#" + "BusinessObject" + ".db", null, 1);

        new StringBuilder().append("BusinessObject.db: ").append(databaseDir).append(userName).append("#")
                .append("BusinessObject").append(".db");

    }

    /**
     * Creates nothing; the stores create their own tables.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    

    /**
     * Runs for any version rise and for downgrades routed from onDowngrade, and it adds no
     * migration steps.
     */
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
