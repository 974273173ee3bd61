/*
 * Persists the Code 11 options (enabled flag, checksum stripping and checksum mode) in
 * SettingsStore and mirrors them to NativeLib under ids 140, 249 and 239. Each setter writes the
 * store first and then calls nativeLib.j with a 0/1 or an ordinal value. pushToNative rereads all
 * three stored values and resends them.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class Code11Config {

    private final NativeLib nativeLib = NativeLib.m();

    public enum Code11Checksum {
        disable,
        digit1,
        digit2
    }

    /**
     * An unset key reads as 0 and unknown values fall through to the default, so a stored 3 gives
     * disable.
     */
    public Code11Checksum getChecksum(Context ctx) {
        switch (SettingsStore.getInt(ctx, "CDSDK_SYM_Code11_Checksum", 0)) {
            case 1:
                return Code11Checksum.digit1;
            case 2:
                return Code11Checksum.digit2;
            default:
                return Code11Checksum.disable;
        }
    }

    public boolean isEnabled(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Code11_Enable", 0) == 1;
    }

    public boolean isStripChecksum(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Code11_StripChecksum", 0) == 1;
    }

    public void pushToNative(Context ctx) {
        nativeLib.l(140, isEnabled(ctx));
        nativeLib.l(249, isStripChecksum(ctx));
        nativeLib.j(239, getChecksum(ctx).ordinal());
    }

    /**
     * The persisted int is the ordinal, so disable, digit1 and digit2 must keep positions 0, 1 and
     * 2 to round-trip through getChecksum.
     */
    public void setChecksum(Context ctx, Code11Checksum checksum) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code11_Checksum", checksum.ordinal());
        nativeLib.j(239, checksum.ordinal());
    }

    public void setEnabled(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code11_Enable", enabled ? 1 : 0);
        nativeLib.j(140, enabled ? 1 : 0);
    }

    /**
     * Resets through the setters, so the defaults are both stored and sent natively.
     */
    public void resetDefaults(Context ctx) {
        setEnabled(ctx, false);
        setStripChecksum(ctx, false);
        setChecksum(ctx, Code11Checksum.disable);
    }

    public void setStripChecksum(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code11_StripChecksum", enabled ? 1 : 0);
        nativeLib.j(249, enabled ? 1 : 0);
    }
}
