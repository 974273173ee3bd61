/*
 * Base class for SQLiteOpenHelper subclasses that, whenever a readable database is obtained,
 * records its schema version in a file named after the database path with "-ver" appended. A
 * failed write is printed and ignored, so the database is still returned.
 */
package app.storage2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import util.FileUtils;

public abstract class VersionedDbHelper extends SQLiteOpenHelper
{

    public VersionedDbHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory cursorfactory, int version)
    {
        super(context, name, cursorfactory, version);
    }

    // Stores the schema version in a "-ver" file next to the database file.
    private void writeVersion(String path, String version)
    {
        File file = new File((new StringBuilder()).append(path).append("-ver").toString());
        try
        {
            FileUtils.writeFile(version, file);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase()
    {
        SQLiteDatabase sqlitedatabase = super.getReadableDatabase();
        // For example, a database at db/p.db with version 1 writes "1" to db/p.db-ver.
        writeVersion(sqlitedatabase.getPath(), String.valueOf(sqlitedatabase.getVersion()));
        return sqlitedatabase;
    }
}
