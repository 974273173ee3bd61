/*
 * Immutable holder of the payload and error text set at construction; the payload's type is left
 * open as Object.
 */
package app.model;

/**
 * The server's answer to one integration call: its payload, or the error text of a failed call.
 */
public class IntegrationResponse {
    private final Object payload;
    private final String errorMessage;

    public IntegrationResponse(Object payload, String errorMessage) {
        this.payload = payload;
        this.errorMessage = errorMessage;
    }

    public Object getPayload() { return payload; }

    public String getErrorMessage() { return errorMessage; }
}
