/*
 * Keeps the IATA 2 of 5 options (enable flag, minimum length and checksum mode) in SettingsStore
 * and mirrors them to the NativeLib instance fetched at construction. Each setter writes its key
 * first and then calls nativeLib.j with the same number applySettings uses for that value.
 * applySettings only re-sends what is already stored, for example after start-up, and reset goes
 * through the setters so both sides change together.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class Iata2Of5Config {

    private final NativeLib nativeLib;
    /**
     * The ordinal of each constant is what gets stored and sent, so reordering or inserting
     * constants changes the meaning of values already saved.
     */
    public enum ChecksumMode {
        disable,
        enable,
        enableStripCheckCharacter
    }

    public Iata2Of5Config() {
        nativeLib = NativeLib.m();
    }

    public ChecksumMode getChecksum(Context context) {
        // A missing key reads as 0 and maps to disable, but a stored value outside 0 to 2, such as
        // 5, takes the default branch and maps to enable.
        int value = SettingsStore.getInt(context, "CDSDK_SYM_Iata2Of5_Checksum", 0);
        switch(value) {
            default: return ChecksumMode.enable;
            case 0:  return ChecksumMode.disable;
            case 1:  return ChecksumMode.enable;
            case 2:  return ChecksumMode.enableStripCheckCharacter;
        }
    }

    public boolean isEnabled(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_Iata2Of5_Enable", 0) == 1;
    }

    public int getMinimumLength(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_Iata2Of5_MinimunLength", 1);
    }

    public void applySettings(Context context) {
        // The boolean goes through l, while the two int values go through j.
        nativeLib.l(163, isEnabled(context));
        nativeLib.j(510, getMinimumLength(context));
        nativeLib.j(515, getChecksum(context).ordinal());
    }

    public void setChecksum(Context context, ChecksumMode mode) {
        SettingsStore.putInt(context, "CDSDK_SYM_Iata2Of5_Checksum", mode.ordinal());
        nativeLib.j(515, mode.ordinal());
    }

    public void reset(Context context) {
        setEnabled(context, false);
        setMinimumLength(context, 1);
        setChecksum(context, ChecksumMode.disable);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_Iata2Of5_Enable", enabled ? 1 : 0);
        nativeLib.j(163, enabled ? 1 : 0);
    }

    public void setMinimumLength(Context context, int length) {
        SettingsStore.putInt(context, "CDSDK_SYM_Iata2Of5_MinimunLength", length);
        nativeLib.j(510, length);
    }
}
