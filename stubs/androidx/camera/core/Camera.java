// Stand-in for CameraX's Camera (androidx.camera.core): one camera bound by ProcessCameraProvider.
package androidx.camera.core;

import android.hardware.camera2.CaptureRequest;

/**
 * CameraX's Camera is an interface; getCaptureRequestOption, first match in use case order, exists
 * only in this stub.
 */
public class Camera {
    private final CameraInfo cameraInfo;
    private final CameraControl cameraControl = new CameraControl();
    private final UseCaseGroup useCaseGroup;

    public Camera(CameraInfo cameraInfo, UseCaseGroup useCaseGroup) {
        this.cameraInfo = cameraInfo;
        this.useCaseGroup = useCaseGroup;
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    /** The value a bound use case requests for key through Camera2Interop, or null. */
    @SuppressWarnings("unchecked")
    public <T> T getCaptureRequestOption(CaptureRequest.Key<T> key) {
        for (UseCase useCase : useCaseGroup.getUseCases()) {
            if (useCase.captureRequestOptions.containsKey(key)) {
                return (T) useCase.captureRequestOptions.get(key);
            }
        }
        return null;
    }
}
