/*
 * Holds the MSI Plessey options (enable, strip checksum, minimum length and checksum mode) in
 * SettingsStore and mirrors them to NativeLib. Each setter writes its key and then calls
 * nativeLib.j with the number applySettings uses for the same value. applySettings reads all four
 * back, sending the two flags through l and the two ints through j. reset calls the setters, so
 * both the store and the native side end up disabled, with length 1, no strip and checksum
 * disable.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class MsiPlesseyConfig {

    private final NativeLib nativeLib;
    /**
     * Ordinals 0 to 3 are the stored and sent values, with mod10_10 at 2 and mod11_10 at 3, so the
     * order must not change.
     */
    public enum ChecksumMode {
        disable,
        mod10,
        mod10_10,
        mod11_10
    }

    public MsiPlesseyConfig() {
        nativeLib = NativeLib.m();
    }

    public ChecksumMode getChecksum(Context context) {
        int value = SettingsStore.getInt(context, "CDSDK_SYM_MSIPlessey_Checksum", 0);
        // A missing key or an out-of-range value such as 4 falls back to disable.
        switch(value) {
            default: return ChecksumMode.disable;
            case 0:  return ChecksumMode.disable;
            case 1:  return ChecksumMode.mod10;
            case 2:  return ChecksumMode.mod10_10;
            case 3:  return ChecksumMode.mod11_10;
        }
    }

    public boolean isEnabled(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_MSIPlessey_Enable", 0) == 1;
    }

    public int getMinimumLength(Context context) {
        // The default of 1 applies only while the key is absent.
        return SettingsStore.getInt(context, "CDSDK_SYM_MSIPlessey_MinimumLength", 1);
    }

    public boolean isStripChecksum(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_MSIPlessey_StripChecksum", 0) == 1;
    }

    public void applySettings(Context context) {
        nativeLib.l(143, isEnabled(context));
        nativeLib.l(242, isStripChecksum(context));
        nativeLib.j(511, getMinimumLength(context));
        nativeLib.j(241, getChecksum(context).ordinal());
    }

    public void setChecksum(Context context, ChecksumMode mode) {
        SettingsStore.putInt(context, "CDSDK_SYM_MSIPlessey_Checksum", mode.ordinal());
        nativeLib.j(241, mode.ordinal());
    }

    public void reset(Context context) {
        setEnabled(context, false);
        setMinimumLength(context, 1);
        setStripChecksum(context, false);
        setChecksum(context, ChecksumMode.disable);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_MSIPlessey_Enable", enabled ? 1 : 0);
        nativeLib.j(143, enabled ? 1 : 0);
    }

    public void setMinimumLength(Context context, int length) {
        SettingsStore.putInt(context, "CDSDK_SYM_MSIPlessey_MinimumLength", length);
        nativeLib.j(511, length);
    }

    public void setStripChecksum(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_MSIPlessey_StripChecksum", enabled ? 1 : 0);
        nativeLib.j(242, enabled ? 1 : 0);
    }
}
