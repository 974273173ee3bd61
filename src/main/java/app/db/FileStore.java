package app.db;

/**
 * File operations keyed by application, container name and path. getDataStoragePaths reports
 * getRootPath as the blob storage file root.
 */
public interface FileStore extends Store {

   void commitFile(Integer applicationId, String containerName, String path, String filename) throws StoreException;

   void deleteFiles(Integer applicationId, String containerName, String path);

   void appendBytes(Integer applicationId, String containerName, String path, String filename, byte[] data, int length) throws StoreException;

   void createFile(Integer applicationId, String containerName, String path, String filename) throws StoreException;

   String getRootPath();

   byte[] readFile(Integer applicationId, String containerName, String path, String filename) throws StoreException;

   void deleteFile(Integer applicationId, String containerName, String path, String filename) throws StoreException;
}
