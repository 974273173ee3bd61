/*
 * Owns the app's SQLite databases and the stores built over them. The constructor opens the user
 * and settings databases; initUserDatabases opens the errors, common, business object, master data
 * and blob databases for one user and builds the per-user stores, whose getters throw
 * StoreException until that has run, and removeUserData releases them again. Transactions come in
 * two groups: the common database alone, and the business object and master data pair handled
 * together. The reset methods build on one another from narrow to broad, and clearAll opens, wipes
 * and releases each stored user in turn.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import app.cloud.CloudManager;
import app.model.BundleType;
import app.model.BundleRecord;
import app.model.PoolType;
import app.model.StorageLocations;
import app.model.UserEntity;
import app.storage2.BlobStorageHelper;
import app.storage2.BusinessObjectOpenHelper;
import app.storage2.SqliteBundleFileStore;
import app.storage2.SqliteBundleStore;
import app.storage2.SqliteContextStore;
import app.storage2.ApplicationDataOpenHelper;
import app.storage2.ErrorDbHelper;
import app.storage2.ErrorMessageStore;
import app.storage2.GlobalPropertiesOpenHelper;
import app.storage2.GlobalPropertyStore;
import app.storage2.MasterdataOpenHelper;
import app.storage2.MobileUserOpenHelper;
import app.storage2.MobileUserStore;
import app.storage2.SqliteModuleStore;
import app.storage2.SqlitePushMessageStore;
import app.storage2.SqliteApplicationRegistry;
import app.storage2.SqliteBlobStore;
import app.storage2.SqliteBusinessObjectStore;
import app.storage2.SqliteQueueEntryStore;
import app.storage2.SqlitePreferenceStore;
import app.storage2.VersionedDbHelper;
import util.FeatureFlags;
import app.util.Messages;
import util.StringUtils;

public class StoreManagerImpl implements StoreManager {

   private BundleFileStore bundleFileStore;
   private BlobStore blobStore;
   private BundleStore bundleStore;
   /**
    * Shared by the id map, bundle, bundle file, module, context, queue, push message and
    * preference stores, and the only database in the common transaction.
    */
   private SQLiteDatabase commonDb;
   private SQLiteDatabase blobDb;
   private SQLiteDatabase mobileUserDb;
   private BusinessObjectStore businessObjectStore;
   private IdMapStore idMapStore;
   private SettingsStore settingsStore;
   private ErrorLogStore errorLogStore;
   private UserStore userStore;
   private ModuleStore moduleStore;
   private SQLiteDatabase errorsDb;
   private PreferenceStore preferenceStore;
   private ContextStore contextStore;
   /**
    * Helpers are kept apart from their handles so removeUserData can close them and
    * initUserDatabases can reuse one that is still set.
    */
   private ApplicationDataOpenHelper commonDbHelper;
   private SQLiteDatabase masterDataDb;
   private SQLiteDatabase globalPropertiesDb;
   private BlobStorageHelper blobDbHelper;
   private ErrorDbHelper errorsDbHelper;
   private PushMessageStore pushMessageStore;
   private QueueStore queueStore;
   /**
    * Supplies the context, backup store, session manager and login state used below.
    */
   private CloudManager cloudManager;
   private BusinessObjectOpenHelper businessObjectDbHelper;
   private SQLiteDatabase businessObjectDb;
   private MasterdataOpenHelper masterDataDbHelper;

   /**
    * Opens only the databases that belong to no single user; everything else waits for
    * initUserDatabases.
    */
   public StoreManagerImpl(CloudManager cloudManager, Context context) {
      this.cloudManager = cloudManager;
      this.mobileUserDb = this.openWritableDatabase(new MobileUserOpenHelper(context));
      this.userStore = new MobileUserStore(this.mobileUserDb);
      this.globalPropertiesDb = this.openWritableDatabase(new GlobalPropertiesOpenHelper(context));
      this.settingsStore = new GlobalPropertyStore(this.globalPropertiesDb);
   }

   private SQLiteDatabase openWritableDatabase(VersionedDbHelper dbHelper) {
      // Opens the helper's database and turns on write-ahead logging before any store is built
      // over it.
      SQLiteDatabase database = dbHelper.getReadableDatabase();
      database.enableWriteAheadLogging();
      return database;
   }

   private void prepareStorage(String dbPath, String userName) {
      File bdbPath;
      // An empty path means the platform's default database directory: the parent of where a
      // database named BusinessObject would sit.
      if(StringUtils.isEmpty(dbPath)) {
         String dbAbsPath = this.cloudManager.getContext().getDatabasePath("BusinessObject").getAbsolutePath();
         bdbPath = new File(dbAbsPath.substring(0, dbAbsPath.lastIndexOf(File.separator)));
      } else {
         bdbPath = new File(dbPath);
         if(!bdbPath.exists()) {
            bdbPath.mkdirs();
         }
      }

      // Any file whose name contains BusinessObject counts as present, whatever else the directory
      // holds.
      File[] existing = bdbPath.listFiles(new FilenameFilter() {
         @Override
         public boolean accept(File file, String name) {
            return name.contains("BusinessObject");
         }
      });
      // databases already present in the target directory, nothing to copy
      if(existing.length > 0) {
         return;
      }

      File srcPath;
      // The flag chooses whether the backup source is the user's folder under external files or
      // under internal files.
      if(FeatureFlags.getBoolean("false", true)) {
         srcPath = new File(this.cloudManager.getApplicationContext().getExternalFilesDir((String)null), userName);
      } else {
         srcPath = new File(this.cloudManager.getApplicationContext().getFilesDir(), userName);
      }

      // A failed import is ignored, so initUserDatabases goes on with whatever the directory then
      // holds.
      try {
         this.cloudManager.getBackupStore().importFile(bdbPath, srcPath, userName);
      } catch (Exception ignored) {
      }

   }

   private boolean isDatabaseAt(SQLiteDatabase store, String userName) {
      // Matches by substring of the database path, and the per-user helpers are given the user
      // name; a null handle never matches.
      return store != null?store.getPath().contains(userName):false;
   }

   /**
    * Getters call this so that a per-user store requested before initUserDatabases fails with a
    * StoreException naming the store type.
    */
   private void requireStore(Store objectToCheck, String objectName) {
      try {
         if(objectToCheck == null) {
            throw new StoreException(Messages.storeNotInitialized(objectName));
         }
      } catch (Throwable thrown) {
         // rethrow lets the checked StoreException leave getters that declare no checked
         // exceptions.
         throw rethrow(thrown);
      }
   }

   @Override
   public void closeAll() {
      // Each handle is closed only if it was opened; the fields keep their references afterwards.
      if(this.mobileUserDb != null) {
         this.mobileUserDb.close();
      }

      if(this.businessObjectDb != null) {
         this.businessObjectDb.close();
      }

      if(this.masterDataDb != null) {
         this.masterDataDb.close();
      }

      if(this.blobDb != null) {
         this.blobDb.close();
      }

      if(this.commonDb != null) {
         this.commonDb.close();
      }

      if(this.globalPropertiesDb != null) {
         this.globalPropertiesDb.close();
      }

      if(this.errorsDb != null) {
         this.errorsDb.close();
      }

   }

   @Override
   public void beginUserTransaction() throws StoreException {
      try {
         // Either database already in a transaction counts as active, so a half-begun pair is
         // refused too.
         if(this.isUserTransactionActive()) {
            throw new IllegalStateException("DB(BusinessObject.db) is already in a transaction.");
         }

         // Calling this before initUserDatabases fails on the null handle, and that error, like
         // the IllegalStateException, reaches the caller wrapped in StoreException.
         this.businessObjectDb.beginTransaction();
         this.masterDataDb.beginTransaction();
      } catch (Exception e) {
         throw new StoreException(e);
      }
   }

   @Override
   public void resetCurrentUserBusinessObjectData() throws StoreException {
      this.getBusinessObjectStore().clearAll();
   }

   @Override
   public void rollbackCommonTransaction() throws StoreException {
      try {
         // endTransaction without setTransactionSuccessful discards the changes; with no
         // transaction open nothing happens.
         if(this.commonDb.inTransaction()) {
            this.commonDb.endTransaction();
         }

      } catch (Exception e) {
         throw new StoreException(e);
      }
   }

   @Override
   public ModuleStore getModuleStore() {
      this.requireStore(this.moduleStore, ModuleStore.class.getSimpleName());
      return this.moduleStore;
   }

   @Override
   public QueueStore getQueueStore() {
      this.requireStore(this.queueStore, QueueStore.class.getSimpleName());
      return this.queueStore;
   }

   @Override
   public ErrorLogStore getErrorLogStore() {
      this.requireStore(this.errorLogStore, ErrorLogStore.class.getSimpleName());
      return this.errorLogStore;
   }

   @Override
   public boolean isUserTransactionActive() {
      // Reads the handles directly, so it throws NullPointerException before initUserDatabases or
      // after removeUserData has released them.
      return this.businessObjectDb.inTransaction() || this.masterDataDb.inTransaction();
   }

   @Override
   public BundleStore getBundleStore() {
      this.requireStore(this.bundleStore, BundleStore.class.getSimpleName());
      return this.bundleStore;
   }

   @Override
   public SettingsStore getSettingsStore() {
      return this.settingsStore;
   }

   @Override
   public void resetCurrentUserContextData() throws StoreException {
      this.getContextStore().clearAll();
   }

   @Override
   public UserStore getUserStore() {
      return this.userStore;
   }

   @Override
   public BlobStore getBlobStore() {
      this.requireStore(this.blobStore, BlobStore.class.getSimpleName());
      return this.blobStore;
   }

   @Override
   public void resetCurrentUserApplicationData() throws StoreException {
      this.getIdMapStore().clearAll();
      this.getBundleStore().clearAll();
      // Update infos held by the session manager are cleared between the bundle tables and the
      // bundle files.
      this.cloudManager.getSessionManager().clearUpdateInfos();
      this.getBundleFileStore().clearAll();
      this.getModuleStore().clearAll();
      this.getQueueStore().clearAll();
      this.getPushMessageStore().clearAll();
      this.getPreferenceStore().clearAll();
      // The bundle and module tables were dropped; new stores create them again.
      this.bundleStore = new SqliteBundleStore(this.commonDb);
      this.moduleStore = new SqliteModuleStore(this.commonDb);
   }

   /**
    * The helper is closed rather than the handle. The handle and helper fields are nulled, so a
    * repeated call skips them and the next initUserDatabases builds helpers for its own user.
    */
   @Override
   public void removeUserData(String userName) {
      // Each of the five databases is checked on its own, so only handles whose path names this
      // user are released; the stores built on them keep their references.
      if(this.isDatabaseAt(this.businessObjectDb, userName)) {
         this.businessObjectDbHelper.close();
         this.businessObjectDbHelper = null;
         this.businessObjectDb = null;
      }

      if(this.isDatabaseAt(this.masterDataDb, userName)) {
         this.masterDataDbHelper.close();
         this.masterDataDbHelper = null;
         this.masterDataDb = null;
      }

      if(this.isDatabaseAt(this.blobDb, userName)) {
         this.blobDbHelper.close();
         this.blobDbHelper = null;
         this.blobDb = null;
      }

      if(this.isDatabaseAt(this.commonDb, userName)) {
         this.commonDbHelper.close();
         this.commonDbHelper = null;
         this.commonDb = null;
      }

      if(this.isDatabaseAt(this.errorsDb, userName)) {
         this.errorsDbHelper.close();
         this.errorsDbHelper = null;
         this.errorsDb = null;
      }

   }

   @Override
   public IdMapStore getIdMapStore() {
      this.requireStore(this.idMapStore, IdMapStore.class.getSimpleName());
      return this.idMapStore;
   }

   @Override
   public void initUserDatabases(String userName) throws StoreException {
      // An empty name throws an unchecked RuntimeException rather than StoreException.
      if(StringUtils.isEmpty(userName)) {
         throw new RuntimeException("Cannot initialize user-related db with invalid user: " + userName);
      } else {
         // Stays empty unless the flag is set; prepareStorage treats empty as the default database
         // directory, and the helpers receive the same value.
         String databaseDir = "";
         if(FeatureFlags.getBoolean("false", true)) {
            databaseDir = CloudManager.getInstance().getOrCreateExternalDir(userName).getAbsolutePath() + File.separator + "databases" + File.separator;
         }

         // Runs before any helper opens, so imported backup files are in place when the databases
         // are opened.
         this.prepareStorage(databaseDir, userName);
         // Each helper is built when none is open; removeUserData releases it.
         if(this.errorsDbHelper == null) {
            this.errorsDbHelper = new ErrorDbHelper(this.cloudManager.getContext(), userName, databaseDir);
         }

         // Opened and its store rebuilt on every call, even when the helper was reused.
         this.errorsDb = this.openWritableDatabase(this.errorsDbHelper);
         this.errorLogStore = new ErrorMessageStore(this.errorsDb);
         if(this.commonDbHelper == null) {
            this.commonDbHelper = new ApplicationDataOpenHelper(this.cloudManager.getContext(), userName, databaseDir);
         }

         this.commonDb = this.openWritableDatabase(this.commonDbHelper);
         this.idMapStore = new SqliteApplicationRegistry(this.commonDb);
         // All eight common stores share this one handle, so a common transaction covers each of
         // them.
         this.bundleStore = new SqliteBundleStore(this.commonDb);
         this.bundleFileStore = new SqliteBundleFileStore(this.cloudManager, this.commonDb, userName);
         this.moduleStore = new SqliteModuleStore(this.commonDb);
         this.contextStore = new SqliteContextStore(this.commonDb);
         this.queueStore = new SqliteQueueEntryStore(this.commonDb);
         this.pushMessageStore = new SqlitePushMessageStore(this.commonDb);
         this.preferenceStore = new SqlitePreferenceStore(this.commonDb);
         if(this.businessObjectDbHelper == null) {
            this.businessObjectDbHelper = new BusinessObjectOpenHelper(this.cloudManager.getContext(), userName, databaseDir);
         }

         this.businessObjectDb = this.openWritableDatabase(this.businessObjectDbHelper);
         if(this.masterDataDbHelper == null) {
            this.masterDataDbHelper = new MasterdataOpenHelper(this.cloudManager.getContext(), userName, databaseDir);
         }

         this.masterDataDb = this.openWritableDatabase(this.masterDataDbHelper);
         // Built after both databases are open because it takes both handles.
         this.businessObjectStore = new SqliteBusinessObjectStore(this.businessObjectDb, this.masterDataDb, this.cloudManager);
         if(this.blobDbHelper == null) {
            this.blobDbHelper = new BlobStorageHelper(this.cloudManager.getContext(), userName, databaseDir);
         }

         this.blobDb = this.openWritableDatabase(this.blobDbHelper);
         this.blobStore = new SqliteBlobStore(this.cloudManager, this.blobDb, userName);
      }
   }

   /**
    * Order: commit the bundle, re-read the record, push its priority through ModuleStore.commitModules,
    * commit the attachments, remove the pending bundle, then call deleteModules. The re-read record and its
    * priority are dereferenced, so both must be non-null.
    */
   @Override
   public void commitBundle(Integer applicationId, String bundleId) throws StoreException {
      this.getBundleStore().commitBundle(applicationId, bundleId);
      BundleRecord bundle = this.getBundleStore().getBundle(applicationId, bundleId);
      this.getModuleStore().commitModules(applicationId, bundleId, bundle.getPriority().shortValue());
      // Files follow modules, and only then are the pending bundle and modules removed, so the
      // pending data is still present if an earlier step throws.
      this.getBundleFileStore().commitPendingFiles(applicationId, bundleId);
      this.getBundleStore().removeBundle(true, applicationId, bundleId);
      this.getModuleStore().deleteModules(true, applicationId, bundleId);

      // File copying runs after the commit steps and outside any transaction begun here, so an
      // IOException leaves the commit in place and surfaces as a StoreException carrying only the
      // message.
      try {
         // A bundle with a parent takes files from an abstract parent; a bundle without one, if
         // abstract, pushes its files to each child. Example: committing child B of abstract A
         // copies A's files into B, while committing A copies into every child listChildBundles
         // returns.
         if(!StringUtils.isEmpty(bundle.getParentName())) {
            // Uses the fields directly; the getters called above already proved them non-null.
            BundleRecord parent = this.bundleStore.getBundle(applicationId, bundle.getParentName());
            if(parent != null && parent.getBundleType().equals(BundleType.ABSTRACTBUNDLE)) {
               this.bundleFileStore.copyBundleFiles(applicationId, parent.getBundleName(), bundleId);
            }
         } else if(bundle.getBundleType() == BundleType.ABSTRACTBUNDLE) {
            List<BundleRecord> children = this.bundleStore.listChildBundles(applicationId, bundleId);
            if(children != null && children.size() > 0) {
               Iterator<BundleRecord> iterator = children.iterator();
               while(iterator.hasNext()) {
                  BundleRecord child = iterator.next();
                  this.bundleFileStore.copyBundleFiles(applicationId, bundleId, child.getBundleName());
               }
            }
         }
      } catch (IOException e) {
         throw new StoreException(e.getMessage());
      }
   }

   @Override
   public PreferenceStore getPreferenceStore() {
      this.requireStore(this.preferenceStore, PreferenceStore.class.getSimpleName());
      return this.preferenceStore;
   }

   @Override
   public ContextStore getContextStore() {
      this.requireStore(this.contextStore, ContextStore.class.getSimpleName());
      return this.contextStore;
   }

   @Override
   public void clearAll() throws StoreException {
      // Releases the logged-in user's handles first, so the loop's initUserDatabases builds fresh
      // helpers for that user too.
      this.removeUserData(this.cloudManager.getLoginState().getUserName());
      Iterator<UserEntity> iterator = this.getUserStore().listUsers().iterator();

      while(iterator.hasNext()) {
         UserEntity userEntity = iterator.next();
         // Each user is opened, wiped and released in turn, because the reset methods reach their
         // stores through getters that need open databases.
         this.initUserDatabases(userEntity.getUsername());
         this.resetCurrentUserAllData();
         this.removeUserData(userEntity.getUsername());
      }

      // The user list and settings go last, after the loop no longer needs listUsers.
      this.getUserStore().clearAll();
      this.getSettingsStore().clearAll();
   }

   @Override
   public boolean isCommonTransactionActive() {
      return this.commonDb.inTransaction();
   }

   @Override
   public void beginCommonTransaction() throws StoreException {
      try {
         if(this.isCommonTransactionActive()) {
            throw new IllegalStateException("DB(Common.db) is already in a transaction.");
         }

         this.commonDb.beginTransaction();
      } catch (Exception e) {
         throw new StoreException(e);
      }
   }

   /**
    * Empties all per-user stores, then the error log. Open transactions are left untouched.
    */
   @Override
   public void resetCurrentUserAllData() throws StoreException {
      this.resetCurrentUserAllDataExceptErrors();
      this.resetCurrentUserErrors();
   }

   @Override
   public void commitCommonTransaction() throws StoreException {
      boolean active = false;

      try {
         // active is read inside try, so the finally block ends the transaction only if one was
         // open, even when marking it successful throws.
         active = this.isCommonTransactionActive();
         if(active) {
            // Marking success is what makes the following endTransaction keep the changes instead
            // of discarding them.
            this.commonDb.setTransactionSuccessful();
         }

      } catch (Exception e) {
         throw new StoreException(e);
      } finally {
         if(active) {
            this.commonDb.endTransaction();
         }

      }
   }

   @Override
   public void commitUserTransaction() throws StoreException {
      boolean active = false;

      try {
         active = this.isUserTransactionActive();
         if(active) {
            // Both databases are marked first, and each is then committed by its own
            // endTransaction in the finally block.
            this.businessObjectDb.setTransactionSuccessful();
            this.masterDataDb.setTransactionSuccessful();
         }

      } catch (Exception e) {
         throw new StoreException(e);
      } finally {
         if(active) {
            this.businessObjectDb.endTransaction();
            this.masterDataDb.endTransaction();
         }

      }
   }

   @Override
   public void rollbackUserTransaction() throws StoreException {
      try {
         if(this.isUserTransactionActive()) {
            // Ending both without marking success discards their changes.
            this.businessObjectDb.endTransaction();
            this.masterDataDb.endTransaction();
         }

      } catch (Exception e) {
         throw new StoreException(e);
      }
   }

   /**
    * Not part of the StoreManager interface; reached through resetCurrentUserAllData.
    */
   public void resetCurrentUserErrors() throws StoreException {
      this.getErrorLogStore().clearAll();
   }

   @Override
   public void resetCurrentUserAllDataExceptErrors() throws StoreException {
      // Business objects go first, then application data, context and blobs; the error log is left
      // for resetCurrentUserErrors.
      this.resetCurrentUserBusinessObjectData();
      this.resetCurrentUserApplicationData();
      this.resetCurrentUserContextData();
      this.getBlobStore().clearAll();
   }

   @Override
   public StorageLocations getDataStoragePaths(PoolType dataStorageType) throws StoreException {
      // A null type, or any value without a case below, returns null.
      if(dataStorageType != null) {
         try {
            switch(dataStorageType) {
            case APPLICATIONDATA:
               // Application data reports the common database plus the bundle file roots, blob
               // storage the blob database plus its file root, and the others only a database
               // path.
               return new StorageLocations(this.commonDb.getPath(), this.bundleFileStore.getRootPath(), this.bundleFileStore.getPendingRootPath());
            case BUSINESSOBJECTS:
               return new StorageLocations(this.businessObjectDb.getPath(), (String)null, (String)null);
            case MASTERDATA:
               return new StorageLocations(this.masterDataDb.getPath(), (String)null, (String)null);
            case BLOBSTORAGE:
               return new StorageLocations(this.blobDb.getPath(), this.blobStore.getRootPath(), (String)null);
            case ERRORS:
               return new StorageLocations(this.errorsDb.getPath(), (String)null, (String)null);
            }
         } catch (Exception e) {
            // Any failure, such as a handle still null before initUserDatabases, becomes a
            // StoreException naming the type.
            throw new StoreException("Error in getDataStoragePaths(dataStorageType= " + dataStorageType.name() + ") error=" + e.getMessage());
         }
      }

      return null;
   }

   @Override
   public PushMessageStore getPushMessageStore() {
      this.requireStore(this.pushMessageStore, PushMessageStore.class.getSimpleName());
      return this.pushMessageStore;
   }

   @Override
   public BusinessObjectStore getBusinessObjectStore() {
      this.requireStore(this.businessObjectStore, BusinessObjectStore.class.getSimpleName());
      return this.businessObjectStore;
   }

   @Override
   public BundleFileStore getBundleFileStore() {
      this.requireStore(this.bundleFileStore, BundleFileStore.class.getSimpleName());
      return this.bundleFileStore;
   }

   // rethrows a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // At the call site T is inferred as RuntimeException, so no throws clause is needed, and the
      // unchecked cast lets the original Throwable propagate unchanged.
      throw (T)thrown;
   }
}
