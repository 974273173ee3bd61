/*
 * Keeps the PDF417 and MicroPDF417 flags in SettingsStore and hands them to the native decoder;
 * applySavedSettings replays both stored values, and each setter saves before it sends.
 */
package stacked;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

/**
 * PDF417 (105) and MicroPDF417 (106) enable flags, stored in SettingsStore and sent to NativeLib.
 */
public class Pdf417Config {

    private final NativeLib nativeLib = NativeLib.m();

    /**
     * Both keys read 0 when absent, so with nothing saved both are sent as off, even though
     * applyDefaultSettings would turn PDF417 on.
     */
    public void applySavedSettings(Context context) {
        nativeLib.l(105, SettingsStore.getInt(context, "CDSDK_SYM_PDF417_Enable", 0) == 1);
        nativeLib.l(106, SettingsStore.getInt(context, "CDSDK_SYM_MicroPDF417_Enable", 0) == 1);
    }

    public void applyDefaultSettings(Context context) {
        // The defaults differ by symbology: PDF417 is on and MicroPDF417 is off.
        setEnabled(context, true);
        setMicroPdf417Enabled(context, false);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_PDF417_Enable", enabled ? 1 : 0);
        nativeLib.j(105, enabled ? 1 : 0);
    }

    public void setMicroPdf417Enabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_MicroPDF417_Enable", enabled ? 1 : 0);
        nativeLib.j(106, enabled ? 1 : 0);
    }
}
