/*
 * Keeps Grid Matrix options in SettingsStore and passes each change to NativeLib through j.
 * applySavedSettings replays enable, polarity and mirror decoding, sending the flags to l as
 * booleans. With nothing stored, everything reads as off with polarity either, matching
 * applyDefaultSettings.
 */
package matrix;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

/**
 * Enable flag (130), polarity mode (214) and mirror decoding (222), stored in SettingsStore and
 * sent to NativeLib.
 */
public class GridMatrixConfig {
    /**
     * Stored and sent by ordinal.
     */
    public enum Mode {
        /**
         * The ordinals are normal 0, inverted 1 and either 2, so reordering the constants changes
         * what stored values mean.
         */
        normal,
        inverted,
        either
    }

    private final NativeLib nativeLib = NativeLib.m();

    public void applySavedSettings(Context context) {
        nativeLib.l(130, SettingsStore.getInt(context, "CDSDK_SYM_GridMatrix_Enable", 0) == 1);
        nativeLib.j(214, SettingsStore.getInt(context, "CDSDK_SYM_GridMatrix_Polarity", Mode.either.ordinal()));
        nativeLib.l(222, SettingsStore.getInt(context, "CDSDK_SYM_GridMatrix_MirrorDecoding", 0) == 1);
    }

    public void applyDefaultSettings(Context context) {
        setEnabled(context, false);
        setMode(context, Mode.either);
        setRotated(context, false);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_GridMatrix_Enable", enabled ? 1 : 0);
        nativeLib.j(130, enabled ? 1 : 0);
    }

    public void setMode(Context context, Mode mode) {
        SettingsStore.putInt(context, "CDSDK_SYM_GridMatrix_Polarity", mode.ordinal());
        nativeLib.j(214, mode.ordinal());
    }

    /**
     * Writes the MirrorDecoding key and native id 222, so applySavedSettings replays this value as
     * mirror decoding.
     */
    public void setRotated(Context context, boolean rotated) {
        SettingsStore.putInt(context, "CDSDK_SYM_GridMatrix_MirrorDecoding", rotated ? 1 : 0);
        nativeLib.j(222, rotated ? 1 : 0);
    }
}
