package app.camera;

import android.view.View;

import java.util.ArrayList;

import util.PreviewSize;

/**
 * One camera API behind CameraController: Camera2Controller, CameraXController or CameraV1Controller. The
 * setters read the value to apply from the controller's fields.
 */
interface CameraBackend {
    boolean openCamera3();

    PreviewSize getPreviewSize();

    /** Degrees the camera image is turned against the display. */
    int getCameraRotation();

    /** Current ISO. */
    String getSensitivityBoostValue2();

    View startPreview2();

    /** Exposure time in nanoseconds. */
    long getFixedExposureTime2();

    void setExposureCompensation2();

    void setFixedExposureTime2();

    /** Lowest and highest ISO. */
    ArrayList<String> getIsoValues();

    void setSensitivityBoost2();

    String[] getConnectedCameras3();

    void setCamera(int cameraId);

    void releaseCamera4(boolean synchronous);

    void setVideoCapturing(boolean capturing);

    void stopCameraPreview3(boolean synchronous);

    View getPreviewView();

    CameraController.CameraFacing getCameraFacing();
}
