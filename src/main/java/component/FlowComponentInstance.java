/*
 * Runs a flow bundle of steps as one component that contains other components. Each step first
 * runs its entry script. If the step has a target trigger, the component that trigger selects is
 * then started through createComponentInstance, using the flow's own call stack and instance map.
 * A step without a target runs its exit script and moves straight on. When the inner component
 * finishes, proceed runs the exit script and resolves the next step, either by name or by a
 * next-step script; this repeats until no step follows, and then the state is reset. previous pops
 * the inner stack and restores the step recorded as a tag on the instance below. Nested flows are
 * asked first in both directions.
 */
package component;

import util.StringUtils;

import app.cloud.CloudManager;
import app.db.StoreException;

import com.ixlalix.operations.jsengine.ScriptExecutionException;
import com.ixlalix.operations.jsengine.v8.V8Instance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bundle2.ParameterMatcher;

import app.model.FlowBundle;
import app.model.FlowStep;
import app.model.Listener;
import app.model.TargetTrigger;
import app.model.ComponentNames;
import app.model.TriggerKind;
import app.model.ComponentType;
import app.model.BundleConfiguration;
import app.model.ConfigValue;

public abstract class FlowComponentInstance extends ComponentInstance {

    /**
     * Each instance gets its own empty call stack and instance map. resetState then loads the
     * steps and points the state at the start step.
     */
    protected FlowComponentInstance(CloudManager host, Integer applicationId, String componentName, String componentInstanceKey, ComponentType componentType, FlowBundle flowBundle) {
        super(applicationId, componentName, componentInstanceKey, componentType);
        this.host = host;
        this.flowBundle = flowBundle;
        componentInstances = new HashMap<>();
        callStack = new ComponentCallStack();
        resetState();
    }

    /**
     * Startet das containee module aus dem currentstep
     * und führt den entryscript aus
     *
     * @throws ComponentException
     */
    private void executeStep(FlowStep currentStep, final Map<String, Object> stepContext) throws ComponentException, ScriptExecutionException, StoreException {
        host.getCurrentApplicationId();
        String currentBundleName = host.getCurrentBundleName();
        host.getCurrentModuleName();
        // Marks the step as current before its scripts and component run, so that proceed,
        // previous and startComponent all see it.
        this.currentStep = currentStep;
        runEntryScript(this.currentStep);
        TargetTrigger stepTrigger = this.currentStep.getTargetTrigger();
        // A step whose trigger names a component or a listener starts a component; any other step
        // completes at once.
        if (stepTrigger != null && (stepTrigger.getComponentName() != null ||
                stepTrigger.getListenerName() != null)) {
            String galListenerName = stepTrigger.getListenerName();
            String galComponentName = stepTrigger.getComponentName();

            TriggerKind triggerKind = TriggerKind.of(galListenerName, galComponentName);
            if (triggerKind == TriggerKind.CALLCOMPONENT) {
                // A component-call target is split into bundle and module names and called without
                // a tag. The trigger's listener name serves as the calling listener for schema
                // checking.
                String targetBundleName = resolveBundleName(galComponentName);
                String targetModuleName = resolveModuleName(galComponentName);
                callComponent(targetBundleName, targetModuleName, null, galListenerName, stepContext);
            } else {
                // Applies the step's context renames to stepContext before listeners are matched
                // against it.
                ParameterMatcher.renameKeys(stepContext, this.currentStep.getContextRenames());
                //2. target filtern
                List<Listener> listeners = findListeners(applicationId, currentBundleName, galListenerName);
                listeners = filterListeners(listeners, stepContext);
                if (listeners != null && listeners.size() != 0) {
                    ComponentNames componentNames;
                    Listener listener;
                    switch (stepTrigger.getKind()) {
                        case SEQUENTIAL:
                            // only call the command if there is only one Module found. Else ignore because SEQUENTIAL call
                            if (listeners.size() > 1) {
                                break;
                            }
                        case HIGHEST_PRIO:
                            listener = listeners.get(0);
                            componentNames = findTargetModule(applicationId, currentBundleName, listener);
                            // The instance key is the step key joined with the component name, for
                            // example step2|Login, so the same component started in another step
                            // gets its own instance.
                            String componentInstanceKey = buildComponentInstanceKey(this.currentStepKey, componentNames.getComponentName());
                            this.startComponent(componentNames, componentInstanceKey, stepTrigger.getTriggerName(), listener.getName(), stepContext);
                            break;
                        case FAIL:
                            if (listeners.size() > 1)
                                throw new ComponentException("Failure on callTrigger. Multiple targets exist. (BundleTargetTriggerType=FAIL)");
                            else {
                                listener = listeners.get(0);
                                // Unlike the HIGHEST_PRIO case, the target module is looked up
                                // with a null bundle name.
                                componentNames = findTargetModule(applicationId, null, listener);
                                componentInstanceKey = buildComponentInstanceKey(this.currentStepKey, componentNames.getComponentName());
                                this.startComponent(componentNames, componentInstanceKey, stepTrigger.getTriggerName(), listener.getName(), stepContext);
                            }
                            break;
                    }
                } else
                    throw new ComponentException("callTrigger failure - no matching listener found for trigger=" + stepTrigger.getTriggerName());
            }
        } else {
            // There is no component to wait for, so the step ends here and any next step runs by
            // recursion. A chain of such steps nests one call per step.
            runExitScript(this.currentStep);
            FlowStep nextStep = resolveNextStep();
            // check if there is a Follower Step with no Module to start, use this as currentStep
            if (nextStep != null) this.executeStep(nextStep, stepContext);
        }
    }

