package com.ixlalix.operations;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.cloud.CloudManager;
import app.db.StoreException;
import app.db.StoreManagerImpl;
import app.settings.DeviceInfoProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host does, optionally with a stored cloud.
 */
public final class TestApp {

    private TestApp() {
    }

    /** Stores the cloud the app resumes at its next start, as an earlier run would have. */
    public static void storeCloud(String cloudName, String... cloudUrls) throws StoreException {
        StoreManagerImpl stores = new StoreManagerImpl(CloudManager.getInstance(), RuntimeEnvironment.getApplication());
        DeviceInfoProvider settings = new DeviceInfoProvider(stores.getSettingsStore());
        settings.setCloudName(cloudName);
        settings.setCloudUrls(cloudUrls);
        stores.closeAll();
    }

    /** MainActivity through create, start and resume, with the main looper run. */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
