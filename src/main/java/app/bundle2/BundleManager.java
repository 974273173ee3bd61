/*
 * Manages bundles at runtime. It builds and starts a main React Native bundle, creates React and
 * flow instances for stored bundle records, and tracks which one is current. Lookups of bundles,
 * listeners, triggers and configurations go to the registry's BundleStore, and a StoreException is
 * rethrown as ComponentException. startSession checks the record type and that its executable file
 * exists before making it current; restartSession, reset and begin return to or rebuild a known
 * state. Host lifecycle events go to registered instances and the main bundle, and per-application
 * update infos wait in a map until the active session takes them or they are cleared.
 */
package app.bundle2;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.ixlalix.operations.reactnative.nativemodule.clientapi.ClientApiPackage;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.bundle.ReactBundleInstance;
import app.cloud.CloudManager;
import app.cloud.HostLifecycleListener;
import app.cloud.KeyEventHandler;
import app.cloud.SessionManager;
import app.db.FileStorage;
import app.db.BundleStore;
import app.db.StoreException;
import app.model.BundleConfiguration;
import app.model.BundleFileEntry;
import app.model.BundleRecord;
import app.model.BundleType;
import app.model.BundleUpdateInfo;
import app.model.ComponentNames;
import app.model.ConfigValue;
import app.model.FlowBundle;
import app.model.Listener;
import app.model.TargetTrigger;
import app.react.ReactConfig;
import app.react.ReactPackageRegistry;
import util.FeatureFlags;
import util.StringUtils;
import component.ComponentException;
import component.ComponentInstance;
import component.ComponentManager;

/**
 * BundleManager handles the lifecycle of a given bundle, e.g. bootstrapping react-native instances, handling activity lifecycle events etc.
 */
public class BundleManager extends ComponentManager implements ReactInstanceManager.ReactInstanceEventListener, SessionManager {

    private final String logTag = BundleManager.class.getSimpleName();

    /**
     * Fallback bundle made current by startMainBundle and begin. reset replaces it with a freshly
     * built instance, and restartSession rebuilds its React context when it is current.
     */
    private ReactBundleInstance mainBundleInstance;
    /**
     * Package list handed to the main bundle and to every bundle built in createComponentInstance.
     * Two packages are added to it in the constructor, before any manager is built.
     */
    private final List<ReactPackage> reactPackages;

    /**
     * Pending update infos keyed by application id, then by bundle name. Each bundle holds at most
     * one entry, and a later info replaces an earlier one.
     */
    private final Map<Integer, Map<String, BundleUpdateInfo>> updateInfosByApplication;

    /**
     * Order matters here. SoLoader is loaded before any React manager is built, packages are added
     * before createMainBundleInstance uses them, and the host gets this session manager before an
     * autostart runs. If autostart is skipped or starts nothing, the main bundle is started
     * instead.
     */
    public BundleManager(CloudManager host, Activity activity, Bundle bundle) {
        super(host, activity);
        // Required to init Soloader
        SoLoader.init(this.activity, false);
        this.host = host;
        this.reactPackages = ReactPackageRegistry.getPackages();
        this.reactPackages.add(new MainReactPackage());
        // add a packages for operations specific native modules
        this.reactPackages.add(new ClientApiPackage());
        this.mainBundleInstance = createMainBundleInstance();
        // Must be set before tryAutostart below, because an autostart goes through startSession and
        // removeUpdateInfo, which read this map.
        this.updateInfosByApplication = new HashMap<>();
        host.setSessionManager(this);
        // When this flag is set, autostart is not tried and the main bundle is always started.
        boolean used_released_bundle = FeatureFlags.getBoolean("false", false);
        boolean is_running = used_released_bundle ? false : tryAutostart();
        if (!is_running) {
            this.startMainBundle();
        }
    }

