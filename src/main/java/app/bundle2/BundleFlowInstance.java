/*
 * Runs a flow bundle as one component whose steps each start another bundle, handing lookups,
 * configuration, instance creation and host events to the shared BundleManager. Most lookups go
 * straight to the manager. createConfiguration merges the manager's bundle configuration with the
 * current step's configuration. onFlowStarted walks the flow's steps and, by trigger kind, asks
 * the manager to start each target bundle into this flow's componentInstances map. Back-key,
 * key-up, lifecycle and tag calls reach the active session, which the manager derives from
 * currentComponent, and do nothing when there is none.
 */
package app.bundle2;

import android.app.Activity;
import android.view.KeyEvent;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.cloud.ActiveSessionProvider;
import app.cloud.CloudManager;
import app.cloud.HostLifecycleListener;
import app.cloud.KeyEventHandler;
import app.db.BundleStore;
import app.db.StoreException;
import app.model.BundleConfiguration;
import app.model.BundleRecord;
import app.model.ComponentNames;
import app.model.ComponentType;
import app.model.ConfigValue;
import app.model.FlowBundle;
import app.model.FlowStep;
import app.model.Listener;
import app.model.Releasable;
import app.model.TargetTrigger;
import app.model.TriggerKind;
import component.ComponentCallStack;
import component.ComponentException;
import component.ComponentInstance;
import component.FlowComponentInstance;

/**
 * Class that models a flow bundle. Its steps are started through the BundleManager.
 */
public class BundleFlowInstance extends FlowComponentInstance implements Releasable, HostLifecycleListener, KeyEventHandler, ActiveSessionProvider {

    /**
     * Shared manager that resolves bundles and listeners, builds configurations and creates
     * instances. It is set once in the constructor and used by most methods, including
     * getActiveSession and every method that relies on it.
     */
    private BundleManager manager;

    /**
     * BundleManager.createComponentInstance builds these for BUNDLEFLOW records, passing itself as
     * manager. The superclass receives ComponentType.BUNDLEFLOW and the flow metadata that holds
     * the steps.
     */
    public BundleFlowInstance(CloudManager host, Integer applicationId, String bundleName, String bundleInstanceKey, FlowBundle flowBundle, BundleManager manager) {
        super(host, applicationId, bundleName, bundleInstanceKey, ComponentType.BUNDLEFLOW, flowBundle);
        new StringBuilder().append("BundleFlowInstance(applicationId=").append(applicationId).append(", bundlename=").append(bundleName).
                append(", bundleInstanceKey=").append(bundleInstanceKey).append(")");
        this.manager = manager;
    }

    /**
     * The manager ignores bundlename and looks up the bundle named by the listener's component
     * key.
     */
    public ComponentNames findTargetModule(Integer applicationId, String bundlename, Listener listener) throws ComponentException {
        return this.manager.findTargetModule(applicationId, bundlename, listener);
    }

