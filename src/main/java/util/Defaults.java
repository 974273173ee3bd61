/*
 * Null-coalescing helpers: each returns the value unless it is null, and the default otherwise.
 * One helper also converts an Object array into a String array.
 */
package util;

public final class Defaults {

    private Defaults() {
    }

    public static String stringOrDefault(String value, String defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static Integer integerOrDefault(Integer value, Integer defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static Boolean booleanOrDefault(Boolean value, Boolean defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static Long longOrDefault(Long value, Long defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * Copies the stored array into a String array.
     */
    public static String[] arrayOrDefault(Object[] value, String[] defaultValue) {
        // Only a null array gives the default; an empty array gives a new empty String array.
        if (value == null) {
            return defaultValue;
        }
        String[] strings = new String[value.length];
        for (int i = 0; i < value.length; i++) {
            // Each element becomes its toString text and null elements stay null, so {1, null,
            // "a"} gives {"1", null, "a"}.
            strings[i] = value[i] == null ? null : value[i].toString();
        }
        return strings;
    }
}
