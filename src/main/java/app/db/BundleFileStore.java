package app.db;

import java.util.List;

import app.model.BundleFileEntry;

/**
 * Returned by StoreManager.getBundleFileStore. Entries are scoped by application id and bundle
 * id.
 */
public interface BundleFileStore extends FileStorage {

   List<BundleFileEntry> listFiles(Integer applicationId, String bundleId, String[] fileExtensions) throws StoreException;

   void deleteFileMetadata(Integer applicationId, String bundleId) throws StoreException;

   void commitPendingFiles(Integer applicationId, String bundleId) throws StoreException;

   BundleFileEntry getExecutableFile(Integer applicationId, String bundleId) throws StoreException;
}
