/*
 * Decodes a flow definition once at construction into its start step name and FlowStep objects
 * keyed by step name, while keeping the raw bytes alongside.
 */
package app.model;

import java.util.HashMap;
import java.util.Map;

import util.Serializer;

/**
 * The steps of a flow bundle or flow module. Its bytes are a serialized map with "startStep"
 * and "steps" (step name to FlowStep map).
 */
public class FlowBundle {
    private final byte[] data;
    private final String startStep;
    private final Map<String, FlowStep> steps;

    @SuppressWarnings("unchecked")
    public FlowBundle(byte[] data) {
        // The original bytes are kept and toBytes returns this same array, so toBytes never
        // reflects changes made to the steps map.
        this.data = data;
        this.steps = new HashMap<>();
        Map<String, Object> flow = (Map<String, Object>) Serializer.deserialize(data);
        // Bytes that deserialize to null give a flow with a null start step and no steps.
        this.startStep = flow == null ? null : (String) flow.get("startStep");
        Map<String, Map<String, Object>> stepMaps = flow == null ? null : (Map<String, Map<String, Object>>) flow.get("steps");
        if (stepMaps != null) {
            for (Map.Entry<String, Map<String, Object>> entry : stepMaps.entrySet()) {
                this.steps.put(entry.getKey(), new FlowStep(entry.getValue()));
            }
        }
    }

    public byte[] toBytes() {
        return this.data;
    }

    public String getStartStep() {
        return this.startStep;
    }

    public Map<String, FlowStep> getSteps() {
        return this.steps;
    }
}
