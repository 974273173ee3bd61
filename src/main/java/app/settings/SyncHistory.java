/*
 * Records and reads per-application sync outcomes in the current user's PreferenceStore. Each
 * outcome is kept twice: under base keys for the latest sync of any type, and under keys suffixed
 * with the sync type's value for the latest sync of that type. The typed getters build the same
 * suffix, so reads and writes must agree on it.
 */
package app.settings;

import app.db.PreferenceStore;
import app.db.StoreException;
import xb.SyncType;

/**
 * Preferences of the user who is switched in; CloudManager keeps one per user switch.
 */
public class SyncHistory {
    private final PreferenceStore preferences;

    public SyncHistory(PreferenceStore preferences) {
        this.preferences = preferences;
    }

    private static final String LAST_SYNC_SUCCESSFUL = "lastSyncSuccessful";
    private static final String LAST_SYNC_SUCCESSFUL_TIMESTAMP = "lastSyncSuccessfulTimestamp";
    private static final String LAST_SYNC_ATTEMPT_TIMESTAMP = "lastSyncAttemptTimestamp";

    /**
     * Keeps the outcome of a sync for the application, once without and once with its sync type.
     */
    public void recordSync(SyncType syncType, Integer applicationId, boolean success, long timestamp) throws StoreException {
        // For a type whose value is v, the keys written are lastSyncSuccessful and
        // lastSyncSuccessful.v, and likewise for the timestamps; a null type writes only the
        // unsuffixed keys.
        for (String suffix : syncType != null ? new String[]{"", suffix(syncType)} : new String[]{""}) {
            preferences.setPreferenceBoolean(applicationId, LAST_SYNC_SUCCESSFUL + suffix, success);
            preferences.setPreferenceLong(applicationId, LAST_SYNC_ATTEMPT_TIMESTAMP + suffix, timestamp);
            // The success timestamp moves only on success, so after a failure it still holds the
            // last good sync while the attempt timestamp advances.
            if (success) {
                preferences.setPreferenceLong(applicationId, LAST_SYNC_SUCCESSFUL_TIMESTAMP + suffix, timestamp);
            }
        }
    }

    private static String suffix(SyncType syncType) {
        // Dereferences syncType, so the typed getters throw NullPointerException when given null.
        return "." + syncType.value;
    }

    public Boolean isLastSyncSuccessful(Integer applicationId) throws StoreException {
        // Defaults to false when no outcome was recorded; the timestamp getters default to null
        // instead.
        return preferences.getPreferenceBoolean(applicationId, LAST_SYNC_SUCCESSFUL, false);
    }

    public Boolean isLastSyncSuccessfulForType(SyncType syncType, Integer applicationId) throws StoreException {
        return preferences.getPreferenceBoolean(applicationId, LAST_SYNC_SUCCESSFUL + suffix(syncType), false);
    }

    public Long getLastSyncSuccessfulTimestamp(Integer applicationId) throws StoreException {
        return preferences.getPreferenceLong(applicationId, LAST_SYNC_SUCCESSFUL_TIMESTAMP, null);
    }

    public Long getLastSyncSuccessfulTimestampForType(SyncType syncType, Integer applicationId) throws StoreException {
        return preferences.getPreferenceLong(applicationId, LAST_SYNC_SUCCESSFUL_TIMESTAMP + suffix(syncType), null);
    }

    public Long getLastSyncAttemptTimestamp(Integer applicationId) throws StoreException {
        return preferences.getPreferenceLong(applicationId, LAST_SYNC_ATTEMPT_TIMESTAMP, null);
    }

    public Long getLastSyncAttemptTimestampForType(SyncType syncType, Integer applicationId) throws StoreException {
        return preferences.getPreferenceLong(applicationId, LAST_SYNC_ATTEMPT_TIMESTAMP + suffix(syncType), null);
    }
}
