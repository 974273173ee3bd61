/*
 * Keeps one shared instance that owns the app's stores, clients and services and hands them to
 * each other through getters. initialize wires them in a fixed order: settings, stored login
 * state, cloud host selection, the clients and services, and last the session manager that reports
 * the active application. The cloud host comes from saved login state or, when none is saved, from
 * a one-entry registry. Login and sync URLs are rebuilt from the host at urlIndex whenever the
 * host changes. Access to application ids is limited to the current application plus the group ids
 * stored for it.
 */
package app.cloud;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.bundle2.BundleInstance;
import app.bundle2.BundleManager;
import app.db.StoreException;
import app.db.StoreManager;
import app.db.StoreManagerImpl;
import app.login.LoginManager;
import app.model.CleanupScope;
import app.model.LogAction;
import app.model.LogLevel;
import app.model.UserEntity;
import app.module.ModuleInstance;
import app.module.ModuleManager;

import backup.BackupManager;

import app.util.CloudRegistry;
import util.StringUtils;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReactContext;

import component.ComponentException;
import component.ComponentInstance;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Setter;
import lombok.SneakyThrows;

import app.connectivity.ConnectivityChecker;
import app.settings.DeviceInfoProvider;
import app.settings.SyncHistory;
import app.data.DataStore;
import app.queue.QueueStore;
import app.analytics.Analytics;
import app.request.RequestClient;
import app.sync.SyncOptions;
import sync.SyncService;

/**
 * Centralized access for app wide resources. Controls also Singleton instance
 * of itself.
 *
 */
public class CloudManager {

  /**
   * Created on the first getInstance call; its fields stay null until initialize runs.
   */
  private static CloudManager instance;
  private final String tag;
  private ModuleController moduleController;
  private SyncService syncService;
  /**
   * Maps a current application id to the application ids of its groups; filled by
   * updateApplicationGroups and read by getAllowedApplicationIds.
   */
  private Map<Integer, List<Integer>> applicationGroups;
  private RequestClient requestClient;
  private Context appContext;
  private String cloudName;
  /**
   * Host base URLs of the selected cloud; urlIndex picks the one used for loginUrl and syncUrl.
   */
  private String[] cloudUrls;
  private DeviceInfoProvider loginState;
  // BundleManager sets itself before its autostart, which reads the active session through here.
  @Setter
  private SessionManager sessionManager;
  private BackupManager backupStore;
  private URL loginUrl;
  private URL syncUrl;
  private int urlIndex;
  /**
   * Clouds offered for selection by name; set to null once a cloud is applied, after which
   * selectCloudByName throws.
   */
  private Map<String, String[]> cloudMap;
  private UserEntity activeUser;
  private SyncHistory syncHistory;
  private LoginManager loginManager;
  private StoreManager settings;
  private Activity activity;
  private DataStore dataStore;
  private QueueStore queueStore;
  private Analytics analytics;
  private ConnectivityState connectivity;

  private CloudManager() {
    tag = CloudManager.class.getSimpleName();
    applicationGroups = new HashMap<>();
  }

