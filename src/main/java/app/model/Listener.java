/*
 * Immutable target listener: its name, the key of the component it belongs to, and the raw schema
 * bytes, which are decoded only on request.
 */
package app.model;

import java.util.Map;

/**
 * A target listener of a component. contextInputs holds the schema of the context it accepts,
 * in the bytes of a BundleConfiguration.
 */
public class Listener {
    private final String name;
    private final String componentKey;
    private final byte[] contextInputs;

    public Listener(String name, String componentKey, byte[] contextInputs) {
        this.name = name;
        this.componentKey = componentKey;
        this.contextInputs = contextInputs;
    }

    public String getName() {
        return this.name;
    }

    public String getComponentKey() {
        return this.componentKey;
    }

    public byte[] getContextInputs() {
        return this.contextInputs;
    }

    /**
     * Decodes the bytes afresh on every call through BundleConfiguration, so each call returns a
     * new map and changes to it are not kept.
     */
    public Map<String, ConfigValue> getContextSchema() {
        return new BundleConfiguration(this.contextInputs).getValues();
    }
}
