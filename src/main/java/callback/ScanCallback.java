/*
 * Receives scan outcomes: decoded results, integer error codes and optional progress counts, which
 * implementers may ignore.
 */
package callback;

import decoder.DecodeResult;

/**
 * Receives the scanner's decode results.
 */
public interface ScanCallback {

    void onResults(DecodeResult[] decodeResults);

    void onError(int error);

    /**
     * Number of distinct codes collected so far in multi-read mode.
     */
    default void onProgress(int count) {
    }
}
