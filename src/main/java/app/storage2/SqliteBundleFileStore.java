/*
 * Applies staged bundle files from a pending directory to the bundle directory and records each
 * applied file in the BundleFileMetadata table. commitPendingFiles hands the pending directory to
 * commitFiles, which recurses through it. Each file's suffix chooses copy, copy marked executable,
 * or delete, and saveFile or deleteFile replaces or removes the matching metadata row. listFiles
 * and getExecutableFile read those rows back, while the pending and bundle directories come from
 * the FileBundleStorage superclass. The constructor creates the table, so every other method can
 * assume it exists.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.cloud.CloudManager;
import app.db.BundleFileStore;
import app.db.StoreException;
import util.FileUtils;
import app.model.BundleFileEntry;
import app.storage.FileBundleStorage;
import db.DbUtils;

/**
 * File metadata holds one row per filename, bundlename and applicationId, with the executable flag
 * stored as an integer.
 */
public class SqliteBundleFileStore extends FileBundleStorage implements BundleFileStore
{
    private final String tag = SqliteBundleFileStore.class.getSimpleName();
    /**
     * The store runs statements on this handle but never opens or closes it; its lifetime belongs
     * to the caller.
     */
    private SQLiteDatabase database;
    
    public SqliteBundleFileStore(CloudManager cloudManager, SQLiteDatabase database, String userName) 
    {
        super(cloudManager, userName);
        this.database = database;
        
        // Runs on each construction; IF NOT EXISTS keeps the rows of an existing table.
        createTable();
    }
    
    /**
     * Walks the pending tree depth first, handling children before the node itself. listFiles()
     * returns null for plain files, which ends the recursion. path is the root used to build
     * relative names.
     */
    private void commitFiles(Integer applicationId, String bundlename, File source, File path, File fullPath) throws IOException, StoreException
    {
        File[] fileEntries = source.listFiles();
        if(fileEntries != null) 
        {
            for(File currentFile : fileEntries)
            {
                // Every child is passed the same root path, so relative names always start below
                // the top pending directory.
                this.commitFiles(applicationId, bundlename, currentFile, path, fullPath);
            } 
        }

        // get relative path of file
        if(source.isFile())
        {  
            // Root /p/b with file /p/b/img/a.png.#add gives img/a.png.#add.
            String relativeFilename = source.getAbsolutePath().replace(path.getAbsolutePath() + java.io.File.separator, "");
            // if relativeFilename ends with ".#rm" the file has to be deleted
            if(relativeFilename.endsWith(".#rm"))
            {
                // Example: img/a.png.#rm becomes img/a.png, which names both the bundle file and
                // its metadata row.
                relativeFilename = this.stripFlagSuffix(relativeFilename);

                // The metadata row is removed whether or not the file existed.
                java.io.File destfile = this.getFileAt(applicationId, bundlename, relativeFilename);

                if(destfile.exists()) {
                    destfile.delete();
                }

                // The row is removed by the stripped name, so the row an earlier .#add wrote for
                // img/a.png is the one that goes.
                this.deleteFile(applicationId, bundlename, relativeFilename);

                // if relativeFilename ends with ".#add" the file has to be copied
            } else if(relativeFilename.endsWith(".#add")) {
                // A name ending in .#add#E does not end in .#add, so it skips this branch and
                // reaches the executable one. Example: img/a.png.#add becomes img/a.png.
                relativeFilename = this.stripFlagSuffix(relativeFilename);

                java.io.File srcfile = source;
                java.io.File destfile = this.getFileAt(applicationId, bundlename, relativeFilename);

                // The pending file itself is the source, and the destination is the bundle file at
                // the same relative path.
                FileUtils.copyFile(srcfile, destfile, true);

                // mark file as non exec in database
                this.saveFile(applicationId, bundlename, relativeFilename, false);

                // if relativeFilename ends with ".#add#E" the file has to be copied and marked as exec 
            } else if(relativeFilename.endsWith(".#add#E")) {
                // Example: run.sh.#add#E becomes run.sh.
                relativeFilename = this.stripFlagSuffix(relativeFilename);

                java.io.File srcfile = source;
                java.io.File destfile = this.getFileAt(applicationId, bundlename, relativeFilename);

                FileUtils.copyFile(srcfile, destfile, true);

                // mark file as exec in database
                this.saveFile(applicationId, bundlename, relativeFilename, true);

            } else {
                // Files without a flag suffix are ignored.
                return;
            }
        }
    }

