/*
 * Plays a scan beep through a ToneGenerator and vibrates the device from one shared instance, and
 * offers static checks of Build.MODEL. enableBeep and enableVibrate only store flags that playBeep
 * and vibrate do not read, so callers check isBeepEnabled and isVibrateEnabled first. releaseTone
 * frees the tone generator, and playBeep rebuilds it when needed.
 */
package app.camera;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Vibrator;

import logging.Logger;

public class DeviceFeedback {

    private static DeviceFeedback instance;
    private boolean vibrateEnabled = true;
    /**
     * Tone type passed to ToneGenerator.startTone in playBeep.
     */
    int beepTone = 24;
    private boolean beepEnabled = true;
    /**
     * Uses the notification stream at volume 100, the ToneGenerator maximum. It is created with
     * the object, so the first beep needs no setup.
     */
    private ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
    private Vibrator vibrator;

    private DeviceFeedback(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Throws once the static instance is cleared. Only playBeep and the two enable setters call
     * it.
     */
    private void checkOpen() {
        if (instance == null) {
            Logger.info("CDDevice", "Shared object has already been closed!");
            throw new IllegalStateException("Shared object has already been closed!");
        }
    }

    public static boolean isSm900A() {
        boolean isSm900A = false;
        // Substring match, so any model string containing the code, including one with a prefix,
        // counts.
        if (Build.MODEL.contains("SM-G900A")) {
            isSm900A = true;
        }
        return isSm900A;
    }

    public static boolean isHighEndSamsung() {
        boolean isHighEnd = false;
        String model = Build.MODEL;
        if (model.contains("SM-G960")) {
            isHighEnd = true;
        } else if (model.contains("SM-G965")) {
            isHighEnd = true;
        } else if (model.contains("SM-N950")) {
            isHighEnd = true;
        } else if (model.contains("SM-G955")) {
            isHighEnd = true;
        } else if (model.contains("SM-N930")) {
            isHighEnd = true;
        } else if (model.contains("SM-G930")) {
            isHighEnd = true;
        } else if (model.contains("SM-G935")) {
            isHighEnd = true;
        } else if (model.contains("SM-G891A")) {
            isHighEnd = true;
        } else if (model.contains("SM-G920")) {
            isHighEnd = true;
        } else if (model.contains("SM-G925")) {
            isHighEnd = true;
        }
        return isHighEnd;
    }

    /**
     * Each of the three codes is also in the isHighEndSamsung list, so every model accepted here
     * passes that check too.
     */
    public static boolean isGalaxyS7Edge() {
        boolean isGalaxyS7Edge = false;
        String model = Build.MODEL;
        if (model.contains("SM-G930")) {
            isGalaxyS7Edge = true;
        } else if (model.contains("SM-G891A")) {
            isGalaxyS7Edge = true;
        } else if (model.contains("SM-G935")) {
            isGalaxyS7Edge = true;
        }
        return isGalaxyS7Edge;
    }

    public static boolean isLgV495() {
        if (Build.MODEL.contains("LG-V495")) {
            return true;
        }
        return false;
    }

    /**
     * Substring checks, in the same manner as the methods above.
     */
    public static boolean isNexus5Family() {
        String model = Build.MODEL;
        if (model.contains("Nexus 5")) {
            return true;
        } else if (model.contains("Nexus 5X")) {
            return true;
        } else if (model.contains("Nexus 6P")) {
            return true;
        }
        return false;
    }
    /**
     * Compares exact model strings, unlike the substring checks above. Returns true only for the
     * one named model on API 21 or 22.
     */
    public static boolean needsWorkaround() {
        String model = Build.MODEL;
        if (model.equals("SAMSUNG-SM-G920A")) {
            return false;
        } else if (model.equals("SAMSUNG-SM-G900A")) {
            return false;
        } else if (model.equals("Nexus 5") && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else if (model.equals("Nexus 5") && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }

        return false;
    }

    /**
     * The context is used only on first creation, to fetch the vibrator.
     */
    public static DeviceFeedback getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceFeedback(context);
        }
        return instance;
    }

    public boolean isBeepEnabled() {
        return beepEnabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    /**
     * Plays for 50 ms whatever beepEnabled says, and recreates the generator if releaseTone ran.
     */
    public void playBeep() {
        Logger.trace("CDDevice", "playBeepSound()");
        checkOpen();
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        toneGenerator.startTone(beepTone, 50);
    }

    /**
     * Vibrates for 300 ms with no instance check, whatever vibrateEnabled says.
     */
    public void vibrate() {
        long milliSeconds = 300;
        vibrator.vibrate(milliSeconds);
    }

    /**
     * Nulling the field makes a later playBeep create a fresh generator rather than reuse the
     * released one.
     */
    public void releaseTone() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    public void enableBeep(boolean beep) {
        Logger.trace("CDDevice", "enableBeepOnScan(" + beep +")");
        checkOpen();
        beepEnabled = beep;
    }

    public void enableVibrate(boolean vibrate) {
        Logger.trace("CDDevice", "enableVibrateOnScan(" + vibrate +")");
        checkOpen();
        vibrateEnabled = vibrate;
    }
}