    /**
     * With no current step, this yields the start step, or null when the start step is not in the
     * map. Otherwise the next step name is used, overridden by the result of a non-empty next-step
     * script. An empty key ends the flow with null, and an unknown key throws. currentStepKey is
     * updated to the resolved key even when it then throws.
     */
    private FlowStep resolveNextStep() throws ComponentException, ScriptExecutionException, StoreException {

        String stepKey;
        if (this.currentStep == null) stepKey = this.startStep;
        else {
            stepKey = this.currentStep.getNextStepName();
            if (!StringUtils.isEmpty(this.currentStep.getNextStepScript())) {
                // The script result replaces nextStepName. A failing script throws a
                // ComponentException.
                stepKey = evaluateNextStepKey(this.currentStep);
            }
            if (StringUtils.isEmpty(stepKey)) {
                return null;
            } else if (!this.steps.containsKey(stepKey)) {
                this.currentStepKey = stepKey;
                throw new ComponentException("Could not resolve next step in flow bundle...");
            }
        }
        FlowStep nextStep = null;
        if (steps.containsKey(stepKey)) {
            this.currentStepKey = stepKey;
            nextStep = steps.get(stepKey);
        }
        return nextStep;
    }

    /**
     * Runs the script's run function in a new V8Instance and returns its string result. The
     * instance is released in finally even when the script fails.
     */
    private String evaluateNextStepKey(FlowStep currentStep) throws ComponentException {
        String result = null;
        V8Instance v8Instance = new V8Instance(true);
        try {
            result = v8Instance.executeStringFunction(currentStep.getNextStepScript(), "run");

        } catch (ScriptExecutionException e) {
            throw new ComponentException(e);
        } finally {
            v8Instance.release();
        }
        return result;
    }

    /**
     * Script errors are printed and swallowed, so a failing entry script does not stop the step.
     */
    private void runEntryScript(FlowStep currentStep) {
        V8Instance v8Instance = new V8Instance(true);
        try {
            v8Instance.executeVoidFunction(currentStep.getEntryScript(), "run");

        } catch (ScriptExecutionException e) {
            e.printStackTrace();
        } finally {
            v8Instance.release();
        }
    }

    /**
     * Handled like the entry script: a failure is printed and the flow continues.
     */
    private void runExitScript(FlowStep currentStep) {
        V8Instance v8Instance = new V8Instance(true);
        try {
            v8Instance.executeVoidFunction(currentStep.getExitScript(), "run");

        } catch (ScriptExecutionException e) {
            e.printStackTrace();
        } finally {
            v8Instance.release();
        }
    }

    /**
     * Expects the state left by the constructor or by resetState, with no current step, so that
     * resolveNextStep yields the start step; a missing start step throws. onFlowStarted runs only
     * after the first step, and any component it started, has run. Script and store exceptions are
     * wrapped in ComponentException.
     */
    @Override
    public void start(BundleConfiguration configuration, String triggerName, String listenerName, Map<String, Object> contextData) throws ComponentException {
        try {
            FlowStep nextStep = resolveNextStep();
            if (nextStep == null) throw new ComponentException("Start step = " + this.startStep + " is not contained in flow bundle");
            executeStep(nextStep, contextData);
            onFlowStarted();
        } catch (ScriptExecutionException e) {
            throw new ComponentException(e);
        } catch (StoreException e) {
            throw new ComponentException(e);
        }
    }

