/*
 * Drops repeated scans of the same value within a window taken from the session configuration.
 * elapsedRealtime keeps the window unaffected by clock changes.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import android.os.SystemClock;

/**
 * Same-symbol filter: a value equal to the last accepted one is a duplicate while the session's
 * timeout (sameSymbolTimeout, in ms) has not run out since it was accepted.
 */
public class SameSymbolFilter {
    private final ScannerConfiguration session;
    private String lastValue;
    private long lastTime;

    public SameSymbolFilter(ScannerConfiguration session) {
        this.session = session;
    }

    public boolean isDuplicate(String value) {
        long now = SystemClock.elapsedRealtime();
        // A duplicate does not refresh lastTime, so the window runs from the first acceptance.
        // With a 1000 ms timeout, X is accepted at 0, dropped at 600 and accepted again at 1000.
        if (value.equals(lastValue) && now - lastTime < session.getTimeout()) {
            return true;
        }
        lastValue = value;
        lastTime = now;
        return false;
    }

    public void reset() {
        // Clearing lastValue lets the next value through, whatever the time.
        lastValue = null;
    }
}
