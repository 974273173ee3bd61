package app.bundle;

import com.facebook.react.ReactInstanceManager;

/**
 * The React Native bundle instance under the name the session manager uses.
 */
public class ReactBundleInstance extends BundleInstance {

	public ReactBundleInstance(Integer applicationId, String bundleName, String componentInstanceKey, String version, String versionInfo, ReactInstanceManager reactManager, ReactInstanceManager.ReactInstanceEventListener eventListener) {
		super(applicationId, bundleName, componentInstanceKey, version, versionInfo, reactManager, eventListener);
	}
}
