/*
 * An immutable set of criteria for choosing queue entries to upload. Every field is fixed in the
 * constructor and only read through getters.
 */
package xb;

/**
 * Selects the queue entries to upload; null fields match everything, and limit caps the count.
 */
public class QueueEntryFilter {
    private final Integer applicationId;
    private final String queueName;
    private final Integer thingId;
    private final String partitionKey;
    private final String entryKey;
    private final String type;
    private final Integer limit;

    /**
     * The arguments follow the field order. None of them is checked, so any may be null.
     */
    public QueueEntryFilter(Integer applicationId, String queueName, Integer thingId, String partitionKey, String entryKey, String type, Integer limit) {
        this.applicationId = applicationId;
        this.queueName = queueName;
        this.thingId = thingId;
        this.partitionKey = partitionKey;
        this.entryKey = entryKey;
        this.type = type;
        this.limit = limit;
    }

    public Integer getApplicationId() { return applicationId; }

    public String getQueueName() { return queueName; }

    public Integer getThingId() { return thingId; }

    public String getPartitionKey() { return partitionKey; }

    public String getEntryKey() { return entryKey; }

    public String getType() { return type; }

    public Integer getLimit() { return limit; }
}
