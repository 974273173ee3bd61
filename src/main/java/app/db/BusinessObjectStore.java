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
 * Returned by StoreManager.getBusinessObjectStore. Entries are keyed by application id, bundle id,
 * object key and value key, and the FileStore methods use the first three of these.
 */
public interface BusinessObjectStore extends FileStore {

   void removeBusinessObjectValue(Integer applicationId, String bundleId, String objectKey, String valueKey) throws StoreException;

   List<BlobEntry> listBusinessObjects(Integer applicationId, String bundleId, String objectKey) throws StoreException;

   void setBusinessObjectValue(Integer applicationId, String bundleId, String objectKey, String valueKey, Long value) throws StoreException;

   /**
    * Unlike the other methods here, this one declares no StoreException.
    */
   void removeBusinessObject(Integer applicationId);

   void setBusinessObjectStatus(Integer applicationId, CleanupScope scope) throws StoreException;

   List<BlobRequest> queryBusinessObjects(BlobRequestType type, Integer applicationId, String bundleId, String objectKey, Integer limit) throws StoreException;

   BlobDownload getBusinessObjectDetail(Integer applicationId, String bundleId, String objectKey, String valueKey, boolean includeData) throws StoreException;

   Long getBusinessObjectId(Integer applicationId, String bundleId, String objectKey, String valueKey) throws StoreException;

   /**
    * The ids come as a Set, so each id is passed at most once.
    */
   List<BlobRequest> listBusinessObjectsByIds(Set<Integer> ids) throws StoreException;

   Integer countBusinessObjects() throws StoreException;

   void updateBusinessObject(BlobRequestType type, Integer applicationId, String bundleId, String objectKey, String valueKey, Integer state) throws StoreException;

   BlobMetadataRecord getBusinessObject(Integer applicationId, String bundleId, String objectKey, String valueKey) throws StoreException;

   void saveBusinessObject(Integer applicationId, String bundleId, String objectKey, String valueKey, String value, Map<String, ?> properties, Integer state, Long size) throws StoreException;

   int countBusinessObjectsBy(BlobRequestType type, Integer applicationId, String bundleId, String objectKey) throws StoreException;
}