    /**
     * Builds a React manager that loads the packaged index.android.bundle asset with all shared
     * packages and starts in RESUMED. A flag selects the application id: UNSET_ID, or an id read
     * from the feature flags.
     */
    private ReactBundleInstance createMainBundleInstance() {
        ReactInstanceManager reactManager = ReactInstanceManager.builder()
                .setApplication(this.activity.getApplication())
                .setCurrentActivity(this.activity)
                .setBundleAssetName("index.android.bundle")
                .setJSMainModulePath("index")
                .addPackages(this.reactPackages)
                .setUseDeveloperSupport(FeatureFlags.getBoolean("false", true))
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build();
        ReactBundleInstance mainBundleInstance;
        if (!FeatureFlags.getBoolean("false", true)) {
            mainBundleInstance = new ReactBundleInstance(UNSET_ID, "OperationsMainBundle", "OperationsMainBundle", "1.0.9", null, reactManager, this);
        } else {
            mainBundleInstance = new ReactBundleInstance(FeatureFlags.getInt("0", 0),
                    "OperationsMainBundle", "OperationsMainBundle", "1.0.9", null, reactManager, this);
        }
        return mainBundleInstance;
    }

    /**
     * True only when the application has an inner map and that map holds the key. An application
     * with no map counts as unregistered.
     */
    private boolean isInstanceRegistered(Integer applicationId, String componentInstanceKey , Map<Integer, Map<String, ComponentInstance>>  componentInstances) {
        Map<String, ComponentInstance> applicationInstances = componentInstances.get(applicationId);
        return applicationInstances != null && applicationInstances.containsKey(componentInstanceKey);
    }

    /**
     * Groups infos by application, then bundle name. For a duplicate pair, the later info in the
     * list wins: two infos for app 5 bundle "a" leave only the second. A null list changes
     * nothing.
     */
    @Override
    public void putUpdateInfos(List<BundleUpdateInfo> updateInfos) {
        if (updateInfos != null) {
            for (BundleUpdateInfo s : updateInfos) {
                Map<String, BundleUpdateInfo> infoByBundle = updateInfosByApplication.get(s.applicationId);
                if (infoByBundle == null) {
                    infoByBundle = new HashMap<>();
                }
                infoByBundle.put(s.bundleName, s);
                updateInfosByApplication.put(s.applicationId, infoByBundle);
            }
        }
    }

    /**
     * A missing application or bundle entry is ignored.
     */
    private void removeUpdateInfo(Integer applicationId, String bundlename) {
        Map<String, BundleUpdateInfo> appUpdateInfo = updateInfosByApplication.get(applicationId);
        if (appUpdateInfo != null) {
            appUpdateInfo.remove(bundlename);
        }
    }

    /**
     * Starts / restarts the main bundle.
     */
    private void startMainBundle() {
        // The listener is attached and the main bundle made current before start runs. Startup
        // cannot continue without the main bundle, so a failure becomes a RuntimeException.
        this.mainBundleInstance.getReactManager().addReactInstanceEventListener(this);
        this.currentComponent = this.mainBundleInstance;
        try {
            FeatureFlags.getInt("0", UNSET_ID);
            FeatureFlags.getString("OperationsMainBundle", "");
            // The main bundle starts with the default React configuration when the flag is set,
            // otherwise with null.
            this.mainBundleInstance.start(FeatureFlags.getBoolean("false", true) ? ReactConfig.getDefaultConfiguration() : null, null, null, null);
        } catch (ComponentException cex) {
            throw new RuntimeException("Could not start mainbundle on app initialization!");
        }
    }

    /**
     * bundleMenuItem is not used. The lookup is by application, bundle and listener name.
     */
    @Override
    public Listener findListener(Integer applicationId, String bundlename, String bundleMenuItem, String listenerName) throws ComponentException {
        try {
            BundleStore bundleStore = this.componentRegistry.getBundleStore();
            return bundleStore.getListener(applicationId, bundlename, listenerName);
        } catch (StoreException sex) {
            throw new ComponentException(sex);
        }
    }

    /**
     * Lists by application and listener name only; bundlename does not narrow the result.
     */
    @Override
    public List<Listener> findListeners(Integer applicationId, String bundlename, String listenerName) throws ComponentException {
        try {
            BundleStore bundleStore = this.componentRegistry.getBundleStore();
            return bundleStore.listListeners(applicationId, listenerName);
        } catch (StoreException sex) {
            throw new ComponentException(sex);
        }
    }

    /**
     * bundleMenuItem is not used. The trigger is looked up by application, bundle and trigger
     * name.
     */
    @Override
    public TargetTrigger findTrigger(Integer applicationId, String bundlename, String bundleMenuItem, String trigger) throws ComponentException {
        try {
            BundleStore bundleStore = this.componentRegistry.getBundleStore();
            return bundleStore.getTrigger(applicationId, bundlename, trigger);
        } catch (StoreException sex) {
            throw new ComponentException(sex);
        }
    }

