/*
 * Holds the composite-code switches: each component setter saves its flag and then passes it to
 * the native decoder under its own id. The isCcaEnabled, isCcbEnabled and isCccEnabled readers
 * only read SettingsStore, so they report the saved value, not anything held natively.
 * applyDefaultSettings turns the overall flag and all three components off.
 */
package stacked;

import android.content.Context;

import com.codecorp.NativeLib;

import settings.SettingsStore;

/**
 * Composite code components CC-A (107), CC-B (108) and CC-C (109), stored in SettingsStore and
 * sent to NativeLib. The composite enable flag has no native id and is only stored.
 */
public class CompositeConfig {

    private final NativeLib nativeLib = NativeLib.m();

    /**
     * An absent key reads as 0, so a component that was never set reports false.
     */
    public boolean isCcaEnabled(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_CompositeCode_ComponentAEnable", 0) == 1;
    }

    public boolean isCcbEnabled(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_CompositeCode_ComponentBEnable", 0) == 1;
    }

    public boolean isCccEnabled(Context context) {
        return SettingsStore.getInt(context, "CDSDK_SYM_CompositeCode_ComponentCEnable", 0) == 1;
    }

    public void applyDefaultSettings(Context context) {
        setEnabled(context, false);
        setCcaEnabled(context, false);
        setCcbEnabled(context, false);
        setCccEnabled(context, false);
    }

    /**
     * This flag is only persisted and no decoder call follows, so the components keep whatever
     * native state their own setters last sent.
     */
    public void setEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_CompositeCode_Enable", enabled ? 1 : 0);
    }

    public void setCcaEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_CompositeCode_ComponentAEnable", enabled ? 1 : 0);
        nativeLib.j(107, enabled ? 1 : 0);
    }

    public void setCcbEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_CompositeCode_ComponentBEnable", enabled ? 1 : 0);
        nativeLib.j(108, enabled ? 1 : 0);
    }

    public void setCccEnabled(Context context, boolean enabled) {
        SettingsStore.putInt(context, "CDSDK_SYM_CompositeCode_ComponentCEnable", enabled ? 1 : 0);
        nativeLib.j(109, enabled ? 1 : 0);
    }
}
