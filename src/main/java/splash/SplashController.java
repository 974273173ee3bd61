/*
 * A singleton that holds at most one full-screen, non-cancelable dialog whose content is a white
 * view. show creates that dialog for an activity, and hide takes it down either at once or at the
 * end of an animation.
 */
package splash;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Shows a plain full-screen placeholder while the app starts and hides it, with or without an
 * animation, when the JavaScript side asks for it.
 */
public class SplashController {

    private static SplashController instance;
    private Dialog dialog;

    public static SplashController getInstance() {
        if (instance == null) {
            instance = new SplashController();
        }
        return instance;
    }

    public void show(Activity activity) {
        View placeholder = new View(activity);
        placeholder.setBackgroundColor(Color.WHITE);
        dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(placeholder);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * animationType 0 hides at once, 1 fades out and 2 scales down over the duration in ms. Does
     * nothing when no splash is shown.
     */
    public void hide(Activity activity, int animationType, int duration) {
        // The local copy lets the end action dismiss this dialog even if the field is later given
        // a new one.
        final Dialog shown = dialog;
        if (shown == null || activity == null) {
            return;
        }
        // The field is cleared before animating, so a second hide during the animation returns
        // early.
        dialog = null;
        // The animation targets the window's decor view, so the whole dialog fades or shrinks. Any
        // type other than 1 or 2 ignores the duration.
        ViewPropertyAnimator animator = shown.getWindow().getDecorView().animate().setDuration(duration);
        if (animationType == 1) {
            animator.alpha(0f).withEndAction(shown::dismiss);
        } else if (animationType == 2) {
            // Scaling happens around the view's pivot, which by default is its centre.
            animator.scaleX(0f).scaleY(0f).withEndAction(shown::dismiss);
        } else {
            shown.dismiss();
        }
    }
}
