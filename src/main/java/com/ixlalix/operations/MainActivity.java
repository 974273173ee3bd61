/*
 * Relays the activity's lifecycle, back, key, activity-result and permission events to the shared
 * CloudManager, its session manager and its React context. onCreate must run first, because it
 * stores CloudManager in appContainer, and the back, key, pause, resume and destroy callbacks read
 * that field. Startup sets up the window, can turn on StrictMode and the activity monitor, shows
 * the splash and then initializes CloudManager with the launch intent's extras. Between a
 * permission request and its result, the activity holds one pending listener.
 */
package com.ixlalix.operations;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import app.cloud.CloudManager;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import app.db.StoreException;

import java.util.Set;

import monitor.ActivityMonitor;

import splash.SplashController;

import util.DebugLog;
import util.FeatureFlags;
import util.WindowUtils;

public class MainActivity extends AppCompatActivity implements DefaultHardwareBackBtnHandler, PermissionAwareActivity {

    private CloudManager appContainer;
    private final String logTag = MainActivity.class.getName();

    private PermissionListener permissionListener;

    /**
     * Calls the superclass directly, so the default back action runs without going through this
     * class's onBackPressed and its session-manager check again.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        CloudManager.getInstance().getReactContext().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        boolean wasHandled = appContainer.getSessionManager().canGoBack();
        if(!wasHandled){
            // call super only, if it was not handled before
            super.onBackPressed();
        }
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The saved state is not passed to the superclass, so the framework restores nothing from
        // it; the bundle only appears in the log line below.
        super.onCreate(null);

        DebugLog.log(logTag, "onCreate(savenInstanceState=" +  savedInstanceState + ")");

        WindowUtils.setupWindow(this.getWindow());

        // The StrictMode thread and VM checks are installed only when this flag lookup returns
        // true. Violations are logged, and thread violations also flash the screen.
        if (FeatureFlags.getBoolean("false", false)) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyFlashScreen()
                    .penaltyLog()
                    .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }
        if (FeatureFlags.getBoolean("false", false)) {
            ActivityMonitor.getInstance().start(this);
        }

        SplashController.getInstance().show(this);

        // initialize the application container
        appContainer = CloudManager.getInstance();
        // Receives the launch intent's extras, which are null when the activity was started
        // without any.
        appContainer.initialize(this, this.getIntent().getExtras());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        appContainer.getSessionManager().onHostDestroy(this);
        // A StoreException from closing the stores is only printed, so the monitor stop below
        // still runs.
        try {
            appContainer.getCloudSettings().closeAll();
        } catch (StoreException e) {
            e.printStackTrace();
        }

        // The monitor is stopped whether or not onCreate started it, and any exception from
        // stopping it is printed.
        try {
            ActivityMonitor.getInstance().stop();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The session manager gets the key first. Because of the short-circuit ||, the superclass
        // sees the key only when that call returns false.
        return appContainer.getSessionManager().onKeyUp(keyCode, event) ||
                super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (this.getIntent().getExtras() != null){
            Set<String> keys = this.getIntent().getExtras().keySet();
            for (String key : keys) {
                Object value = this.getIntent().getExtras().get(key);
                new StringBuilder()
                        .append("onNewIntent: Key: ")
                        .append(key)
                        .append(" Value: ")
                        .append(value);
            }
        }


    }
    @Override
    protected void onPause() {
        super.onPause();

        appContainer.getSessionManager().onHostPause(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The listener is dropped only when it returns true; otherwise it stays set and receives a
        // later result.
        if (permissionListener != null && permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            permissionListener = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        appContainer.getSessionManager().onHostResume(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void requestPermissions(final String[] permissions, final int requestCode, final PermissionListener listener) {
        // Only one listener is held, so a new request replaces any listener still waiting. The
        // two-argument call is the framework's own requestPermissions.
        permissionListener = listener;
        requestPermissions(permissions, requestCode);
    }
}
