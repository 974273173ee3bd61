package app.model;

public class LogRecord {
    private final LogLevel level;
    private final String message;
    private final Integer processId;
    private final LogAction category;
    private final String tag;
    private final String source;
    private final Integer threadId;
    private final Long timestamp;
    private final Short code;

    public LogRecord(Integer processId, Integer threadId, Long timestamp, Short code, String tag, String source, String message, LogLevel level, LogAction category) {
        this.processId = processId;
        this.threadId = threadId;
        this.timestamp = timestamp;
        this.code = code;
        this.tag = tag;
        this.source = source;
        this.message = message;
        this.level = level == null ? LogLevel.DEBUG : level;
        this.category = category == null ? LogAction.UNKNOWN : category;
    }

    public String getMessage() {
        return this.message;
    }

    public Integer getThreadId() {
        return this.threadId;
    }

    public LogLevel getLevel() {
        return this.level;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public Integer getProcessId() {
        return this.processId;
    }

    public LogAction getCategory() {
        return this.category;
    }

    public String getTag() {
        return this.tag;
    }

    public String getSource() {
        return this.source;
    }
}
