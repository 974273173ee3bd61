/*
 * Sync kinds with fixed int codes; fromValue maps a code back to its kind, so fromValue(2) gives
 * UPLOAD_ONLY.
 */
package xb;

public enum SyncType {
    FULL_SYNC(1), UPLOAD_ONLY(2), UPLOAD_QUEUE_ENTRIES_ONLY(3);

    public final int value;

    SyncType(int value) {
        this.value = value;
    }

    public static SyncType fromValue(Integer value) {
        for (SyncType type : values()) {
            // The null test comes first because comparing a null Integer would throw on unboxing.
            // Null and unknown codes both make the method return null.
            if (value != null && type.value == value) {
                return type;
            }
        }
        return null;
    }
}
