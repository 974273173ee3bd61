/*
 * Drives the top level of a component flow for the host's current application. Triggers, direct
 * component calls, proceed and callPrevious all end in startComponentInstance or in a resume.
 * Together these keep three pieces of shared state consistent: currentComponent, the root call
 * stack and the per-application instance map. A started instance is reused from the map by its key
 * and pushed on the stack, and calling an instance that is already on the stack unwinds to it
 * instead. When the current component can go no further, proceed unwinds to the nearest flow or
 * finishes the whole flow. Subclasses supply lookups, configurations, instance creation and the
 * begin and finish hooks.
 */
package component;

import android.app.Activity;

import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bundle2.ParameterMatcher;

import app.cloud.CloudManager;

import app.db.StoreManager;

import app.model.Listener;
import app.model.TargetTrigger;
import app.model.ComponentNames;
import app.model.ComponentType;
import app.model.TriggerKind;
import app.model.BundleConfiguration;

public abstract class ComponentManager implements BundleController {

    protected CloudManager host;
    protected ComponentInstance currentComponent;
    protected StoreManager componentRegistry;
    protected ComponentCallStack callStack;
    /**
     * Instances by application id, then by instance key. getComponentInstance reuses an entry with
     * the same key. Entries are dropped when unwinding past them, when a flow instance finishes in
     * proceed, and in clearComponents.
     */
    protected Map<Integer, Map<String, ComponentInstance>> componentInstances;
    protected Activity activity;
    private final String tag = ComponentManager.class.getSimpleName();


    /**
     * The host supplies the store used as component registry. The call stack and the instance map
     * start empty.
     */
    protected ComponentManager(CloudManager host, Activity activity) {
        this.host = host;
        this.componentRegistry = host.getCloudSettings();
        this.activity = activity;
        this.callStack = new ComponentCallStack();
        this.componentInstances = new HashMap<>();
    }

    public ComponentInstance startComponentInstance(ComponentNames componentNames, String componentInstanceKey, String callingTrigger, String callingListener, BundleConfiguration configuration,
                                                    Map<String, Object> stepContext, ComponentCallStack callStack, final Map<Integer, Map<String, ComponentInstance>> componentInstanceMap) throws ComponentException {
        //stack überprüfen hier
        // wenn der im stack vorhandene wert dem jetzigen gleicht muss nur die rückgabe executed werden
        Integer applicationId = componentNames.getApplicationId();
        // An instance already on the stack is unwound to and resumed instead of started again.
        boolean contains = callStack.containsComponentInstance(applicationId, componentInstanceKey);
        if (contains) {
            // The count handed to resume is the number of entries popped. Example: a stack of 5
            // whose matching instance is second from the top shrinks to 4, giving 5 - 4 = 1.
            int callStackSize = callStack.size();
            // Precondition: an instance found on the stack is also registered in the map under the
            // same application id and key.
            ComponentInstance componentInstance = componentInstanceMap.get(applicationId).get(componentInstanceKey);
            callStack.popUntilMatchAndPeek(componentInstance, componentInstanceMap.get(componentNames.getApplicationId()));
            componentInstance.resume(null, null, stepContext, callStackSize - callStack.size());
            return componentInstance;
        } else {
            // Reuses the instance registered under this key, or creates and registers a new one.
            // The calling trigger and listener are recorded on it before start runs.
            ComponentInstance componentInstance = getComponentInstance(componentInstanceKey, componentNames, componentInstanceMap);
            // Pushed before start, so the component is already on the stack while it starts.
            callStack.pushComponent(componentInstance);
            componentInstance.setCallingTrigger(callingTrigger);
            componentInstance.setCallingListener(callingListener);
            componentInstance.start(configuration, callingTrigger, callingListener, stepContext);
            return componentInstance;
        }
    }

