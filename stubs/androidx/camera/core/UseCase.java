// Stand-in for CameraX's UseCase (androidx.camera.core): what a use case asks of the camera.
package androidx.camera.core;

import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import java.util.Map;

public abstract class UseCase {
    final Size targetResolution;
    final int targetRotation;
    final Map<CaptureRequest.Key<?>, Object> captureRequestOptions;

    UseCase(Size targetResolution, int targetRotation, Map<CaptureRequest.Key<?>, Object> captureRequestOptions) {
        this.targetResolution = targetResolution;
        this.targetRotation = targetRotation;
        this.captureRequestOptions = captureRequestOptions;
    }

    public ResolutionInfo getResolutionInfo() {
        // Reports the requested target resolution, or null if none was set, where CameraX reports
        // the resolution the camera chose.
        return new ResolutionInfo(targetResolution);
    }
}
