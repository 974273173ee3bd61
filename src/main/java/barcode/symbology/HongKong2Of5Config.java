/*
 * Persists the Hong Kong 2 of 5 enable flag and checksum mode in SettingsStore and mirrors them to
 * NativeLib under ids 152 and 518. The setters write the store and then call nativeLib.j, and
 * pushToNative rereads both values and resends them.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class HongKong2Of5Config {

    private final NativeLib nativeLib = NativeLib.m();

    /**
     * Saved by ordinal, so positions 0, 1 and 2 must match the cases in getChecksum.
     */
    public enum HongKong2Of5Checksum {
        disable,
        enable,
        enableStripCheckCharacter
    }

    public HongKong2Of5Checksum getChecksum(Context ctx) {
        // An unset key, or any value other than 1 or 2 (say 4), returns disable.
        switch (SettingsStore.getInt(ctx, "CDSDK_SYM_HongKong2Of5_Checksum", 0)) {
            case 1:
                return HongKong2Of5Checksum.enable;
            case 2:
                return HongKong2Of5Checksum.enableStripCheckCharacter;
            default:
                return HongKong2Of5Checksum.disable;
        }
    }

    public boolean isEnabled(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_HongKong2Of5_Enable", 0) == 1;
    }

    public void pushToNative(Context ctx) {
        nativeLib.l(152, isEnabled(ctx));
        nativeLib.j(518, getChecksum(ctx).ordinal());
    }

    public void setChecksum(Context ctx, HongKong2Of5Checksum checksum) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_HongKong2Of5_Checksum", checksum.ordinal());
        nativeLib.j(518, checksum.ordinal());
    }

    /**
     * Runs through the setters so the defaults are both stored and sent natively.
     */
    public void resetDefaults(Context ctx) {
        setEnabled(ctx, false);
        setChecksum(ctx, HongKong2Of5Checksum.disable);
    }

    public void setEnabled(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_HongKong2Of5_Enable", enabled ? 1 : 0);
        nativeLib.j(152, enabled ? 1 : 0);
    }
}
