/*
 * Stores the Matrix 2 of 5 enable flag and checksum mode in SettingsStore and mirrors each change
 * to NativeLib. Setters write the store and then call nativeLib.j. applySettings re-reads both
 * stored values and pushes them, the flag through l and the checksum through j.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class Matrix2Of5Config {

    private final NativeLib nativeLib;
    /**
     * These are stored and sent as ordinals 0 to 2, so the constant order must stay fixed.
     */
    public enum ChecksumMode {
        disable,
        enable,
        enableStripCheckCharacter
    }

    public Matrix2Of5Config() {
        nativeLib = NativeLib.m();
    }

    public ChecksumMode getChecksum(Context context) {
        int value = SettingsStore.getInt(context, "CDSDK_SYM_Matrix2Of5_Checksum", 0);
        // Both a missing key and an unknown stored value such as 3 map to disable.
        switch(value) {
            default: return ChecksumMode.disable;
            case 0:  return ChecksumMode.disable;
            case 1:  return ChecksumMode.enable;
            case 2:  return ChecksumMode.enableStripCheckCharacter;
        }
    }

    public boolean isEnabled(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_Matrix2Of5_Enable", 0) == 1;
    }

    public void applySettings(Context context) {
        nativeLib.l(147, isEnabled(context));
        nativeLib.j(516, getChecksum(context).ordinal());
    }

    public void setChecksum(Context context, ChecksumMode mode) {
        SettingsStore.putInt(context, "CDSDK_SYM_Matrix2Of5_Checksum", mode.ordinal());
        nativeLib.j(516, mode.ordinal());
    }

    public void reset(Context context) {
        setEnabled(context, false);
        setChecksum(context, ChecksumMode.disable);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_Matrix2Of5_Enable", enabled ? 1 : 0);
        nativeLib.j(147, enabled ? 1 : 0);
    }
}
