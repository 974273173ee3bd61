/*
 * Starts the app under Robolectric against a local CloudServer, then prints the cloud name and
 * first URL, the active bundle session, and the content view's class and JS module name. It stores
 * the server's address as the cloud before starting, and stops the server at the end.
 */
package com.ixlalix.operations;

import android.view.ViewGroup;

import com.facebook.react.ReactRootView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cloud.CloudManager;
import server.CloudServer;

/**
 * Starts the app under Robolectric against the stand-in cloud server (README: the start command).
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer server = new CloudServer();
        TestApp.storeCloud("Local Cloud", server.start());

        MainActivity activity = TestApp.start().get();

        CloudManager cloud = CloudManager.getInstance();
        ReactRootView rootView = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // getCloudUrls()[0] needs at least one stored URL, which storeCloud gave at 287.
        System.out.println("Cloud: " + cloud.getCloudName() + " at " + cloud.getLoginState().getCloudUrls()[0]);
        System.out.println("Active bundle session: " + cloud.getSessionManager().getActiveSession());
        System.out.println("Content view: " + rootView.getClass().getSimpleName() + " running " + rootView.getJSModuleName());
        // The server is stopped after printing, since the session and view were read while it was
        // still running.
        server.stop();
    }
}
