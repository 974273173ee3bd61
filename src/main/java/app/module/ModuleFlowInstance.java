/*
 * Runs a flow whose steps are modules, as a FlowComponentInstance tied to the ModuleManager that
 * created it. Lookups of targets, listeners and components, and creation of step instances, are
 * passed to that manager, so the flow shares its module store and instance bookkeeping.
 * createConfiguration layers the flow's step configuration over the stored module configuration.
 * asModuleInstance and setTag act on the flow's current component.
 */
package app.module;

import app.cloud.CloudManager;
import app.model.BundleConfiguration;
import app.model.ComponentNames;
import app.model.ComponentType;
import app.model.ConfigValue;
import app.model.FlowBundle;
import app.model.Listener;
import component.ComponentCallStack;
import component.ComponentException;
import component.ComponentInstance;
import component.FlowComponentInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFlowInstance extends FlowComponentInstance
{
    private ModuleManager manager;

    public ModuleFlowInstance(CloudManager host, Integer applicationId, String bundleName, String moduleName, String componentInstanceKey, FlowBundle flow, ModuleManager manager)
    {
        super(host, applicationId, ComponentNames.of(bundleName, moduleName), componentInstanceKey, ComponentType.MODULEFLOW, flow);
        String creator = "ModuleFlowInstance(applicationId="+applicationId+", bundlename="+bundleName+", moduleInstanceKey="+componentInstanceKey+")";
        this.manager=manager;
    }

    @Override
    public ComponentNames findTargetModule(Integer applicationId, String bundlename, Listener listener) throws ComponentException
    {
        return manager.findTargetModule(applicationId, bundlename, listener);
    }

    @Override
    public BundleConfiguration createConfiguration(Integer applicationId, String bundlename, String componentName) throws ComponentException
    {
        // Merge order decides precedence: the manager's stored values are copied first, then the
        // step values overwrite equal keys. For example, stored {a=1, b=2} and step {b=3} give
        // {a=1, b=3}.
        Map<String,ConfigValue> values = new HashMap<>();

        BundleConfiguration configuration = manager.createConfiguration(applicationId, bundlename, componentName);
        // Either source may be null and is then skipped, so the result can be an empty
        // configuration.
        if (configuration!=null)
            for (Map.Entry<String, ConfigValue> entry : configuration.getValues().entrySet())
                values.put(entry.getKey(), entry.getValue());

        configuration = super.getStepConfiguration();
        if (configuration != null)
            for (Map.Entry<String, ConfigValue> entry : configuration.getValues().entrySet())
                values.put(entry.getKey(), entry.getValue());

        return new BundleConfiguration(values);
    }

    @Override
    public List<Listener> filterListeners(List<Listener> listeners, Map<String, Object> contextData)
    {
        return manager.filterListeners(listeners, contextData);
    }

    @Override
    public String resolveBundleName(String bundlename)
    {
        // The argument is ignored; the name comes from the CloudManager singleton's current
        // bundle.
        return CloudManager.getInstance().getCurrentBundleName();
    }

    @Override
    public String resolveModuleName(String modulename)
    {
        // Module names pass through unchanged.
        return modulename;
    }

    @Override
    public Listener findListener(Integer applicationId, String bundlename, String modulename, String listenerName) throws ComponentException
    {
        return manager.findListener(applicationId, bundlename, modulename, listenerName);
    }

    @Override
    public List<Listener> findListeners(Integer applicationId, String bundlename, String listenerName) throws ComponentException
    {
        return manager.findListeners(applicationId, bundlename, listenerName);
    }

    @Override
    public ComponentNames findComponent(Integer applicationId, String bundlename, String componentName) throws ComponentException
    {
        return manager.findComponent(applicationId, bundlename, componentName);
    }

    @Override
    public ComponentInstance createComponentInstance(ComponentNames params, String componentInstanceKey, String callingTrigger, String callingListener, BundleConfiguration configuration, Map<String, Object> contextData, ComponentCallStack callStack, Map<Integer, Map<String, ComponentInstance>> instances) throws ComponentException
    {
        // Creation goes to the manager's startComponentInstance, which receives the flow's call
        // stack and instance map along with the caller details.
        return manager.startComponentInstance(params, componentInstanceKey, callingTrigger, callingListener, configuration, contextData, callStack, instances);
    }

    public ModuleInstance asModuleInstance()
    {
        // Delegates to toModuleInstance, which unwraps a nested module flow again, so the result
        // is the innermost current ModuleInstance or null.
        return manager.toModuleInstance(currentComponent);
    }

    /**
     * The tag goes to the flow's current component, if any.
     */
    @Override
    public void setTag(String tagName, Object value)
    {
        if (currentComponent != null) currentComponent.setTag(tagName, value);
    }

}
