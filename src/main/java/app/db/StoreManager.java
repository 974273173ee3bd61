/*
 * Gives access to every store and controls two transaction groups, per-user database setup and
 * teardown, and data resets of increasing breadth. In StoreManagerImpl, initUserDatabases must run
 * before the per-user getters return anything, while getSettingsStore and getUserStore work from
 * construction.
 */
package app.db;

import app.model.PoolType;
import app.model.StorageLocations;

/**
 * Each getter is named after the type of store it returns.
 */
public interface StoreManager extends Store {

   void closeAll() throws StoreException;

   /**
    * In StoreManagerImpl this spans the business object and master data databases together; the
    * common transaction covers only the common database.
    */
   void beginUserTransaction() throws StoreException;

   void resetCurrentUserBusinessObjectData() throws StoreException;

   void rollbackCommonTransaction() throws StoreException;

   ModuleStore getModuleStore();

   QueueStore getQueueStore();

   ErrorLogStore getErrorLogStore();

   boolean isUserTransactionActive();

   BundleStore getBundleStore();

   SettingsStore getSettingsStore();

   void resetCurrentUserContextData() throws StoreException;

   /** Called when a scanner opens; the stores keep no scanner state, so there is nothing to reset. */
   default void resetState() throws StoreException {
   }

   UserStore getUserStore();

   BlobStore getBlobStore();

   void resetCurrentUserApplicationData() throws StoreException;

   void removeUserData(String userName) throws StoreException;

   IdMapStore getIdMapStore();

   void initUserDatabases(String userName) throws StoreException;

   PreferenceStore getPreferenceStore();

   ContextStore getContextStore();

   @Override
   void clearAll() throws StoreException;

   /**
    * Commits the bundle, its modules and its pending files, then drops the pending copies.
    */
   void commitBundle(Integer applicationId, String bundleId) throws StoreException;

   boolean isCommonTransactionActive();

   void beginCommonTransaction() throws StoreException;

   /**
    * Covers resetCurrentUserAllDataExceptErrors plus the error log.
    */
   void resetCurrentUserAllData() throws StoreException;

   void commitCommonTransaction() throws StoreException;

   void commitUserTransaction() throws StoreException;

   void rollbackUserTransaction() throws StoreException;

   void resetCurrentUserAllDataExceptErrors() throws StoreException;

   StorageLocations getDataStoragePaths(PoolType dataStorageType) throws StoreException;

   PushMessageStore getPushMessageStore();

   BusinessObjectStore getBusinessObjectStore();

   BundleFileStore getBundleFileStore();
}
