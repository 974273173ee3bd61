/*
 * Collects the integration calls of one sync in the order they are added, together with a flag
 * that SyncPlan reads to add a business object sync.
 */
package xb;

import java.util.ArrayList;
import java.util.List;

import app.model.IntegrationCall;

public class IntegrationRequest {
    /**
     * May be null, in which case isSyncNewAssignments answers false.
     */
    private final Boolean syncNewAssignments;
    private final List<IntegrationCall> calls = new ArrayList<>();

    public IntegrationRequest(Boolean syncNewAssignments) {
        this.syncNewAssignments = syncNewAssignments;
    }

    public void addCall(IntegrationCall call) { calls.add(call); }

    /**
     * Returns the live list, so changes the caller makes show up in the request.
     */
    public List<IntegrationCall> getCalls() { return calls; }

    public boolean isSyncNewAssignments() { return Boolean.TRUE.equals(syncNewAssignments); }
}
