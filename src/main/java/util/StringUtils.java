/*
 * Null-safe checks for empty and blank text; isNullOrEmpty gives the same answer as isEmpty.
 */
package util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(String value) {
        return isEmpty(value);
    }

    /**
     * True for null, empty and whitespace-only text.
     */
    public static boolean isBlank(String value) {
        // trim removes only characters up to U+0020, so text made only of non-breaking spaces is
        // not blank.
        return value == null || value.trim().length() == 0;
    }
}
