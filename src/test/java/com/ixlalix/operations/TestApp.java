/*
 * Test helper that starts MainActivity the way the host does and reaches into the running app.
 * storeCloud must run before start so the app reads the stored cloud at startup. call goes through
 * the ClientApiModule of the ReactContext that start created, so it is only usable after start.
 */
package com.ixlalix.operations;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.ixlalix.operations.reactnative.nativemodule.clientapi.ClientApiModule;

import java.util.ArrayList;
import java.util.List;

import app.cloud.CloudManager;
import app.db.StoreException;
import app.db.StoreManagerImpl;
import app.settings.DeviceInfoProvider;
import util.JsonUtils;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host does, optionally with a stored cloud.
 */
public final class TestApp {

    private TestApp() {
    }

    /** Stores the cloud the app resumes at its next start, as an earlier run would have. */
    public static void storeCloud(String cloudName, String... cloudUrls) throws StoreException {
        // A separate StoreManagerImpl on the CloudManager singleton and the application writes the
        // cloud name and URLs into the settings store.
        StoreManagerImpl stores = new StoreManagerImpl(CloudManager.getInstance(), RuntimeEnvironment.getApplication());
        DeviceInfoProvider settings = new DeviceInfoProvider(stores.getSettingsStore());
        settings.setCloudName(cloudName);
        settings.setCloudUrls(cloudUrls);
        // All stores are closed so the app's own start opens them fresh and reads what was
        // written.
        stores.closeAll();
    }

    /** MainActivity through create, start and resume, with the main looper run. */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // Idling the main looper runs the work that start-up posted, so callers see the finished
        // start.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Calls a method through the running app's ClientApiModule as JS does; returns the success value, or throws the error text. */
    public static Object call(String manager, int version, String method, Object params) throws Exception {
        // The module is the one registered in the running app's ReactContext, so start must have
        // run first.
        ClientApiModule module = CloudManager.getInstance().getReactContext().getNativeModule(ClientApiModule.class);
        List<Object> success = new ArrayList<>();
        List<Object> error = new ArrayList<>();
        // The request is built as the JSON object that JS sends: manager, version, methodname, and
        // the params converted by JsonUtils.toJson. The two callbacks put the first argument into
        // the success or error list.
        module.callMethodAsynchronous("{\"manager\":\"" + manager + "\",\"version\":" + version + ",\"methodname\":\"" + method
                + "\",\"methodparams\":" + JsonUtils.toJson(params) + "}", args -> success.add(args[0]), args -> error.add(args[0]));
        // An error callback wins: its first argument becomes the exception message, even if
        // success was also called.
        if (!error.isEmpty()) {
            throw new Exception(String.valueOf(error.get(0)));
        }
        // The success list must already hold a value when callMethodAsynchronous returns; if it is
        // empty, get(0) throws IndexOutOfBoundsException.
        return success.get(0);
    }
}
