package app.db;

import java.io.File;
import java.io.IOException;

public interface FileStorage extends Store {

   File getBundleDirectory(Integer applicationId, String bundleId);

   void deleteBundle(Integer applicationId, String bundleId);

   void markRemoved(Integer applicationId, String bundleId, String fileName) throws StoreException;

   /**
    * getDataStoragePaths uses getRootPath and getPendingRootPath for the application data
    * locations.
    */
   String getPendingRootPath();

   void markAdded(Integer applicationId, String bundleId, String fileName, boolean executable) throws StoreException;

   /**
    * Copies from the source bundle to the target bundle. It throws IOException rather than
    * StoreException, and commitBundle converts that.
    */
   void copyBundleFiles(Integer applicationId, String sourceBundleId, String targetBundleId) throws IOException;

   File getFileAt(Integer applicationId, String bundleId, String fileName) throws StoreException;

   String getRootPath();

   boolean exists(Integer applicationId, String bundleId, String fileName) throws StoreException;

   void writeBytes(Integer applicationId, String bundleId, String fileName, byte[] data, int length, boolean executable) throws StoreException;
}
