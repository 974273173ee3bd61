/*
 * Holds one ToneGenerator on the notification stream at volume 100 and frees it when release is
 * called.
 */
package com.ixlalix.operations.reactnative.nativeui.cortex;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class BeepPlayer {
    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);

    public void release() {
        toneGenerator.release();
    }
}
