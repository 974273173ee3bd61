/*
 * Runs a sync session against a server. Each cycle sends the request through SyncRequestProcessor,
 * then feeds responses to SyncResponseHandler until it reports end of sync, flushing progress
 * counts along the way. Cycles repeat while queued changes remain or the last handler reports a
 * new trigger. A failed cycle rolls back store transactions, and an I/O failure may switch to the
 * next host. In every case the finally block tries to commit the user transaction and the
 * timestamps, and closes the connection.
 */
package sync;

import util.FeatureFlags;
import util.StringUtils;

import java.io.IOException;
import java.util.Set;

import app.db.StoreException;
import app.db.StoreManager;
import app.db.QueueStore;

import app.model.LogRecord;

import xb.QueueEntryFilter;
import app.sync.SyncOptions;
import xb.SyncPlan;
import syncapi.SyncFinishedListener;
import syncapi.SyncProgressCounter;
import syncapi.SyncException;

import app.sync3.SyncResponseHandler;
import app.sync.SyncRequestProcessor;
import logging.SyncLogger;
import connection.SyncConnection;
import app.settings.DeviceInfoProvider;
import app.cloud.CloudManager;

public class SyncManager {

    private final CloudManager app;
    private final StoreManager storage;
    private final String logTag = SyncManager.class.getSimpleName();
    private final DeviceInfoProvider config;
    private final SyncPlan request;
    private final SyncFinishedListener callback;

    /**
     * Replaced on every cycle; startSync reads responseHandler to decide whether another cycle
     * runs.
     */
    private SyncRequestProcessor requestProcessor;
    private SyncResponseHandler responseHandler;

    private SyncProgressCounter progressCounter;
    private int flushIntervalMs;
    private SyncOptions syncSettings;
    private final SyncConnection connection;
    private Set<Integer> appIds;
    /**
     * Unboxed inside runSyncCycle, so startSync must set it before any cycle runs.
     */
    private Long lastFlushTime;
    /**
     * Counts responses across every cycle of this instance.
     */
    private int responseCount = 0;
    /**
     * Reset by startSync, so the first cycle of each call sees 1 and is flagged as first to the
     * request processor.
     */
    private int cycleNumber = 0;
    private final Integer maxRetries;

    public SyncManager(CloudManager app, SyncPlan request, SyncFinishedListener callback) {
        this.app = app;
        this.maxRetries = app.getMaxRetries();
        this.storage = app.getCloudSettings();
        this.config = app.getLoginState();
        this.request = request;
        this.callback = callback;
        this.progressCounter = new SyncProgressCounter();
        // 0 disables the periodic flushing of the progress counts.
        this.flushIntervalMs = FeatureFlags.getInt("0", 0);
        this.syncSettings = request.getOptions();
        // These ids are passed to each request processor and used to count queued entries when
        // push has no filters.
        this.appIds = app.filterApplicationIds(syncSettings, null);

        String.format("SyncApplicationIds: %s", appIds);

        // Per-request options win over login defaults one by one: a null read timeout in the
        // options takes the config value, while a set connect timeout is still used.
        Integer connectTimeout = syncSettings != null && syncSettings.getConnectTimeout() != null ? syncSettings.getConnectTimeout() : config.getConnectTimeout();
        Integer readTimeout = syncSettings != null && syncSettings.getReadTimeout() != null ? syncSettings.getReadTimeout() : config.getReadTimeout();
        this.connection = new SyncConnection.Builder(request.getServerUrl(), app.getActiveUser().getToken(), (byte) 1)
                .setConnectTimeout(connectTimeout)
                .setReadTimeout(readTimeout)
                .build();
    }

    /**
     * Deletes the error-log entries keyed by the processor's last error. It is called once the
     * second response arrives, and store failures are ignored.
     */
    private void reportPendingError() {
        try {
            LogRecord pendingError = requestProcessor.getLastError();
            if (pendingError != null) {
                storage.getErrorLogStore().deleteErrors(pendingError.getKey());
            }
        } catch (StoreException ignore) {
        }
    }

    private boolean hasPendingChanges() throws StoreException {
        if (!request.isPushEnabled()) { return false; }

        QueueStore queueAccess = app.getCloudSettings().getQueueStore();
        // Are there pending changes?
        if(request.getPushConfig().getFilters() != null) {
            for(QueueEntryFilter row : request.getPushConfig().getFilters()) {
                if(queueAccess.countEntries(row.getApplicationId(),
                        row.getQueueName(),
                        row.getThingId(),
                        row.getEntryKey(),
                        row.getPartitionKey(),
                        row.getType()) > 0) {
                    return true;
                }
            }
        } else {
            if(queueAccess.countByApplicationIds(appIds) > 0) {
                return true;
            }
        }
        return false;
    }

