/*
 * Wraps the global SettingsStore with typed, named accessors for login, device, cloud, sync and
 * licence settings. Reads go through private helpers that catch StoreException and fall back to a
 * default, so callers never see a read failure, while every setter passes StoreException on to its
 * caller. Login state is derived from stored strings: a non-empty user name means logged in, and a
 * non-empty device id means registered.
 */
package app.settings;

import app.db.SettingsStore;
import app.db.StoreException;

import util.StringUtils;

/**
 * Login, device and cloud settings kept in the global settings store, so they outlive a run. The
 * getters give the default when a value is absent or the store fails.
 */
public class DeviceInfoProvider {

    /**
     * Key strings under which each value is stored; changing one orphans any value saved under the
     * old key.
     */
    private static final String CLOUD_NAME = "cloudName";
    private static final String CLOUD_URLS = "cloudUrls";
    private static final String USER_NAME = "userName";
    private static final String DEVICE_ID = "deviceId";
    private static final String DEVICE_INFO = "deviceInfo";
    private static final String FIREBASE_TOKEN = "firebaseToken";
    private static final String MAX_BACKUPS = "maxBackups";
    private static final String CONNECT_TIMEOUT = "connectTimeout";
    private static final String READ_TIMEOUT = "readTimeout";
    /**
     * Shared by getMaxNumQueueEntryUploads and setMaxNumQueueEntryUploads, which read and write
     * the value under this key.
     */
    private static final String MAX_NUM_QUEUE_ENTRY_UPLOADS = "timeoutSeconds";
    private static final String SYNC_CONNECTION_TIMEOUT_SECONDS = "syncConnectionTimeoutSeconds";
    private static final String MAX_ERRORS = "maxErrors";
    private static final String FIRST_SEEN = "barcodeScanFirstSeen";
    private static final String LAST_SEEN = "barcodeScanLastSeen";
    private static final String LICENSE_KEY = "licenseKey";
    private static final String LICENSE_CUSTOMER_ID = "licenseCustomerId";
    private static final String INITIAL_SYNC_SUCCESSFUL = "initialSyncSuccessful";

    /**
     * This class keeps no copy of any value, so every getter reads the store afresh.
     */
    private final SettingsStore settings;

    public DeviceInfoProvider(SettingsStore settings) {
        this.settings = settings;
    }

    /**
     * A missing key and a failed read both give null, so callers cannot tell the two apart.
     */
    private String getString(String key) {
        try {
            return settings.getString(key, null);
        } catch (StoreException e) {
            return null;
        }
    }

    /**
     * Returns defaultValue both when the key is absent, since that is what the store is given, and
     * when the store throws.
     */
    private Integer getInt(String key, Integer defaultValue) {
        try {
            return settings.getInt(key, defaultValue);
        } catch (StoreException e) {
            return defaultValue;
        }
    }

    private Long getLong(String key, Long defaultValue) {
        try {
            return settings.getLong(key, defaultValue);
        } catch (StoreException e) {
            return defaultValue;
        }
    }

    public String getCloudName() {
        return getString(CLOUD_NAME);
    }

    public void setCloudName(String cloudName) throws StoreException {
        settings.putString(CLOUD_NAME, cloudName);
    }

    /**
     * Same fallback as getString: null when the value is absent or the read fails.
     */
    public String[] getCloudUrls() {
        try {
            return settings.getStringArray(CLOUD_URLS, null);
        } catch (StoreException e) {
            return null;
        }
    }

    public void setCloudUrls(String[] cloudUrls) throws StoreException {
        settings.putStringArray(CLOUD_URLS, cloudUrls);
    }

    /**
     * The name of the user whose cloud data is active; set when a user is switched in.
     */
    public String getUserName() {
        return getString(USER_NAME);
    }

    public void setUserName(String userName) throws StoreException {
        settings.putString(USER_NAME, userName);
    }

    public boolean isLoggedIn() {
        // Derived from getUserName, so a store failure is treated the same way as an absent user
        // name.
        return !StringUtils.isEmpty(getUserName());
    }

    /**
     * A device is registered once a login has stored its device id.
     */
    public boolean isRegistered() {
        return !StringUtils.isEmpty(getDeviceId());
    }

    /**
     * Drops the stored login: user name, device id and device info.
     */
    public void clearSettings() throws StoreException {
        // Each write may throw; a write that fails stops the method and leaves the later keys
        // unchanged.
        settings.putString(USER_NAME, null);
        settings.putString(DEVICE_ID, null);
        settings.putString(DEVICE_INFO, null);
    }

    public String getDeviceId() {
        return getString(DEVICE_ID);
    }

