/*
 * Adds an end-of-sync call that SyncService needs before it counts a sync as successful.
 */
package syncapi;

public interface SyncFinishedListener extends SyncSink {
    void onSyncFinished();
}