    private void runSyncCycle() throws SyncException {
        Long timeCounter = System.currentTimeMillis();
        try {
            cycleNumber++;
            String.format("SyncCycle %s", cycleNumber);

            connection.openConnection();
            SyncLogger logger = new SyncLogger(connection);

            requestProcessor = new SyncRequestProcessor(app, request, connection, logger, progressCounter, cycleNumber == 1, appIds);
            requestProcessor.performSync();
            // The request must be finished before the response side is opened on the same
            // connection.
            connection.finishRequest();

            connection.openResponse();
            responseHandler = new SyncResponseHandler(app, connection, logger, callback, progressCounter);

            do {
                responseHandler.handleResponse();
                // responseCount is never reset, so this runs only once per manager, after the second
                // response.
                if (responseCount++ == 1) { reportPendingError(); }
                // Checked on every fifth response. A lastFlushTime of 0 flushes at once; afterwards
                // a flush happens only if more than flushIntervalMs has passed. For example, with 2000
                // ms, response 10 flushes only if the response-5 flush was over 2 s earlier.
                if (flushIntervalMs > 0 && responseCount % 5 == 0) {
                    if(lastFlushTime > 0) {
                        if(System.currentTimeMillis() - lastFlushTime > flushIntervalMs) {
                            lastFlushTime = System.currentTimeMillis();
                            progressCounter.flush();
                        }
                    } else {
                        lastFlushTime = System.currentTimeMillis();
                        progressCounter.flush();
                    }
                }
            } while(!responseHandler.isEndOfSync());

            // A final flush at the end of each cycle, whatever the interval.
            if(flushIntervalMs > 0) {
                progressCounter.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Each rollback has its own try, so a failure in the first still lets the second
                // run.
                storage.rollbackCommonTransaction();
            } catch (StoreException ignore) {
            }
            try {
                storage.rollbackUserTransaction();
                if(responseHandler != null){
                    // Cleared before the finally block calls commitTimestamps.
                    responseHandler.clearPendingTimestamps();
                }
            } catch (StoreException ignore) {}

            // A non-empty server error body is thrown as SyncException at once, which skips the
            // host switch. Only an empty body, or a failed read of it, leads to switchToNextHost.
            if (e instanceof IOException) {
                try {
                    String errorMessage = connection.readErrorStream();
                    if (!StringUtils.isEmpty(errorMessage)) {
                        throw new SyncException(errorMessage);
                    }
                } catch (IOException readError) {
                    String.format("error in reading error stream: %s", readError.getMessage());
                }
                CloudManager.getInstance().switchToNextHost();
            }

            String.format("SyncException: %s", e.getMessage());
            // Any other failure, and an IOException that reaches here, is wrapped with its cause.
            throw new SyncException(e);
        } finally {
            try {
                // Runs after a rollback as well as after success.
                storage.commitUserTransaction();
            } catch (StoreException ignore) {
            }
            if(connection != null) {
                connection.close();
            }
            try {
                if(responseHandler != null) {
                    responseHandler.commitTimestamps();
                }
            } catch (StoreException e) {
                // A throw from finally replaces any exception already leaving the catch block.
                throw new SyncException(e.getMessage());
            }


            String.format("Sync (cycle %d) time: %s ms.", cycleNumber, System.currentTimeMillis() - timeCounter);
        }
    }

    /**
     * Aborting the connection is the only cancel step; an I/O failure while aborting is reported
     * as SyncException.
     */
    public void cancel() throws SyncException {
        try {
            if(connection != null) {
                connection.abort();
            }
        } catch (IOException e) {
            throw new SyncException("Cancel Sync failed (" + e.getMessage() + ").");
        }
    }


    /**
     * responseHandler survives between calls, so only the first startSync on this instance is sure to
     * run a cycle.
     */
    public void startSync() throws SyncException {
        Long timeCounter = System.currentTimeMillis();
        Long endTime;

        try {
            cycleNumber = 0;
            // A zero here makes the first fifth-response check in a cycle flush at once.
            lastFlushTime = 0L;
            // check if we have pending changes
            if (request.isPushEnabled() && request.getPushConfig().isRepeatWhilePending()) {
                do {
                    if (hasPendingChanges()) {
                        runSyncCycle();
                    } else if(responseHandler == null || responseHandler.isSyncTriggered()) {
                        runSyncCycle();
                    } else {
                        break;
                    }
                } while(true);
            } else {
                do {
                    if(responseHandler == null || responseHandler.isSyncTriggered()) {
                        runSyncCycle();
                    } else {
                        break;
                    }
                } while (true);
            }
            endTime = System.currentTimeMillis();
            // Reached only when the loop ends normally; a StoreException from the pending check
            // becomes SyncException instead.
            callback.onSyncFinished();
        } catch (StoreException e) {
            throw new SyncException(e.getMessage());
        }

        String.format("Sync time: %s ms.", endTime - timeCounter);
    }


}
