/*
 * The immutable outcome of one sync call. Success and failure differ only in whether the error
 * text is null, and the list and map stay null if null was passed in.
 */
package xb;

import java.util.List;
import java.util.Map;

import app.model.BundleUpdateInfo;
import app.model.IntegrationResponse;

/**
 * What one sync call ended with: the bundle updates and integration responses it received, and
 * its error text if it failed.
 */
public class SyncResult {
    private final List<BundleUpdateInfo> bundleUpdateInfos;
    private final Map<Integer, IntegrationResponse> integrationResponses;
    private final String errorMessage;

    public SyncResult(List<BundleUpdateInfo> bundleUpdateInfos, Map<Integer, IntegrationResponse> integrationResponses, String errorMessage) {
        this.bundleUpdateInfos = bundleUpdateInfos;
        this.integrationResponses = integrationResponses;
        this.errorMessage = errorMessage;
    }

    public List<BundleUpdateInfo> getBundleUpdateInfos() { return bundleUpdateInfos; }

    /** Responses by the cmdid of their call. */
    public Map<Integer, IntegrationResponse> getIntegrationResponses() { return integrationResponses; }

    /**
     * A result can hold both received data and an error, because the constructor takes all three
     * together.
     */
    public boolean hasError() { return errorMessage != null; }

    public String getErrorMessage() { return errorMessage; }
}