    /**
     * Finishing a flow and beginning one both return to the main bundle through begin.
     */
    @Override
    public void onFlowFinished() {
        this.begin();
    }

    @Override
    public void onFlowBegin() {
        this.begin();
    }

    /**
     * bundleMenuItem is not used. The stored bundle record is returned as the component names.
     */
    @Override
    public ComponentNames findComponent(Integer applicationId, String bundlename, String bundleMenuItem) throws ComponentException {
        try {
            BundleStore bundleStore = this.componentRegistry.getBundleStore();
            return bundleStore.getBundle(applicationId, bundlename);
        } catch (StoreException sex) {
            throw new ComponentException(sex);
        }
    }

    /**
     * Unwraps a component into a bundle session. A flow yields its own active session, which calls
     * back here and so recurses through nested flows. A bundle is returned as it is. Null, or any
     * other type, yields null.
     */
    public BundleInstance toBundleInstance(ComponentInstance compInst) {
        BundleInstance session = null;
        if (compInst != null) {
            if (compInst instanceof BundleFlowInstance) {
                BundleFlowInstance flowInst = (BundleFlowInstance) compInst;
                session = flowInst.getActiveSession();
            } else if (compInst instanceof BundleInstance) {
                session = (BundleInstance) compInst;
            }
        }
        return session;
    }

