/*
 * applySavedSettings resends the stored flag. applyDefaultSettings goes through setEnabled, so a
 * reset to defaults reaches both the settings file and the native side.
 */
package postal;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

/**
 * Enable flag only, stored as 1 or 0 and sent to native id 158.
 */
public class DutchPostConfig {

    private final NativeLib nativeLib = NativeLib.m();

    public void applySavedSettings(Context context) {
        // A stored value other than 1, or no stored value at all, counts as off.
        nativeLib.l(158, SettingsStore.getInt(context, "CDSDK_SYM_DutchPost_Enable", 0) == 1);
    }

    public void applyDefaultSettings(Context context) {
        setEnabled(context, false);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_DutchPost_Enable", enabled ? 1 : 0);
        nativeLib.j(158, enabled ? 1 : 0);
    }
}
