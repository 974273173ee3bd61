/*
 * The synchronized sync method runs one SyncManager with a fresh Collector on the calling thread.
 * It then records the outcome in the login state and sync history and returns what the Collector
 * gathered. running is volatile, so other threads can check for and cancel a sync without taking
 * the lock. startSyncing runs sync on a background thread and stopSyncing cancels it.
 */
package sync;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cloud.CloudManager;
import app.db.StoreException;
import app.model.BundleUpdateInfo;
import app.model.IntegrationResponse;
import syncapi.SyncFinishedListener;
import syncapi.LogEntry;
import syncapi.SyncException;
import xb.SyncPlan;
import xb.SyncResult;
import xb.SyncType;

/**
 * Runs one sync at a time for the callers of CloudManager.getSyncService, collects what it hands
 * back, and keeps the sync status of the current application.
 */
public class SyncService {

    private final CloudManager cloudManager;
    /**
     * This is non-null only while startSync runs, because the finally block clears it.
     */
    private volatile SyncManager running;

    public SyncService(CloudManager cloudManager) {
        this.cloudManager = cloudManager;
    }

    /**
     * A second caller blocks here until the first sync returns.
     */
    public synchronized SyncResult sync(SyncPlan plan) {
        Collector collector = new Collector();
        String errorMessage = null;
        long attemptTime = System.currentTimeMillis();
        try {
            running = new SyncManager(cloudManager, plan, collector);
            running.startSync();
        } catch (SyncException e) {
            errorMessage = e.getMessage();
        } catch (RuntimeException e) {
            errorMessage = e.toString();
        } finally {
            running = null;
        }
        // A sync that throws nothing but never calls onSyncFinished still counts as failed.
        boolean success = errorMessage == null && collector.finished;
        try {
            // Only a successful full sync marks the initial sync as done, and this code never
            // resets that mark.
            if (success && plan.getSyncType() == SyncType.FULL_SYNC) {
                cloudManager.getLoginState().setInitialSyncSuccessful(true);
            }
            if (cloudManager.getSyncHistory() != null) {
                cloudManager.getSyncHistory().recordSync(plan.getSyncType(), cloudManager.getCurrentApplicationId(), success, attemptTime);
            }
        } catch (StoreException e) {
            // A failure to store the status is only logged and does not change the returned
            // result.
            Log.w("SyncService", "Could not keep the sync status: " + e.getMessage());
        }
        // Results collected so far are returned even on failure, together with the error message
        // or null.
        return new SyncResult(collector.updateInfos, collector.integrationResponses, errorMessage);
    }

    public boolean isSyncRunning() {
        return running != null;
    }

    public void cancelSync() throws SyncException {
        // The volatile field is read once, so a sync that finishes in between cannot turn the call
        // into a null dereference.
        SyncManager manager = running;
        if (manager != null) {
            manager.cancel();
        }
    }

    /** Starts a full sync in the background unless one is running. */
    public void startSyncing() {
        // Because sync is synchronized, a thread started while another sync holds the lock waits
        // and then runs its own full sync.
        if (!isSyncRunning()) {
            new Thread(() -> sync(new SyncPlan(SyncType.FULL_SYNC, null, null, null, null)), "sync").start();
        }
    }

    /** Cancels a running sync. */
    public void stopSyncing() {
        try {
            cancelSync();
        } catch (SyncException e) {
            Log.w("SyncService", e.getMessage());
        }
    }

    /**
     * A new Collector is made for every sync call, so results never carry over between syncs.
     */
    private static class Collector implements SyncFinishedListener {
        final List<BundleUpdateInfo> updateInfos = new ArrayList<>();
        final Map<Integer, IntegrationResponse> integrationResponses = new HashMap<>();
        boolean finished;

        @Override
        public void notifyUpdate(BundleUpdateInfo updateInfo) {
            updateInfos.add(updateInfo);
        }

        @Override
        public void deliverIntegrationResult(Integer cmdId, IntegrationResponse response) {
            // If the same command id arrives twice, only the last response is kept.
            integrationResponses.put(cmdId, response);
        }

        @Override
        public void recordLog(LogEntry entry) {
            Log.i("SyncMessage", entry.toString());
        }

        @Override
        public void onSyncFinished() {
            finished = true;
        }
    }
}
