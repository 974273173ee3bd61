// Stand-in for CameraX's CameraSelector (androidx.camera.core): picks a camera by camera2 id or lens facing.
package androidx.camera.core;

import android.hardware.camera2.CameraCharacteristics;

public class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA =
            new CameraSelector(null, CameraCharacteristics.LENS_FACING_BACK);

    public final String cameraId;
    public final Integer lensFacing;

    /**
     * Public here; CameraX builds selectors through CameraSelector.Builder and exposes no id or
     * facing fields.
     */
    public CameraSelector(String cameraId, Integer lensFacing) {
        this.cameraId = cameraId;
        this.lensFacing = lensFacing;
    }
}
