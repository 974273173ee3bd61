/*
 * Persistence for blobs and their pending transfer requests. Each blob keeps a mime type, a
 * metadata map, a ttl and a timestamp. Requests are queued by BlobRequestType, given ids from
 * nextBlobRequestId, queried or counted with the same filters, and removed by command id.
 */
package app.db;

import java.util.List;
import java.util.Map;
import java.util.Set;

import app.blob.BlobRequest;
import app.blob.BlobRequestType;
import app.model.BlobDownload;
import app.model.BlobEntry;
import app.model.BlobMetadataRecord;
import app.model.CleanupScope;

/**
 * Returned by StoreManager.getBlobStore. Entries are keyed by application id, container name,
 * path and file name, and the FileStore methods use the first three of these.
 */
public interface BlobStore extends FileStore {

   void deleteBlobMetadata(Integer applicationId, String containerName, String path, String filename) throws StoreException;

   List<BlobEntry> listBlobs(Integer applicationId, String containerName, String path) throws StoreException;

   void setBlobTimestamp(Integer applicationId, String containerName, String path, String filename, Long timestamp) throws StoreException;

   /**
    * Unlike the other methods here, this one declares no StoreException.
    */
   void removeBlobRequest(Integer cmdId);

   void cleanupBlobs(Integer applicationId, CleanupScope scope) throws StoreException;

   /**
    * Takes the same filters as countBlobRequests, plus a limit on the number of requests returned.
    */
   List<BlobRequest> queryBlobRequests(BlobRequestType type, Integer applicationId, String containerName, String path, Integer limit) throws StoreException;

   /**
    * With includeData false, a caller can read the blob record without loading its data.
    */
   BlobDownload getBlob(Integer applicationId, String containerName, String path, String filename, boolean includeData) throws StoreException;

   Long getBlobTimestamp(Integer applicationId, String containerName, String path, String filename) throws StoreException;

   /**
    * The ids come as a Set, so each id is passed at most once.
    */
   List<BlobRequest> listBlobRequests(Set<Integer> applicationIds) throws StoreException;

   Integer nextBlobRequestId() throws StoreException;

   /**
    * The request is stored with a priority; this call returns no command id.
    */
   void saveBlobRequest(BlobRequestType type, Integer applicationId, String containerName, String path, String filename, Integer priority) throws StoreException;

   BlobMetadataRecord getBlobMetadata(Integer applicationId, String containerName, String path, String filename) throws StoreException;

   /**
    * Metadata values may be of any type here, while BlobRequest holds metadata values as strings.
    */
   void saveBlobMetadata(Integer applicationId, String containerName, String path, String filename, String mimeType, Map<String, ?> metadata, Integer ttl, Long timestamp) throws StoreException;

   int countBlobRequests(BlobRequestType type, Integer applicationId, String containerName, String path) throws StoreException;
}
