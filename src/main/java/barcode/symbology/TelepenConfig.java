/*
 * Persists the Telepen enable flag in SettingsStore and mirrors it to NativeLib. setEnabled writes
 * the flag and then calls nativeLib.j, and applySettings re-sends the stored flag through l,
 * reading it as off when the key is absent.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class TelepenConfig {

    private final NativeLib nativeLib;

    public TelepenConfig() {
        nativeLib = NativeLib.m();
    }

    public boolean isEnabled(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_Telepen_Enable", 0) == 1;
    }

    public void applySettings(Context context) {
        nativeLib.l(144, isEnabled(context));
    }

    public void reset(Context context) {
        setEnabled(context, false);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_Telepen_Enable", enabled ? 1 : 0);
        nativeLib.j(144, enabled ? 1 : 0);
    }
}
