/*
 * Robolectric tests start MainActivity through TestApp and check what the CloudManager singleton
 * holds afterwards. They cover the built-in or stored cloud settings, the first bundle session and
 * its React root view, host lifecycle events reaching the ReactContext, back-press and menu-key
 * routing, and permission result listeners. Tests that need a logged-in user run a local
 * CloudServer and store its address with TestApp.storeCloud before starting.
 */
package com.ixlalix.operations;

import android.Manifest;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.bundle2.BundleInstance;
import app.cloud.CloudManager;
import app.db.StoreManager;
import app.model.BundleType;
import app.model.FlowBundle;
import server.CloudServer;
import util.Serializer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void firstRunStoresBuiltInCloudAndShowsMainBundle() {
        // get() returns the activity after TestApp.start has run create, start and resume and
        // idled the main looper.
        MainActivity activity = TestApp.start().get();
        CloudManager cloud = CloudManager.getInstance();

        assertNotNull(cloud.getRequestClient());
        assertNotNull(cloud.getLoginManager());
        assertNotNull(cloud.getSyncService());
        assertNotNull(cloud.getConnectivity());
        assertNotNull(cloud.getDataStore());
        assertNotNull(cloud.getAnalytics());
        assertNotNull(cloud.getBackupStore());
        // Both database files exist on disk after the first start, before anything else has
        // written to them.
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("MobileUser.db").exists());
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("GlobalProperties.db").exists());
        // With nothing stored, the built-in cloud name and its single URL are used.
        assertEquals("PROD Example Cloud", cloud.getLoginState().getCloudName());
        assertArrayEquals(new String[]{"https://prod.cloud.example"}, cloud.getLoginState().getCloudUrls());
        // The login and sync URLs are the cloud URL with /data/user/login and /data/mobile/sync
        // appended.
        assertEquals("https://prod.cloud.example/data/user/login", cloud.getLoginUrl().toString());
        assertEquals("https://prod.cloud.example/data/mobile/sync", cloud.getSyncUrl().toString());

        // The first start opens a session on the main bundle, and the root view in the content
        // frame runs a JS module of the same name.
        BundleInstance session = cloud.getSessionManager().getActiveSession();
        assertEquals("OperationsMainBundle", session.getBundleName());
        assertEquals("1.0.9", session.getVersion());
        ReactRootView rootView = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("OperationsMainBundle", rootView.getJSModuleName());
    }

    @Test
    public void laterRunResumesStoredCloud() throws Exception {
        // Written before start, so the app finds this cloud already stored, as it would after an
        // earlier run.
        TestApp.storeCloud("Local Cloud", "http://127.0.0.1:8123");
        TestApp.start();
        CloudManager cloud = CloudManager.getInstance();

        assertEquals("Local Cloud", cloud.getCloudName());
        assertEquals("http://127.0.0.1:8123/data/user/login", cloud.getLoginUrl().toString());
        assertEquals("http://127.0.0.1:8123/data/mobile/sync", cloud.getSyncUrl().toString());
    }

    @Test
    public void hostLifecycleReachesReactContext() {
        ActivityController<MainActivity> controller = TestApp.start();
        final List<String> events = new ArrayList<>();
        CloudManager.getInstance().getReactContext().addLifecycleEventListener(new LifecycleEventListener() {
            @Override
            public void onHostResume() {
                events.add("resume");
            }

            @Override
            public void onHostPause() {
                events.add("pause");
            }

            @Override
            public void onHostDestroy() {
                events.add("destroy");
            }
        });
        // Cleared so that anything delivered while the listener was being added is not counted;
        // only the controller calls below remain.
        events.clear();

        // Stop adds no event of its own, so five calls give four entries: pause, resume, pause,
        // destroy.
        controller.pause().resume().pause().stop().destroy();

        assertEquals(List.of("pause", "resume", "pause", "destroy"), events);
    }

    @Test
    public void destroyKeepsStoredDataForTheNextStart() throws Exception {
        ActivityController<MainActivity> first = TestApp.start();
        CloudManager.getInstance().getLoginState().setDeviceId("device-1");
        // The full pause, stop, destroy sequence runs before the second start, which then reads
        // the stored device id.
        first.pause().stop().destroy();

        TestApp.start();

        assertEquals("device-1", CloudManager.getInstance().getLoginState().getDeviceId());
    }

    @Test
    public void backPressGoesToReactUntilItAsksForTheDefault() {
        MainActivity activity = TestApp.start().get();
        ReactContext reactContext = CloudManager.getInstance().getReactContext();

        // The first back press is sent to JS as a hardwareBackPress event and does not finish the
        // activity.
        activity.onBackPressed();

        assertFalse(activity.isFinishing());
        assertEquals("hardwareBackPress", reactContext.getJSModuleCalls(DeviceEventManagerModule.RCTDeviceEventEmitter.class).get(0)[0]);

        // Only when the default handler is invoked does the activity finish.
        activity.invokeDefaultOnBackPressed();

        assertTrue(activity.isFinishing());
    }

    /** A flow bundle whose only step starts no component has nothing to go back in. */
    @Test
    public void backPressRunsTheActivityDefaultWhenTheSessionCannotGoBack() throws Exception {
        CloudServer server = new CloudServer();
        server.addUser("alice", "secret");
        // storeCloud takes the address returned by server.start(), so login at 223 goes to this
        // server.
        TestApp.storeCloud("Local Cloud", server.start());
        MainActivity activity = TestApp.start().get();
        CloudManager.getInstance().getLoginManager().login(null, "alice", "secret", true, false, "DEV-1", "Pixel", null);
        StoreManager stores = CloudManager.getInstance().getCloudSettings();
        // The bundle file is marked added and given one byte of content before its record is saved
        // and the bundle committed under application 0 and the name idle.
        stores.getBundleFileStore().markAdded(0, "idle", "1.0", true);
        stores.getBundleFileStore().writeBytes(0, "idle", "1.0", new byte[]{1}, 1, true);
        // The flow's start step s1 has a trigger named none, which is what the doc comment above
        // means by a step that starts no component.
        stores.getBundleStore().saveBundle(true, 0, "idle", BundleType.FLOWBUNDLE, null, true, (short) 1, false, "Idle", "1.0", "first",
                new HashMap<>(), new HashMap<>(), new HashMap<>(), new FlowBundle(Serializer.serialize(Map.of("startStep", "s1", "steps", Map.of("s1", Map.of("trigger", Map.of("name", "none")))))), null);
        stores.commitBundle(0, "idle");
        // The session is started on the committed bundle, so the back press below goes to it
        // instead of the main bundle.
        CloudManager.getInstance().getSessionManager().startSession(0, "idle");

        activity.onBackPressed();
        // The server is stopped before the assertion so it is shut down even though the check
        // comes after.
        server.stop();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuKeyIsHandledBySessionManager() {
        MainActivity activity = TestApp.start().get();

        // onKeyUp returns true for the menu key and false for an ordinary letter key.
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void permissionListenerIsDroppedOnceItHandlesTheResult() {
        MainActivity activity = TestApp.start().get();
        final List<Integer> results = new ArrayList<>();
        String[] permissions = {Manifest.permission.CAMERA};
        // The listener returns true only for request code 41, and that true result is what removes
        // it.
        activity.requestPermissions(permissions, 41, (requestCode, perms, grantResults) -> {
            results.add(requestCode);
            return requestCode == 41;
        });

        // Code 7 reaches the listener but returns false, so the listener stays; the first 41
        // returns true and removes it, so the second 41 is not recorded, leaving the list as 7
        // then 41.
        activity.onRequestPermissionsResult(7, permissions, new int[]{0});
        activity.onRequestPermissionsResult(41, permissions, new int[]{0});
        activity.onRequestPermissionsResult(41, permissions, new int[]{0});

        assertEquals(List.of(7, 41), results);
    }
}
