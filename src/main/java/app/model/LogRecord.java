/*
 * Immutable log entry holding a level, an action, an application id, a timestamp, a code,
 * free-text fields and a stack trace, all set once in the constructor and read through getters.
 */
package app.model;

public class LogRecord {
    private final LogLevel level;
    private final String additional;
    private final Integer key;
    private final LogAction operation;
    private final String otherKey;
    private final String stacktrace;
    private final Integer applicationId;
    private final Long timestamp;
    private final Short code;

    /**
     * A null level falls back to LogLevel.DEBUG and a null operation to LogAction.UNKNOWN, so
     * getLevel and getOperation never return null; every other field is stored as given and may be
     * null.
     */
    public LogRecord(Integer key, Integer applicationId, Long timestamp, Short code, String otherKey, String stacktrace, String additional, LogLevel level, LogAction operation) {
        this.key = key;
        this.applicationId = applicationId;
        this.timestamp = timestamp;
        this.code = code;
        this.otherKey = otherKey;
        this.stacktrace = stacktrace;
        this.additional = additional;
        this.level = level == null ? LogLevel.DEBUG : level;
        this.operation = operation == null ? LogAction.UNKNOWN : operation;
    }

    public String getAdditional() {
        return this.additional;
    }

    public Integer getApplicationId() {
        return this.applicationId;
    }

    public LogLevel getLevel() {
        return this.level;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public Integer getKey() {
        return this.key;
    }

    public LogAction getOperation() {
        return this.operation;
    }

    public String getOtherKey() {
        return this.otherKey;
    }

    public String getStacktrace() {
        return this.stacktrace;
    }
}