    public void setDeviceId(String deviceId) throws StoreException {
        settings.putString(DEVICE_ID, deviceId);
    }

    public String getDeviceInfo() {
        return getString(DEVICE_INFO);
    }

    public void setDeviceInfo(String deviceInfo) throws StoreException {
        settings.putString(DEVICE_INFO, deviceInfo);
    }

    public String getFirebaseToken() {
        return getString(FIREBASE_TOKEN);
    }

    /**
     * Null means backups are never pruned.
     */
    public Integer getMaxBackups() {
        return getInt(MAX_BACKUPS, null);
    }

    public void setMaxBackups(Integer maxBackups) throws StoreException {
        settings.putInt(MAX_BACKUPS, maxBackups);
    }

    /**
     * Sync connection timeouts in milliseconds, the same defaults as the login connection.
     */
    public Integer getConnectTimeout() {
        // Falls back to 10000 when nothing is stored or the read fails; the read timeout below
        // falls back to 20000.
        return getInt(CONNECT_TIMEOUT, 10000);
    }

    public Integer getReadTimeout() {
        return getInt(READ_TIMEOUT, 20000);
    }

    public Integer getMaxNumQueueEntryUploads() {
        // This getter and the two below default to 60, 60 and 100 when the value is absent or the
        // read fails.
        return getInt(MAX_NUM_QUEUE_ENTRY_UPLOADS, 60);
    }

    public Integer getSyncConnectionTimeoutSeconds() {
        return getInt(SYNC_CONNECTION_TIMEOUT_SECONDS, 60);
    }

    public Integer getMaxErrors() {
        return getInt(MAX_ERRORS, 100);
    }

    /**
     * The sync defaults JS sets; null restores the built-in default.
     */
    public void setSyncConnectTimeout(Integer milliseconds) throws StoreException {
        // Unlike the getters, this does not swallow a store failure but throws it to the caller.
        settings.putInt(CONNECT_TIMEOUT, milliseconds);
    }

    public void setSyncReadTimeout(Integer milliseconds) throws StoreException {
        settings.putInt(READ_TIMEOUT, milliseconds);
    }

    public void setMaxNumQueueEntryUploads(Integer count) throws StoreException {
        settings.putInt(MAX_NUM_QUEUE_ENTRY_UPLOADS, count);
    }

    /**
     * Stored under the same key that getSyncConnectionTimeoutSeconds reads.
     */
    public void setSyncTimeout(Integer seconds) throws StoreException {
        settings.putInt(SYNC_CONNECTION_TIMEOUT_SECONDS, seconds);
    }

    public void setMaxNumLogMessageUploads(Integer count) throws StoreException {
        settings.putInt(MAX_ERRORS, count);
    }

    public boolean isInitialSyncSuccessful() {
        try {
            // Boolean.TRUE.equals turns a null result into false, so only a stored true counts; a
            // store failure also reads as false.
            return Boolean.TRUE.equals(settings.getBoolean(INITIAL_SYNC_SUCCESSFUL, false));
        } catch (StoreException e) {
            return false;
        }
    }

    public void setInitialSyncSuccessful(boolean successful) throws StoreException {
        settings.putBoolean(INITIAL_SYNC_SUCCESSFUL, successful);
    }

    /**
     * Earliest barcode scan time; Long.MAX_VALUE until a scan is recorded.
     */
    public Long getFirstSeen() {
        // A failed read also gives Long.MAX_VALUE, so any recorded scan time compares as smaller.
        return getLong(FIRST_SEEN, Long.MAX_VALUE);
    }

    public void setFirstSeen(Long firstSeen) throws StoreException {
        settings.putLong(FIRST_SEEN, firstSeen);
    }

    /**
     * Latest barcode scan time; 0 until a scan is recorded.
     */
    public Long getLastSeen() {
        // A failed read also gives 0, which any positive recorded time exceeds.
        return getLong(LAST_SEEN, 0L);
    }

    public void setLastSeen(Long lastSeen) throws StoreException {
        settings.putLong(LAST_SEEN, lastSeen);
    }

    /**
     * The licence key and customer id use the same null fallback as the other strings.
     */
    public String getLicenseKey() {
        return getString(LICENSE_KEY);
    }

    public void setLicenseKey(String licenseKey) throws StoreException {
        settings.putString(LICENSE_KEY, licenseKey);
    }

    public String getCustomerId() {
        return getString(LICENSE_CUSTOMER_ID);
    }

    public void setLicenseCustomerId(String customerId) throws StoreException {
        settings.putString(LICENSE_CUSTOMER_ID, customerId);
    }
}
