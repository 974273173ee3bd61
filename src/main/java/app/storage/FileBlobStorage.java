/*
 * Keeps blob contents as plain files under a "blobs" directory in a per-user location obtained
 * from CloudManager, laid out as applicationId/containername/path/filename. Every file lookup goes
 * through resolveFile, which builds the path and creates any missing directories on the way, so
 * even reads and deletes can leave empty directories behind. A file is written by createFile,
 * which leaves it empty, and then by appendBytes calls that only extend an existing file.
 * commitFile hands the finished file to FileUtils.removeFromName with the "#temp#" marker.
 * Deletion works on single files or on whole application, container or path subtrees.
 */
package app.storage;

import android.util.Log;

import app.cloud.CloudManager;
import app.db.FileStore;
import app.db.StoreException;
import util.Base64Codec;
import util.FeatureFlags;
import util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class FileBlobStorage implements FileStore {

    private final String logTag = FileBlobStorage.class.getName();
    private final File blobDirectory;

    public FileBlobStorage(CloudManager cloudManager, String userName) {
        // The FeatureFlags lookup decides whether the per-user external directory or the per-user
        // files directory hosts the blob tree.
        boolean useExtStorage = FeatureFlags.getBoolean("false", true);

        File fileDirectory;
        if (useExtStorage) {
            fileDirectory = cloudManager.getOrCreateExternalDir(userName);
        } else {
            fileDirectory = cloudManager.getOrCreateFilesDir(userName);
        }

        // The root is created eagerly, and mkdirs also creates any missing parents.
        this.blobDirectory = new File(fileDirectory, "blobs");
        if (!this.blobDirectory.exists()) {
            this.blobDirectory.mkdirs();
        }
    }

    /**
     * Resolves blobs/<applicationId> and creates it when absent.
     */
    private File getApplicationDirectory(Integer applicationId) {
        File applicationDirectory = new File(this.blobDirectory, String.valueOf(applicationId));
        if (!applicationDirectory.exists()) {
            applicationDirectory.mkdirs();
        }
        return applicationDirectory;
    }

    /**
     * A missing file is not an error, and the method returns quietly. Otherwise an IOException
     * from FileUtils.removeFromName becomes a StoreException that names all four coordinates and
     * the cause message.
     */
    @Override
    public void commitFile(Integer applicationId, String containername, String path, String filename) throws StoreException {
        File tempBlobFile = resolveFile(applicationId, containername, path, filename);
        if (!tempBlobFile.exists()) {
            return;
        }
        try {
            FileUtils.removeFromName(tempBlobFile, "#temp#");
        } catch (IOException e) {
            throw new StoreException("Exception in commitFile(blobstorage) for applicationId=" + applicationId + ", containername=" + containername + ", path=" + path + ", filename=" + filename + "(" + e.getMessage() + ")");
        }
    }

    /**
     * Deletes the widest subtree the arguments allow: both null deletes the whole application
     * directory, only a container deletes that container, and both given deletes that path. A path
     * without a container matches no branch and deletes nothing. The directory helpers create the
     * directory just before it is removed.
     */
    @Override
    public void deleteFiles(Integer applicationId, String containername, String path) {
        File deleteFile = null;
        if (containername == null && path == null) {
            deleteFile = getApplicationDirectory(applicationId);
        } else if (containername != null && path == null) {
            deleteFile = getContainerDirectory(applicationId, containername);
        } else if (containername != null && path != null) {
            deleteFile = getPathDirectory(applicationId, containername, path);
        }

        if ((deleteFile != null) && deleteFile.exists()) {
            FileUtils.deleteRecursive(deleteFile);
        }
    }

    /**
     * Appends only to a file that already exists, normally one just emptied by createFile, and
     * throws StoreException otherwise. It writes the first size bytes of buffer. An IOException
     * from opening, writing or closing the stream is wrapped in StoreException.
     */
    @Override
    public void appendBytes(Integer applicationId, String containername, String path, String filename, byte[] buffer, int size) throws StoreException {
        File blobEntryFile = resolveFile(applicationId, containername, path, filename);
        if (!blobEntryFile.exists()) {
            throw new StoreException(new IllegalStateException("Cannot append to non-existing file: " + blobEntryFile.getAbsolutePath()));
        }
        FileOutputStream out = null;
        try {
            // Passing true opens the file in append mode, so successive calls concatenate chunks
            // in call order.
            out = new FileOutputStream(blobEntryFile, true);
            out.write(buffer, 0, size);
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

    /**
     * Any existing file at that location is deleted first, so the call leaves a fresh empty file
     * that appendBytes can extend.
     */
    @Override
    public void createFile(Integer applicationId, String containername, String path, String filename) throws StoreException {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("fileCreate(");
        stringBuilder.append("applicationId=" + applicationId);
        stringBuilder.append(", containername=" + containername);
        stringBuilder.append(", path=" + path);
        stringBuilder.append(", filename=" + filename);
        try {
            File blobEntryFile = resolveFile(applicationId, containername, path, filename);
            if (blobEntryFile.exists()) {
                blobEntryFile.delete();
            }
            blobEntryFile.createNewFile();
            stringBuilder.append("Created new blobentry file: " + blobEntryFile.getAbsolutePath());
        } catch (IOException e) {
            throw new StoreException(e);
        }
    }

    /**
     * Removes the whole blob tree, including its root. Later calls to the directory helpers
     * recreate the parents through mkdirs.
     */
    @Override
    public void clearAll() throws StoreException {
        try {
            FileUtils.deleteRecursive(blobDirectory);
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    @Override
    public String getRootPath() {
        return blobDirectory.getAbsolutePath();
    }

    /**
     * Builds blobs/<applicationId>/<containername> with File.separator and creates it if it is
     * missing.
     */
    public File getContainerDirectory(Integer applicationId, String containername) {
        File directory = new File(blobDirectory, applicationId + File.separator + containername);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Returns null, not an exception, when nothing is at the location or when it is a directory.
     * Read errors are wrapped in StoreException.
     */
    @Override
    public byte[] readFile(Integer applicationId, String containername, String path, String filename) throws StoreException {
        File file = resolveFile(applicationId, containername, path, filename);
        if ((file == null) || !file.isFile()) {
            return null;
        }
        try {
            return FileUtils.readBytes(file.getAbsolutePath());
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Reads the whole file and Base64-encodes it. Any exception yields null, including a missing
     * file, whose null bytes make ByteBuffer.wrap throw.
     */
    public String loadFileBase64(Integer applicationId, String containername, String path, String filename) {
        try {
            byte[] bytes = this.readFile(applicationId, containername, path, filename);
            return Base64Codec.encode(ByteBuffer.wrap(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A filename containing File.separator is split at its last separator: the leading part
     * becomes subdirectories under the path directory, created on demand, and the rest is the file
     * name. Example on Unix: path directory D and filename "a/b/c.bin" create D/a/b and return
     * D/a/b/c.bin. The returned file itself is not created here.
     */
    public File resolveFile(Integer applicationId, String containername, String path, String filename) throws StoreException {
        File pathDir = getPathDirectory(applicationId, containername, path);
        String fileDiv = File.separator;
        if (filename.contains(fileDiv)) {
            int lastIndex = filename.lastIndexOf(fileDiv);
            String locPath = filename.substring(0, lastIndex);

            try {
                File file = new File(pathDir.getAbsolutePath() + fileDiv + locPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                return new File(file, filename.substring(lastIndex + 1));
            } catch (Exception e) {
                Log.w("creating file error", e.toString());
                throw new StoreException(e);
            }
        } else {
            return new File(pathDir, filename);
        }
    }

    /**
     * The third segment is the caller's path argument, and
     * blobs/<applicationId>/<containername>/<path> is created if it is missing.
     */
    public File getPathDirectory(Integer applicationId, String containername, String thingInfo) {
        File directory = new File(blobDirectory, applicationId + File.separator + containername + File.separator + thingInfo);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * A missing file returns silently, although resolving it may already have created its
     * directories.
     */
    @Override
    public void deleteFile(Integer applicationId, String containername, String path, String filename) throws StoreException {
        File file = resolveFile(applicationId, containername, path, filename);
        if (!file.exists()) {
            return;
        }
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("fileDelete: " + file.getAbsolutePath());
        }
        file.delete();
    }
}
