/*
 * A process-wide singleton holding two integers, state and step, behind synchronized accessors;
 * reset sets both back to 0.
 */
package app.camera;

import android.content.Context;

/**
 * Keeps the capture state shared by the scanner and the licence manager: the licence state (1
 * after an activation) and the processing step of the current frame.
 */
public class ImageProcessor {
    private static ImageProcessor instance;

    private int state;
    private int step;

    /**
     * Synchronized so that concurrent first calls all receive the same instance.
     */
    public static synchronized ImageProcessor getInstance(Context context) {
        if (instance == null) {
            instance = new ImageProcessor();
        }
        return instance;
    }

    public synchronized void reset() {
        state = 0;
        step = 0;
    }

    public synchronized void setState(int state) {
        this.state = state;
    }

    public synchronized void setStep(int step) {
        this.step = step;
    }
}
