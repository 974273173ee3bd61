// Stand-in for CameraX's ImageAnalysis (androidx.camera.core): the use case whose analyzer gets each camera frame.
package androidx.camera.core;

import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The public analyze method exists only in this stub. In CameraX the camera pipeline calls the
 * analyzer itself and reports nothing back.
 */
public class ImageAnalysis extends UseCase {
    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis(Size targetResolution, int targetRotation, Map<CaptureRequest.Key<?>, Object> options) {
        super(targetResolution, targetRotation, options);
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Hands the frame to the analyzer on its executor; false when no analyzer is set. */
    public boolean analyze(ImageProxy image) {
        if (analyzer == null) {
            return false;
        }
        final Analyzer target = analyzer;
        executor.execute(() -> target.analyze(image));
        return true;
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static class Builder extends ExtendableBuilder<Builder> {
        private Size targetResolution;
        private int targetRotation;

        public Builder setTargetResolution(Size resolution) {
            targetResolution = resolution;
            return this;
        }

        /** Only STRATEGY_KEEP_ONLY_LATEST (0) is run: a frame arriving while one is open is dropped. */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            targetRotation = rotation;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(targetResolution, targetRotation, captureRequestOptions);
        }
    }
}
