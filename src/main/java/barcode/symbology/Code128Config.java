/*
 * Stores the Code 128 enable flag and minimum length in SettingsStore and mirrors them to
 * NativeLib under ids 110 and 502. Each setter writes the store and then the native side, and
 * pushToNative resends both stored values.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class Code128Config {

    private final NativeLib nativeLib = NativeLib.m();

    public boolean isEnabled(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Code128_Enable", 0) == 1;
    }

    /**
     * Returns 1 when the key was never written; a stored int is passed on with no range check.
     */
    public int getMinimumLength(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_Code128_MinimumLength", 1);
    }

    public void pushToNative(Context ctx) {
        nativeLib.l(110, isEnabled(ctx));
        nativeLib.j(502, getMinimumLength(ctx));
    }

    public void setEnabled(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code128_Enable", enabled ? 1 : 0);
        nativeLib.j(110, enabled ? 1 : 0);
    }

    public void resetDefaults(Context ctx) {
        setEnabled(ctx, true);
        setMinimumLength(ctx, 1);
    }

    public void setMinimumLength(Context ctx, int length) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_Code128_MinimumLength", length);
        nativeLib.j(502, length);
    }
}
