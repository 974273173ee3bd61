/*
 * Gives JS a close command that hides the splash screen through SplashController after an optional
 * delay. It also exports constants that name the animation types close accepts, so JS can pass
 * those numbers as options.animationType.
 */
package com.ixlalix.operations.reactnative.nativemodule.splash;

import android.os.Handler;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import splash.SplashController;

public class SplashScreenModule extends ReactContextBaseJavaModule {
    public SplashScreenModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SplashScreen";
    }

    @ReactMethod
    public void close(ReadableMap options) {
        // A missing options map or missing keys fall back to 0, so close() with no map hides at
        // once with animation type 0 and duration 0.
        int animationType = 0,
            duration = 0,
            delay = 0;
        if (options != null) {
            animationType = options.hasKey("animationType") ? options.getInt("animationType") : 0;
            duration = options.hasKey("duration") ? options.getInt("duration") : 0;
            delay = options.hasKey("delay") ? options.getInt("delay") : 0;
        }
        // These copies exist because the originals are reassigned above and so cannot be captured
        // by the lambda; delay is used outside the lambda and needs no copy.
        final int animationType_final = animationType;
        final int duration_final = duration;

        final Handler handler = new Handler();
        // getCurrentActivity() is read when the delayed task runs, not when close is called.
        handler.postDelayed(() -> SplashController.getInstance().hide(getCurrentActivity(), animationType_final, duration_final), delay);
    }

    /**
     * The outer and inner maps are both unmodifiable; JS reads the inner one as the animationType
     * constant, with none, fade and scale mapped to 0, 1 and 2.
     */
    @Override
    public Map<String, Object> getConstants() {
        return Collections.unmodifiableMap(new HashMap<String, Object>() {
            {
                put("animationType", animationTypes());
            }

            private Map<String, Object> animationTypes() {
                return Collections.unmodifiableMap(new HashMap<String, Object>() {
                    {
                        put("none", 0);
                        put("fade", 1);
                        put("scale", 2);
                    }
                });
            }
        });
    }
}
