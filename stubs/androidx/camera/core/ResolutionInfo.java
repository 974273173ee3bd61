// Stand-in for CameraX's ResolutionInfo (androidx.camera.core): the resolution a use case runs at.
package androidx.camera.core;

import android.util.Size;

public class ResolutionInfo {
    private final Size resolution;

    /**
     * Holds only a size; CameraX's also gives a crop rect and rotation degrees.
     */
    public ResolutionInfo(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }
}
