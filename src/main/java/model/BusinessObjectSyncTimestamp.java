/*
 * An immutable holder whose constructor sets all four fields once and whose getters only return
 * them. Any field may be null if the caller passed null.
 */
package model;

/**
 * One acknowledged business object timestamp from a sync response: pool, group and thing it
 * belongs to, and the timestamp itself.
 */
public class BusinessObjectSyncTimestamp {
    /**
     * The boxed types let a value be absent, and the getters return such nulls unchanged.
     */
    private final Integer poolId;
    private final Integer groupId;
    private final Integer thingId;
    private final Long timestamp;

    public BusinessObjectSyncTimestamp(Integer poolId, Integer groupId, Integer thingId, Long timestamp) {
        this.poolId = poolId;
        this.groupId = groupId;
        this.thingId = thingId;
        this.timestamp = timestamp;
    }

    public Integer getPoolId() {
        return poolId;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public Integer getThingId() {
        return thingId;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
