/*
 * Keeps the Codabar decoding options in SettingsStore as integers and mirrors them into the shared
 * NativeLib instance under fixed numeric ids. Each setter stores the value and then passes the
 * same value to nativeLib.j under its id, so the store and the native side change together.
 * pushToNative instead reads all four stored options back and resends them in one pass, passing
 * the two flags through nativeLib.l and the length and checksum through nativeLib.j.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class CodabarConfig {

    /**
     * Obtained from NativeLib.m() when the config object is built; each id used below (114, 260,
     * 501, 202) is shared by pushToNative and the matching setter.
     */
    private final NativeLib nativeLib = NativeLib.m();

    public enum CodabarChecksum {
        disable,
        enable,
        enableStripCheckCharacter
    }

    /**
     * Any stored value other than 1 or 2, including an unset key (read as 0), yields disable; a
     * stored 5, for example, comes back as disable.
     */
    public CodabarChecksum getChecksum(Context ctx) {
        switch (SettingsStore.getInt(ctx, "CDSDK_SYM_Codabar_Checksum", 0)) {
            case 1:
                return CodabarChecksum.enable;
            case 2:
                return CodabarChecksum.enableStripCheckCharacter;
            default:
                return CodabarChecksum.disable;
        }
    }

    public boolean isEnabled(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Codabar_Enable", 0) == 1;
    }

    public int getMinimumLength(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Codabar_MinimunLength", 4);
    }

    public boolean isStripStartStopChar(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Codabar_StripStartStopChar", 0) == 1;
    }

    public void pushToNative(Context ctx) {
        nativeLib.l(114, isEnabled(ctx));
        nativeLib.l(260, isStripStartStopChar(ctx));
        nativeLib.j(501, getMinimumLength(ctx));
        nativeLib.j(202, getChecksum(ctx).ordinal());
    }

    /**
     * Stores the enum ordinal, so the declaration order disable, enable, enableStripCheckCharacter
     * must stay 0, 1, 2 to match the cases in getChecksum.
     */
    public void setChecksum(Context ctx, CodabarChecksum checksum) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Codabar_Checksum", checksum.ordinal());
        nativeLib.j(202, checksum.ordinal());
    }

    public void setEnabled(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Codabar_Enable", enabled ? 1 : 0);
        nativeLib.j(114, enabled ? 1 : 0);
    }

    /**
     * Goes through the setters so each default reaches both the store and the native side.
     */
    public void resetDefaults(Context ctx) {
        setEnabled(ctx, true);
        setMinimumLength(ctx, 4);
        setStripStartStopChar(ctx, false);
        setChecksum(ctx, CodabarChecksum.disable);
    }

    public void setMinimumLength(Context ctx, int length) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Codabar_MinimunLength", length);
        nativeLib.j(501, length);
    }

    public void setStripStartStopChar(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Codabar_StripStartStopChar", enabled ? 1 : 0);
        nativeLib.j(260, enabled ? 1 : 0);
    }
}
