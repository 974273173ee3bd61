/*
 * Persists nine UPC-E options as 0 or 1 ints in SettingsStore and mirrors them to NativeLib. Each
 * setter writes its key and then calls nativeLib.j with the number applySettings uses for the same
 * option, so the store and the native side agree after any single setter call. applySettings reads
 * all nine back and sends them through l, which pushes stored values without changing them. reset
 * goes through the setters, leaving decoding enabled and the other eight options off.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class UpceConfig {

    private final NativeLib nativeLib;

    /**
     * The NativeLib instance is fetched once here and shared by every setter and applySettings.
     */
    public UpceConfig() {
        nativeLib = NativeLib.m();
    }

    /**
     * Every getter compares the stored int with 1, so any other stored value, such as 2, reads as
     * false, and an absent key reads as false.
     */
    public boolean isExpansion(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCE_Expansion", 0) == 1;
    }

    public boolean isNumberSystem1(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCE_NumberSystem1", 0) == 1;
    }

    public boolean isStripCheckDigit(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCE_StripCheckDigit", 0) == 1;
    }

    public boolean isStripUpceSysNumberDigit(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCE_StripUPCESysNumberDigit", 0) == 1;
    }

    public boolean isSupplement2Digit(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCE_Supplement2Digit", 0) == 1;
    }

    public boolean isSupplement5Digit(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCE_Supplement5Digit", 0) == 1;
    }

    public boolean isSupplementAddSpace(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCE_SupplementAddSpace", 0) == 1;
    }

    public boolean isSupplementRequired(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCE_SupplementRequired", 0) == 1;
    }

    /**
     * The absent-key default is 0, so this reads false until setEnabled or reset has run, even
     * though reset turns the flag on.
     */
    public boolean isEnabled(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_UPCE_Enable", 0) == 1;
    }

    /**
     * Each value is read from SettingsStore afresh; the class caches nothing, so whatever is
     * stored at call time is what gets sent.
     */
    public void applySettings(Context context) {
        nativeLib.l(116, isEnabled(context));
        nativeLib.l(207, isExpansion(context));
        nativeLib.l(294, isNumberSystem1(context));
        // The system-number flag uses 255 and the check-digit flag 257 here, matching
        // setStripUpceSysNumberDigit and setStripCheckDigit.
        nativeLib.l(255, isStripUpceSysNumberDigit(context));
        nativeLib.l(257, isStripCheckDigit(context));
        nativeLib.l(279, isSupplement2Digit(context));
        nativeLib.l(283, isSupplement5Digit(context));
        nativeLib.l(287, isSupplementAddSpace(context));
        nativeLib.l(291, isSupplementRequired(context));
    }

    /**
     * Each setter both stores and sends, so no applySettings call is needed afterwards. Enable is
     * the only option turned on.
     */
    public void reset(Context context) {
        setEnabled(context, true);
        setExpansion(context, false);
        setNumberSystem1(context, false);
        setStripUpceSysNumberDigit(context, false);
        setStripCheckDigit(context, false);
        setSupplement2Digit(context, false);
        setSupplement5Digit(context, false);
        setSupplementAddSpace(context, false);
        setSupplementRequired(context, false);
    }

    /**
     * Stored as 1 for true and 0 for false, the encoding every getter here expects.
     */
    public void setExpansion(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCE_Expansion", enabled ? 1 : 0);
        nativeLib.j(207, enabled ? 1 : 0);
    }

    public void setNumberSystem1(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCE_NumberSystem1", enabled ? 1 : 0);
        nativeLib.j(294, enabled ? 1 : 0);
    }

    public void setStripCheckDigit(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCE_StripCheckDigit", enabled ? 1 : 0);
        nativeLib.j(257, enabled ? 1 : 0);
    }

    public void setStripUpceSysNumberDigit(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCE_StripUPCESysNumberDigit", enabled ? 1 : 0);
        nativeLib.j(255, enabled ? 1 : 0);
    }

    /**
     * The 2-digit and 5-digit supplement flags are stored and sent independently, so both can be
     * on at the same time.
     */
    public void setSupplement2Digit(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCE_Supplement2Digit", enabled ? 1 : 0);
        nativeLib.j(279, enabled ? 1 : 0);
    }

    public void setSupplement5Digit(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCE_Supplement5Digit", enabled ? 1 : 0);
        nativeLib.j(283, enabled ? 1 : 0);
    }

    public void setSupplementAddSpace(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCE_SupplementAddSpace", enabled ? 1 : 0);
        nativeLib.j(287, enabled ? 1 : 0);
    }

    /**
     * As with each setter here, the store is written before nativeLib, so a failure in the native
     * call leaves the new value already saved.
     */
    public void setSupplementRequired(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCE_SupplementRequired", enabled ? 1 : 0);
        nativeLib.j(291, enabled ? 1 : 0);
    }

    /**
     * The same number, 116, is used by applySettings through l, so changing one without the other
     * makes the two paths disagree.
     */
    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_UPCE_Enable", enabled ? 1 : 0);
        nativeLib.j(116, enabled ? 1 : 0);
    }
}
