/*
 * Immutable snapshot of one stored upload queue row, carrying the queue and entry names, the thing
 * and partition it belongs to, its type and its payload bytes.
 */
package app.model;

/**
 * An entry of an upload queue, kept until the server acknowledges it.
 */
public class QueueEntry {
    /**
     * Row key of the entry; getCmdId returns this key and not a separate command id.
     */
    private final Integer key;
    private final Integer applicationId;
    private final String queueName;
    private final String entryKey;
    private final Integer thingId;
    private final String partitionKey;
    private final String type;
    /**
     * getData returns this array as held, with no copy, so a change made through either reference
     * is seen by both.
     */
    private final byte[] data;

    public QueueEntry(Integer key, Integer applicationId, String queueName, String entryKey, Integer thingId, String partitionKey, String type, byte[] data) {
        this.key = key;
        this.applicationId = applicationId;
        this.queueName = queueName;
        this.entryKey = entryKey;
        this.thingId = thingId;
        this.partitionKey = partitionKey;
        this.type = type;
        this.data = data;
    }

    public Integer getCmdId() {
        return this.key;
    }

    public Integer getApplicationId() {
        return this.applicationId;
    }

    public String getQueueName() {
        return this.queueName;
    }

    public String getEntryKey() {
        return this.entryKey;
    }

    public Integer getThingId() {
        return this.thingId;
    }

    public String getPartitionKey() {
        return this.partitionKey;
    }

    public String getType() {
        return this.type;
    }

    public byte[] getData() {
        return this.data;
    }
}
