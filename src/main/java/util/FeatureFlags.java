package util;

/**
 * Build-time switches. The first argument is the configured constant as text; the default is
 * used only when that text is null or cannot be parsed.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    public static boolean getBoolean(String value, boolean defaultValue) {
        if (value != null) {
            String text = value.trim();
            if (text.equalsIgnoreCase("true")) {
                return true;
            }
            if (text.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return defaultValue;
    }

    public static int getInt(String value, int defaultValue) {
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // not a number: the default applies
            }
        }
        return defaultValue;
    }

    public static String getString(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }
}
