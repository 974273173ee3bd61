/*
 * Stores the single Code 32 enable flag as 1 or 0 in SettingsStore and mirrors it to NativeLib
 * under id 141, either per change through setEnabled or in bulk through pushToNative.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class Code32Config {

    private final NativeLib nativeLib = NativeLib.m();

    public boolean isEnabled(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Code32_Enable", 0) == 1;
    }

    public void pushToNative(Context ctx) {
        nativeLib.l(141, isEnabled(ctx));
    }

    public void setEnabled(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code32_Enable", enabled ? 1 : 0);
        nativeLib.j(141, enabled ? 1 : 0);
    }

    public void resetDefaults(Context ctx) {
        setEnabled(ctx, false);
    }
}