    /*
     * Für das Interface
     **/
    @Override
    public void resume(String triggerName, String listenerName, Map<String, Object> contextData, int callStackSize) throws ComponentException {
        // The current step key must name a known step. The resume and its count are passed
        // unchanged to the inner current component.
        if (this.currentStepKey == null || this.steps == null || !this.steps.containsKey(this.currentStepKey))
            throw new ComponentException("Current step = " + this.currentStepKey + " is not contained in flow bundle");
        this.currentComponent.resume(triggerName, listenerName, contextData, callStackSize);
    }

    /**
     * Hook for subclasses, called once the start step has run; it does nothing here.
     */
    public void onFlowStarted() throws ComponentException {
    }


    /**
     * Fortfahren IN der Flow oder FERTIG:
     * true, wenn der nächste Step gestartet wurde, sonst false
     **/
    @Override
    public boolean proceed(Map<String, Object> stepContext) throws ComponentException {
        // A nested flow decides for itself, and its answer is returned as is. For any other inner
        // component, the current step ends with its exit script. Then either the next step runs
        // and true is returned, or the flow resets and false tells the caller to unwind.
        ComponentType innerComponentType = this.currentComponent.getComponentType();
        switch (innerComponentType) {
            case MODULEFLOW:
            case BUNDLEFLOW:
                return this.currentComponent.proceed(stepContext);
            default: {
                try {
                    runExitScript(this.currentStep);
                    FlowStep nextStep = resolveNextStep();
                    if (nextStep != null) {
                        this.executeStep(nextStep, stepContext);
                        return true;
                    } else {
                        // The flow is finished. Resetting makes the next start begin at the start
                        // step again.
                        resetState();
                        return false;
                    }
                } catch (ScriptExecutionException e) {
                    throw new ComponentException(e);
                } catch (StoreException e) {
                    throw new ComponentException(e);
                }
            }
        }
    }


    /**
     * The inner component running for the current step; null until a step starts a component.
     */
    protected ComponentInstance currentComponent;

    /**
     * Goes back inside the flow. A nested flow is asked first, and when it cannot go back the
     * switch falls through to the default branch. That branch pops this flow's own stack, resumes
     * the instance below with a count of 1 and restores the step stored in that instance's tag. An
     * empty stack resets the flow and returns false, so the caller pops this flow.
     */
    @Override
    public boolean previous() throws ComponentException {
        ComponentInstance currentComponent = null;
        ComponentType innerComponentType = this.currentComponent.getComponentType();
        switch (innerComponentType) {
            case MODULEFLOW:
            case BUNDLEFLOW:
                boolean navigated = this.currentComponent.previous();
                if (navigated) return true;
            default: {
                currentComponent = this.callStack.popAndPeek();
                this.currentComponent = currentComponent;
                if (currentComponent != null) {
                    this.currentStep = (FlowStep) currentComponent.getTag(currentStepTag);
                    this.currentComponent.resume(null, null, null, 1);
                } else this.resetState(); // call again the startstep (gesamte flow ist durchgelaufen)
                return currentComponent != null;
            }
        }
    }

    public abstract ComponentNames findTargetModule(Integer applicationId, String callingBundleName, Listener listener) throws ComponentException;

    /**
     * Steps are loaded only while still null. Each call points the state back at the start step
     * with no current step. Without a flow bundle, the step map is empty and the start step is
     * null, so start then throws.
     */
    private void resetState() {
        if (steps == null) steps = this.flowBundle != null ? this.flowBundle.getSteps() : new HashMap<String, FlowStep>();
        this.startStep = this.flowBundle != null ? this.flowBundle.getStartStep() : null;
        this.currentStepKey = this.startStep;
        this.currentStep = null;
    }

    /**
     * Builds a configuration from the current step's config values. No current step, or a null or
     * empty map, gives null.
     */
    protected BundleConfiguration getStepConfiguration() {
        Map<String, ConfigValue> stepConfigValues = this.currentStep != null ? this.currentStep.getConfigurations() : null;
        if (stepConfigValues != null && stepConfigValues.size() > 0) {
            return new BundleConfiguration(stepConfigValues);
        }
        return null;
    }

    public abstract BundleConfiguration createConfiguration(Integer applicationId, String bundleName, String componentName) throws ComponentException;

    /**
     * Tag name under which each started instance keeps the step that started it; previous reads it
     * back.
     */
    protected final String currentStepTag = "tagCurrentStep";

