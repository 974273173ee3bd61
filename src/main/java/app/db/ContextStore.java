/*
 * Declares a contract for writing, reading and deleting named context values at each scope, plus
 * bulk removal through clearEntries. Every operation may throw StoreException.
 */
package app.db;

import app.model.ApplicationValue;
import app.model.BundleEntry;
import app.model.CleanupScope;
import app.model.ContextScope;
import app.model.GlobalEntry;
import app.model.ModuleEntry;

/**
 * Returned by StoreManager.getContextStore; resetCurrentUserContextData clears it. Values live at
 * four scopes: key only, application, bundle and module, with each narrower scope adding one id.
 */
public interface ContextStore extends Store {

   GlobalEntry getGlobalContextData(String key) throws StoreException;

   void deleteModuleContextData(Integer applicationId, String bundleId, String moduleId, String key) throws StoreException;

   void deleteBundleContextData(Integer applicationId, String bundleId, String key) throws StoreException;

   /**
    * Values are passed in as plain Object at every scope, while the getters hand them back wrapped
    * in scope-specific result types.
    */
   void setGlobalContextData(String key, Object value) throws StoreException;

   void setModuleContextData(Integer applicationId, String bundleId, String moduleId, String key, Object value) throws StoreException;

   void setApplicationContextData(Integer applicationId, String key, Object value) throws StoreException;

   void deleteGlobalContextData(String key) throws StoreException;

   /**
    * Takes the ids for every level at once, plus a CleanupScope and a ContextScope, unlike the
    * delete methods that each remove one key at one level.
    */
   void clearEntries(Integer applicationId, String bundleId, String moduleId, CleanupScope scope, ContextScope contextScope) throws StoreException;

   void deleteApplicationContextData(Integer applicationId, String key) throws StoreException;

   ModuleEntry getModuleContextData(Integer applicationId, String bundleId, String moduleId, String key) throws StoreException;

   void setBundleContextData(Integer applicationId, String bundleId, String key, Object value) throws StoreException;

   /**
    * Unlike the other getters, the application-level read returns an ApplicationValue rather than
    * an Entry type.
    */
   ApplicationValue getApplicationContextData(Integer applicationId, String key) throws StoreException;

   BundleEntry getBundleContextData(Integer applicationId, String bundleId, String key) throws StoreException;
}
