/*
 * Keeps Aztec options in SettingsStore and passes each change to NativeLib. Every setter writes
 * the stored int and then sends the same value to j under its id. applySavedSettings replays what
 * is stored: enable and mirror go to l as booleans and polarity to j as an int. With nothing
 * stored, both flags read as off and polarity as either.
 */
package matrix;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

/**
 * Enable flag (103), polarity mode (211) and mirror decoding (219), stored in SettingsStore and
 * sent to NativeLib.
 */
public class AztecConfig {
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
        nativeLib.l(103, SettingsStore.getInt(context, "CDSDK_SYM_Aztec_Enable", 0) == 1);
        nativeLib.j(211, SettingsStore.getInt(context, "CDSDK_SYM_Aztec_Polarity", Mode.either.ordinal()));
        nativeLib.l(219, SettingsStore.getInt(context, "CDSDK_SYM_Aztec_MirrorDecoding", 0) == 1);
    }

    public void applyDefaultSettings(Context context) {
        setEnabled(context, true);
        setMode(context, Mode.either);
        setInverted(context, false);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_Aztec_Enable", enabled ? 1 : 0);
        nativeLib.j(103, enabled ? 1 : 0);
    }

    public void setMode(Context context, Mode mode) {
        SettingsStore.putInt(context, "CDSDK_SYM_Aztec_Polarity", mode.ordinal());
        nativeLib.j(211, mode.ordinal());
    }

    /**
     * Writes the MirrorDecoding key and native id 219.
     */
    public void setInverted(Context context, boolean inverted) {
        SettingsStore.putInt(context, "CDSDK_SYM_Aztec_MirrorDecoding", inverted ? 1 : 0);
        nativeLib.j(219, inverted ? 1 : 0);
    }
}
