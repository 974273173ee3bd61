// Stand-in for CameraX's CameraControl (androidx.camera.core): keeps the controls the camera was given.
package androidx.camera.core;

/**
 * CameraX's interface methods return futures and drive the device; here setters only store values
 * for getters CameraX lacks.
 */
public class CameraControl {
    private boolean torchEnabled;
    private FocusMeteringAction focusMeteringAction;
    private int exposureCompensationIndex;

    public void enableTorch(boolean torch) {
        torchEnabled = torch;
    }

    public void startFocusAndMetering(FocusMeteringAction action) {
        focusMeteringAction = action;
    }

    public void cancelFocusAndMetering() {
        focusMeteringAction = null;
    }

    public void setExposureCompensationIndex(int value) {
        exposureCompensationIndex = value;
    }

    public boolean isTorchEnabled() {
        return torchEnabled;
    }

    public FocusMeteringAction getFocusMeteringAction() {
        return focusMeteringAction;
    }

    public int getExposureCompensationIndex() {
        return exposureCompensationIndex;
    }
}
