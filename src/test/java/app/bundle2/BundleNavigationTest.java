/*
 * Runs the app under Robolectric against a local CloudServer and drives navigation through the
 * session manager and module controller. It checks the active bundle, the properties of the shown
 * React root view, and the events sent to JavaScript. storeBundle writes bundles straight into the
 * stores, while the module tests put a bundle on the server and let the app sync it. Each test
 * gets its own server, started logged in and stopped afterwards.
 */
package app.bundle2;

import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixlalix.operations.MainActivity;
import com.ixlalix.operations.TestApp;
import com.ixlalix.operations.sync.thrift.BundleTypeTO;
import com.ixlalix.operations.sync.thrift.MobileModuleTO;
import com.ixlalix.operations.sync.thrift.ModuleTypeTO;
import com.ixlalix.operations.sync.thrift.SyncResponseBundleHeadCommandTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.cloud.CloudManager;
import app.cloud.ModuleController;
import app.cloud.SessionManager;
import app.db.StoreManager;
import app.model.BundleType;
import app.model.BundleUpdateInfo;
import app.model.FlowBundle;
import app.model.Listener;
import app.model.TargetTrigger;
import app.model.ValueType;
import component.ComponentException;
import okio.ByteString;
import server.CloudServer;
import util.Serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Triggers, component calls, going back, restarts and module navigation through the running app's
 * session manager and module manager, with bundles and modules stored as sync stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleNavigationTest {

    private CloudServer server;
    private MainActivity activity;
    private SessionManager sessions;

    @Before
    public void startLoggedIn() throws Exception {
        // A user is registered before the server starts, so the login below succeeds against this
        // server.
        server = new CloudServer();
        server.addUser("alice", "secret");
        // The value returned by start is stored under a cloud name before TestApp.start, so the
        // app finds that cloud when it starts.
        TestApp.storeCloud("Local Cloud", server.start());
        activity = TestApp.start().get();
        CloudManager.getInstance().getLoginManager().login(null, "alice", "secret", true, false, "DEV-1", "Pixel", null);
        sessions = CloudManager.getInstance().getSessionManager();
    }

    @After
    public void stopCloud() {
        server.stop();
    }

    /** A listener schema with one required INT field "count". */
    private static Listener countListener() {
        // The field spec and the outer map are both copied into HashMaps, so the serialized schema
        // holds plain HashMaps.
        Map<String, Object> count = new HashMap<>(Map.of("type", ValueType.INT.code, "required", true));
        return new Listener("onCart", null, Serializer.serialize(new HashMap<>(Map.of("count", count))));
    }

    private static TargetTrigger trigger(String name, Map<String, Object> target) {
        return new TargetTrigger(name, Serializer.serialize(new HashMap<>(target)));
    }

    /** Stores a bundle with its executable file, then commits it, as sync does. */
    private static void storeBundle(String name, short priority, Map<String, Listener> listeners, Map<String, TargetTrigger> triggers, BundleType type, FlowBundle flow) throws Exception {
        StoreManager stores = CloudManager.getInstance().getCloudSettings();
        // The steps run in a fixed order: file entry, then the bundle record, then the commit.
        // Both stores address the bundle by 0, its name and version "1.0".
        stores.getBundleFileStore().markAdded(0, name, "1.0", true);
        stores.getBundleFileStore().writeBytes(0, name, "1.0", new byte[]{1}, 1, true);
        // Besides listeners, triggers, type and flow, priority is the only argument the tests
        // vary; HIGHEST_PRIO triggers compare it.
        stores.getBundleStore().saveBundle(true, 0, name, type, null, true, priority, false, name, "1.0", null,
                new HashMap<>(), listeners, triggers, flow, null);
        stores.commitBundle(0, name);
    }

    private static void storeBundle(String name, short priority, Map<String, Listener> listeners, Map<String, TargetTrigger> triggers) throws Exception {
        storeBundle(name, priority, listeners, triggers, BundleType.BUNDLE, null);
    }

    private static FlowBundle flow(Map<String, Object> first, Map<String, Object> second) {
        // Each step map may name a trigger and a nextStepName, which is how s1 leads to s2.
        return new FlowBundle(Serializer.serialize(new HashMap<>(Map.of("startStep", "s1", "steps", new HashMap<>(Map.of("s1", first, "s2", second))))));
    }

    private ReactRootView shownRootView() {
        return (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> eventNames(ReactContext context) {
        List<String> names = new ArrayList<>();
        for (Object[] call : context.getJSModuleCalls(DeviceEventManagerModule.RCTDeviceEventEmitter.class)) {
            // The first argument of each emitter call is the event name; the event data that
            // follows is dropped.
            names.add((String) call[0]);
        }
        return names;
    }

    @Test
    public void triggerToAComponentStartsItWithTriggerListenerAndContext() throws Exception {
        storeBundle("cart", (short) 1, Map.of("onCart", countListener()), new HashMap<>());
        // The toCart trigger names both the target component and its listener.
        storeBundle("shop", (short) 1, new HashMap<>(), Map.of("toCart", trigger("toCart", Map.of("componentName", "cart", "listenerName", "onCart"))));
        sessions.startSession(0, "shop");

        // count 2 is an int, as the onCart schema requires.
        sessions.callTrigger("toCart", new HashMap<>(Map.of("count", 2)), false);

        assertEquals("cart", sessions.getActiveSession().getBundleName());
        Bundle properties = shownRootView().getAppProperties();
        assertEquals("toCart", properties.getString("trigger"));
        assertEquals("onCart", properties.getString("listener"));
        // shop stays accessible after cart becomes active.
        assertTrue(sessions.hasAccess(0, "shop"));
    }

    @Test
    public void triggerToListenersFollowsItsKind() throws Exception {
        // The schema of cartC's listener requires a STRING field "name" instead of count.
        Map<String, Object> nameOnly = new HashMap<>(Map.of("name", new HashMap<>(Map.of("type", ValueType.STRING.code, "required", true))));
        storeBundle("cartA", (short) 1, Map.of("onCart", countListener()), new HashMap<>());
        storeBundle("cartB", (short) 5, Map.of("onCart", countListener()), new HashMap<>());
        storeBundle("cartC", (short) 9, Map.of("onCart", new Listener("onCart", null, Serializer.serialize(nameOnly))), new HashMap<>());
        storeBundle("shop", (short) 1, new HashMap<>(), Map.of(
                "seq", trigger("seq", Map.of("listenerName", "onCart", "type", "SEQUENTIAL")),
                "fail", trigger("fail", Map.of("listenerName", "onCart", "type", "FAIL")),
                "best", trigger("best", Map.of("listenerName", "onCart", "type", "HIGHEST_PRIO"))));
        sessions.startSession(0, "shop");

        sessions.callTrigger("seq", new HashMap<>(Map.of("count", 2)), false);
        // The SEQUENTIAL trigger returns with shop still active.
        assertEquals("shop", sessions.getActiveSession().getBundleName());
        ComponentException e = assertThrows(ComponentException.class, () -> sessions.callTrigger("fail", new HashMap<>(Map.of("count", 2)), false));
        assertEquals("Failure on callTrigger. Multiple targets exist. (BundleTargetTriggerType=FAIL)", e.getMessage());

        sessions.callTrigger("best", new HashMap<>(Map.of("count", 2)), false);

        // cartB wins over cartA with priority 5 against 1. cartC has priority 9, but its schema
        // does not fit the count context.
        assertEquals("cartB", sessions.getActiveSession().getBundleName());
        assertEquals("best", shownRootView().getAppProperties().getString("trigger"));
    }

    @Test
    public void componentCallChecksTheContextAgainstTheListenerSchema() throws Exception {
        storeBundle("cart", (short) 1, Map.of("onCart", countListener()), new HashMap<>());
        storeBundle("shop", (short) 1, new HashMap<>(), new HashMap<>());
        sessions.startSession(0, "shop");

        // "two" is a String where the schema wants an INT, so the call is refused and shop stays
        // active.
        assertThrows(ComponentException.class, () -> sessions.callComponent("cart", null, "open", "onCart", new HashMap<>(Map.of("count", "two"))));
        assertEquals("shop", sessions.getActiveSession().getBundleName());

        sessions.callComponent("cart", null, "open", "onCart", new HashMap<>(Map.of("count", 2)));

        assertEquals("cart", sessions.getActiveSession().getBundleName());
        // The context reaches JavaScript as a nested Bundle under contextData, with count kept as
        // an int.
        assertEquals(2, shownRootView().getAppProperties().getBundle("contextData").getInt("count"));
    }

    @Test
    public void goingBackInAFlowResumesThePreviousBundleThenTheMainBundle() throws Exception {
        storeBundle("cart", (short) 1, new HashMap<>(), new HashMap<>());
        storeBundle("shop", (short) 1, new HashMap<>(), new HashMap<>());
        storeBundle("checkout", (short) 1, new HashMap<>(), new HashMap<>(), BundleType.FLOWBUNDLE, flow(
                new HashMap<>(Map.of("trigger", Map.of("name", "toShop", "componentName", "shop"), "nextStepName", "s2")),
                new HashMap<>(Map.of("trigger", Map.of("name", "toCart", "componentName", "cart")))));
        sessions.startSession(0, "checkout");
        // proceed moves the flow from s1, which shows shop, to s2, which shows cart.
        sessions.proceed(null);
        assertEquals("cart", sessions.getActiveSession().getBundleName());

        sessions.callPrevious();

        assertEquals("shop", sessions.getActiveSession().getBundleName());
        List<String> events = eventNames(CloudManager.getInstance().getReactContext());
        // The last two events show that the step's trigger is finished before the previous bundle
        // resumes.
        assertEquals(List.of("finishedTrigger", "resumeBundle"), events.subList(events.size() - 2, events.size()));
        sessions.callPrevious();
        // Going back past the first step leaves the flow and returns to the main bundle.
        assertEquals("OperationsMainBundle", sessions.getActiveSession().getBundleName());
    }

    @Test
    public void passThroughStepHandsItsContextToTheListenerStep() throws Exception {
        storeBundle("cart", (short) 1, Map.of("onCart", countListener()), new HashMap<>());
        // Step s1 has no trigger and only leads to s2, which triggers any onCart listener by
        // highest priority.
        storeBundle("checkout", (short) 1, new HashMap<>(), new HashMap<>(), BundleType.FLOWBUNDLE, flow(new HashMap<>(Map.of("nextStepName", "s2")),
                new HashMap<>(Map.of("trigger", Map.of("name", "toCart", "listenerName", "onCart", "type", "HIGHEST_PRIO")))));

        // No listener name is given, yet the context must pass through s1 to s2 and fit the count
        // schema of onCart.
        sessions.callComponent("checkout", null, "open", null, new HashMap<>(Map.of("count", 2)));

        assertEquals("cart", sessions.getActiveSession().getBundleName());
    }

    @Test
    public void restartGivesTheMainBundleANewContextAndASessionANewInstance() throws Exception {
        ReactContext mainContext = CloudManager.getInstance().getReactContext();
        // With only the main bundle open, a restart replaces its React context.
        sessions.restartSession();
        assertNotSame(mainContext, CloudManager.getInstance().getReactContext());
        storeBundle("shop", (short) 1, new HashMap<>(), new HashMap<>());
        sessions.startSession(0, "shop");
        BundleInstance before = sessions.getActiveSession();

        // With shop open, a restart gives a new session instance for the same bundle.
        sessions.restartSession();

        assertNotSame(before, sessions.getActiveSession());
        assertEquals("shop", sessions.getActiveSession().getBundleName());
        assertEquals("shop", shownRootView().getJSModuleName());
    }

    @Test
    public void sessionQueriesConsumeUpdatesAndResetReturnsToTheMainBundle() throws Exception {
        storeBundle("shop", (short) 1, new HashMap<>(), new HashMap<>());
        sessions.startSession(0, "shop");
        sessions.putUpdateInfos(List.of(new BundleUpdateInfo(0, "shop", "Shop", "2.1", null, true),
                new BundleUpdateInfo(0, "cart", "Cart", "1.1", null, true)));

        // Only the entry for the active bundle is returned, and only once; cart's entry is never
        // taken.
        assertEquals("2.1", sessions.takeUpdateInfo().version);
        assertNull(sessions.takeUpdateInfo());
        assertTrue(sessions.hasAccess(0, "shop"));
        // cart was never started, so there is no access to it.
        assertFalse(sessions.hasAccess(0, "cart"));
        sessions.putUpdateInfos(List.of(new BundleUpdateInfo(0, "shop", "Shop", "2.2", null, true)));
        // Drops the queued shop 2.2 entry before it can be taken.
        sessions.clearUpdateInfos();
        assertNull(sessions.takeUpdateInfo());

        sessions.reset();

        assertEquals("OperationsMainBundle", sessions.getActiveSession().getBundleName());
        // reset also removes access to shop.
        assertFalse(sessions.hasAccess(0, "shop"));
    }

    /** Puts bundle "shop" with module "scan", module "pay" and module flow "scanFlow" (scan, then pay) on the cloud and syncs it as JS does. */
    private void syncShopModules() throws Exception {
        MobileModuleTO module = new MobileModuleTO.Builder().moduleType(ModuleTypeTO.MODULE).priority((short) 1).build();
        // The flow definition reuses flow(): step s1 opens module scan and leads to s2, which
        // opens module pay.
        MobileModuleTO scanFlow = new MobileModuleTO.Builder().moduleType(ModuleTypeTO.MODULEFLOW).priority((short) 1).flowDefinition(ByteString.of(flow(
                new HashMap<>(Map.of("trigger", Map.of("name", "toScan", "componentName", "scan"), "nextStepName", "s2")),
                new HashMap<>(Map.of("trigger", Map.of("name", "toPay", "componentName", "pay")))).toBytes())).build();
        server.getSync().addBundle(0, "shop", 100L, new SyncResponseBundleHeadCommandTO.Builder().bundleType(BundleTypeTO.BUNDLE).title("shop").version("1.0")
                .modules(Map.of("scan", module, "pay", module, "scanFlow", scanFlow)).build(), Map.of("shop.js", new byte[]{1}), "shop.js");
        // Starts the sync by calling the SyncManager native module the way JavaScript calls it.
        TestApp.call("SyncManager", 2, "startSync", Map.of());
    }

    @Test
    public void moduleFlowNavigationReachesJavaScriptAndEndsWithMainModule() throws Exception {
        syncShopModules();
        sessions.startSession(0, "shop");
        ModuleController modules = CloudManager.getInstance().getModuleController();
        // Events are read from shop's context, captured after the session starts.
        ReactContext shop = CloudManager.getInstance().getReactContext();

        modules.callComponent("shop", "scanFlow", "openScan", null, new HashMap<>());
        assertEquals("scan", CloudManager.getInstance().getCurrentModuleName());
        // proceed opens pay, callPrevious pops back to scan, and proceed opens pay again. The next
        // proceed passes the last step and returns to the main module, after which callPrevious
        // pops once more.
        modules.proceed(new HashMap<>());
        modules.callPrevious();
        modules.proceed(new HashMap<>());
        modules.proceed(new HashMap<>());
        modules.callPrevious();

        // There is one event per navigation call, in call order.
        assertEquals(List.of("startModule", "startModule", "popModule", "startModule", "mainModule", "popModule"), eventNames(shop));
        Object[] started = shop.getJSModuleCalls(DeviceEventManagerModule.RCTDeviceEventEmitter.class).get(1);
        // The second event started pay, and its data names the module under the key modulename.
        assertEquals("pay", ((ReadableMap) started[1]).getString("modulename"));
    }

    @Test
    public void stoppingServicesReturnsTheModulesToTheTopModule() throws Exception {
        syncShopModules();
        sessions.startSession(0, "shop");
        ReactContext shop = CloudManager.getInstance().getReactContext();
        CloudManager.getInstance().getModuleController().callComponent("shop", "scanFlow", "openScan", null, new HashMap<>());

        // Called while the module flow is still open at scan.
        CloudManager.getInstance().stopServices();

        List<String> events = eventNames(shop);
        // The last event sent returns JavaScript to the top module.
        assertEquals("popToTopModule", events.get(events.size() - 1));
    }
}
