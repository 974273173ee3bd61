/*
 * A static wrapper over one private SharedPreferences file that looks the file up by name through
 * the context on every call. Writes use apply, which updates the in-memory values at once and
 * saves them to disk in the background, so a read straight after a put sees the new value.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the decoder settings file "CDSDK_Settings", the same file LicenseManager reads
 * directly.
 */
public class SettingsStore {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("CDSDK_Settings", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * True when a verification mode other than NONE is stored (VerifierConfig.setVerification).
     */
    public static boolean isVerificationEnabled(Context context) {
        // Any stored value other than exactly NONE counts as enabled, including an empty or
        // lower-case string. With nothing stored, the default NONE makes this false.
        return !"NONE".equals(getString(context, "CDSDK_PERF_VERIFICATION", "NONE"));
    }
}
