/*
 * Callback with one parameterless method per kind of item a sync cycle uploads or receives, so
 * implementations can count events but cannot inspect the items.
 */
package app.events;

/**
 * Told of each item a sync cycle sends or applies.
 */
public interface SyncProgressListener {
    void onBlobUploaded();

    void onErrorUploaded();

    void onIntegrationCallUploaded();

    void onQueueEntryUploaded();

    void onBlobReceived();

    void onBundleAdded();

    void onEntryAdded();

    void onEntryRemoved();

    void onIntegrationResultReceived();
}
