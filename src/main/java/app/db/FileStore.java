package app.db;

/**
 * File operations keyed by application, bundle and object key. getDataStoragePaths2 reports
 * getRootPath as the blob storage file root.
 */
public interface FileStore extends Store {

   void commitFile(Integer applicationId, String bundleId, String objectKey, String fileName) throws StoreException;

   void deleteFiles(Integer applicationId, String bundleId, String objectKey);

   void appendBytes(Integer applicationId, String bundleId, String objectKey, String fileName, byte[] data, int length) throws StoreException;

   void createFile(Integer applicationId, String bundleId, String objectKey, String fileName) throws StoreException;

   String getRootPath();

   byte[] readFile(Integer applicationId, String bundleId, String objectKey, String fileName) throws StoreException;

   void deleteFile(Integer applicationId, String bundleId, String objectKey, String fileName) throws StoreException;
}
