/*
 * Closes the splash dialog shown at app start through SplashScreenModule.close, once for each
 * animation type in the module's constants, with a 100 ms delay and a 300 ms duration. Each pass
 * checks that the dialog is still up just before the delay ends and gone once delay plus duration
 * have passed. SplashController then shows it again for the next type.
 */
package com.ixlalix.operations.reactnative.nativemodule.splash;

import android.app.Dialog;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.ixlalix.operations.MainActivity;
import com.ixlalix.operations.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import app.cloud.CloudManager;
import splash.SplashController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenCloseTest {

    @Test
    public void splashShownAtStartHidesAfterTheDelayWithEachAnimation() {
        MainActivity activity = TestApp.start().get();
        SplashScreenModule module = CloudManager.getInstance().getReactContext().getNativeModule(SplashScreenModule.class);
        Map<?, ?> animationTypes = (Map<?, ?>) module.getConstants().get("animationType");
        assertEquals(Map.of("none", 0, "fade", 1, "scale", 2), animationTypes);

        for (String type : new String[]{"none", "fade", "scale"}) {
            Dialog splash = ShadowDialog.getLatestDialog();
            assertTrue(type, splash.isShowing());
            WritableMap options = Arguments.createMap();
            options.putInt("animationType", (Integer) animationTypes.get(type));
            options.putInt("duration", 300);
            options.putInt("delay", 100);

            module.close(options);
            // 99 ms is just under the 100 ms delay, so the dialog must still be showing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
            assertTrue(type, splash.isShowing());
            // 99 + 400 = 499 ms, beyond the 100 + 300 = 400 ms the close needs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

            assertFalse(type, splash.isShowing());
            // Showing the splash again makes getLatestDialog return a showing dialog on the next
            // pass.
            SplashController.getInstance().show(activity);
        }
    }
}
