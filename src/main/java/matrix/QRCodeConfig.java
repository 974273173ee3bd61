/*
 * Each setter writes one value to the shared settings file and then passes the same number to the
 * native decoder. applySavedSettings reads the enable, Model 1 and polarity values back and
 * resends them; booleans go through l and integers through j. applyDefaultSettings calls the
 * setters, so the defaults are both stored and sent. The defaults do not touch Micro QR.
 */
package matrix;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

/**
 * Enable flag (102), Micro QR flag (128), Model 1 (129) and polarity mode (218, the id
 * BarcodeUtils stores as CDSDK_SYM_QR_Polarity), stored in SettingsStore and sent to NativeLib.
 * The Model 2 flag has no native id and is only stored.
 */
public class QRCodeConfig {
    /**
     * Stored and sent by ordinal.
     */
    public enum Mode {
        /**
         * The declaration order fixes the numbers that are stored and sent: normal is 0, inverted
         * 1 and either 2. Reordering the constants changes what already-saved settings mean.
         */
        normal,
        inverted,
        either
    }

    private final NativeLib nativeLib = NativeLib.m();

    public void applySavedSettings(Context context) {
        // A missing key reads as 0, so the flag stays off until a setter or the defaults store 1.
        nativeLib.l(102, SettingsStore.getInt(context, "CDSDK_SYM_QR_ENABLE", 0) == 1);
        nativeLib.l(129, SettingsStore.getInt(context, "CDSDK_SYM_QR_Model1", 0) == 1);
        // With no polarity stored, this sends the ordinal of either, which is 2.
        nativeLib.j(218, SettingsStore.getInt(context, "CDSDK_SYM_QR_Polarity", Mode.either.ordinal()));
    }

    public void applyDefaultSettings(Context context) {
        setEnabled(context, true);
        setModel1Enabled(context, false);
        setModel2Enabled(context, true);
        setMode(context, Mode.either);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_QR_ENABLE", enabled ? 1 : 0);
        nativeLib.j(102, enabled ? 1 : 0);
    }

    public void setMicroQrEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_MicroQR_Enable", enabled ? 1 : 0);
        nativeLib.j(128, enabled ? 1 : 0);
    }

    public void setModel1Enabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_QR_Model1", enabled ? 1 : 0);
        nativeLib.j(129, enabled ? 1 : 0);
    }

    public void setModel2Enabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_QR_Model2", enabled ? 1 : 0);
    }

    public void setMode(Context context, Mode mode) {
        SettingsStore.putInt(context, "CDSDK_SYM_QR_Polarity", mode.ordinal());
        nativeLib.j(218, mode.ordinal());
    }
}
