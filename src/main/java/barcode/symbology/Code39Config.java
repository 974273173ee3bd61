/*
 * Keeps five Code 39 options in SettingsStore and mirrors each one to NativeLib under its own id
 * (111, 203, 261, 500, 200). Setters persist the value first and then call nativeLib.j with a 0/1,
 * a length or an enum ordinal. pushToNative rereads all five stored values and sends them in one
 * pass. It passes the enable and full ASCII flags through nativeLib.l and the rest as ints through
 * nativeLib.j.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class Code39Config {
    /**
     * Stored by ordinal, so the order disable, enable, enableStripCheckCharacter fixes the values
     * 0, 1 and 2 that getChecksum maps back.
     */
    public enum Code39Checksum {
        disable,
        enable,
        enableStripCheckCharacter
    }

    private final NativeLib nativeLib = NativeLib.m();

    public boolean isFullAscii(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Code39_FullASCII", 0) == 1;
    }

    public Code39Checksum getChecksum(Context ctx) {
        // Anything other than 1 or 2, such as an unset key or a stored 9, maps to disable.
        switch (SettingsStore.getInt(ctx, "CDSDK_SYM_Code39_Checksum", 0)) {
            case 1:
                return Code39Checksum.enable;
            case 2:
                return Code39Checksum.enableStripCheckCharacter;
            default:
                return Code39Checksum.disable;
        }
    }

    public boolean isEnabled(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Code39_Enable", 0) == 1;
    }

    public int getMinimumLength(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Code39_MinimumLength", 1);
    }

    /**
     * Unlike the other flags here, an unset key reads as 1, so this returns true until a value is
     * stored.
     */
    public boolean isStripStartStopChar(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Code39_StripStartStopChar", 1) == 1;
    }

    public void pushToNative(Context ctx) {
        nativeLib.l(111, isEnabled(ctx));
        nativeLib.l(203, isFullAscii(ctx));
        nativeLib.j(261, isStripStartStopChar(ctx) ? 1 : 0);
        nativeLib.j(500, getMinimumLength(ctx));
        nativeLib.j(200, getChecksum(ctx).ordinal());
    }

    public void setFullAscii(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code39_FullASCII", enabled ? 1 : 0);
        nativeLib.j(203, enabled ? 1 : 0);
    }

    public void setChecksum(Context ctx, Code39Checksum checksum) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code39_Checksum", checksum.ordinal());
        nativeLib.j(200, checksum.ordinal());
    }

    public void setEnabled(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code39_Enable", enabled ? 1 : 0);
        nativeLib.j(111, enabled ? 1 : 0);
    }

    /**
     * Uses the setters, so every default is both saved and sent to the native side.
     */
    public void resetDefaults(Context ctx) {
        setEnabled(ctx, false);
        setMinimumLength(ctx, 1);
        setFullAscii(ctx, false);
        setStripStartStopChar(ctx, false);
        setChecksum(ctx, Code39Checksum.disable);
    }

    public void setMinimumLength(Context ctx, int length) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code39_MinimumLength", length);
        nativeLib.j(500, length);
    }

    public void setStripStartStopChar(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code39_StripStartStopChar", enabled ? 1 : 0);
        nativeLib.j(261, enabled ? 1 : 0);
    }
}
