// Stand-in for CameraX's CameraInfo (androidx.camera.core): a camera known by its camera2 id.
package androidx.camera.core;

/**
 * CameraX's CameraInfo is an interface with no public cameraId field.
 */
public class CameraInfo {
    public final String cameraId;

    public CameraInfo(String cameraId) {
        this.cameraId = cameraId;
    }

    public CameraSelector getCameraSelector() {
        return new CameraSelector(cameraId, null);
    }
}
