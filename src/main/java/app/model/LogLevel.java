/*
 * Pairs each severity constant with its integer code; fromValue gives null for any code outside 0
 * to 3.
 */
package app.model;

/**
 * Values equal the sync severities (DEBUG 0 .. ERROR 3).
 */
public enum LogLevel {
    DEBUG(0),
    INFO(1),
    WARNING(2),
    ERROR(3);

    public final int value;

    LogLevel(int i) {
        this.value = i;
    }

    public static LogLevel fromValue(int i) {
        for (LogLevel level : values()) {
            if (level.value == i) {
                return level;
            }
        }
        return null;
    }

    /**
     * A null boxed code gives null here, rather than the NullPointerException that unboxing it for
     * fromValue would throw.
     */
    public static LogLevel fromCode(Integer i) {
        return i == null ? null : fromValue(i);
    }
}
