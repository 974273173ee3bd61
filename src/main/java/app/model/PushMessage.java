/*
 * Holds one pushed payload with its application id and timestamp; only the timestamp and the raw
 * bytes are exposed, and both are returned as held.
 */
package app.model;

public class PushMessage {
    private final Integer applicationId;
    private final Long timestamp;
    private final byte[] data;

    public PushMessage(Integer applicationId, Long timestamp, byte[] data) {
        this.applicationId = applicationId;
        this.timestamp = timestamp;
        this.data = data;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public byte[] getData() {
        return this.data;
    }
}
