/*
 * Callbacks through which the host activity's pause, resume and destroy events are forwarded;
 * resume also receives a back-button handler.
 */
package app.cloud;

import android.app.Activity;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/**
 * Lifecycle callbacks of the host activity.
 *
 */
public interface HostLifecycleListener {
  void onHostPause(Activity activity);

  void onHostResume(Activity activity, DefaultHardwareBackBtnHandler handler);

  void onHostDestroy(Activity activity);
}
