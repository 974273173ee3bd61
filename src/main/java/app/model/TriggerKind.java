package app.model;

/**
 * How a trigger finds its target: a named component is called directly, otherwise the listeners
 * registered under the target name are searched.
 */
public enum TriggerKind {
    NONE,
    CALLCOMPONENT,
    CALLTARGET;

    public static TriggerKind of(String listenerName, String componentName) {
        // A component name wins: with both names set the trigger is CALLCOMPONENT, and with
        // neither it is NONE.
        if (componentName != null) {
            return CALLCOMPONENT;
        }
        return listenerName != null ? CALLTARGET : NONE;
    }
}
