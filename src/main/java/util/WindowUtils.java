/*
 * Sets one window setting, the soft-input mode, on the given activity window.
 */
package util;

import android.view.Window;
import android.view.WindowManager;

/**
 * Window settings of the host activity.
 */
public class WindowUtils {

    /**
     * The window is resized when the soft keyboard opens, so the React content stays visible.
     */
    public static void setupWindow(Window window) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
