/*
 * Exposes the session's current application, bundle, module and login state to dispatch code
 * through static methods. Every method fetches the CloudManager instance again through
 * getCloudManager and delegates to it, so this class holds no state of its own.
 */
package app.dispatch;

import app.cloud.CloudManager;
import app.settings.DeviceInfoProvider;

/**
 * The application, bundle, module and user of the running session, as the dispatchers see them.
 */
public class ServiceContext {

    /**
     * Fetched on every call rather than cached, so each caller gets whatever instance
     * CloudManager.getInstance returns at that moment.
     */
    public static CloudManager getCloudManager() {
        return CloudManager.getInstance();
    }

    public static Integer getCurrentApplicationId() {
        return getCloudManager().getCurrentApplicationId();
    }

    public static String getCurrentBundleName() {
        return getCloudManager().getCurrentBundleName();
    }

    public static String getCurrentModuleName() {
        return getCloudManager().getCurrentModuleName();
    }

    /**
     * An empty name gives the current application id; an unknown name throws.
     */
    public static Integer getApplicationId(String applicationName) {
        return getCloudManager().resolveApplicationId(applicationName);
    }

    public static DeviceInfoProvider getLoginState() {
        return getCloudManager().getLoginState();
    }
}
