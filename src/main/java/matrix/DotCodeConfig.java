/*
 * Keeps DotCode options in SettingsStore and passes enable and polarity to NativeLib through j
 * when they are set. applySavedSettings replays them, sending the enable flag to l as a boolean.
 * With nothing stored, DotCode reads as disabled with polarity either, the same as
 * applyDefaultSettings.
 */
package matrix;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

/**
 * Enable flag (133) and polarity mode (215), stored in SettingsStore and sent to NativeLib. The
 * stacked flag has no native id and is only stored.
 */
public class DotCodeConfig {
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
        nativeLib.l(133, SettingsStore.getInt(context, "CDSDK_SYM_DotCode_Enable", 0) == 1);
        nativeLib.j(215, SettingsStore.getInt(context, "CDSDK_SYM_DotCode_Polarity", Mode.either.ordinal()));
    }

    public void applyDefaultSettings(Context context) {
        setEnabled(context, false);
        setStackedEnabled(context, false);
        setMode(context, Mode.either);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_DotCode_Enable", enabled ? 1 : 0);
        nativeLib.j(133, enabled ? 1 : 0);
    }

    /**
     * Only stored; applySavedSettings never reads this key back.
     */
    public void setStackedEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_DotCode_StackedDecoding", enabled ? 1 : 0);
    }

    public void setMode(Context context, Mode mode) {
        SettingsStore.putInt(context, "CDSDK_SYM_DotCode_Polarity", mode.ordinal());
        nativeLib.j(215, mode.ordinal());
    }
}
