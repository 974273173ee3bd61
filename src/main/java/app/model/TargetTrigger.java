/*
 * Wraps one stored trigger row and decodes its contextOutputs map at construction, so the getters
 * read the listener name, component name and trigger type without decoding again.
 */
package app.model;

import java.util.Map;

import util.Serializer;

/**
 * A named trigger of a component. contextOutputs holds its target as a serialized map: the
 * "listenerName" to call or the "componentName" to start, and the "type" that decides between
 * several listeners (a TriggerType name).
 */
public class TargetTrigger {

    public enum TriggerType {
        SEQUENTIAL,
        HIGHEST_PRIO,
        FAIL
    }

    private final String name;
    private final byte[] contextOutputs;
    private final Map<String, Object> target;

    @SuppressWarnings("unchecked")
    public TargetTrigger(String name, byte[] contextOutputs) {
        this.name = name;
        this.contextOutputs = contextOutputs;
        // If deserializing gives a null target, every target getter returns null instead of
        // failing.
        this.target = (Map<String, Object>) Serializer.deserialize(contextOutputs);
    }

    public String getTriggerName() {
        return this.name;
    }

    public byte[] getContextOutputs() {
        return this.contextOutputs;
    }

    public String getListenerName() {
        return this.target == null ? null : (String) this.target.get("listenerName");
    }

    public String getComponentName() {
        return this.target == null ? null : (String) this.target.get("componentName");
    }

    public TriggerType getKind() {
        String type = this.target == null ? null : (String) this.target.get("type");
        // valueOf needs the exact constant name; any other string throws IllegalArgumentException,
        // so a stored type of "sequential", for example, fails here.
        return type == null ? null : TriggerType.valueOf(type);
    }
}
