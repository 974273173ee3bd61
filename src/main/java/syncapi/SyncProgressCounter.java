/*
 * A listener whose event methods each increment one int counter. flush logs all the counters on
 * one line and then zeros them, so each log line covers only the events since the previous flush.
 */
package syncapi;

import android.util.Log;

import app.events.SyncProgressListener;

/**
 * Counts what a sync has sent and applied; flush logs the counts gathered since the last flush.
 */
public class SyncProgressCounter implements SyncProgressListener {
    private int blobsUploaded, errorsUploaded, integrationCallsUploaded, queueEntriesUploaded;
    private int blobsReceived, bundlesAdded, entriesAdded, entriesRemoved, integrationResultsReceived;

    @Override public void onBlobUploaded() { blobsUploaded++; }

    @Override public void onErrorUploaded() { errorsUploaded++; }

    @Override public void onIntegrationCallUploaded() { integrationCallsUploaded++; }

    @Override public void onQueueEntryUploaded() { queueEntriesUploaded++; }

    @Override public void onBlobReceived() { blobsReceived++; }

    @Override public void onBundleAdded() { bundlesAdded++; }

    @Override public void onEntryAdded() { entriesAdded++; }

    @Override public void onEntryRemoved() { entriesRemoved++; }

    @Override public void onIntegrationResultReceived() { integrationResultsReceived++; }

    /**
     * For example, three onEntryAdded calls and one onBlobUploaded followed by flush log uploaded
     * blobs=1 and entries added=3. A second flush straight afterwards logs all zeros.
     */
    public void flush() {
        Log.i("SyncProgress", "uploaded blobs=" + blobsUploaded + " errors=" + errorsUploaded + " integrationCalls=" + integrationCallsUploaded
                + " queueEntries=" + queueEntriesUploaded + "; received blobs=" + blobsReceived + " bundles=" + bundlesAdded
                + " entries added=" + entriesAdded + " removed=" + entriesRemoved + " integrationResults=" + integrationResultsReceived);
        // The chained assignments reset every counter. A counter left out here would keep growing
        // across flushes.
        blobsUploaded = errorsUploaded = integrationCallsUploaded = queueEntriesUploaded = 0;
        blobsReceived = bundlesAdded = entriesAdded = entriesRemoved = integrationResultsReceived = 0;
    }
}
