package app.db;

import java.io.File;
import java.io.IOException;

public interface FileStorage extends Store {

   File getFile(Integer applicationId, String bundleId);

   void deleteBundle(Integer applicationId, String bundleId);

   void resetBundleMarkers(Integer applicationId, String bundleId, String fileName) throws StoreException;

   /**
    * getDataStoragePaths uses getRootPath and getBasePath for the application data locations.
    */
   String getBasePath();

   void markAdded(Integer applicationId, String bundleId, String fileName, boolean overwrite) throws StoreException;

   /**
    * Copies from the source bundle to the target bundle. It throws IOException rather than
    * StoreException, and commitBundle converts that.
    */
   void copyFile(Integer applicationId, String sourceBundleId, String targetBundleId) throws IOException;

   File getFileAt(Integer applicationId, String bundleId, String fileName) throws StoreException;

   String getRootPath();

   boolean exists(Integer applicationId, String bundleId, String fileName) throws StoreException;

   void writeBytes(Integer applicationId, String bundleId, String fileName, byte[] data, int length, boolean append) throws StoreException;
}