    /**
     * Builds the configuration, then has the subclass create the instance with this flow's own
     * stack and instance map. The instance becomes currentComponent and is tagged with
     * currentStep, which previous later restores.
     */
    protected void startComponent(ComponentNames componentNames, String componentInstanceKey, String callingTrigger, String targetListenerName,
                                  Map<String, Object> stepContext) throws ComponentException {
        BundleConfiguration configuration = createConfiguration(componentNames.getApplicationId(), componentNames.getBundleName(), componentNames.getModuleName());
        this.currentComponent = createComponentInstance(componentNames, componentInstanceKey, callingTrigger, targetListenerName, configuration, stepContext, this.callStack, this.componentInstances);
        this.currentComponent.putTag(currentStepTag, this.currentStep);
    }

    public abstract ComponentNames findComponent(Integer applicationId, String bundleName, String componentName) throws ComponentException;

    /**
     * Applies the same checks as ComponentManager.callComponent: the component must exist, and a
     * named listener must exist and accept stepContext. The instance key is built from the current
     * step key, as in executeStep.
     */
    public void callComponent(String bundleName, String componentName, String tag, String callingGalListener, Map<String, Object> stepContext) throws ComponentException {
        // The step's component belongs to the flow's own application, also while an autostart
        // flow starts and no session is active yet.
        Integer applicationId = this.applicationId;
        ComponentNames componentNames = findComponent(applicationId, bundleName, componentName);
        if (componentNames != null) {
            if (!StringUtils.isEmpty(callingGalListener)) {
                Listener targetGalListener = findListener(applicationId, bundleName, componentName, callingGalListener);
                if (targetGalListener != null) {
                    boolean validationResult = ParameterMatcher.matchesParameters(stepContext, targetGalListener.getContextSchema());
                    if (validationResult) {
                        String componentInstanceKey = buildComponentInstanceKey(this.currentStepKey, componentNames.getComponentName());
                        startComponent(componentNames, componentInstanceKey, tag, callingGalListener, stepContext);
                    } else throw new ComponentException("callComponent(bundle=" + bundleName + ", modulename=" + componentName + ", listenername=" + callingGalListener + ") failed. ContextData does not match the required data schema of the listener's context input!");
                } else
                    throw new ComponentException("callComponent(bundle=" + bundleName + ", modulename=" + componentName + ", listenername=" + callingGalListener + ") failed. TargetListener not found!");
            } else {
                String componentInstanceKey = buildComponentInstanceKey(this.currentStepKey, componentNames.getComponentName());
                startComponent(componentNames, componentInstanceKey, tag, callingGalListener, stepContext);
            }
        } else
            throw new ComponentException("callComponent(bundlename=" + bundleName + ", modulename=" + componentName + ", listenername=" + callingGalListener + ") failed. Component not found!");
    }


    public ComponentCallStack getCallStack() {
        return callStack;
    }

    /**
     * Zero when there is no stack. ComponentManager.proceed passes this on as the resume count
     * when the flow finishes.
     */
    public int getCallStackSize() {
        return this.callStack != null ? this.callStack.size() : 0;
    }

    public abstract List<Listener> findListeners(Integer applicationId, String bundleName, String galListenerName) throws ComponentException;

    protected CloudManager host;

    public abstract Listener findListener(Integer applicationId, String bundleName, String componentName, String galTriggerName) throws ComponentException;

    ///////////////////////////////////////////////////////////////////////////
    // protected member
    ///////////////////////////////////////////////////////////////////////////

    protected Map<Integer, Map<String, ComponentInstance>> componentInstances; //key ist applicationid dann componentinstancekey
    protected ComponentCallStack callStack;
    /**
     * Step definitions by key, loaded from the flow bundle on the first reset.
     */
    protected Map<String, FlowStep> steps;
    /**
     * The step being executed. It is null before start and after a reset, which is when
     * resolveNextStep returns the start step.
     */
    protected FlowStep currentStep;
    protected String startStep;
    /**
     * Source of the steps and the start step. It may be null, which yields an empty flow.
     */
    protected final FlowBundle flowBundle;
    /**
     * Key of the step last resolved. resetState sets it to the start step, and it serves as parent
     * for inner instance keys.
     */
    protected String currentStepKey;

    ///////////////////////////////////////////////////////////////////////////
    // private member
    ///////////////////////////////////////////////////////////////////////////

    private final String tag = FlowComponentInstance.class.getSimpleName();


    public abstract List<Listener> filterListeners(List<Listener> listeners, Map<String, Object> stepContext);

    public abstract String resolveBundleName(String componentName);

    public abstract String resolveModuleName(String componentName);

    public abstract ComponentInstance createComponentInstance(ComponentNames componentNames, String componentInstanceKey, String callingTrigger, String targetListenerName, BundleConfiguration configuration,
                                                              Map<String, Object> stepContext, ComponentCallStack callstack, final Map<Integer, Map<String, ComponentInstance>> componentInstanceMap) throws ComponentException;

}