    /**
     * Resolves the trigger in the host's current application, bundle and module, and throws
     * ComponentException when it is not found. A component-call trigger is delegated to
     * callComponent. Otherwise, the trigger's listener name selects listeners of the current
     * bundle whose context schema accepts contextData, and the trigger kind decides which one
     * starts.
     */
    @Override
    public void callTrigger(String triggerName, final Map<String, Object> contextData, boolean fromCurrentBundle) throws ComponentException {
        Integer applicationId = host.getCurrentApplicationId();
        String currentBundleName = host.getCurrentBundleName();
        String currentModuleName = host.getCurrentModuleName();
        TargetTrigger trigger = findTrigger(applicationId, currentBundleName, currentModuleName, triggerName);
        if (trigger != null) {
            Listener listener;
            ComponentNames componentNames;
            String callingTrigger;
            String callingListener = trigger.getListenerName();
            String galComponentName = trigger.getComponentName();

            TriggerKind triggerKind = TriggerKind.of(callingListener, galComponentName);
            if (triggerKind == TriggerKind.CALLCOMPONENT) {
                // From the current bundle, its name is passed as the bundle name.
                // Otherwise the component name is passed as the bundle name and the component
                // name is null.
                if (fromCurrentBundle) callComponent(currentBundleName, galComponentName, triggerName, callingListener, contextData);
                else callComponent(galComponentName, null, triggerName, callingListener, contextData);
            } else {
                //2. target filtern
                applicationId = host.getCurrentApplicationId();
                List<Listener> listeners = findListeners(applicationId, currentBundleName, callingListener);
                listeners = filterListeners(listeners, contextData);
                // filterListeners never returns null, so in practice this check rejects only a
                // context that no listener accepts.
                if (listeners != null && listeners.size() != 0) {
                    switch (trigger.getKind()) {
                        case SEQUENTIAL:
                            // only call the command if there is only one Module found. Else ignore because SEQUENTIAL call
                            if (listeners.size() > 1) {
                                break;
                            }
                        // Reached directly, or by fall-through from SEQUENTIAL when exactly one
                        // listener matched. The first listener wins, so priority is whatever order
                        // findListeners returns and filterListeners keeps.
                        case HIGHEST_PRIO:
                            listener = listeners.get(0);
                            componentNames = findTargetModule(applicationId, currentBundleName, listener);
                            callingTrigger = trigger.getTriggerName();
                            // The trigger name is recorded as calling trigger and the listener
                            // name as calling listener of the started instance.
                            this.assignCurrentComponentAndStart(componentNames, callingTrigger, listener.getName(), contextData);
                            break;
                        // Allows exactly one accepting listener and throws when several accept the
                        // context.
                        case FAIL:
                            if (listeners.size() > 1)
                                throw new ComponentException("Failure on callTrigger. Multiple targets exist. (BundleTargetTriggerType=FAIL)");
                            else {
                                listener = listeners.get(0);
                                componentNames = findTargetModule(applicationId, currentBundleName, listener);
                                callingTrigger = trigger.getTriggerName();

                                this.assignCurrentComponentAndStart(componentNames, callingTrigger, listener.getName(), contextData);
                            }
                            break;
                    }
                } else throw new ComponentException("callTrigger failure - no matching listener found for trigger=" + triggerName);
            }
        } else
            throw new ComponentException("callTrigger(triggername=" + triggerName + ", contextData=" + contextData + "failed. Could not find a trigger with name=" + triggerName);
    }

    @Override
    public void callPrevious() throws ComponentException {
        ComponentInstance componentInstance = null;
        // The current component first tries to go back internally. Only when it cannot is the root
        // stack popped; an empty stack then calls onFlowBegin, as does no current component.
        boolean navigated = this.currentComponent != null && this.currentComponent.previous();
        if (!navigated) {
            componentInstance = this.callStack.popAndPeek();
            this.currentComponent = componentInstance;
            if (componentInstance != null) {
                // Exactly one entry was popped, so resume gets 1 as its count.
                componentInstance.resume(null, null, null, 1);
            } else {
                onFlowBegin();
            }
        }
    }

