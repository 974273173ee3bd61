/*
 * Runs a React Native bundle as the host activity's content. start mounts the application into a
 * ReactRootView, with a Bundle of initial properties built from the configuration and trigger
 * data. resume registers the event listener again, shows the view again and sends finishedTrigger
 * and resumeBundle events to JavaScript. release detaches the listener and unmounts the view. Host
 * pause, resume and destroy, along with the back and menu keys, are forwarded to the
 * ReactInstanceManager. resume reads the manager's current React context to emit its events.
 */
package app.bundle;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import bridge.MapConverter;

import app.cloud.CloudManager;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import component.ComponentException;

import event.EventEmitter;

import component.ComponentInstance;

import java.util.Map;

import app.model.BundleConfiguration;
import app.model.BundleType;

import util.StringUtils;

/**
 * Shows a React Native application as the host activity's content view. View and React calls are
 * posted to the UI thread through CloudManager's activity.
 */
public class ReactBundleInstance extends app.bundle2.BundleInstance {

	/**
	 * Final and set once. The null checks in the other methods cover a null manager passed to the
	 * constructor.
	 */
	protected final ReactInstanceManager reactManager;
	/**
	 * start mounts into this view, while release and onHostDestroy unmount from it.
	 */
	protected ReactRootView rootView;
	protected ReactInstanceManager.ReactInstanceEventListener eventListener;

	public ReactInstanceManager getReactManager() {
		return this.reactManager;
	}

	/**
	 * The root view is created here, but eventListener is registered with the manager only in
	 * resume and removed in release.
	 */
	public ReactBundleInstance(Integer applicationId, String bundleName, String componentInstanceKey, String version, String versionInfo, ReactInstanceManager reactManager, ReactInstanceManager.ReactInstanceEventListener eventListener) {
		super(applicationId, bundleName, componentInstanceKey, BundleType.BUNDLE, version, versionInfo);
		this.reactManager = reactManager;
		// CloudManager must already have a context when an instance is constructed.
		this.rootView = new ReactRootView(CloudManager.getInstance().getContext());
		this.eventListener = eventListener;
	}

	@Override
	public void onHostDestroy(Activity activity) {
		if (this.rootView != null) {
			this.rootView.unmountReactApplication();
		}
		if (this.reactManager != null) {
			this.reactManager.onHostDestroy(activity);
		}
	}
	
	@Override
	public void resume(final String trigger, final String listener, final Map<String, Object> contextData, final int delayRes) {
		// Runs on the UI thread because setContentView and the React event emitters require it. It
		// emits finishedTrigger carrying whichever of trigger, listener and contextData are
		// present, then resumeBundle with no payload.
		CloudManager.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This pairs with the removal in release, so a released instance gets its listener
				// back when it resumes.
				ReactBundleInstance.this.getReactManager().addReactInstanceEventListener(ReactBundleInstance.this.eventListener);
				// Puts this root view back as the activity's content, replacing whatever view was
				// shown there before.
				CloudManager.getInstance().getActivity().setContentView(ReactBundleInstance.this.rootView);
				WritableMap params = Arguments.createMap();
				// Null or empty trigger and listener values are left out, so JavaScript sees a key
				// only when it has a value. For example, trigger "t1" with a null listener and no
				// context data gives {trigger: "t1"}.
				if (!StringUtils.isEmpty(trigger)) {
					params.putString("trigger", trigger);
				}
				if (!StringUtils.isEmpty(listener)) {
					params.putString("listener", listener);
				}
				if (contextData != null) {
					// The context data is nested as a WritableMap built by MapConverter.
					params.putMap("contextData", MapConverter.toWritableMap(contextData));
				}
				// finishedTrigger is emitted before resumeBundle, so JavaScript listeners receive
				// the trigger payload before the resume event.
				ReactBundleInstance.this.reactManager.getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("finishedTrigger", params);
				ReactBundleInstance.this.reactManager.getCurrentReactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("resumeBundle", null);
			}
		});
	}

	@Override
	public boolean previous() {
		// This instance does no native step navigation, so both previous and proceed report false.
		return false;
	}

	@Override
	public boolean proceed(Map<String, Object> contextData) {
		return false;
	}

	@Override
	public void setTag(String listener, Object value) {
		// Tag values go to EventEmitter under the listener name; they do not go through the React
		// context.
		EventEmitter.emit(listener, value);
	}

	/**
	 * Whenever a manager exists, the back press is handed to React and reported as handled,
	 * whatever the JavaScript side does with it.
	 */
	@Override
	public boolean canGoBack() {
		if (this.reactManager != null) {
			this.reactManager.onBackPressed();
			return true;
		}
		return false;
	}

	/**
	 * Only detaches the listener and unmounts the view. The React manager itself is kept and not
	 * destroyed.
	 */
	@Override
	public void release() {
		new StringBuilder().append("softDeallocate bundle instance (key=").append(componentInstanceKey).append(")");
		// Posted to the UI thread, as start and resume are, because it changes view and React
		// state.
		CloudManager.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ReactBundleInstance.this.reactManager != null) {
					ReactBundleInstance.this.reactManager.removeReactInstanceEventListener(ReactBundleInstance.this.eventListener);
				}
				if (ReactBundleInstance.this.rootView != null) {
					ReactBundleInstance.this.rootView.unmountReactApplication();
				}
			}
		});
	}

	@Override
	public void onHostPause(Activity activity) {
		// Lifecycle calls are forwarded only when a manager exists; otherwise they are ignored.
		if (this.reactManager != null) {
			this.reactManager.onHostPause(activity);
		}
	}

	@Override
	public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler) {
		if (this.reactManager != null) {
			this.reactManager.onHostResume(activity, handler);
		}
	}

	@Override
	public void start(BundleConfiguration configuration, final String trigger, final String listener, Map<String, Object> contextData) throws ComponentException {
		// Checked before posting to the UI thread so that the caller gets the ComponentException.
		if (this.reactManager == null || this.rootView == null || StringUtils.isEmpty(bundleName)) {
			// An empty bundle name is rejected together with a missing manager or view, because
			// the name is the module that gets started.
			throw new ComponentException("Could not execute bundle '" + bundleName + "'.");
		}
		
		// The bundle is built on the calling thread and becomes the initial properties of the
		// React application.
		final Bundle bundle = BundleConverter.buildTriggerBundle(configuration, trigger, listener, contextData);
		CloudManager.getInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// bundleName is the JavaScript module name the application is started under.
				ReactBundleInstance.this.rootView.startReactApplication(ReactBundleInstance.this.reactManager, bundleName, bundle);
				// The view becomes the content only after mounting; resume later sets the same
				// view again.
				CloudManager.getInstance().getActivity().setContentView(ReactBundleInstance.this.rootView);
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the React Native developer options dialog.
		if (keyCode == KeyEvent.KEYCODE_MENU && this.reactManager != null) {
			this.reactManager.showDevOptionsDialog();
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		// Only the application id, the bundle name and the two React objects are printed.
		StringBuffer toString = new StringBuffer();
		toString.append("BundleInstance=[");
		toString.append("applicationId=").append(this.applicationId);
		toString.append(", bundlename=").append(this.bundleName);
		toString.append(", reactInstanceManager=").append(this.reactManager);
		toString.append(", reactNativeRootView=").append(this.rootView);
		toString.append("]");
		return toString.toString();
	}

}
