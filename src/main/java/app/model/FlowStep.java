/*
 * Wraps one raw step map: the trigger and configurations are decoded eagerly in the constructor,
 * while the script, next-step and rename getters read the map on each call, so later changes to
 * that map show through them.
 */
package app.model;

import java.util.HashMap;
import java.util.Map;

import util.Serializer;

/**
 * One step of a flow, read from its map in the flow bundle: "trigger" (map with "name" and the
 * TargetTrigger keys), "nextStepName", "nextStepScript", "entryScript", "exitScript",
 * "configurations" (name to ConfigValue map) and "contextRenames".
 */
public class FlowStep {
    private final Map<String, Object> step;
    private final TargetTrigger targetTrigger;
    private final Map<String, ConfigValue> configurations;

    @SuppressWarnings("unchecked")
    FlowStep(Map<String, Object> step) {
        this.step = step;
        // A step without a trigger gets an empty one: it starts nothing and passes on to the next.
        Map<String, Object> trigger = (Map<String, Object>) step.getOrDefault("trigger", new HashMap<>());
        // The trigger map, its name key included, is copied and serialized so TargetTrigger
        // receives bytes, the same form ByteBufferCodec passes for target triggers; the name comes
        // from "name" and is null when absent.
        this.targetTrigger = new TargetTrigger((String) trigger.get("name"), Serializer.serialize(new HashMap<>(trigger)));
        Map<String, Map<String, Object>> definitions = (Map<String, Map<String, Object>>) step.get("configurations");
        // Missing configurations leave an empty map rather than null.
        this.configurations = new HashMap<>();
        if (definitions != null) {
            for (Map.Entry<String, Map<String, Object>> entry : definitions.entrySet()) {
                this.configurations.put(entry.getKey(), new ConfigValue(entry.getValue()));
            }
        }
    }

    public TargetTrigger getTargetTrigger() {
        return this.targetTrigger;
    }

    public String getNextStepName() {
        // Null when the step names no next step.
        return (String) this.step.get("nextStepName");
    }

    public String getNextStepScript() {
        return (String) this.step.get("nextStepScript");
    }

    public String getEntryScript() {
        return (String) this.step.get("entryScript");
    }

    public String getExitScript() {
        return (String) this.step.get("exitScript");
    }

    public Map<String, ConfigValue> getConfigurations() {
        return this.configurations;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getContextRenames() {
        // Cast without checking the contents; a missing entry gives null.
        return (Map<String, String>) this.step.get("contextRenames");
    }
}
