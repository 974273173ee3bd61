/*
 * Persists the Code 93 enable flag and minimum length in SettingsStore and mirrors them to
 * NativeLib under ids 112 and 503. The setters update the store and then the native side, while
 * pushToNative resends the stored pair.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class Code93Config {

    private final NativeLib nativeLib = NativeLib.m();

    public boolean isEnabled(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Code93_Enable", 0) == 1;
    }

    /**
     * Defaults to 1 when unset; any int stored by setMinimumLength is returned as is.
     */
    public int getMinimumLength(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Code93_MinimumLength", 1);
    }

    public void pushToNative(Context ctx) {
        nativeLib.l(112, isEnabled(ctx));
        nativeLib.j(503, getMinimumLength(ctx));
    }

    public void setEnabled(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code93_Enable", enabled ? 1 : 0);
        nativeLib.j(112, enabled ? 1 : 0);
    }

    public void resetDefaults(Context ctx) {
        setEnabled(ctx, false);
        setMinimumLength(ctx, 1);
    }

    public void setMinimumLength(Context ctx, int length) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code93_MinimumLength", length);
        nativeLib.j(503, length);
    }
}
