/*
 * Base class for runtime component instances. It holds the identity (application id plus instance
 * key), the component type, the trigger and listener that called the instance, and a map of tags
 * that callers attach to it. Identity checks compare only application id and instance key, and
 * this is how the call stacks find an instance again. Subclasses supply setTag and the Navigable
 * lifecycle of start, resume, proceed and previous.
 */
package component;

import util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import app.model.ComponentType;

/**
 * Diese Klasse kapselt Instanzen von Modulen zur Ausführung (Runtime)
 */
public abstract class ComponentInstance implements Navigable {

    protected ComponentInstance(Integer applicationId, String componentKey, String componentInstanceKey, ComponentType componentType) {
        this.applicationId = applicationId;
        this.componentKey = componentKey;
        this.componentInstanceKey = componentInstanceKey;
        this.componentType = componentType;
        this.tags = new HashMap<>();
    }

    protected String callingListener;
    protected String callingTrigger;

    /**
     * Builds a hierarchical key by joining parent and name with a bar. Parent step2 with name
     * Login gives step2|Login, and a null or empty parent gives just Login. A null or empty name
     * throws IllegalArgumentException.
     */
    public static String buildComponentInstanceKey(String parentComponentInstanceKey, String componentName)
    {
        StringBuilder builder = new StringBuilder();
        if(!StringUtils.isEmpty(parentComponentInstanceKey)){
            builder.append(parentComponentInstanceKey);
            builder.append("|");
        }
        if(!StringUtils.isEmpty(componentName)){
            builder.append(componentName);
        }
        else throw new IllegalArgumentException("getComponentInstanceKey() - componentname null or empty string is not allowed!");

        return builder.toString();
    }


    /**
     * Null or empty tag names and null values are ignored, so this method cannot clear an existing
     * tag.
     */
    public void putTag(String tagName, Object value){
        if(!StringUtils.isEmpty(tagName)) {
            if(value != null)
                tags.put(tagName, value);
        }
    }

    public abstract void setTag(String tagName, Object value);

    public Object getTag(String tagName){
        return tags.get(tagName);
    }


    /**
     * Null arguments give false. Ids are compared by int value rather than by Integer identity, so
     * equal ids outside the Integer cache still match.
     */
    public boolean matches(Integer applicationId, String componentInstanceKey) {
        return applicationId != null && componentInstanceKey != null && this.applicationId.intValue() == applicationId.intValue() &&
                this.componentInstanceKey.equals(componentInstanceKey);
    }


    /**
     * Applies the same identity rule as matches to another instance. A null argument, or a null
     * application id on this instance, gives false.
     */
    public boolean isSameComponentInstance(ComponentInstance componentInstance) {
        boolean result = false;
        if (componentInstance != null) {
            result = this.applicationId != null && this.applicationId.intValue() == componentInstance.getApplicationId().intValue() &&
                    this.componentInstanceKey.equals(componentInstance.getComponentInstanceKey());
        }
        return result;
    }

    public void setCallingListener(String callingListener) {
        this.callingListener = callingListener;
    }

    public void setCallingTrigger(String callingTrigger) {
        this.callingTrigger = callingTrigger;
    }


    public Integer getApplicationId() {
        return applicationId;
    }

    public String getComponentInstanceKey() {
        return componentInstanceKey;
    }

    public ComponentType getComponentType()
    {
        return componentType;
    }

    @Override
    public String toString(){
        String applicationIdStr = "applicationId="+ applicationId;
        String componentKeyStr = ", componentKey=" + componentKey;
        String componentInstanceKeyStr = ", componentInstanceKey=" + componentInstanceKey;
        String componentTypeStr = ", componentType=" + componentType.name();
        String callingTriggerStr = ", callingTrigger=" + callingTrigger;
        String callingListenerStr = ", callingListener=" + callingListener;
        String tagsStr = ", tags=" + tags;
        return "ComponentInstance:[" + applicationIdStr + componentKeyStr + componentInstanceKeyStr + componentTypeStr + callingTriggerStr + callingListenerStr + tagsStr + "]";
    }

    protected final Integer applicationId;
    protected final String componentKey;
    protected final String componentInstanceKey;
    protected final ComponentType componentType;
    /**
     * Tag values by name. FlowComponentInstance stores here the flow step that started the
     * instance, and reads it back when going back.
     */
    protected Map<String, Object> tags;
}
