package app.db;

import app.model.ApplicationValue;
import app.model.BundleEntry;
import app.model.CleanupScope;
import app.model.ContextScope;
import app.model.GlobalEntry;
import app.model.ModuleEntry;

/**
 * Returned by StoreManager.getRecordStore; flushBusinessObjects clears it. Values live at four
 * scopes: key only, application, bundle and module, with each narrower scope adding one id.
 */
public interface RecordStore extends Store {

   GlobalEntry getRecordTemplate(String key) throws StoreException;

   void deleteRecordItem(Integer applicationId, String bundleId, String moduleId, String key) throws StoreException;

   void deleteRecordPart(Integer applicationId, String bundleId, String moduleId) throws StoreException;

   void putRecordValue(String key, Object value) throws StoreException;

   void setRecordItem(Integer applicationId, String bundleId, String moduleId, String key, Object value) throws StoreException;

   void setRecordValue(Integer applicationId, String key, Object value) throws StoreException;

   void removeRecord(String key) throws StoreException;

   void clearEntries(Integer applicationId, String bundleId, String moduleId, CleanupScope scope, ContextScope contextScope) throws StoreException;

   void clearRecord(Integer applicationId, String bundleId) throws StoreException;

   ModuleEntry getRecordPart(Integer applicationId, String bundleId, String moduleId, String key) throws StoreException;

   void setRecordField(Integer applicationId, String bundleId, String key, Object value) throws StoreException;

   ApplicationValue getRecordSummary(Integer applicationId, String key) throws StoreException;

   BundleEntry getRecordDetail(Integer applicationId, String bundleId, String key) throws StoreException;
}
