/*
 * Stores seven EAN-8 flags in SettingsStore as 1 or 0 and mirrors each one to NativeLib under a
 * fixed id: 118 for enable, 259 for check digit stripping, 251 for conversion to EAN-13, and 281,
 * 285, 289 and 293 for the supplement options. Setters persist the flag and then pass 0 or 1 to
 * nativeLib.j under that id. pushToNative rereads all seven keys and passes the booleans to
 * nativeLib.l. Only a stored 1 reads as true, and unset keys read as 0.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class Ean8Config {

    private final NativeLib nativeLib = NativeLib.m();

    /**
     * The key spells EAN13 in capitals while the method name uses Ean13; the string must stay
     * exactly as written to find values already stored.
     */
    public boolean isConvertToEan13(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN8_ConvertToEAN13", 0) == 1;
    }

    public boolean isEnabled(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN8_Enable", 0) == 1;
    }

    public boolean isStripCheckDigit(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN8_StripCheckDigit", 0) == 1;
    }

    public boolean isSupplement2Digit(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN8_Supplement2Digit", 0) == 1;
    }

    public boolean isSupplement5Digit(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN8_Supplement5Digit", 0) == 1;
    }

    public boolean isSupplementAddSpace(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN8_SupplementAddSpace", 0) == 1;
    }

    public boolean isSupplementRequired(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_EAN8_SupplementRequired", 0) == 1;
    }

    /**
     * The call order here differs from that in resetDefaults, but each id matches the key its
     * setter writes; for example, 251 goes with ConvertToEAN13 both here and in setConvertToEan13.
     */
    public void pushToNative(Context ctx) {
        nativeLib.l(118, isEnabled(ctx));
        nativeLib.l(259, isStripCheckDigit(ctx));
        nativeLib.l(251, isConvertToEan13(ctx));
        nativeLib.l(281, isSupplement2Digit(ctx));
        nativeLib.l(285, isSupplement5Digit(ctx));
        nativeLib.l(289, isSupplementAddSpace(ctx));
        nativeLib.l(293, isSupplementRequired(ctx));
    }

    public void setConvertToEan13(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN8_ConvertToEAN13", enabled ? 1 : 0);
        nativeLib.j(251, enabled ? 1 : 0);
    }

    /**
     * Turns EAN-8 on and every other flag off, going through the setters so that both the store
     * and the native side take the defaults.
     */
    public void resetDefaults(Context ctx) {
        setEnabled(ctx, true);
        setStripCheckDigit(ctx, false);
        setConvertToEan13(ctx, false);
        setSupplement2Digit(ctx, false);
        setSupplement5Digit(ctx, false);
        setSupplementAddSpace(ctx, false);
        setSupplementRequired(ctx, false);
    }

    public void setEnabled(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN8_Enable", enabled ? 1 : 0);
        nativeLib.j(118, enabled ? 1 : 0);
    }

    public void setStripCheckDigit(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN8_StripCheckDigit", enabled ? 1 : 0);
        nativeLib.j(259, enabled ? 1 : 0);
    }

    public void setSupplement2Digit(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN8_Supplement2Digit", enabled ? 1 : 0);
        nativeLib.j(281, enabled ? 1 : 0);
    }

    public void setSupplement5Digit(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN8_Supplement5Digit", enabled ? 1 : 0);
        nativeLib.j(285, enabled ? 1 : 0);
    }

    public void setSupplementAddSpace(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN8_SupplementAddSpace", enabled ? 1 : 0);
        nativeLib.j(289, enabled ? 1 : 0);
    }

    public void setSupplementRequired(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_EAN8_SupplementRequired", enabled ? 1 : 0);
        nativeLib.j(293, enabled ? 1 : 0);
    }
}