    /**
     * Resolves the component in the host's current application. When a calling trigger name is
     * given, the component's listener for it must exist and accept stepContext, otherwise
     * ComponentException is thrown. Without a name, the component starts unchecked. The tag is
     * recorded as calling trigger and callingTrigger as calling listener.
     */
    @Override
    public void callComponent(String bundleName, String componentName, String tag, String callingTrigger, Map<String, Object> stepContext) throws ComponentException {
        Integer applicationId = host.getCurrentApplicationId();
        ComponentNames componentNames = findComponent(applicationId, bundleName, componentName);
        if (componentNames != null) {
            if (!StringUtils.isEmpty(callingTrigger)) {
                Listener targetListener = findListener(applicationId, bundleName, componentName, callingTrigger);
                if (targetListener != null) {
                    boolean validationResult = ParameterMatcher.matchesParameters(stepContext, targetListener.getContextSchema());
                    if (validationResult) {
                        this.assignCurrentComponentAndStart(componentNames, tag, callingTrigger, stepContext);
                    } else
                        throw new ComponentException("callComponent(bundle=" + bundleName + ", modulename=" + componentName + ", listenername=" + callingTrigger + ") failed. ContextData does not match the required data schema of the listener's context input!");
                } else
                    throw new ComponentException("callComponent(bundle=" + bundleName + ", modulename=" + componentName + ", listenername=" + callingTrigger + ") failed. TargetListener not found!");
            } else {
                this.assignCurrentComponentAndStart(componentNames, tag, callingTrigger, stepContext);
            }
        } else
            throw new ComponentException("callComponent(bundle=" + bundleName + ", modulename=" + componentName + ", listenername=" + callingTrigger + ") failed. Component not found!");
    }

    /**
     * Keeps, in input order, each listener whose context schema ParameterMatcher accepts for
     * stepContext. It always returns a new list, and a null input gives an empty list.
     */
    public List<Listener> filterListeners(List<Listener> listeners, Map<String, Object> stepContext) {
        List<Listener> result = new ArrayList<>();
        if (listeners != null) {
            for (Listener listener : listeners) {
                boolean validationResult = ParameterMatcher.matchesParameters(stepContext, listener.getContextSchema());
                if (validationResult) {
                    result.add(listener);
                }
            }
        }
        return result;
    }

    public abstract Listener findListener(Integer applicationId, String bundleName, String componentName, String galTriggerName) throws ComponentException;

    public abstract List<Listener> findListeners(Integer applicationId, String bundleName, String galListenerName) throws ComponentException;

    public abstract TargetTrigger findTrigger(Integer applicationId, String bundleName, String moduleName, String triggerName) throws ComponentException;

    public abstract ComponentNames findComponent(Integer applicationId, String bundleName, String componentName) throws ComponentException;

