/*
 * Holds optional per-sync limits and timeouts. Each getter returns its field as stored, which is
 * null when the value was absent.
 */
package app.sync;

import app.model.CleanupScope;

/**
 * Per-call sync settings, read from the JSON that JS passes; an absent value falls back to the
 * stored default.
 */
public class SyncOptions {
    /** Milliseconds. */
    private Integer syncConnectTimeout;
    /** Milliseconds. */
    private Integer syncReadTimeout;
    /** Seconds the server may take for the sync, sent in the start frame. */
    private Integer syncTimeout;
    private Integer maxNumQueueEntryUploads;
    private Integer maxNumLogMessageUploads;
    private CleanupScope scope;

    public Integer getConnectTimeout() { return syncConnectTimeout; }

    public Integer getReadTimeout() { return syncReadTimeout; }

    /**
     * Returns syncTimeout, which is in seconds, unlike the two millisecond timeouts above.
     */
    public Integer getConnectionTimeoutSeconds() { return syncTimeout; }

    public Integer getMaxNumQueueEntryUploads() { return maxNumQueueEntryUploads; }

    /**
     * Returns the log message upload cap held in maxNumLogMessageUploads.
     */
    public Integer getMaxErrors() { return maxNumLogMessageUploads; }

    public CleanupScope getScope() { return scope; }
}
