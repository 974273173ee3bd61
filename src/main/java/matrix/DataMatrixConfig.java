/*
 * Keeps Data Matrix options in SettingsStore and passes each change to NativeLib. Each setter
 * stores 1 or 0, or the mode ordinal, and sends it to j under its id. applySavedSettings replays
 * enable, polarity and rectangular decoding from storage, passing the flags to l as booleans. With
 * nothing stored, both flags read as 0 and polarity as either.
 */
package matrix;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

/**
 * Enable flag (101), polarity mode (209) and rectangular decoding (225), stored in SettingsStore
 * and sent to NativeLib. The square flag has no native id and is only stored.
 */
public class DataMatrixConfig {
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
        nativeLib.l(101, SettingsStore.getInt(context, "CDSDK_SYM_DataMatrix_Enable", 0) == 1);
        nativeLib.j(209, SettingsStore.getInt(context, "CDSDK_SYM_DataMatrix_Polarity", Mode.either.ordinal()));
        nativeLib.l(225, SettingsStore.getInt(context, "CDSDK_SYM_DataMatrix_RectDecoding", 0) == 1);
    }

    /**
     * Turns every option on with polarity either, unlike the off state read when nothing is
     * stored.
     */
    public void applyDefaultSettings(Context context) {
        setEnabled(context, true);
        setMode(context, Mode.either);
        setRectangularEnabled(context, true);
        setSquareEnabled(context, true);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_DataMatrix_Enable", enabled ? 1 : 0);
        nativeLib.j(101, enabled ? 1 : 0);
    }

    public void setMode(Context context, Mode mode) {
        SettingsStore.putInt(context, "CDSDK_SYM_DataMatrix_Polarity", mode.ordinal());
        nativeLib.j(209, mode.ordinal());
    }

    public void setRectangularEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_DataMatrix_RectDecoding", enabled ? 1 : 0);
        nativeLib.j(225, enabled ? 1 : 0);
    }

    /**
     * Only stored; applySavedSettings never reads this key back.
     */
    public void setSquareEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_DataMatrix_SquareDecoding", enabled ? 1 : 0);
    }
}
