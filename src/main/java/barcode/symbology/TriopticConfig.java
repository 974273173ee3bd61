/*
 * Persists the Trioptic enable and strip start/stop flags in SettingsStore and mirrors them to
 * NativeLib. Setters write their key and then call nativeLib.j, and applySettings re-sends both
 * stored values.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class TriopticConfig {

    private final NativeLib nativeLib;

    public TriopticConfig() {
        nativeLib = NativeLib.m();
    }

    public boolean isStripStartStopChar(Context context) {
        // An absent key reads as 1, so stripping counts as on until a value is stored, while reset
        // stores 0.
        return SettingsStore.getInt(context, "CDSDK_SYM_Trioptic_StripStartStopChar", 1) == 1;
    }

    public boolean isEnabled(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_Trioptic_Enable", 0) == 1;
    }

    public void applySettings(Context context) {
        nativeLib.l(145, isEnabled(context));
        // Unlike the enable flag, this flag is converted to 0 or 1 and sent through j rather than
        // l.
        nativeLib.j(262, isStripStartStopChar(context) ? 1 : 0);
    }

    public void reset(Context context) {
        setEnabled(context, false);
        setStripStartStopChar(context, false);
    }

    public void setStripStartStopChar(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_Trioptic_StripStartStopChar", enabled ? 1 : 0);
        nativeLib.j(262, enabled ? 1 : 0);
    }

    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_Trioptic_Enable", enabled ? 1 : 0);
        nativeLib.j(145, enabled ? 1 : 0);
    }
}