    /**
     * Builds a fresh map in two passes: first the manager's values for the bundle (its parent's
     * values overlaid by its own), then the current step's values. Either source may be null and
     * is then skipped. Example: bundle {a=1, b=2} and step {b=5} give {a=1, b=5}.
     */
    public BundleConfiguration createConfiguration(Integer applicationId, String bundlename, String bundleMenuItem) throws ComponentException {
        Map<String, ConfigValue> cfg = new HashMap<String, ConfigValue>();
        BundleConfiguration mgrCfg = manager.createConfiguration(applicationId, bundlename, bundleMenuItem);
        if (mgrCfg != null) {
            Iterator<Map.Entry<String, ConfigValue>> iter = mgrCfg.getValues().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ConfigValue> entry = iter.next();
                cfg.put(entry.getKey(), entry.getValue());
            }
        }
        // Applied after the bundle values, so for a key present in both, the step's value is the
        // one kept.
        BundleConfiguration stepCfg = super.getStepConfiguration();
        if (stepCfg != null) {
            Iterator<Map.Entry<String, ConfigValue>> iter = stepCfg.getValues().entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ConfigValue> entry = iter.next();
                cfg.put(entry.getKey(), entry.getValue());
            }
        }
        return new BundleConfiguration(cfg);
    }

    public List<Listener> filterListeners(List<Listener> listeners, Map<String, Object> params) {
        return manager.filterListeners(listeners, params);
    }

    /**
     * Bundle names are used exactly as given, with no mapping.
     */
    public String resolveBundleName(String bundlename) {
        return bundlename;
    }

    /**
     * Always null: this flow maps no module names.
     */
    public String resolveModuleName(String modulename) {
        return null;
    }

    public Listener findListener(Integer applicationId, String bundlename, String bundleMenuItem, String listenerName) throws ComponentException {
        return manager.findListener(applicationId, bundlename, bundleMenuItem, listenerName);
    }

    public List<Listener> findListeners(Integer applicationId, String bundlename, String listenerName) throws ComponentException {
        return manager.findListeners(applicationId, bundlename, listenerName);
    }


    /**
     * Starts the component behind every flow step. A StoreException is caught outside the loop, so
     * the remaining steps are not started; it is rethrown as a ComponentException. A
     * ComponentException propagates to the caller.
     */
    public void onFlowStarted() throws ComponentException {
        try {
            // A null or empty step map starts nothing and returns normally.
            if (steps != null && steps.size() > 0) {
                Iterator<Map.Entry<String, FlowStep>> iter = steps.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, FlowStep> entry = iter.next();
                    String refkey = entry.getKey();
                    FlowStep step = entry.getValue();
                    TargetTrigger tt = step.getTargetTrigger();
                    String trigger = tt.getListenerName();
                    String bundlename = tt.getComponentName();
                    // A step that names neither a listener nor a component has no target and is
                    // skipped.
                    if (trigger == null && bundlename == null) {
                        continue;
                    }
                    // TriggerKind.of chooses the kind from the listener and component names. Only
                    // CALLTARGET and CALLCOMPONENT start anything; any other kind reaches default
                    // and is ignored.
                    TriggerKind triggerKind = TriggerKind.of(trigger, bundlename);
                    BundleStore store = host.getCloudSettings().getBundleStore();
                    switch (triggerKind) {
                        case CALLTARGET:
                            // Every listener registered under the trigger name for this
                            // application leads to its holding bundle being started. A null list
                            // starts nothing.
                            List<Listener> listeners = store.listListeners(applicationId, trigger);
                            if (listeners != null) {
                                for (Listener listener : listeners) {
                                    // The manager resolves the bundle that holds the listener. The
                                    // result must be an BundleRecord, or the cast throws.
                                    BundleRecord targetModule = (BundleRecord) manager.findTargetModule(applicationId, null
                                            , listener);
                                    // The key is built from the step's ref key and the target
                                    // bundle name. startComponent does nothing when that key is
                                    // already registered for the bundle's application.
                                    String bundleInstanceKey = ComponentInstance.buildComponentInstanceKey(refkey, targetModule.getBundleName());
                                    manager.startComponent(targetModule, bundleInstanceKey, this.componentInstances);
                                }
                            }
                            break;
                        case CALLCOMPONENT:
                            // The bundle is named directly by the step's component name and looked
                            // up in the store, without going through a listener.
                            BundleRecord targetModule = store.getBundle(applicationId, tt.getComponentName());
                            String bundleInstanceKey = ComponentInstance.buildComponentInstanceKey(refkey, targetModule.getBundleName());
                            manager.startComponent(targetModule, bundleInstanceKey, this.componentInstances);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (StoreException sex) {
            throw new ComponentException(sex);
        }

    }

    public ComponentNames findComponent(Integer applicationId, String bundlename, String bundleMenuItem) throws ComponentException {
        return manager.findComponent(applicationId, bundlename, bundleMenuItem);
    }

    /**
     * The manager receives this flow's call stack and instance map, so the new instance is tracked
     * with the others.
     */
    public ComponentInstance createComponentInstance(ComponentNames targetModule, String componentInstanceKey, String callingTrigger, String callingListener, BundleConfiguration configuration, Map<String, Object> params,
                                                     ComponentCallStack callStack, Map<Integer, Map<String, ComponentInstance>> componentInstances) throws ComponentException {
        return manager.startComponentInstance(targetModule, componentInstanceKey, callingTrigger, callingListener, configuration, params, callStack, componentInstances);
    }

    /**
     * Only the current component is released, and only when it is Releasable. Other instances this
     * flow started are left untouched.
     */
    public void release() {
        if (this.currentComponent != null && (this.currentComponent instanceof Releasable)) {
            ((Releasable) this.currentComponent).release();
        }
    }

    @Override
    public BundleInstance getActiveSession() {
        // The manager returns currentComponent when it is a bundle, or the nested flow's own
        // active session when it is a flow, so nested flows resolve to the innermost bundle.
        // Otherwise the result is null.
        return manager.toBundleInstance(this.currentComponent);
    }

    @Override
    public boolean canGoBack() {
        BundleInstance session = manager.toBundleInstance(this.currentComponent);
        // With no active session, the flow reports that it cannot go back.
        return session != null ? session.canGoBack() : false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BundleInstance session = manager.toBundleInstance(this.currentComponent);
        // The key event counts as unhandled (false) when no session is active.
        return session != null ? session.onKeyUp(keyCode, event) : false;
    }

    /**
     * Host lifecycle events and tags go to the active session of the flow, if any.
     */
    @Override
    public void onHostPause(Activity activity) {
        BundleInstance session = getActiveSession();
        if (session != null) {
            session.onHostPause(activity);
        }
    }

    @Override
    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
        BundleInstance session = getActiveSession();
        if (session != null) {
            session.onHostResume(activity, handler);
        }
    }

    @Override
    public void onHostDestroy(Activity activity) {
        BundleInstance session = getActiveSession();
        if (session != null) {
            session.onHostDestroy(activity);
        }
    }

    @Override
    public void setTag(String tagName, Object value) {
        BundleInstance session = getActiveSession();
        if (session != null) {
            session.setTag(tagName, value);
        }
    }
}
