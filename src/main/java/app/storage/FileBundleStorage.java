/*
 * Manages bundle files in two per-user trees. "bundles" holds committed files, read through
 * getFileAt and exists. "#bundles" holds pending marker files for objects to add or remove. For
 * each object, markAdded creates an empty objectname.#add, or .#add#E when executable, and drops
 * any .#rm marker. writeBytes then appends data to that same add file, so it must follow markAdded
 * with the same executable flag. markRemoved does the reverse, creating .#rm and deleting both add
 * variants. Both trees are laid out as applicationId/bundleName/objectname, and directories are
 * created on every lookup.
 */
package app.storage;

import android.util.Log;

import app.cloud.CloudManager;
import app.db.FileStorage;
import app.db.StoreException;
import util.FeatureFlags;
import util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileBundleStorage implements FileStorage {

    private final String logTag = FileBundleStorage.class.getName();
    private final File bundlesDirectory;
    private final File pendingBundlesDirectory;

    public FileBundleStorage(CloudManager fileCloud, String userName) {
        File externalDirectory;
        // The FeatureFlags lookup decides whether the external or the internal per-user directory
        // hosts both trees.
        boolean useExtStorage = FeatureFlags.getBoolean("false", true);
        if (useExtStorage) {
            externalDirectory = fileCloud.getOrCreateExternalDir(userName);
        } else {
            externalDirectory = fileCloud.getOrCreateFilesDir(userName);
        }
        this.bundlesDirectory = new File(externalDirectory, "bundles");
        if (!this.bundlesDirectory.exists()) {
            this.bundlesDirectory.mkdirs();
        }
        // The pending tree sits beside the committed one, under the same name with a "#" prefix.
        this.pendingBundlesDirectory = new File(externalDirectory, "#bundles");
        if (!this.pendingBundlesDirectory.exists()) {
            this.pendingBundlesDirectory.mkdirs();
        }
    }

    /**
     * The pending flag picks the root. The result, <root>/<applicationId>/<bundleName>, is created
     * if it is missing, so callers get an existing directory unless mkdirs fails.
     */
    private File getBundleDirectory(boolean pending, Integer applicationId, String bundleName) {
        File bundleDirectory = new File(pending ? pendingBundlesDirectory : bundlesDirectory, applicationId + File.separator + bundleName);
        if (!bundleDirectory.exists()) {
            bundleDirectory.mkdirs();
        }
        return bundleDirectory;
    }

    /**
     * Uses the same splitting rule as for blobs: for filename "lib/x.so", a "lib" subdirectory is
     * created under the bundle directory, and the file "x.so" inside it is returned but not
     * created.
     */
    private File resolveBundleFile(boolean pending, Integer applicationId, String bundleName, String filename) throws StoreException {
        File bundleDirectory = getBundleDirectory(pending, applicationId, bundleName);
        String fileDiv = File.separator;
        if (filename.contains(fileDiv)) {
            int lastIndex = filename.lastIndexOf(fileDiv);
            String fileName = filename.substring(0, lastIndex);
            try {
                File file = new File(bundleDirectory.getAbsolutePath() + fileDiv + fileName);
                if (!file.exists()) {
                    file.mkdirs();
                }
                return new File(file, filename.substring(lastIndex + 1));
            } catch (Exception e) {
                Log.w("creating file error", e.toString());
                throw new StoreException(e);
            }
        } else {
            return new File(bundleDirectory, filename);
        }
    }

    private String getBundlePath(boolean pending) {
        return (pending ? this.pendingBundlesDirectory : this.bundlesDirectory).getAbsolutePath();
    }

    /**
     * Shortcut into the pending tree, used for every marker and data file.
     */
    private File resolvePendingFile(Integer applicationId, String bundleName, String filename) throws StoreException {
        return resolveBundleFile(true, applicationId, bundleName, filename);
    }

    @Override
    public File getBundleDirectory(Integer applicationId, String bundleName) {
        return getBundleDirectory(false, applicationId, bundleName);
    }

    /**
     * Removes both the committed and the pending directory of the bundle, discarding any
     * unfinished markers with them.
     */
    @Override
    public void deleteBundle(Integer applicationId, String bundleName) {
        File file = getBundleDirectory(applicationId, bundleName);
        if (file.exists()) {
            FileUtils.deleteRecursive(file);
        }
        File pendingDir = getPendingBundleDirectory(applicationId, bundleName);
        if (pendingDir.exists()) {
            FileUtils.deleteRecursive(pendingDir);
        }
    }

    /**
     * Creating the .#rm marker is idempotent. Afterwards any .#add or .#add#E marker is deleted,
     * together with the bytes writeBytes put into it, so a later removal cancels an earlier
     * pending add.
     */
    @Override
    public void markRemoved(Integer applicationid, String bundle, String objectname) throws StoreException {
        try {
            File rmBundleFile = resolvePendingFile(applicationid, bundle, objectname + ".#rm");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Created rmBundleFile: " + rmBundleFile.getAbsolutePath());
            if (!rmBundleFile.exists()) {
                rmBundleFile.createNewFile();
            }
            File addBundleFile = resolvePendingFile(applicationid, bundle, objectname + ".#add");
            if (addBundleFile.exists()) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("Deleted addBundleFile: " + addBundleFile.getAbsolutePath());
                addBundleFile.delete();
            }
            addBundleFile = resolvePendingFile(applicationid, bundle, objectname + ".#add#E");
            if (addBundleFile.exists()) {
                stringBuilder = new StringBuilder();
                stringBuilder.append("Deleted addEBundleFile: " + addBundleFile.getAbsolutePath());
                addBundleFile.delete();
            }
        } catch (IOException e) {
            throw new StoreException(e);
        }
    }

    @Override
    public String getPendingRootPath() {
        return getBundlePath(true);
    }

    /**
     * Deletes and recreates the add marker so that a repeated add starts from an empty file, then
     * cancels any pending removal by deleting .#rm. Only the variant matching executable is reset,
     * and the other add variant is left as it was.
     */
    @Override
    public void markAdded(Integer applicationid, String bundle, String objectname, boolean executable) throws StoreException {
        try {
            File addBundleFile;
            String postfix = (executable ? ".#add#E" : ".#add");
            addBundleFile = resolvePendingFile(applicationid, bundle, objectname + postfix);
            if (addBundleFile.exists()) {
                addBundleFile.delete();
            }
            addBundleFile.createNewFile();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Created addBundleFile: " + addBundleFile.getAbsolutePath());
            addBundleFile = resolvePendingFile(applicationid, bundle, objectname + ".#rm");
            if (addBundleFile.exists()) {
                addBundleFile.delete();
                stringBuilder = new StringBuilder();
                stringBuilder.append("Deleted rmBundleFile: " + addBundleFile.getAbsolutePath());
            }
        } catch (IOException e) {
            throw new StoreException(e);
        }
    }

    /**
     * Works on the committed tree only. getBundleDirectory creates both directories, so the early
     * return happens only when creating oldDir failed. The third argument to copyDirectory is
     * false unless newDir was still missing and is created in this call.
     */
    @Override
    public void copyBundleFiles(Integer applicationId, String oldBundleName, String newBundleName) throws IOException {
        File oldDir = getBundleDirectory(applicationId, oldBundleName);
        if (!oldDir.exists()) {
            return;
        }
        File newDir = getBundleDirectory(applicationId, newBundleName);
        FileUtils.copyDirectory(oldDir, newDir, !newDir.exists() && newDir.mkdirs());
    }

    /**
     * Resolves inside the committed tree, creating parent directories but not the file.
     */
    @Override
    public File getFileAt(Integer applicationId, String bundle, String objektname) throws StoreException {
        return resolveBundleFile(false, applicationId, bundle, objektname);
    }

    /**
     * Deletes both roots. Later calls to the private getBundleDirectory recreate the parents
     * through mkdirs.
     */
    @Override
    public void clearAll() throws StoreException {
        try {
            FileUtils.deleteRecursive(this.bundlesDirectory);
            FileUtils.deleteRecursive(this.pendingBundlesDirectory);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Absolute path of the committed root, the counterpart of getPendingRootPath.
     */
    @Override
    public String getRootPath() {
        return getBundlePath(false);
    }

    /**
     * True only if the committed file is present, so pending add markers do not count.
     */
    @Override
    public boolean exists(Integer applicationid, String bundle, String objectname) throws StoreException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("fileExists(");
        stringBuilder.append("applicationId=" + applicationid);
        stringBuilder.append(", bundlename=" + bundle);
        stringBuilder.append(", filename=" + objectname);
        File objectFile = getFileAt(applicationid, bundle, objectname);
        return (objectFile != null) && objectFile.exists();
    }

    public File getPendingBundleDirectory(Integer applicationId, String bundleName) {
        return getBundleDirectory(true, applicationId, bundleName);
    }

    /**
     * Appends the first datalength bytes of data to the pending add marker for objectpath. The
     * executable flag picks .#add#E or .#add and must match the markAdded call; otherwise the file
     * is missing and StoreException is thrown. Chunks accumulate in call order because the stream
     * opens in append mode.
     */
    @Override
    public void writeBytes(Integer applicationid, String bundle, String objectpath, byte[] data, int datalength, boolean executable) throws StoreException {
        File file = resolvePendingFile(applicationid, bundle, objectpath + (executable ? ".#add#E" : ".#add"));
        if (!file.exists()) {
            throw new StoreException(new IllegalStateException("Cannot append to non-existing file: " + file.getAbsolutePath()));
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, true);
            out.write(data, 0, datalength);
        } catch (IOException e) {
            e.printStackTrace();
            throw new StoreException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new StoreException(e);
                }
            }
        }
    }
}
