// Stand-in for CameraX's ExtendableBuilder (androidx.camera.core): a use case builder that takes camera2 options.
package androidx.camera.core;

import android.hardware.camera2.CaptureRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ExtendableBuilder<T> {
    /**
     * CameraX's ExtendableBuilder is an interface; this public map exists only here.
     */
    public final Map<CaptureRequest.Key<?>, Object> captureRequestOptions = new LinkedHashMap<>();
}
