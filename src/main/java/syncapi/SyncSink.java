/*
 * Bundle updates arrive through the notifyUpdate method inherited from BundleUpdateNotifier.
 */
package syncapi;

import app.events.BundleUpdateNotifier;
import app.model.IntegrationResponse;

/**
 * Collects what a sync hands back to its caller besides the stores: bundle updates, integration
 * results and server messages.
 */
public interface SyncSink extends BundleUpdateNotifier {
    void deliverIntegrationResult(Integer cmdId, IntegrationResponse response);

    void recordLog(LogEntry entry);
}