    /**
     * Calls onHostPause on every registered instance of every application. Each stored instance
     * must implement HostLifecycleListener, or the cast throws ClassCastException.
     */
    public void propagateActivity(Activity activity) {
        Iterator<Map.Entry<Integer, Map<String, ComponentInstance>>> iter = this.componentInstances.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Map<String, ComponentInstance>> entry = iter.next();
            Map<String, ComponentInstance> instances = entry.getValue();
            Iterator<Map.Entry<String, ComponentInstance>> iter2 = instances.entrySet().iterator();
            while (iter2.hasNext()) {
                Map.Entry<String, ComponentInstance> entry2 = iter2.next();
                HostLifecycleListener session = (HostLifecycleListener) entry2.getValue();
                session.onHostPause(activity);
            }
        }
    }

    /**
     * A key already registered for the record's application is skipped. Otherwise the superclass's
     * getComponentInstance obtains the instance for this key and map.
     */
    public void startComponent(BundleRecord targetModule, String componentInstanceKey, Map<Integer, Map<String, ComponentInstance>> componentInstances) throws ComponentException {
        if (!isInstanceRegistered(targetModule.getApplicationId(), componentInstanceKey, componentInstances)) {
            ComponentInstance componentInstance = getComponentInstance(componentInstanceKey, targetModule, componentInstances);
            if (componentInstance != null && (componentInstance instanceof BundleInstance)) {
                BundleInstance bundleInstance = (BundleInstance) componentInstance;
            }
        }
    }

    /**
     * Only BUNDLE records have an executable file; for null or any other type, this returns null.
     * A module name, when present, is used instead of the bundle name to find the file. Throws
     * when a BUNDLE record has no executable file.
     */
    public BundleFileEntry getBundleFile(BundleRecord targetModule) throws ComponentException, StoreException {
        BundleFileEntry bundleFile = null;
        if (targetModule != null && targetModule.getBundleType() == BundleType.BUNDLE) {
            String bundlename = targetModule.hasModuleName() ? targetModule.getModuleName() : targetModule.getBundleName();
            bundleFile = this.componentRegistry.getBundleFileStore().getExecutableFile(targetModule.getApplicationId(), bundlename);
            if (bundleFile == null) {
                throw new ComponentException("No executable bundle file found for bundle=" + targetModule.getBundleName() + ", applicationId=" + targetModule.getApplicationId());
            }
        }
        return bundleFile;
    }

    /**
     * Starts a session for the given bundle.
     */
    @Override
    public void startSession(Integer applicationId, String bundlename) throws ComponentException {
        // Drops pending update info for this bundle first, so takeUpdateInfo cannot return it
        // for the new session.
        this.removeUpdateInfo(applicationId, bundlename);
        try {
            BundleRecord bundleRecord = componentRegistry.getBundleStore().getBundle(applicationId, bundlename);
            // An unknown bundle name throws instead of starting anything.
            if (bundleRecord == null) {
                throw new ComponentException("Bundle with name=" + bundlename + " does not exist for applicationId=" + applicationId);
            }
            // BUNDLE and FLOWBUNDLE records both need an executable file that exists in storage
            // before the record is made current. Any other type throws.
            switch (bundleRecord.getBundleType()) {
                case BUNDLE:
                case FLOWBUNDLE:
                    BundleFileEntry f = this.componentRegistry.getBundleFileStore().getExecutableFile(applicationId, bundlename);
                    // The file entry must be found, and its file must also exist in storage; a
                    // missing file throws rather than starting a half-loaded bundle.
                    if (f != null && this.componentRegistry.getBundleFileStore().exists(f.getApplicationId(), f.getBundleName(), f.getFilename())) {
                        this.assignCurrentComponentAndStart(bundleRecord, null, null, null);
                    } else {
                        throw new ComponentException("Could not start bundle applicationId=" + applicationId + " bundlename=" + bundlename + " as bundle file does not yet exist.");
                    }
                    break;
                default:
                    throw new ComponentException("Bundle with name=" + bundlename + " for applicationId=" + applicationId + " is not a executable main menu bundle.");
            }
        } catch (StoreException sex) {
            throw new ComponentException(sex);
        }
    }

    @Override
    public void clearUpdateInfos() {
        this.updateInfosByApplication.clear();
    }

    @Override
    public BundleInstance getActiveSession() {
        // Null when the current component is neither a bundle nor a flow with an active session.
        return this.toBundleInstance(this.currentComponent);
    }

    /**
     * Pauses all registered instances, then the main bundle whether or not it is current. Resume
     * and destroy act on the main bundle only when it is current.
     */
    @Override
    public void onHostPause(Activity activity) {
        this.propagateActivity(activity);
        ReactBundleInstance mainBundle = this.mainBundleInstance;
        if (mainBundle != null) {
            mainBundle.onHostPause(activity);
        }
    }

    /**
     * Returns and removes the info for the active session's application and bundle name, so a
     * second call returns null until new infos are put. Expects an active session.
     */
    @Override
    public BundleUpdateInfo takeUpdateInfo() {
        BundleUpdateInfo info = null;
        BundleInstance session = this.getActiveSession();
        Map<String, BundleUpdateInfo> appUpdateInfos = this.updateInfosByApplication.get(session.getApplicationId());
        if (appUpdateInfos != null) {
            info = appUpdateInfos.get(session.getBundleName());
            if (info != null) {
                appUpdateInfos.remove(session.getBundleName());
            }
        }
        return info;
    }

    /**
     * Resumes every registered instance, with the same back-button handler. The main bundle is
     * resumed only when it is current.
     */
    @Override
    public void onHostResume(Activity activity, final DefaultHardwareBackBtnHandler backBtnHandler) {
        Iterator<Map.Entry<Integer, Map<String, ComponentInstance>>> iter = this.componentInstances.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Map<String, ComponentInstance>> entry = iter.next();
            Map<String, ComponentInstance> instances = entry.getValue();
            Iterator<Map.Entry<String, ComponentInstance>> iter2 = instances.entrySet().iterator();
            while (iter2.hasNext()) {
                Map.Entry<String, ComponentInstance> entry2 = iter2.next();
                HostLifecycleListener session = (HostLifecycleListener) entry2.getValue();
                session.onHostResume(activity, backBtnHandler);
            }
        }
        if (currentComponent == mainBundleInstance) {
            mainBundleInstance.onHostResume(activity, backBtnHandler);
        }
    }

    @Override
    public void restartSession() throws ComponentException {
        // For the main bundle, the state is reset and the React context rebuilt. Any other current
        // component, a bundle or a flow, is popped and unregistered before startSession, so that a
        // fresh instance is created.
        if (this.currentComponent != null) {
            if (this.currentComponent == this.mainBundleInstance) {
                this.clearComponents();
                // force re-init of the main bundle
                this.mainBundleInstance.getReactManager().recreateReactContextInBackground();
            } else {
                ComponentInstance session = currentComponent;
                Integer appId = session.getApplicationId();
                // The instance key serves both as the key removed from the registry and as the
                // bundle name passed to startSession.
                String bundleName = session.getComponentInstanceKey();
                // remove from call stack
                this.callStack.popComponent();
                // remove session
                this.componentInstances.get(appId).remove(bundleName);
                // Both branches restart the session. The flag only decides whether syncing is
                // started after the restart or stopped before it.
                boolean use_released_bundles_on_device = FeatureFlags.getBoolean("false", true);
                if (use_released_bundles_on_device) {
                    this.startSession(appId, bundleName);
                    this.host.getSyncService().startSyncing();
                } else {
                    this.host.getSyncService().stopSyncing();
                    this.startSession(appId, bundleName);
                }
            }
        }
    }

    @Override
    public boolean canGoBack() {
        // False when nothing is current or the current component does not handle keys. Otherwise
        // the answer comes from that component, which for a flow means its active session.
        boolean result = false;
        if (this.currentComponent != null && (this.currentComponent instanceof KeyEventHandler)) {
            KeyEventHandler kh = (KeyEventHandler) currentComponent;
            result = kh.canGoBack();
        }
        return result;
    }

    @Override
    public void clearComponents() {
        super.clearComponents();
        // Propagation is posted to the UI thread and runs after clearComponents has returned.
        this.host.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pauses whatever the instance map holds at the moment the posted task runs.
                BundleManager.this.propagateActivity(BundleManager.this.host.getActivity());
            }
        });
    }

    @Override
    public void onHostDestroy(Activity activity) {
        // Destroys every registered instance, then the main bundle, but only when it is current.
        Iterator<Map.Entry<Integer, Map<String, ComponentInstance>>> iter = this.componentInstances.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Map<String, ComponentInstance>> entry = iter.next();
            Map<String, ComponentInstance> instances = entry.getValue();
            Iterator<Map.Entry<String, ComponentInstance>> iter2 = instances.entrySet().iterator();
            while (iter2.hasNext()) {
                Map.Entry<String, ComponentInstance> entry2 = iter2.next();
                HostLifecycleListener session = (HostLifecycleListener) entry2.getValue();
                session.onHostDestroy(activity);
            }
        }
        if (this.currentComponent == this.mainBundleInstance) {
            this.mainBundleInstance.onHostDestroy(activity);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // False, meaning unhandled, when nothing is current or the current component does not
        // handle keys.
        boolean result = false;
        if (this.currentComponent != null && (this.currentComponent instanceof KeyEventHandler)) {
            KeyEventHandler kh = (KeyEventHandler) this.currentComponent;
            result = kh.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    public void onReactContextInitialized(ReactContext context) {
        new StringBuilder().append("onReactContextInitialized(context=").append(context).append(")");
    }

    @Override
    public boolean hasAccess(Integer applicationId, String bundleName) {
        // Grants access only to a component instance that the current call stack holds for that
        // application and bundle name.
        return this.callStack.containsComponentInstance(applicationId, bundleName);
    }

    @Override
    public boolean tryAutostart() {
        // Needs a logged-in and registered host. Returns true only when an autostart bundle exists
        // and startSession returned without throwing. Store or start failures return false, so the
        // constructor falls back to the main bundle.
        boolean result = false;
        try {
            if (this.host.getLoginState().isLoggedIn() && this.host.getLoginState().isRegistered()) {
                BundleRecord autostart = this.componentRegistry.getBundleStore().getAutoStartBundle();
                if (autostart != null) {
                    new StringBuilder().append("Found autostart Bundle : ").append(autostart.getTitle());
                    this.startSession(autostart.getApplicationId(), autostart.getBundleName());
                    result = true;
                }
            }
        } catch (ComponentException | StoreException ex) {
            // a failed autostart leaves result false
        }
        return result;
    }

    /**
     * A new main instance is built before clearComponents and startMainBundle, so the event
     * listener is attached to the new React manager.
     */
    @Override
    public void reset() {
        // Application groups are cleared first, as in begin.
        this.host.clearApplicationGroups();
        this.mainBundleInstance = this.createMainBundleInstance();
        this.clearComponents();
        // start main bundle
        this.startMainBundle();
    }

    /**
     * The main bundle is resumed and made current.
     */
    @Override
    public void begin() {
        // Application groups are cleared before the main bundle is resumed and made current.
        this.host.clearApplicationGroups();
        this.mainBundleInstance.resume(null, null, null, 0);
        this.currentComponent = this.mainBundleInstance;
        // Runs after the main bundle is current. Besides clearing, it posts a pause of the
        // remaining registered instances to the UI thread.
        this.clearComponents();
    }

    /**
     * BUNDLE loads the JS file stored for the record's version, with developer support off.
     * BUNDLEFLOW loads the flow metadata from the item store. Any other type throws. For BUNDLE,
     * targetModule must be an BundleRecord.
     */
    @Override
    public ComponentInstance createComponentInstance(ComponentNames targetModule, String componentInstanceKey) throws ComponentException {
        new StringBuilder().append("createNewComponentInstance(componentInstanceKey=").append(componentInstanceKey).append(")");
        ComponentInstance componentInstance = null;
        try {
            switch (targetModule.getComponentType()) {
                case BUNDLE:
                    FileStorage fs = this.componentRegistry.getBundleFileStore();
                    BundleFileEntry bf = this.getBundleFile((BundleRecord) targetModule);
                    File f = fs.getFileAt(bf.getApplicationId(), bf.getBundleName(), bf.getFilename());
                    // Each bundle gets its own React manager, which loads the stored JS file by
                    // absolute path with the shared packages.
                    ReactInstanceManager reactManager = ReactInstanceManager.builder()
                            .setCurrentActivity(this.activity)
                            .setApplication(this.activity.getApplication())
                            .setJSBundleFile(f.getAbsolutePath())
                            .addPackages(this.reactPackages)
                            .setUseDeveloperSupport(false)
                            .setInitialLifecycleState(LifecycleState.RESUMED)
                            .build();
                    // The record's version and version info are carried into the new instance.
                    componentInstance = new ReactBundleInstance(targetModule.getApplicationId(), targetModule.getBundleName(), componentInstanceKey, ((BundleRecord) targetModule).getVersion(), ((BundleRecord) targetModule).getVersionInfo(), reactManager, this);
                    break;
                case BUNDLEFLOW:
                    BundleStore bundleStore = this.componentRegistry.getBundleStore();
                    FlowBundle mf = bundleStore.getFlow(targetModule.getApplicationId(), targetModule.getBundleName());
                    // The new flow receives this manager, so its lookups, configurations and
                    // starts come back here.
                    componentInstance = new BundleFlowInstance(this.host, targetModule.getApplicationId(), targetModule.getBundleName(), componentInstanceKey, mf, this);
                    break;
                default:
                    throw new ComponentException("Only Bundle or BundleFlow can be instantiated by BundleManager");
            }
        } catch (StoreException sex) {
            throw new ComponentException(sex);
        }
        return componentInstance;
    }

    @Override
    public ComponentNames findTargetModule(Integer applicationId, String bundlename, Listener listener) throws ComponentException {
        // The listener's component key is the name of the bundle that holds it.
        return this.findComponent(applicationId, listener.getComponentKey(), null);
    }

    /**
     * Builds a fresh map: the parent bundle's configuration first, then the bundle's own, so its
     * own values override inherited ones. Example: parent {x=1, y=2} and own {y=3} give {x=1,
     * y=3}. An unknown bundle yields an empty configuration rather than null.
     */
    @Override
    public BundleConfiguration createConfiguration(Integer applicationId, String bundlename, String bundleMenuItem) throws ComponentException {
        BundleConfiguration extended = null;
        try {
            Map<String, ConfigValue> cfg = new HashMap<String, ConfigValue>();
            ComponentNames target = this.componentRegistry.getBundleStore().getBundle(applicationId, bundlename);
            if (target != null) {

                String baseBundle = target.getParentName();
                // A null or empty parent name means there is nothing to inherit.
                if (!StringUtils.isEmpty(baseBundle)) {
                    BundleConfiguration baseConfig = this.componentRegistry.getBundleStore().getConfiguration(applicationId, baseBundle);
                    if (baseConfig != null) {
                        Iterator<Map.Entry<String, ConfigValue>> iter = baseConfig.getValues().entrySet().iterator();
                        while (iter.hasNext()) {
                            Map.Entry<String, ConfigValue> entry = iter.next();
                            cfg.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
                BundleConfiguration targetCfg = this.componentRegistry.getBundleStore().getConfiguration(applicationId, bundlename);
                if (targetCfg != null) {
                    Iterator<Map.Entry<String, ConfigValue>> iter = targetCfg.getValues().entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, ConfigValue> entry = iter.next();
                        cfg.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            extended = new BundleConfiguration(cfg);
        } catch (StoreException sex) {
            throw new ComponentException(sex);
        }
        return extended;
    }
}
