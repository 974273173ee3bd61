/*
 * Drives the app's session manager end to end under Robolectric. Each test runs against a fresh
 * CloudServer with one user, with the app started and logged in. Bundles are either written
 * straight into the StoreManager stores in sync order or published on the server and pulled in
 * through a sync call. Sessions are then started, proceeded or restarted. Assertions read the
 * active session's bundle name, the React root view shown in the activity, and the global context
 * data written by flow step scripts. The configuration helper builds the serialized value
 * definitions that the parameter-matching and Bundle-conversion checks also use.
 */
package app.bundle2;

import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ixlalix.operations.MainActivity;
import com.ixlalix.operations.TestApp;
import com.ixlalix.operations.sync.thrift.BundleTypeTO;
import com.ixlalix.operations.sync.thrift.SyncResponseBundleHeadCommandTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bundle.BundleConverter;
import app.cloud.CloudManager;
import app.cloud.SessionManager;
import app.db.StoreManager;
import app.model.BundleConfiguration;
import app.model.BundleType;
import app.model.ConfigValue;
import app.model.ValueType;
import component.ComponentException;
import okio.ByteString;
import server.CloudServer;
import util.Serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Bundle sessions of the running app's session manager, with bundles stored as sync stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleSessionTest {

    /**
     * A new server is created for every test, started in startLoggedIn and stopped in stopCloud;
     * the flow tests also use it to publish bundles for sync.
     */
    private CloudServer server;
    /**
     * Kept so tests can pause, stop and destroy the first activity before starting the app again.
     */
    private ActivityController<MainActivity> app;
    private MainActivity activity;

    @Before
    public void startLoggedIn() throws Exception {
        // Order matters: the server needs its user and must be started, with what start() returns
        // stored as the cloud, before TestApp.start builds the app that logs in against it.
        server = new CloudServer();
        server.addUser("alice", "secret");
        TestApp.storeCloud("Local Cloud", server.start());
        app = TestApp.start();
        activity = app.get();
        // The fifth argument is false here; the autostart tests log out and log in again with it
        // true, matching their auto-login user.
        CloudManager.getInstance().getLoginManager().login(null, "alice", "secret", true, false, "DEV-1", "Pixel", null);
    }

    @After
    public void stopCloud() {
        // Only the server is stopped; nothing here tears down the activity started in
        // startLoggedIn.
        server.stop();
    }

    /**
     * Builds one definition per key, choosing the type from the Java class of the value: Integer
     * becomes INT, Double FLOAT, Boolean BOOLEAN, and anything else, a Long included, STRING.
     * Every entry gets the same required flag and its value as the default, so Map.of("count", 1,
     * "name", "x") yields count as INT and name as STRING.
     */
    private static BundleConfiguration configuration(Map<String, Object> typesAndValues, boolean required) {
        Map<String, Map<String, Object>> definitions = new HashMap<>();
        for (Map.Entry<String, Object> entry : typesAndValues.entrySet()) {
            Object value = entry.getValue();
            ValueType type = value instanceof Integer ? ValueType.INT : value instanceof Double ? ValueType.FLOAT
                    : value instanceof Boolean ? ValueType.BOOLEAN : ValueType.STRING;
            definitions.put(entry.getKey(), new HashMap<>(Map.of("type", type.code, "required", required, "value", value)));
        }
        return new BundleConfiguration(Serializer.serialize(definitions));
    }

    /** Stores bundle "shop" of the application with its executable file, as sync does. */
    private static void storeShopBundle(int applicationId, boolean autoStart) throws Exception {
        // Follows the sync order: mark the file added, write its bytes, save the bundle row, then
        // commit by application and bundle name.
        StoreManager stores = CloudManager.getInstance().getCloudSettings();
        stores.getBundleFileStore().markAdded(applicationId, "shop", "2.0", true);
        byte[] script = "// shop bundle".getBytes(StandardCharsets.UTF_8);
        // The full script length is passed, so the whole byte array is written.
        stores.getBundleFileStore().writeBytes(applicationId, "shop", "2.0", script, script.length, true);
        // The configuration holds only a title of Shop, which the first test reads back from the
        // root view's properties; autoStart decides whether the bundle replaces the main bundle at
        // app start.
        stores.getBundleStore().saveBundle(true, applicationId, "shop", BundleType.BUNDLE, null, true, (short) 1, autoStart, "Shop", "2.0", "second",
                configuration(Map.of("title", "Shop"), false).getValues(), new HashMap<>(), new HashMap<>(), null, null);
        stores.commitBundle(applicationId, "shop");
    }

    @Test
    public void storedBundleStartsInReactWithItsConfiguration() throws Exception {
        storeShopBundle(0, false);
        SessionManager sessions = CloudManager.getInstance().getSessionManager();

        // Starting shows the bundle in the activity: the checks below take the first child of the
        // content view as the React root view.
        sessions.startSession(0, "shop");

        assertEquals("shop", sessions.getActiveSession().getBundleName());
        assertTrue(sessions.hasAccess(0, "shop"));
        ReactRootView rootView = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("shop", rootView.getJSModuleName());
        // The configuration reaches JavaScript as a nested Bundle under the key configuration in
        // the root view's app properties.
        assertEquals("Shop", rootView.getAppProperties().getBundle("configuration").getString("title"));
    }

    @Test
    public void autostartBundleReplacesTheMainBundleWhenAnAutoLoginUserStarts() throws Exception {
        // Logs in again as an auto-login user and stores an autostart bundle, then destroys the
        // activity so the next start runs with both in place.
        CloudManager.getInstance().getLoginManager().logout(false);
        CloudManager.getInstance().getLoginManager().login(null, "alice", "secret", true, true, "DEV-1", "Pixel", null);
        storeShopBundle(0, true);
        app.pause().stop().destroy();

        activity = TestApp.start().get();

        assertEquals("shop", CloudManager.getInstance().getSessionManager().getActiveSession().getBundleName());
        assertEquals("shop", ((ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getJSModuleName());
    }

    /**
     * Puts flow bundle "checkout" of application 7 on the cloud and syncs it as JS does: a start step that passes
     * straight on to "s1", then "s1" and "second", which both start bundle "shop".
     */
    private void syncCheckoutFlow(boolean autoStart) throws Exception {
        // Shop is stored for application 7, the flow's own application, because both flow steps
        // trigger it.
        storeShopBundle(7, false);
        // Step s1 records entered and left in global context data and names second as its next
        // step; second records only its entry and has no next-step script.
        Map<String, Object> first = Map.of("trigger", Map.of("name", "toShop", "componentName", "shop"),
                "entryScript", "function run() { DataManager.setGlobalContextData('entered', 's1'); }",
                "exitScript", "function run() { DataManager.setGlobalContextData('left', 's1'); }",
                "nextStepScript", "function run() { return 'second'; }");
        Map<String, Object> second = Map.of("trigger", Map.of("name", "toShop", "componentName", "shop"),
                "entryScript", "function run() { DataManager.setGlobalContextData('entered', 'second'); }");
        // Step begin carries only nextStepName, so starting the flow moves straight on to s1.
        byte[] flow = Serializer.serialize(Map.of("startStep", "begin", "steps", Map.of("begin", Map.of("nextStepName", "s1"), "s1", first, "second", second)));
        server.getSync().addBundle(7, "checkout", 100L, new SyncResponseBundleHeadCommandTO.Builder().bundleType(BundleTypeTO.FLOWBUNDLE).title("Checkout")
                .version("1.0").autoStart(autoStart).flowDefinition(ByteString.of(flow)).build(), Map.of("flow.js", new byte[]{1}), "flow.js");
        // Sync is started through the SyncManager module call, so the flow arrives through the
        // app's sync path and not through the stores directly.
        TestApp.call("SyncManager", 2, "startSync", Map.of());
    }

    @Test
    public void autostartFlowBundleRunsItsFirstStepAtStart() throws Exception {
        CloudManager.getInstance().getLoginManager().logout(false);
        CloudManager.getInstance().getLoginManager().login(null, "alice", "secret", true, true, "DEV-1", "Pixel", null);
        syncCheckoutFlow(true);
        app.pause().stop().destroy();
        // a new process starts without the previous CloudManager
        Field instance = CloudManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field makes the next getInstance build a new CloudManager, which
        // must then find the autostart flow from stored data alone.
        instance.set(null, null);

        TestApp.start();

        assertEquals("shop", CloudManager.getInstance().getSessionManager().getActiveSession().getBundleName());
        // Step s1's entry script ran during start, before any proceed call.
        assertEquals("s1", CloudManager.getInstance().getCloudSettings().getContextStore().getGlobalContextData("entered").getValue());
    }

    @Test
    public void flowRunsItsStepScriptsAndReturnsToTheMainBundleWhenFinished() throws Exception {
        syncCheckoutFlow(false);
        StoreManager stores = CloudManager.getInstance().getCloudSettings();
        SessionManager sessions = CloudManager.getInstance().getSessionManager();

        // Starting the flow enters s1, whose trigger makes shop the active session.
        sessions.startSession(7, "checkout");
        assertEquals("shop", sessions.getActiveSession().getBundleName());
        assertEquals("s1", stores.getContextStore().getGlobalContextData("entered").getValue());

        // Proceeding runs s1's exit script, then its next-step script returns second, whose entry
        // script overwrites entered; shop stays active because second triggers it too.
        sessions.proceed(null);
        assertEquals("s1", stores.getContextStore().getGlobalContextData("left").getValue());
        assertEquals("second", stores.getContextStore().getGlobalContextData("entered").getValue());
        assertEquals("shop", sessions.getActiveSession().getBundleName());

        sessions.proceed(null);
        // With no step after second, the flow ends and the session returns to the main bundle.
        assertEquals("OperationsMainBundle", sessions.getActiveSession().getBundleName());
    }

    @Test
    public void restartingAFlowSessionStartsItsFirstStepAgain() throws Exception {
        syncCheckoutFlow(false);
        SessionManager sessions = CloudManager.getInstance().getSessionManager();
        sessions.startSession(7, "checkout");
        sessions.proceed(null);

        // The session is at step second here; restarting sets entered back to s1, showing the flow
        // begins again at its first step and not at the current one.
        sessions.restartSession();

        assertEquals("s1", CloudManager.getInstance().getCloudSettings().getContextStore().getGlobalContextData("entered").getValue());
        assertEquals("shop", sessions.getActiveSession().getBundleName());
    }

    @Test
    public void missingBundleOrBundleFileGivesComponentException() throws Exception {
        SessionManager sessions = CloudManager.getInstance().getSessionManager();
        ComponentException e = assertThrows(ComponentException.class, () -> sessions.startSession(0, "nope"));
        // Both messages are compared verbatim, so any change to their wording breaks this test.
        assertEquals("Bundle with name=nope does not exist for applicationId=0", e.getMessage());

        StoreManager stores = CloudManager.getInstance().getCloudSettings();
        // A bundle row is saved and committed with no bundle file written, which gives the second
        // error and not the missing-bundle one.
        stores.getBundleStore().saveBundle(true, 0, "bare", BundleType.BUNDLE, null, true, (short) 1, false,
                "Bare", "1.0", "first", new HashMap<>(), new HashMap<>(), new HashMap<>(), null, null);
        stores.commitBundle(0, "bare");
        e = assertThrows(ComponentException.class, () -> sessions.startSession(0, "bare"));
        assertEquals("Could not start bundle applicationId=0 bundlename=bare as bundle file does not yet exist.", e.getMessage());
    }

    @Test
    public void businessObjectChangeReachesJavaScript() {
        CloudManager cloud = CloudManager.getInstance();

        // Setting this tag on the active session is expected to emit a device event of the same
        // name, with the tag's map as payload.
        cloud.getSessionManager().getActiveSession().setTag("onBusinessObjectUpdate", Map.of("key", "o1"));

        List<Object[]> events = cloud.getReactContext().getJSModuleCalls(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        // Only the most recent emit is checked, so earlier events do not matter.
        Object[] event = events.get(events.size() - 1);
        assertEquals("onBusinessObjectUpdate", event[0]);
        assertEquals(Map.of("key", "o1"), event[1]);
    }

    @Test
    public void parametersMatchTheSchemaOnlyWithRequiredKeysOfTheRightType() {
        // Every key is required: count is typed INT and name STRING.
        Map<String, ConfigValue> schema = configuration(Map.of("count", 1, "name", "x"), true).getValues();

        // Cases in order: all keys with correct types match, a missing required key fails, a
        // Double for an INT key fails, and an extra unknown key fails.
        assertTrue(ParameterMatcher.matchesParameters(new HashMap<>(Map.of("count", 3, "name", "a")), schema));
        assertFalse(ParameterMatcher.matchesParameters(new HashMap<>(Map.of("count", 3)), schema));
        assertFalse(ParameterMatcher.matchesParameters(new HashMap<>(Map.of("count", 3.0, "name", "a")), schema));
        assertFalse(ParameterMatcher.matchesParameters(new HashMap<>(Map.of("count", 3, "name", "a", "extra", 1)), schema));
        Map<String, Object> renamed = new HashMap<>(Map.of("a", 1));
        // renameKeys changes the map in place, so it must be mutable; here a becomes count and
        // keeps its value.
        ParameterMatcher.renameKeys(renamed, Map.of("a", "count"));
        assertEquals(Map.of("count", 1), renamed);
    }

    @Test
    public void configurationBecomesTypedBundleValues() {
        // INT values come back as longs, so count is read with getLong and compared with 2L; FLOAT
        // is read as a double.
        Bundle bundle = BundleConverter.toBundle(configuration(Map.of("count", 2, "rate", 1.5, "on", true, "name", "n"), false));

        assertEquals(2L, bundle.getLong("count"));
        assertEquals(1.5, bundle.getDouble("rate"), 0);
        assertTrue(bundle.getBoolean("on"));
        assertEquals("n", bundle.getString("name"));
    }
}
