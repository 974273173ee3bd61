/*
 * Lets CameraController drive opening, preview, tuning and release through one set of calls,
 * whichever camera API is in use.
 */
package app.camera;

import android.view.View;

import java.util.ArrayList;

import util.PreviewSize;

/**
 * One camera API behind CameraController: Camera2Controller, CameraXController or CameraV1Controller. The
 * setters read the value to apply from the controller's fields.
 */
interface CameraBackend {
    /**
     * Returns true when a camera is open after the call.
     */
    boolean openCamera();

    PreviewSize getPreviewSize();

    /** Degrees the camera image is turned against the display. */
    int getCameraRotation();

    /** Current ISO. */
    String getSensitivityBoostValue();

    View startPreview();

    /** Exposure time in nanoseconds. */
    long getFixedExposureTime();

    void setExposureCompensation();

    void setFixedExposureTime();

    /** Lowest and highest ISO. */
    ArrayList<String> getIsoValues();

    void setSensitivityBoost();

    String[] getConnectedCameras();

    void setCamera(int cameraId);

    void releaseCamera(boolean synchronous);

    void setVideoCapturing(boolean capturing);

    void stopCameraPreview(boolean synchronous);

    View getPreviewView();

    CameraController.CameraFacing getCameraFacing();
}