    private void createTable()
    {
        // The key spans filename, bundlename and applicationId, so one filename exists at most
        // once per bundle of each application.
        database.execSQL("CREATE TABLE IF NOT EXISTS BundleFileMetadata (filename TEXT NOT NULL, bundlename TEXT NOT NULL, applicationId INTEGER NOT NULL, executable INTEGER NOT NULL, PRIMARY KEY (filename, bundlename, applicationId));");
    }
    
    /**
     * A null array or an empty array matches nothing, so listFiles then returns an empty
     * list. ".png" matches "img/a.png".
     */
    private boolean matchesAnySuffix(BundleFileEntry entry, String[] fileExtensions)
    {
        if(entry != null && fileExtensions != null)
        {
            for(String extension : fileExtensions)
            {
                // endsWith is case sensitive, so ".png" does not match "img/A.PNG".
                if(entry.getFilename().endsWith(extension))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    

    /**
     * ".#add#E" must be stripped before ".#add". In the reverse order, "a.#add#E" would become
     * "a#E". Matches are removed anywhere in the name, not only at the end.
     */
    private String stripFlagSuffix(String value)
    {
        // A null input is returned unchanged.
        if(value != null) {
            value = value.replace(".#add#E", "");
            value = value.replace(".#add", "");
            value = value.replace(".#rm", "");
        }
        return value;
    }
    
    
    @Override
    public List<BundleFileEntry> listFiles(Integer applicationId, String bundlename, String[] fileExtensions) throws StoreException
    {
        List<BundleFileEntry> bundleFiles = null;
        Cursor cursor = null;
        try {
            // Only applicationId and bundlename filter in SQL; the extension filter runs per row
            // in Java after the read.
            cursor = database.query("BundleFileMetadata", 
                    null, 
                    "applicationId = ? AND bundlename = ?", 
                    new String[] { String.valueOf(applicationId), bundlename }, 
                    null, null, null);
            
            // The list is created only after the query has succeeded, so a failure leaves through
            // StoreException and never returns a partial list.
            bundleFiles = new ArrayList<BundleFileEntry>();
            while(cursor.moveToNext())
            {  
                // Positions 0–3 follow the CREATE TABLE order: filename, bundlename,
                // applicationId, executable.
                BundleFileEntry entry = new BundleFileEntry(cursor.getString(0), cursor.getString(1), cursor.getInt(2), DbUtils.toBoolean(cursor.getInt(3)));

                if(this.matchesAnySuffix(entry, fileExtensions))
                {
                    bundleFiles.add(entry);
                }
            }
            
            
            // The finally block still closes the cursor after this return.
            return bundleFiles;
            
        } catch(Exception ex) {
            // Any exception from the query or the row conversion is wrapped with the original as
            // cause, while commitPendingFiles keeps only the message.
            throw new StoreException(ex);
            
        } finally {
            if(cursor != null) {
               cursor.close();
            }
        }
    }

    /**
     * Removes only metadata rows; files on disk stay.
     */
    @Override
    public void deleteFileMetadata(Integer applicationId, String bundlename) throws StoreException
    {
        try {
            // A bundle with no rows makes this a no-op.
            database.delete("BundleFileMetadata", 
                    "applicationId = ? AND bundlename = ?",
                    new String[] { String.valueOf(applicationId), bundlename });
            
        } catch(Exception ex) {
            throw new StoreException(ex);
        } 
    }

    /**
     * Applies the pending directory's flagged files to the bundle, then deletes the pending
     * directory. Deletion happens only after every file was handled, so on failure the pending
     * files remain for another run.
     */
    @Override
    public void commitPendingFiles(Integer applicationId, String bundlename) throws StoreException
    {
        new StringBuilder().append("commitNewBundleVersionFiles(applicationId=").append(applicationId)
                .append(", bundlename=").append(bundlename).append(")");
        
        try 
        {
            File pendingBundleDirectory = this.getPendingBundleDirectory(applicationId, bundlename);
            
            // If the pending directory does not exist, listFiles returns null and isFile is false,
            // so no file is committed and only the delete below runs.
            commitFiles(applicationId, bundlename, pendingBundleDirectory, pendingBundleDirectory, this.getBundleDirectory(applicationId, bundlename));   
            
            FileUtils.deleteRecursive(pendingBundleDirectory);
            
        } catch(Exception ex) {
            // The stack trace goes to standard error before the new exception is thrown.
            ex.printStackTrace();
            // The new exception carries only the message text of the cause.
            throw new StoreException("Exception in commitNewBundleVersionFiles for applicationId=" + applicationId + ", " +
                    "bundlename=" + bundlename + "(" + ex.getMessage() + ")");
        }
    }

    @Override
    public void clearAll() throws StoreException
    {
        try {
            // Superclass state is cleared before the metadata table.
            super.clearAll();
            // Removes the metadata rows of every application and bundle in this database.
            this.database.execSQL("DELETE FROM BundleFileMetadata;");
        } catch(Exception ex) {
            throw new StoreException(ex);
        }
    }

    
    
    public void deleteFile(Integer applicationId, String bundlename, String filename) throws StoreException
    {
        try {
            // commitFiles calls this for each .#rm file. A missing row deletes nothing and raises
            // no error.
            this.database.delete("BundleFileMetadata", 
                                 "applicationId = ? AND bundlename = ? AND filename = ?", 
                                 new String[] { String.valueOf(applicationId), bundlename, filename });

        } catch(Exception ex) {
            throw new StoreException(ex);
        }
        
    }
    
    /**
     * Returns one executable file of the bundle, or null. If several exist, which one is returned
     * is not fixed.
     */
    @Override
    public BundleFileEntry getExecutableFile(Integer applicationId, String bundlename) throws StoreException
    {
        Cursor cursor = null;
        try {
        
            // The flag is bound as the text of DbUtils.toInt(true), the same conversion saveFile
            // uses when it stores the flag.
            cursor = this.database.query("BundleFileMetadata", 
                    null, 
                    "applicationId = ? AND bundlename = ? AND executable = ?", 
                    new String[] { String.valueOf(applicationId), bundlename, String.valueOf(DbUtils.toInt(true)) }, 
                    null, null, null);
            
            // Columns are read in CREATE TABLE order, as in listFiles.
            if(cursor.moveToFirst())
            {
                return new BundleFileEntry(cursor.getString(0), 
                        cursor.getString(1), 
                        cursor.getInt(2), 
                        DbUtils.toBoolean(cursor.getInt(3)));
            }
            return null;
            
        } catch(Exception ex) {
            throw new StoreException(ex);
            
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }
    
    public void saveFile(Integer applicationId, String bundlename, String filename, Boolean executable) throws StoreException
    {
        ContentValues values = new ContentValues();
        try {
            values.put("filename", filename); 
            values.put("bundlename", bundlename);
            values.put("applicationId", applicationId);
            // The flag goes through DbUtils.toInt so that getExecutableFile can match it with the
            // same conversion.
            values.put("executable", DbUtils.toInt(executable)); 
            
            // Saving an existing file again replaces its row, which updates the executable flag.
            database.replace("BundleFileMetadata", null, values);

        } catch(Exception ex)
        {
            throw new StoreException(ex);
            
        } finally {
            values.clear();
        } 
    } 
}
