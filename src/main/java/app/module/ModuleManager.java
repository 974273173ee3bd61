/*
 * Manages module components for a CloudManager host. It resolves listeners, triggers, components,
 * flows and configuration from the registry's module store, rethrowing StoreException as
 * ComponentException. createComponentInstance builds a SimpleModuleInstance or a
 * ModuleFlowInstance according to the component type. The flow hooks emit events: beginning a flow
 * pops one module, and finishing one sends mainModule. shutdown unwinds the inherited call stack
 * and instance map, then resumes the remaining component with a pop count of -1.
 */
package app.module;

import android.app.Activity;

import app.cloud.CloudManager;
import app.cloud.ModuleController;
import app.db.StoreException;
import app.model.BundleConfiguration;
import app.model.ComponentNames;
import app.model.ConfigValue;
import app.model.FlowBundle;
import app.model.Listener;
import app.model.ModuleRecord;
import app.model.TargetTrigger;
import app.module.simple.SimpleModuleInstance;
import util.StringUtils;
import component.ComponentCallStack;
import component.ComponentException;
import component.ComponentInstance;
import component.ComponentManager;
import component.FlowComponentInstance;

import com.facebook.react.bridge.Arguments;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleManager extends ComponentManager implements ModuleController
{
    private final String simpleName = ModuleManager.class.getSimpleName();


    public ModuleManager(CloudManager host, Activity currentActivity)
    {
        super(host, currentActivity);
    }


    @Override
    public Listener findListener(Integer applicationId, String bundlename, String modulename, String listenerName) throws ComponentException
    {
        try {
            // Like the other store lookups here, a StoreException is rethrown as a
            // ComponentException that carries it as the cause.
            return componentRegistry.getModuleStore().getListener(applicationId, bundlename, modulename, listenerName );
        }
        catch(StoreException e) {
            throw new ComponentException(e);
        }
    }

    @Override
    public List<Listener> findListeners(Integer applicationId, String bundlename, String listenerName) throws ComponentException
    {
        try {
            return componentRegistry.getModuleStore().listListeners(applicationId, bundlename, listenerName );
        }
        catch(StoreException e) {
            throw new ComponentException(e);
        }
    }

    @Override
    public TargetTrigger findTrigger(Integer applicationId, String bundlename, String modulename, String triggerName) throws ComponentException
    {
        try {
            return componentRegistry.getModuleStore().getTrigger(applicationId, bundlename, modulename, triggerName);
        }
        catch(StoreException e) {
            throw new ComponentException(e);
        }
    }

    @Override
    public void onFlowFinished() throws ComponentException
    {
        try {
            // A finished flow sends mainModule with empty parameters.
            ModuleEvents.emitEvent("mainModule", Arguments.createMap());
        }
        catch (Exception e) {
            throw new ComponentException(e);
        }
    }

    @Override
    public void onFlowBegin() throws ComponentException
    {
        try {
            // Beginning a flow emits popModule with a count of one.
            ModuleEvents.popModules(1);
        }
        catch (Exception e) {
            throw new ComponentException(e);
        }
    }

    @Override
    public ComponentNames findComponent(Integer applicationId, String bundlename, String name) throws ComponentException
    {
        try {
            return componentRegistry.getModuleStore().getStoredModule(applicationId, bundlename, name );
        }
        catch(StoreException e) {
            throw new ComponentException(e);
        }
    }

    /**
     * Adds one per popAndPeek call while the flow's call stack is non-empty, recursing into nested
     * flows, so it drains those stacks as it counts. For example, three plain modules on the stack
     * give count + 3. A null flow or stack returns count unchanged.
     */
    private int countModules(int count, FlowComponentInstance flow)
    {
        if (flow == null) return count;

        ComponentCallStack stack = flow.getCallStack();
        if (stack == null) return count;

        while(stack.size()>0) {

            ComponentInstance component = stack.popAndPeek();
            count++;

            if (component instanceof FlowComponentInstance) count = countModules(count, (FlowComponentInstance)component);

        }

        return count;
    }

    public ModuleInstance toModuleInstance(ComponentInstance instance)
    {
        // Flows are unwrapped to their current module. Null input, or any type other than a flow
        // or a ModuleInstance, gives null.
        if (instance == null) return null;
        if (instance instanceof ModuleFlowInstance)return ((ModuleFlowInstance)instance).asModuleInstance();
        if (instance instanceof ModuleInstance) return (ModuleInstance)instance;
        return null;
    }

    @Override
    public void shutdown() throws ComponentException
    {
        // An empty stack has nothing to unwind, and no pop event is sent.
        if (callStack.size()==0)return;

        // Pops until one entry remains. After each pop, the component returned by popAndPeek
        // becomes currentComponent, its key is removed from its application's instance map, and a
        // nested flow's own stack is drained through countModules.
        while (callStack.size()>1) {

            currentComponent = callStack.popAndPeek();

            Map<String, ComponentInstance> map = componentInstances.get(currentComponent.getApplicationId());
            if (map != null)map.remove(currentComponent.getComponentInstanceKey());

            if (currentComponent instanceof FlowComponentInstance) {

                this.countModules(0, (FlowComponentInstance)currentComponent);

            }

        }
        // The stack and instance map are cleared before the remaining currentComponent is resumed
        // with pop -1, which for a ModuleInstance emits popToTopModule.
        callStack.clear();
        componentInstances.clear();

        currentComponent.resume(null, null, null, -1);

        return;
    }

    @Override
    public ModuleInstance getCurrentModule()
    {
        return toModuleInstance(currentComponent);
    }

    @Override
    public void begin()
    {
        // The current component and the registered components are reset before the host's session
        // manager begins a new session.
        currentComponent = null;
        this.clearComponents();
        host.getSessionManager().begin();

    }

    @Override
    public ComponentInstance createComponentInstance(ComponentNames params,  String componentInstanceKey) throws ComponentException
    {
        switch(params.getComponentType()) {

            case MODULE:
                // For the MODULE type the params are cast to ModuleRecord, so callers must pass a
                // ModuleRecord in that case.
                return new SimpleModuleInstance(componentInstanceKey, (ModuleRecord)params);

            case MODULEFLOW:
                try {
                    // The flow bundle is loaded from the store. A store failure is printed and
                    // replaced by a ComponentException that names the bundle and module.
                    FlowBundle flowBundle = componentRegistry.getModuleStore().getFlow(params.getApplicationId(), params.getBundleName(), params.getModuleName());
                    return new ModuleFlowInstance(host, params.getApplicationId(), params.getBundleName(), params.getModuleName(), componentInstanceKey, flowBundle, this);
                }
                catch(StoreException e) {
                    e.printStackTrace();
                    throw new ComponentException("Failed to load BundleFlow for module (bundlename=" + params.getBundleName() + ", modulename=" + params.getModuleName() + ").");
                }

            default:
                // Any other component type is rejected.
                throw new ComponentException("Only Module or ModuleFlow can be instantiated by ModuleManager.");

        }

    }

    @Override
    public ComponentNames findTargetModule(Integer applicationId, String bundlename, Listener listener) throws ComponentException
    {
        // The target module comes from the listener's component key, not from any module name
        // the caller supplies.
        String targetModulename = ComponentNames.getName(listener.getComponentKey());
        return findComponent(applicationId, bundlename, targetModulename);
    }

    @Override
    public BundleConfiguration createConfiguration(Integer applicationId, String bundlename, String componentName) throws ComponentException
    {
        try {
            // Configuration is built in two layers: the parent module's stored configuration
            // first, then the module's own, so the module wins on equal keys. For example, parent
            // {x=1, y=2} and module {y=5} give {x=1, y=5}.
            Map<String, ConfigValue> values = new HashMap<>();

            ComponentNames params = componentRegistry.getModuleStore().getStoredModule(applicationId, bundlename, componentName);
            // When no stored module is found, the result is an empty BundleConfiguration rather
            // than null.
            if (params != null) {
                String parentKey = params.getParentName();
                // A parent name that StringUtils.isEmpty rejects skips the parent layer.
                if (!StringUtils.isEmpty(parentKey)) {
                    BundleConfiguration c = componentRegistry.getModuleStore().getConfiguration(applicationId, bundlename, parentKey);
                    if (c != null)
                        for (Map.Entry<String, ConfigValue> entry : c.getValues().entrySet())
                            values.put(entry.getKey(), entry.getValue());
                }

                BundleConfiguration c = componentRegistry.getModuleStore().getConfiguration(applicationId, bundlename, componentName);
                if (c != null)
                    for (Map.Entry<String, ConfigValue> entry : c.getValues().entrySet())
                        values.put(entry.getKey(), entry.getValue());

            }

            return new BundleConfiguration(values);
        }
        catch(StoreException e) {
            throw new ComponentException(e);
        }
    }
}
