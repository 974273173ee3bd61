/*
 * A process-wide singleton that remembers one activity and the time it started. stop logs the
 * elapsed milliseconds and then forgets the activity, so a second stop logs nothing.
 */
package monitor;

import android.app.Activity;
import android.util.Log;

/**
 * Logs how long the monitored activity has been running. stop() is safe when start() never ran.
 */
public class ActivityMonitor {

    private static ActivityMonitor instance;
    private Activity activity;
    private long startTime;

    public static ActivityMonitor getInstance() {
        if (instance == null) {
            instance = new ActivityMonitor();
        }
        return instance;
    }

    /**
     * Calling start again before stop replaces the activity and restarts the clock.
     */
    public void start(Activity activity) {
        this.activity = activity;
        this.startTime = System.currentTimeMillis();
    }

    public void stop() {
        if (activity != null) {
            Log.d(ActivityMonitor.class.getSimpleName(), activity.getClass().getSimpleName() + " ran " + (System.currentTimeMillis() - startTime) + " ms");
            activity = null;
        }
    }
}
