package app.db;

import java.util.List;

import app.model.BundleFileEntry;

/**
 * Returned by StoreManager.getBundleFileStore. Entries are scoped by application id and bundle
 * id.
 */
public interface BundleFileStore extends FileStorage {

   List<BundleFileEntry> listAttachments(Integer applicationId, String bundleId, String[] fileExtensions) throws StoreException;

   void removeAttachment(Integer applicationId, String bundleId) throws StoreException;

   void commitAttachments(Integer applicationId, String bundleId) throws StoreException;

   BundleFileEntry getAttachment(Integer applicationId, String bundleId) throws StoreException;
}
