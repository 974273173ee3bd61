/*
 * Holds the queue upload filters of one sync, plus a flag asking to repeat the upload while
 * entries remain.
 */
package xb;

import java.util.List;

public class QueueEntryRequest {
    private final List<QueueEntryFilter> filters;
    private final Boolean syncUntilEmpty;

    /** Null filters upload the pending entries of all sync applications. */
    public QueueEntryRequest(List<QueueEntryFilter> filters, Boolean syncUntilEmpty) {
        this.filters = filters;
        this.syncUntilEmpty = syncUntilEmpty;
    }

    public List<QueueEntryFilter> getFilters() { return filters; }

    /**
     * Reads the syncUntilEmpty flag; a null flag answers false.
     */
    public boolean isRepeatWhilePending() { return Boolean.TRUE.equals(syncUntilEmpty); }
}
