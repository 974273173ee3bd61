/*
 * Immutable record of one integration call queued for a sync, with the integration name, parameter
 * and header values as ByteString, and body bytes.
 */
package app.model;

import java.util.Map;

import okio.ByteString;

/**
 * One integration call sent with a sync; its answer comes back under the same cmdId.
 */
public class IntegrationCall {
    private final Integer applicationId;
    private final Integer thingId;
    private final String integrationInName;
    /**
     * Stored as a primitive, so every call carries a cmdId; getCmdId boxes it.
     */
    private final int cmdId;
    private final Map<String, ByteString> parameters;
    private final Map<String, ByteString> headers;
    private final byte[] data;

    public IntegrationCall(Integer applicationId, Integer thingId, String integrationInName, int cmdId, Map<String, ByteString> parameters, Map<String, ByteString> headers, byte[] data) {
        this.applicationId = applicationId;
        this.thingId = thingId;
        this.integrationInName = integrationInName;
        this.cmdId = cmdId;
        this.parameters = parameters;
        this.headers = headers;
        this.data = data;
    }

    public Integer getApplicationId() { return applicationId; }

    public Integer getThingId() { return thingId; }

    public String getIntegrationInName() { return integrationInName; }

    public Integer getCmdId() { return cmdId; }

    public Map<String, ByteString> getParameters() { return parameters; }

    public Map<String, ByteString> getHeaders() { return headers; }

    /**
     * Returns the body array itself, so changing it changes this call.
     */
    public byte[] getData() { return data; }
}
