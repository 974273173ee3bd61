/*
 * Stores five GS1 DataBar decoding flags in SettingsStore as 1 or 0 and mirrors each one to
 * NativeLib under ids 119 to 123. Each setter writes its key and then passes 0 or 1 to
 * nativeLib.j. The readers return true only for a stored 1, and unset keys read as 0.
 * setAllDecoding fans one value out to all five setters.
 */
package barcode.symbology;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

public class GS1DataBar14Config {

    private final NativeLib nativeLib = NativeLib.m();

    public boolean isExpandedDecoding(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_GS1DataBar14_ExpandedDecoding", 0) == 1;
    }

    public boolean isExpandedStackDecoding(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_GS1DataBar14_ExpandedStackDecoding", 0) == 1;
    }

    public boolean isLimitedDecoding(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_GS1DataBar14_LimitedDecoding", 0) == 1;
    }

    public boolean isOmniTruncatedDecoding(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_GS1DataBar14_OmniTruncatedDecoding", 0) == 1;
    }

    public boolean isStackedDecoding(Context ctx) {
        return SettingsStore.getInt(ctx, "CDSDK_SYM_GS1DataBar14_StackedDecoding", 0) == 1;
    }

    public void setExpandedDecoding(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_GS1DataBar14_ExpandedDecoding", enabled ? 1 : 0);
        nativeLib.j(122, enabled ? 1 : 0);
    }

    public void setExpandedStackDecoding(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_GS1DataBar14_ExpandedStackDecoding", enabled ? 1 : 0);
        nativeLib.j(123, enabled ? 1 : 0);
    }

    /**
     * Every flag gets the same value, so after a call with true each reader here returns true.
     * Because the call goes through the setters, it makes five store writes and five native calls.
     */
    public void setAllDecoding(Context ctx, boolean enabled) {
        setOmniTruncatedDecoding(ctx, enabled);
        setLimitedDecoding(ctx, enabled);
        setStackedDecoding(ctx, enabled);
        setExpandedDecoding(ctx, enabled);
        setExpandedStackDecoding(ctx, enabled);
    }

    /**
     * Limited uses id 121 while Stacked uses 120, so the ids do not follow the order of the
     * methods in the file; keep each id paired with its key.
     */
    public void setLimitedDecoding(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_GS1DataBar14_LimitedDecoding", enabled ? 1 : 0);
        nativeLib.j(121, enabled ? 1 : 0);
    }

    public void setOmniTruncatedDecoding(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_GS1DataBar14_OmniTruncatedDecoding", enabled ? 1 : 0);
        nativeLib.j(119, enabled ? 1 : 0);
    }

    public void setStackedDecoding(Context ctx, boolean enabled) {
        SettingsStore.putInt(ctx, "CDSDK_SYM_GS1DataBar14_StackedDecoding", enabled ? 1 : 0);
        nativeLib.j(120, enabled ? 1 : 0);
    }
}
