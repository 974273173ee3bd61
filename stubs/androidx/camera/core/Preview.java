// Stand-in for CameraX's Preview (androidx.camera.core): the preview use case, shown on a surface provider.
package androidx.camera.core;

import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import java.util.Map;

public class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    private Preview(Size targetResolution, int targetRotation, Map<CaptureRequest.Key<?>, Object> options) {
        super(targetResolution, targetRotation, options);
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    /**
     * Empty in this stub, unlike CameraX, where onSurfaceRequested hands over the SurfaceRequest
     * to draw into.
     */
    public interface SurfaceProvider {
    }

    public static class Builder extends ExtendableBuilder<Builder> {
        private Size targetResolution;
        private int targetRotation;

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public Preview build() {
            return new Preview(targetResolution, targetRotation, captureRequestOptions);
        }
    }
}
