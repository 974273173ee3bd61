/*
 * Pairs each operation constant with its integer code; fromValue scans all constants in turn and
 * gives null for any code that has no constant.
 */
package app.model;

/**
 * Values equal the sync monitoring operations.
 */
public enum LogAction {
    UNKNOWN(0),
    EXECUTE(1);

    public final int value;

    LogAction(int i) {
        this.value = i;
    }

    public static LogAction fromValue(int i) {
        for (LogAction action : values()) {
            if (action.value == i) {
                return action;
            }
        }
        return null;
    }
}
