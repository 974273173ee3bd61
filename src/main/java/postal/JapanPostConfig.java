/*
 * applySavedSettings resends the stored flag. applyDefaultSettings goes through setEnabled, so a
 * reset to defaults reaches both the settings file and the native side.
 */
package postal;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

/**
 * Enable flag only, stored as 1 or 0 and sent to native id 159.
 */
public class JapanPostConfig {

    private final NativeLib nativeLib = NativeLib.m();

    public void applySavedSettings(Context context) {
        // A stored value other than 1, or no stored value at all, counts as off.
        nativeLib.l(159, SettingsStore.getInt(context, "CDSDK_SYM_JapanPost_Enable", 0) == 1);
    }

    public void applyDefaultSettings(Context context) {
        setEnabled(context, false);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_JapanPost_Enable", enabled ? 1 : 0);
        nativeLib.j(159, enabled ? 1 : 0);
    }
}
