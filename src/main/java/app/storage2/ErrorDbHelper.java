/*
 * Opens a per-user SQLite error database whose helper defines no schema of its own: onCreate does
 * nothing, and both upgrade and downgrade lead back to that empty onCreate, so a change of version
 * neither alters nor rejects the existing file.
 */
package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ErrorDbHelper extends VersionedDbHelper
{

    public ErrorDbHelper(Context context, String userName, String databaseDir)
    {
        // The file name is databaseDir + userName + "#Error.db", e.g. databaseDir "p_" and user "main" give
        // "p_main#Error.db". The schema version is 1.
        super(context, (new StringBuilder()).append(databaseDir).append(userName).append("#").append("Error").append(".db").toString(), null, 1);
        (new StringBuilder()).append("Error.db: ").append(databaseDir).append(userName).append("#").append("Error").append(".db");
    }

    @Override
    public void onCreate(SQLiteDatabase sqlitedatabase)
    {
    }

    @Override
    public void onDowngrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
    {
        // The SQLiteOpenHelper default for a downgrade throws, so this override lets a file with a
        // higher stored version still open.
        onUpgrade(sqlitedatabase, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
    {
        onCreate(sqlitedatabase);
    }
}