  /**
   * Starts from the first host, then restores the saved cloud or else applies the only registry
   * entry; any failure, including a malformed URL, becomes a RuntimeException.
   */
  private void initCloud() {
    urlIndex = 0;
    try {
      cloudName = loginState.getCloudName();
      cloudUrls = loginState.getCloudUrls();
      if (cloudName != null && cloudUrls != null) {
        // resume last cloud
        applyCloudHost(cloudName, cloudUrls);
      } else {
        cloudMap = CloudRegistry.singleCloud("PROD Example Cloud", "https://prod.cloud.example");
        // With a registry of other than one entry nothing is applied, so cloudMap stays set for
        // selectCloudByName and the login and sync URLs stay null.
        if (cloudMap.size() == 1) {
          Map.Entry<String, String[]> mapEntry = cloudMap.entrySet().iterator()
              .next();
          String cloudUrl = mapEntry.getKey();
          String[] hosts = mapEntry.getValue();
          applyCloudHost(cloudUrl, hosts);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException("Severe failure on initializing cloud host");
    }
  }

  /**
   * A null options value counts as CURRENTAPPLICATION scope. Access is open when the session
   * reports UNSET_ID as the current application id, or when the scope is CURRENTUSER.
   */
  private boolean isAccessAllowed(SyncOptions options) {
    CleanupScope scope = null;
    if (options != null) {
      scope = options.getScope();
    } else {
      scope = CleanupScope.CURRENTAPPLICATION;
    }
    return getCurrentApplicationId() == SessionManager.UNSET_ID
        || (scope != null && scope == CleanupScope.CURRENTUSER);
  }

  /**
   * The arguments are adopted, persisted in login state and the candidate map dropped only when
   * neither a cloud name nor hosts are set; otherwise the arguments are ignored and the URLs are
   * rebuilt from the stored hosts. For host base H at urlIndex, loginUrl becomes H/data/user/login
   * and syncUrl becomes H/data/mobile/sync.
   */
  private void applyCloudHost(String url, String[] hosts) throws MalformedURLException, StoreException {
    if (cloudName == null && cloudUrls == null) {
      cloudName = url;
      loginState.setCloudName(cloudName);
      cloudUrls = hosts;
      loginState.setCloudUrls(cloudUrls);
      cloudMap = null;
    }
    loginUrl = new URL(cloudUrls[urlIndex] + "/data/user/login");
    syncUrl = new URL(cloudUrls[urlIndex] + "/data/mobile/sync");
  }

  /**
   * Returns singleton instance of this class.
   */
  public static CloudManager getInstance() {
    if (instance == null) {
      instance = new CloudManager();
    }
    return instance;
  }

  public File getFilesDirectory() {
    return appContext.getFilesDir();
  }

  public File getOrCreateFilesDir(String name) {
    File file = new File(getFilesDirectory(), name);
    // The result of mkdirs is not checked, so the returned File may not exist.
    if (!file.exists()) {
      file.mkdirs();
    }
    return file;
  }

  public DataStore getDataStore() {
    return dataStore;
  }

  /**
   * When access is allowed the given set is returned as is; otherwise it is replaced, not
   * intersected, by getAllowedApplicationIds. Example: given {3, 9}, with current id 3 and stored
   * group ids [4], a CURRENTAPPLICATION scope yields {3, 4}.
   */
  public Set<Integer> filterApplicationIds(SyncOptions options,
                                  Set<Integer> applicationIds) {
    return isAccessAllowed(options)
        ? applicationIds
        : getAllowedApplicationIds();
  }

  public Analytics getAnalytics() {
    return analytics;
  }

  public URL getSyncUrl() {
    return syncUrl;
  }

  /**
   * Initializes all resources of this global class at app startup time.
   */
  public void initialize(Activity activity, Bundle payload) {
    // appContext is the activity itself, while getApplicationContext asks the activity for its
    // application context.
    this.activity = activity;
    appContext = activity;
    try {
      backupStore = new BackupManager(this);
      settings = new StoreManagerImpl(this, appContext);
      loginState = new DeviceInfoProvider(settings.getSettingsStore());
      activeUser = settings.getUserStore().getUser(loginState.getUserName());
      // initCloud must follow loginState, which it reads, and loginState needs the settings store
      // created just before.
      initCloud();
      requestClient = new RequestClient(this);
      loginManager = new LoginManager(this);
      moduleController = new ModuleManager(this, activity);
      syncService = new SyncService(this);
      dataStore = new DataStore(this);
      queueStore = new QueueStore();
      connectivity = new ConnectivityChecker(this);
      analytics = new Analytics(this);
      sessionManager = new BundleManager(this, activity, payload);
    } catch (Exception e) {
      // Any failure, including the RuntimeException from initCloud, is printed and swallowed,
      // leaving the fields after the failing step unset.
      e.printStackTrace();
    }
  }

  /**
   * Logs out with the false flag, removes data stored for the user named in loginState, then
   * resets the session manager.
   */
  public void logout() throws Exception {
    loginManager.logout(false);
    settings.removeUserData(loginState.getUserName());
    sessionManager.reset();
  }

  /**
   * Rotates through the hosts: with three hosts, index 2 becomes 0. Any exception from
   * applyCloudHost is ignored, so URLs that fail to build keep their previous values. An empty
   * host array makes the modulo throw ArithmeticException.
   */
  public void switchToNextHost() {
    urlIndex++;
    urlIndex %= cloudUrls.length;
    try {
      applyCloudHost(cloudName, cloudUrls);
    } catch (Exception ignored) {}
  }

  /**
   * Unlike logout, this drops all settings and stored login state, not only the current user's
   * data.
   */
  public void resetClient() throws Exception {
    loginManager.logout(true);
    activeUser = null;
    settings.clearAll();
    loginState.clearSettings();
    sessionManager.reset();
  }

  @SneakyThrows
  public Integer resolveApplicationId(String applicationName) {
    try {
      // A null or empty name yields the current application id, which is null without an active
      // session.
      if (!StringUtils.isEmpty(applicationName)) {
        try {
          Integer applicationId = getCloudSettings()
              .getIdMapStore().getIdFor(applicationName);
          if (applicationId == null) {
            throw new Exception("Could not resolve applicationname="
                + applicationName + " to a known applicationId.");
          }
          return applicationId;
        } catch (Exception e) {
          throw e;
        }
      } else {
        return getCurrentApplicationId();
      }
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Stores the ids of the given application groups for the current application.
   */
  public void updateApplicationGroups(List<String> groupNames)
      throws Exception {
    // A null list leaves the stored groups untouched. Otherwise the current application's list is
    // cleared in place and refilled: unknown names are skipped and repeats are kept once, so names
    // mapping to 5, 7, 5 store [5, 7].
    if (groupNames != null) {
      try {
        Integer currentAppId = getCurrentApplicationId();
        List<Integer> appIds = null;
        appIds = applicationGroups.get(currentAppId);
        if (appIds == null) {
          appIds = new ArrayList<Integer>();
          applicationGroups.put(currentAppId, appIds);
        }
        appIds.clear();
        for (String groupName : groupNames) {
          Integer applicationId = settings.getIdMapStore().getIdFor(groupName);
          if (applicationId != null && !appIds.contains(applicationId)) {
            appIds.add(applicationId);
          }
        }
      } catch (StoreException e) {
        throw new Exception(e);
      }
    }
  }

  /**
   * Works only while cloudMap is set, that is before a cloud has been applied; an unknown or null
   * name throws.
   */
  public void selectCloudByName(String cloudName) throws Exception {
    if (cloudMap != null && cloudName != null && cloudMap.containsKey(cloudName)) {
      applyCloudHost(cloudName, cloudMap.get(cloudName));
    } else {
      throw new Exception("Could not init cloudSettings for given cloud name="
          + cloudName);
    }
  }

  public void switchUser(String userName) throws StoreException {
    // A blank name clears the sync history and stops services instead of switching.
    if (!StringUtils.isEmpty(userName)) {
      // A non-empty name is saved as the current user and its databases are initialized before a
      // SyncHistory is built from the preference store.
      loginState.setUserName(userName);
      activeUser = settings.getUserStore().getUser(userName);
      settings.initUserDatabases(userName);
      syncHistory = new SyncHistory(settings.getPreferenceStore());
    } else {
      try {
        syncHistory = null;
        // A StoreException from removing data is ignored, so services are still stopped.
        settings.removeUserData(userName);
      } catch (StoreException ignored) {

      }
      stopServices();
    }
  }

  public void logError(Short projectId, String type, String body,
                       String stacktrace, LogLevel loglevel, LogAction onFailure) {
    try {
      // The entry is stamped with the current application id and the current time in milliseconds;
      // a StoreException ends the call without being rethrown.
      getCloudSettings().getErrorLogStore()
          .insert(getCurrentApplicationId(),
              System.currentTimeMillis(), projectId, type, body, stacktrace,
              loglevel, onFailure);
    } catch (StoreException e) {
      String msg = new StringBuilder("Exception on writing error message: ")
          .append(e.getMessage()).toString();
    }
  }

  public void clearApplicationGroups() {
    applicationGroups.clear();
  }

  public void stopServices() {
    try {
      // If the session manager fails to stop, the module controller is not stopped either.
      sessionManager.clearComponents();
      moduleController.shutdown();
    } catch (ComponentException e) {

    }
  }

  public Activity getActivity() {
    return this.activity;
  }

  public SyncHistory getSyncHistory() {
    return syncHistory;
  }

  public Context getApplicationContext() {
    return getActivity().getApplicationContext();
  }

  /**
   * Always includes the current application id, which is null when no session is active, plus any
   * group ids stored for it.
   */
  public Set<Integer> getAllowedApplicationIds() {
    Set<Integer> allowedIds = new HashSet<Integer>();
    allowedIds.add(getCurrentApplicationId());
    List<Integer> groupIds = applicationGroups.get(getCurrentApplicationId());
    if (groupIds != null) {
      allowedIds.addAll(groupIds);
    }
    return allowedIds;
  }

  /**
   * @return the backupStore
   */
  public BackupStore getBackupStore() {
    return backupStore;
  }

  /**
   * @return the sessionManager
   */
  public SessionManager getSessionManager() {
    return sessionManager;
  }

  /**
   * @return the requestClient
   */
  public RequestClient getRequestClient() {
    return requestClient;
  }

  /**
   * @return the context
   */
  public Context getContext() {
    return appContext;
  }

  /**
   * Returns null when there is no active session, which differs from UNSET_ID.
   */
  public Integer getCurrentApplicationId() {
    Integer applicationId = null;
    ComponentInstance session = sessionManager.getActiveSession();
    if (session != null) {
      applicationId = session.getApplicationId();
    }
    return applicationId;
  }

  public String getCurrentBundleName() {
    String bundleName = null;
    BundleInstance session = sessionManager.getActiveSession();
    if (session != null) {
      bundleName = session.getBundleName();
    }
    return bundleName;
  }

  /**
   * @return the cloudName
   */
  public String getCloudName() {
    return cloudName;
  }

  /**
   * @return the activeUser
   */
  public UserEntity getActiveUser() {
    return activeUser;
  }

  public String getCurrentModuleName() {
    ModuleInstance module = moduleController.getCurrentModule();
    return module != null ? module.getModuleName() : null;
  }

  /**
   * Only a ReactBundleInstance session has a React manager; null is returned otherwise, or when
   * that manager has no current context.
   */
  public ReactContext getReactContext() {
    BundleInstance session = getSessionManager().getActiveSession();
    ReactInstanceManager reactManager = null;
    if (session != null && session instanceof app.bundle.ReactBundleInstance) {
      reactManager = ((app.bundle.ReactBundleInstance) session).getReactManager();
    }
    return reactManager != null
        ? reactManager.getCurrentReactContext() : null;
  }

  /**
   * @return the cloudSettings
   */
  public StoreManager getCloudSettings() {
    return settings;
  }

  /**
   * @return the loginState
   */
  public DeviceInfoProvider getLoginState() {
    return loginState;
  }

  /**
   * @return the loginManager
   */
  public LoginManager getLoginManager() {
    return loginManager;
  }

  /**
   * @return the loginUrl
   */
  public URL getLoginUrl() {
    return loginUrl;
  }

  /**
   * @return the syncService
   */
  public SyncService getSyncService() {
    return syncService;
  }

  public ModuleController getModuleController() {
    return moduleController;
  }

  /**
   * No retry limit is configured: a sync repeats its cycles only while the server asks.
   */
  public Integer getMaxRetries() {
    return null;
  }

  /**
   * @return the connectivity
   */
  public ConnectivityState getConnectivity() {
    return connectivity;
  }

  /**
   * Null unless more than one cloud is offered, so a single-cloud setup returns null.
   */
  public String[] getCloudNames() {
    String[] names = null;
    if (cloudMap != null && cloudMap.size() > 1) {
      names = cloudMap.keySet().toArray(new String[0]);
    }
    return names;
  }

  public File getExternalFilesDir() {
    return appContext.getExternalFilesDir(null);
  }

  /**
   * Works like getOrCreateFilesDir but under the app's external files directory, which Android
   * reports as null when that storage is unavailable.
   */
  public File getOrCreateExternalDir(String name) {
    File file = new File(getExternalFilesDir(), name);
    if (!file.exists()) {
      file.mkdirs();
    }
    return file;
  }
}
