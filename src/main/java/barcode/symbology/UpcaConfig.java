/*
 * Persists eight UPC-A options as 0 or 1 ints in SettingsStore and mirrors them to NativeLib. Each
 * setter writes its key and then calls nativeLib.j with the number applySettings uses for the same
 * option, so the store and the native side agree after any single setter call. applySettings reads
 * all eight back and sends them through l, which pushes stored values without changing them. reset
 * goes through the setters, leaving decoding enabled and every other option off.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class UpcaConfig {

    private final NativeLib nativeLib;

    /**
     * The NativeLib instance is fetched once here and shared by every setter and applySettings.
     */
    public UpcaConfig() { nativeLib = NativeLib.m(); }

    /**
     * Every getter compares the stored int with 1, so any other stored value, such as 2, reads as
     * false.
     */
    public boolean isConvertToEan13(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCA_ConvertToEAN13", 0) == 1;
    }

    public boolean isStripCheckDigit(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCA_StripCheckDigit", 0) == 1;
    }

    public boolean isStripUpcaSysNumberDigit(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCA_StripUPCASysNumberDigit", 0) == 1;
    }

    public boolean isSupplement2Digit(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCA_Supplement2Digit", 0) == 1;
    }

    public boolean isSupplement5Digit(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCA_Supplement5Digit", 0) == 1;
    }

    public boolean isSupplementAddSpace(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCA_SupplementAddSpace", 0) == 1;
    }

    public boolean isSupplementRequired(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCA_SupplementRequired", 0) == 1;
    }

    /**
     * The absent-key default is 0, so this reads false until setEnabled or reset has run, even
     * though reset turns the flag on.
     */
    public boolean isEnabled(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCA_Enable", 0) == 1;
    }

    /**
     * Each value is read from SettingsStore afresh; the class caches nothing, so whatever is
     * stored at call time is what gets sent.
     */
    public void applySettings(Context context) {
        nativeLib.l(115, isEnabled(context));
        nativeLib.l(250, isConvertToEan13(context));
        nativeLib.l(254, isStripUpcaSysNumberDigit(context));
        nativeLib.l(256, isStripCheckDigit(context));
        nativeLib.l(278, isSupplement2Digit(context));
        nativeLib.l(282, isSupplement5Digit(context));
        nativeLib.l(286, isSupplementAddSpace(context));
        nativeLib.l(290, isSupplementRequired(context));
    }

    public void setConvertToEan13(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCA_ConvertToEAN13", enabled ? 1 : 0);
        nativeLib.j(250, enabled ? 1 : 0);
    }

    /**
     * Each setter both stores and sends, so no applySettings call is needed afterwards. Enable is
     * the only option turned on.
     */
    public void reset(Context context) {
        setEnabled(context, true);
        setConvertToEan13(context, false);
        setStripUpcaSysNumberDigit(context, false);
        setStripCheckDigit(context, false);
        setSupplement2Digit(context, false);
        setSupplement5Digit(context, false);
        setSupplementAddSpace(context, false);
        setSupplementRequired(context, false);
    }

    /**
     * The check-digit flag is sent with 256 and the system-number flag with 254; applySettings
     * uses the same pairing.
     */
    public void setStripCheckDigit(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCA_StripCheckDigit", enabled ? 1 : 0);
        nativeLib.j(256, enabled ? 1 : 0);
    }

    public void setStripUpcaSysNumberDigit(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCA_StripUPCASysNumberDigit", enabled ? 1 : 0);
        nativeLib.j(254, enabled ? 1 : 0);
    }

    /**
     * The 2-digit and 5-digit supplement flags are stored and sent independently, so both can be
     * on at the same time.
     */
    public void setSupplement2Digit(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCA_Supplement2Digit", enabled ? 1 : 0);
        nativeLib.j(278, enabled ? 1 : 0);
    }

    public void setSupplement5Digit(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCA_Supplement5Digit", enabled ? 1 : 0);
        nativeLib.j(282, enabled ? 1 : 0);
    }

    public void setSupplementAddSpace(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCA_SupplementAddSpace", enabled ? 1 : 0);
        nativeLib.j(286, enabled ? 1 : 0);
    }

    /**
     * As with each setter here, the store is written before nativeLib, so a failure in the native
     * call leaves the new value already saved.
     */
    public void setSupplementRequired(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCA_SupplementRequired", enabled ? 1 : 0);
        nativeLib.j(290, enabled ? 1 : 0);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCA_Enable", enabled ? 1 : 0);
        nativeLib.j(115, enabled ? 1 : 0);
    }
}
