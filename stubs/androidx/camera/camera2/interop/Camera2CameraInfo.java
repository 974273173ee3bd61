// Stand-in for CameraX's Camera2CameraInfo (androidx.camera.camera2.interop): the camera2 id of a CameraX camera.
package androidx.camera.camera2.interop;

import androidx.camera.core.CameraInfo;

public class Camera2CameraInfo {
    private final CameraInfo cameraInfo;

    private Camera2CameraInfo(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    /**
     * Wraps any CameraInfo unchecked, unlike CameraX, which rejects one not backed by camera2.
     */
    public static Camera2CameraInfo from(CameraInfo cameraInfo) {
        return new Camera2CameraInfo(cameraInfo);
    }

    public String getCameraId() {
        return cameraInfo.cameraId;
    }
}