    /**
     * The current component is asked to advance first, and the stack is unwound only when it
     * reports no internal navigation. With no current component, the flow is begun instead.
     */
    @Override
    public void proceed(Map<String, Object> contextData) throws ComponentException {
        if (this.currentComponent == null) this.begin();
        else {
            boolean navigated = this.currentComponent.proceed(contextData);
            if (!navigated) {
                //zurückkehren an die stelle im callstack (vorherigen im stack die das komponent separat aufgerufen haben) oder ja zurück auf die root
                ComponentInstance componentInstance = null;
                // Count passed to resume. It stays 1 unless a finished flow reports the size of
                // its own stack.
                int callStackSize = 1;
                ComponentType componentType = this.currentComponent.getComponentType();
                switch (componentType) {
                    case MODULEFLOW:
                    case BUNDLEFLOW:
                        // A finished flow hands its inner stack size on as the count. It is popped
                        // from the root stack and dropped from the instance map, so a later call
                        // creates a new instance.
                        FlowComponentInstance currentComponenInstance = (FlowComponentInstance) currentComponent;
                        callStackSize = currentComponenInstance.getCallStackSize();
                        componentInstance = this.callStack.popAndPeek();
                        this.componentInstances.get(this.currentComponent.applicationId).remove(this.currentComponent.getComponentInstanceKey());
                        break;
                    case BUNDLE:
                    // A finished plain component unwinds past every non-flow entry to the nearest
                    // flow. Example: with stack [FlowA, ModB, ModC] and ModC current, ModC is
                    // popped and ModB peeked, then ModB is popped and FlowA peeked, and the loop
                    // stops. FlowA is resumed with 1.
                    case MODULE:
                        search:
                        do {
                            componentInstance = this.callStack.popAndPeek();
                            if (componentInstance != null) {
                                componentType = componentInstance.getComponentType();
                                switch (componentType) {
                                    // bis zur nächsten Flow-Komponente im callstack zurückgehen
                                    case MODULEFLOW:
                                    case BUNDLEFLOW:
                                        break search;
                                }
                            } else break;
                        } while (true);
                        break;
                    // Any other component type ends the whole flow.
                    default:
                        componentInstance = null;
                        break;
                }

                if (componentInstance != null) {
                    this.currentComponent = componentInstance;
                    this.currentComponent.resume(null, null, null, callStackSize);
                } else {
                    this.currentComponent = null;
                    this.clearComponents();
                    this.onFlowFinished();
                }
            }
        }
    }

    @Override
    public void clearComponents() {
        // Releases the stacked instances before the map is dropped. currentComponent is left as it
        // is.
        callStack.clear();
        componentInstances.clear();
    }

    public abstract void onFlowFinished() throws ComponentException;

    public abstract void onFlowBegin() throws ComponentException;

    /**
     * Builds the configuration for the target's bundle and module, then starts or resumes the
     * instance keyed by the component key on the root stack. tag is recorded as calling trigger
     * and listener as calling listener, and the resulting instance becomes currentComponent.
     */
    protected void assignCurrentComponentAndStart(ComponentNames componentNames, String tag, /*listener from the called component*/String listener, Map<String, Object> componentContext) throws ComponentException {
        BundleConfiguration configuration = createConfiguration(componentNames.getApplicationId(), componentNames.getBundleName(), componentNames.getModuleName());
        this.currentComponent = this.startComponentInstance(componentNames, componentNames.getComponentKey(), tag, listener, configuration, componentContext, this.callStack, this.componentInstances);
    }

    public abstract ComponentNames findTargetModule(Integer applicationId, String currentApplicationName, Listener listener) throws ComponentException;

    public abstract ComponentInstance createComponentInstance(ComponentNames componentNames, String tag) throws ComponentException;

    /**
     * Returns the instance registered under this application id and key, creating it through
     * createComponentInstance and registering it when absent. The first use of an application id
     * adds its inner map.
     */
    protected ComponentInstance getComponentInstance(String tag, ComponentNames componentNames, Map<Integer, Map<String, ComponentInstance>> componentInstances) throws ComponentException {
        {
            ComponentInstance componentInstance = null;
            Map<String, ComponentInstance> componentInstanceMap = new HashMap<>();
            if (componentInstances.containsKey(componentNames.getApplicationId())) {
                componentInstanceMap = componentInstances.get(componentNames.getApplicationId());
                if (componentInstanceMap.containsKey(tag))
                    componentInstance = componentInstanceMap.get(tag);
            } else componentInstances.put(componentNames.getApplicationId(), componentInstanceMap);
            if (componentInstance == null) {
                componentInstance = this.createComponentInstance(componentNames, tag);
                componentInstanceMap.put(tag, componentInstance);
            }
            return componentInstance;
        }
    }

    public abstract BundleConfiguration createConfiguration(Integer applicationId, String bundleName, String moduleName) throws ComponentException;
}
