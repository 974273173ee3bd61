/*
 * Stores six EAN-13 flags in SettingsStore as 1 or 0 and mirrors each one to NativeLib under a
 * fixed id: 117 for enable, 258 for check digit stripping, and 280, 284, 288 and 292 for the
 * supplement options. Each setter writes the store and then passes 0 or 1 to nativeLib.j.
 * pushToNative rereads all six keys and passes the booleans through nativeLib.l. A reader returns
 * true only for a stored 1, and an unset key reads as 0.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class Ean13Config {

    private final NativeLib nativeLib = NativeLib.m();

    public boolean isEnabled(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN13_Enable", 0) == 1;
    }

    public boolean isStripCheckDigit(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN13_StripCheckDigit", 0) == 1;
    }

    public boolean isSupplement2Digit(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN13_Supplement2Digit", 0) == 1;
    }

    public boolean isSupplement5Digit(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN13_Supplement5Digit", 0) == 1;
    }

    public boolean isSupplementAddSpace(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN13_SupplementAddSpace", 0) == 1;
    }

    public boolean isSupplementRequired(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN13_SupplementRequired", 0) == 1;
    }

    /**
     * Resends every stored flag in a fixed order, so one call brings the native side in line with
     * whatever the store holds.
     */
    public void pushToNative(Context ctx) {
        nativeLib.l(117, isEnabled(ctx));
        nativeLib.l(258, isStripCheckDigit(ctx));
        nativeLib.l(280, isSupplement2Digit(ctx));
        nativeLib.l(284, isSupplement5Digit(ctx));
        nativeLib.l(288, isSupplementAddSpace(ctx));
        nativeLib.l(292, isSupplementRequired(ctx));
    }

    /**
     * Enables the symbology and clears the five option flags, each through its setter so that the
     * store and the native side both change.
     */
    public void resetDefaults(Context ctx) {
        setEnabled(ctx, true);
        setStripCheckDigit(ctx, false);
        setSupplement2Digit(ctx, false);
        setSupplement5Digit(ctx, false);
        setSupplementAddSpace(ctx, false);
        setSupplementRequired(ctx, false);
    }

    public void setEnabled(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN13_Enable", enabled ? 1 : 0);
        nativeLib.j(117, enabled ? 1 : 0);
    }

    public void setStripCheckDigit(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN13_StripCheckDigit", enabled ? 1 : 0);
        nativeLib.j(258, enabled ? 1 : 0);
    }

    public void setSupplement2Digit(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN13_Supplement2Digit", enabled ? 1 : 0);
        nativeLib.j(280, enabled ? 1 : 0);
    }

    public void setSupplement5Digit(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN13_Supplement5Digit", enabled ? 1 : 0);
        nativeLib.j(284, enabled ? 1 : 0);
    }

    public void setSupplementAddSpace(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN13_SupplementAddSpace", enabled ? 1 : 0);
        nativeLib.j(288, enabled ? 1 : 0);
    }

    public void setSupplementRequired(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN13_SupplementRequired", enabled ? 1 : 0);
        nativeLib.j(292, enabled ? 1 : 0);
    }
}
