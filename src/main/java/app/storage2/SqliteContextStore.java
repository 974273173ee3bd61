/*
 * Persists arbitrary objects as serialized blobs under a string key at four nested scopes: global,
 * per application, per bundle of an application, and per module of a bundle. Each scope has its
 * own set, get and delete methods. Set serializes through Serializer and replaces the row, get
 * returns the stored bytes unchanged inside GlobalEntry, ApplicationValue, BundleEntry or
 * ModuleEntry, and delete removes one exact row. clearEntries and clearAll remove many rows at
 * once through the private delete helpers, where empty names widen the match. The constructor
 * creates the tables before any other call.
 */
package app.storage2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import app.db.ContextStore;
import app.db.StoreException;
import app.model.ApplicationValue;
import app.model.BundleEntry;
import app.model.CleanupScope;
import app.model.ContextScope;
import app.model.GlobalEntry;
import app.model.ModuleEntry;
import util.Serializer;
import util.StringUtils;

/**
 * Stores serialized context values in four SQLite tables, one per scope: global, application,
 * application plus bundle, and application plus bundle plus module. Each primary key is the full
 * scope path plus entryKey, so a key holds at most one value per scope.
 */
public class SqliteContextStore
    implements ContextStore
{

    private final String tag = SqliteContextStore.class.getSimpleName();
    /**
     * The store never opens or closes this handle; the caller owns its lifetime.
     */
    private SQLiteDatabase database;

    public SqliteContextStore(SQLiteDatabase sqlitedatabase)
    {
        database = sqlitedatabase;
        // Tables are created in the constructor so every other method can assume they exist. IF
        // NOT EXISTS makes reopening an existing database leave its rows untouched.
        createTables();
    }

    private void createTables()
    {
        // Global entries are keyed by entryKey alone, so the same key is shared across all
        // applications.
        database.execSQL("CREATE TABLE IF NOT EXISTS GlobalContextEntry (entryKey TEXT NOT NULL, value BLOB NOT NULL, PRIMARY KEY (entryKey));");
        database.execSQL("CREATE TABLE IF NOT EXISTS ApplicationContextEntry (applicationId INTEGER NOT NULL, entryKey TEXT NOT NULL, value BLOB NOT NULL, PRIMARY KEY (applicationId, entryKey));");
        // A bundle-scope key lives per application and bundle, and the same key under another
        // bundle is a separate row.
        database.execSQL("CREATE TABLE IF NOT EXISTS BundleContextEntry (applicationId INTEGER NOT NULL, bundlename TEXT NOT NULL, entryKey TEXT NOT NULL, value BLOB NOT NULL, PRIMARY KEY (applicationId, bundlename, entryKey));");
        // Example: (1, b, m, k) and (1, b, n, k) are two rows, since modulename is part of the
        // key.
        database.execSQL("CREATE TABLE IF NOT EXISTS ModuleContextEntry (applicationId INTEGER NOT NULL, bundlename TEXT NOT NULL, modulename TEXT NOT NULL, entryKey TEXT NOT NULL, value BLOB NOT NULL, PRIMARY KEY (applicationId, bundlename, modulename, entryKey));");
    }

    /**
     * Removes every application-scope entry of one application. The id is bound as its decimal
     * string, as in all queries here.
     */
    private void deleteApplicationEntries(Integer applicationId)
        throws StoreException
    {
        try
        {
            // A null applicationId binds the text null and matches no INTEGER row, so nothing is
            // deleted.
            database.delete("ApplicationContextEntry", "applicationId = ?", new String[] {
                String.valueOf(applicationId)
            });
            return;
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
    }

    /**
     * Removes bundle-scope entries of an application. A null or empty bundleName drops the bundle
     * condition, so every bundle of that application is deleted rather than rows named "".
     */
    private void deleteBundleEntries(Integer applicationId, String bundleName)
        throws StoreException
    {
        try
        {
            StringBuilder stringbuilder = new StringBuilder();
            List<String> args = new ArrayList<>();
            // applicationId always narrows the delete, and only the bundle condition is optional.
            // The id is added first because the condition text starts with it.
            stringbuilder.append("applicationId");
            stringbuilder.append(" = ?");
            args.add(String.valueOf(applicationId));
            // The condition and its argument are appended together, so placeholders and args stay
            // in the same order.
            if (!StringUtils.isEmpty(bundleName))
            {
                stringbuilder.append(" AND ");
                stringbuilder.append("bundlename");
                stringbuilder.append(" = ?");
                args.add(bundleName);
            }
            // Example: applicationId 3 and bundle b give "applicationId = ? AND bundlename = ?"
            // with args [3, b]; an empty name gives "applicationId = ?" with [3].
            database.delete("BundleContextEntry", stringbuilder.toString(), args.toArray(new String[0]));
            return;
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
    }

    /**
     * Removes module-scope entries. bundleName and moduleName each narrow the delete only when
     * non-empty. With both empty, all modules of the application go. A module name without a
     * bundle name matches that module in every bundle.
     */
    private void deleteModuleEntries(Integer applicationId, String bundleName, String moduleName)
        throws StoreException
    {
        try
        {
            // Builds the clause the same way as deleteBundleEntries, with one more optional
            // column.
            StringBuilder stringbuilder = new StringBuilder();
            List<String> args = new ArrayList<>();
            stringbuilder.append("applicationId");
            stringbuilder.append(" = ?");
            args.add(String.valueOf(applicationId));
            if (!StringUtils.isEmpty(bundleName))
            {
                stringbuilder.append(" AND ");
                stringbuilder.append("bundlename");
                stringbuilder.append(" = ?");
                args.add(bundleName);
            }
            if (!StringUtils.isEmpty(moduleName))
            {
                stringbuilder.append(" AND ");
                stringbuilder.append("modulename");
                stringbuilder.append(" = ?");
                args.add(moduleName);
            }
            // Example: applicationId 3, bundle b and module m give three placeholders with args
            // [3, b, m].
            database.delete("ModuleContextEntry", stringbuilder.toString(), args.toArray(new String[0]));
            return;
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
    }

    @Override
    public GlobalEntry getGlobalContextData(String key)
        throws StoreException
    {
        // The cursor starts null so that finally can tell whether query() got as far as opening
        // one.
        Cursor cursor = null;
        try
        {
            // A null key fails when bound and surfaces as StoreException.
            cursor = database.query("GlobalContextEntry", null, "entryKey = ?", new String[] {
                key
            }, null, null, null);
            // A missing key yields null, not an exception.
            if (!cursor.moveToFirst())
            {
                return null;
            }
            // With a null projection, columns come back in CREATE TABLE order: entryKey, then
            // value.
            return new GlobalEntry(cursor.getString(0), cursor.getBlob(1));
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
        finally
        {
            if (cursor != null)
            {
                // Closing in finally also covers both return paths above.
                cursor.close();
            }
        }
    }

    @Override
    public void deleteModuleContextData(Integer applicationId, String bundleName, String moduleName, String key)
        throws StoreException
    {
        try
        {
            // All four key columns must match, so at most one row is removed.
            database.delete("ModuleContextEntry", "applicationId = ? AND bundlename = ? AND modulename = ? AND entryKey = ?", new String[] {
                String.valueOf(applicationId), bundleName, moduleName, key
            });
            return;
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
    }

    @Override
    public void deleteBundleContextData(Integer applicationId, String bundleName, String key)
        throws StoreException
    {
        try
        {
            // All three key columns must match, so the module entries of that bundle stay.
            database.delete("BundleContextEntry", "applicationId = ? AND bundlename = ? AND entryKey = ?", new String[] {
                String.valueOf(applicationId), bundleName, key
            });
            return;
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
    }

    @Override
    public void setGlobalContextData(String key, Object value)
        throws StoreException
    {
        // replace() inserts or overwrites the row with the same primary key, so writing an
        // existing key swaps its value. If serialization throws, nothing is written and the error
        // surfaces as StoreException. The other put methods follow the same rule.
        ContentValues values = new ContentValues();
        try
        {
            values.put("entryKey", key);
            // The blob is whatever Serializer.serialize returns, and the get methods hand these
            // bytes back without deserializing.
            values.put("value", Serializer.serialize(value));
            database.replace("GlobalContextEntry", null, values);
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
        finally
        {
            values.clear();
        }
    }

    @Override
    public void setModuleContextData(Integer applicationId, String bundleName, String moduleName, String key, Object value)
        throws StoreException
    {
        ContentValues values = new ContentValues();
        try
        {
            // Every key column is NOT NULL. A null bundleName or moduleName makes replace() return
            // -1 without throwing, so no row is written and no StoreException is raised.
            values.put("applicationId", applicationId);
            values.put("bundlename", bundleName);
            values.put("modulename", moduleName);
            values.put("entryKey", key);
            // Serialization runs before replace(), so a value that cannot be serialized leaves any
            // earlier row for this key untouched.
            values.put("value", Serializer.serialize(value));
            database.replace("ModuleContextEntry", null, values);
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
        finally
        {
            values.clear();
        }
    }

    /**
     * Each DELETE runs on its own, outside any transaction. A failure partway leaves the earlier
     * tables already emptied.
     */
    @Override
    public void clearAll()
        throws StoreException
    {
        try
        {
            // The order is global, application, bundle, module. clearEntries with CURRENTUSER and
            // ALL reaches this method.
            database.execSQL("DELETE FROM GlobalContextEntry;");
            database.execSQL("DELETE FROM ApplicationContextEntry;");
            database.execSQL("DELETE FROM BundleContextEntry;");
            database.execSQL("DELETE FROM ModuleContextEntry;");
            return;
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
    }

    @Override
    public void setApplicationContextData(Integer applicationId, String key, Object value)
        throws StoreException
    {
        ContentValues values = new ContentValues();
        try
        {
            // Replacing by (applicationId, entryKey) keeps one value per key per application.
            values.put("applicationId", applicationId);
            values.put("entryKey", key);
            values.put("value", Serializer.serialize(value));
            database.replace("ApplicationContextEntry", null, values);
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
        finally
        {
            values.clear();
        }
    }

    @Override
    public void deleteGlobalContextData(String key)
        throws StoreException
    {
        try
        {
            // Deletes the single global row for key. A missing key deletes nothing.
            database.delete("GlobalContextEntry", "entryKey = ?", new String[] {
                key
            });
            return;
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
    }

    /**
     * cleanupScope sets how much of the scope path narrows the delete, and contextScope sets which
     * tables are touched. Pairs not listed, such as GLOBAL under CURRENTAPPLICATION, delete
     * nothing.
     */
    @Override
    public void clearEntries(Integer applicationId, String bundleName, String moduleName, CleanupScope cleanupScope, ContextScope contextScope)
        throws StoreException
    {
        // A null cleanupScope or contextScope makes the switch throw NullPointerException, which
        // is not wrapped in StoreException.
        switch (cleanupScope)
        {
        // This branch ignores the ids and names and empties whole tables. Its direct execSQL calls
        // let SQL errors propagate unwrapped.
        case CURRENTUSER:
            // contextScope values not handled here fall to default and delete nothing.
            switch (contextScope)
            {
            case ALL:
                // clearAll wraps its errors in StoreException, unlike the four direct statements
                // beside it.
                clearAll();
                break;
            case GLOBAL:
                // Empties the global table, with no per-key or per-application filter in this
                // branch.
                database.execSQL("DELETE FROM GlobalContextEntry;");
                break;
            case APPLICATION:
                // Removes the application entries of every application, not only those of
                // applicationId.
                database.execSQL("DELETE FROM ApplicationContextEntry;");
                break;
            case BUNDLE:
                // Removes the bundle entries of every application and bundle.
                database.execSQL("DELETE FROM BundleContextEntry;");
                break;
            case MODULE:
                // Removes the module entries of every application, bundle and module.
                database.execSQL("DELETE FROM ModuleContextEntry;");
                break;
            default:
                break;
            }
            break;
        // CURRENTAPPLICATION narrows by applicationId only, and bundleName and moduleName are
        // ignored in this branch.
        case CURRENTAPPLICATION:
            switch (contextScope)
            {
            // Application, bundle and module entries are removed for this application only. Global
            // entries are kept.
            case ALL:
                // The three deletes run in turn, and if one throws the later ones are skipped.
                deleteApplicationEntries(applicationId);
                // Null names make the helpers match every bundle and module of the application.
                deleteBundleEntries(applicationId, null);
                deleteModuleEntries(applicationId, null, null);
                break;
            case APPLICATION:
                deleteApplicationEntries(applicationId);
                break;
            case BUNDLE:
                deleteBundleEntries(applicationId, null);
                break;
            case MODULE:
                // The same call as in ALL, removing every module entry of the application.
                deleteModuleEntries(applicationId, null, null);
                break;
            default:
                break;
            }
            break;
        // CURRENTBUNDLE narrows by applicationId and bundleName, and moduleName is ignored.
        case CURRENTBUNDLE:
            switch (contextScope)
            {
            // Clears this bundle's own entries and its modules' entries. Application-level and
            // global entries stay.
            case ALL:
                // bundleName must be non-empty to keep this to one bundle. An empty name widens
                // both helpers to every bundle of the application.
                deleteBundleEntries(applicationId, bundleName);
                deleteModuleEntries(applicationId, bundleName, null);
                break;
            case BUNDLE:
                deleteBundleEntries(applicationId, bundleName);
                // Touches only the bundle table, so the bundle's modules keep their entries.
                break;
            case MODULE:
                // Leaves the bundle's own entries and removes those of its modules.
                deleteModuleEntries(applicationId, bundleName, null);
                break;
            default:
                break;
            }
            break;
        // CURRENTMODULE uses all three identifiers.
        case CURRENTMODULE:
            switch (contextScope)
            {
            // For a module, ALL and MODULE are the same: only module entries are cleared.
            case ALL:
            case MODULE:
                // Example: bundle b with module m removes only m in b. An empty moduleName removes
                // every module of b, and with both empty every module of the application goes.
                deleteModuleEntries(applicationId, bundleName, moduleName);
                break;
            // GLOBAL, APPLICATION and BUNDLE under CURRENTMODULE delete nothing.
            default:
                break;
            }
            break;
        default:
            // An unhandled cleanupScope deletes nothing.
            break;
        }
    }

    @Override
    public void deleteApplicationContextData(Integer applicationId, String key)
        throws StoreException
    {
        try
        {
            // Bundle and module entries with the same key are not affected.
            database.delete("ApplicationContextEntry", "applicationId = ? AND entryKey = ?", new String[] {
                String.valueOf(applicationId), key
            });
            return;
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
    }

    @Override
    public ModuleEntry getModuleContextData(Integer applicationId, String bundleName, String moduleName, String key)
        throws StoreException
    {
        Cursor cursor = null;
        try
        {
            // A null bundleName, moduleName or key fails when bound and surfaces as
            // StoreException.
            cursor = database.query("ModuleContextEntry", null, "applicationId = ? AND bundlename = ? AND modulename = ? AND entryKey = ?", new String[] {
                String.valueOf(applicationId), bundleName, moduleName, key
            }, null, null, null);
            // No match returns null rather than an empty entry.
            if (!cursor.moveToFirst())
            {
                return null;
            }
            // Column order: applicationId, bundlename, modulename, entryKey, value.
            return new ModuleEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getBlob(4));
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    @Override
    public void setBundleContextData(Integer applicationId, String bundleName, String key, Object value)
        throws StoreException
    {
        ContentValues values = new ContentValues();
        try
        {
            // Bundle and module values sit in separate tables, so a bundle value never overwrites
            // a module value with the same key.
            values.put("applicationId", applicationId);
            values.put("bundlename", bundleName);
            values.put("entryKey", key);
            values.put("value", Serializer.serialize(value));
            // Replacing by (applicationId, bundlename, entryKey) keeps one value per key per
            // bundle.
            database.replace("BundleContextEntry", null, values);
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
        finally
        {
            values.clear();
        }
    }

    @Override
    public ApplicationValue getApplicationContextData(Integer applicationId, String key)
        throws StoreException
    {
        new StringBuilder().append("getApplicationContextEntry(applicationId=").append(applicationId).append(", key=").append(key).append(")");
        Cursor cursor = null;
        try
        {
            // No match returns null. A stored row always has all three columns set, since each is
            // NOT NULL.
            cursor = database.query("ApplicationContextEntry", null, "applicationId = ? AND entryKey = ?", new String[] {
                String.valueOf(applicationId), key
            }, null, null, null);
            if (!cursor.moveToFirst())
            {
                return null;
            }
            // Column order: applicationId, entryKey, value.
            return new ApplicationValue(cursor.getInt(0), cursor.getString(1), cursor.getBlob(2));
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    @Override
    public BundleEntry getBundleContextData(Integer applicationId, String bundleName, String key)
        throws StoreException
    {
        Cursor cursor = null;
        try
        {
            // Matches at most one row, since the three conditions cover the whole primary key.
            cursor = database.query("BundleContextEntry", null, "applicationId = ? AND bundlename = ? AND entryKey = ?", new String[] {
                String.valueOf(applicationId), bundleName, key
            }, null, null, null);
            if (!cursor.moveToFirst())
            {
                return null;
            }
            // Column order: applicationId, bundlename, entryKey, value.
            return new BundleEntry(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getBlob(3));
        }
        catch (Exception e)
        {
            throw new StoreException(e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
}
