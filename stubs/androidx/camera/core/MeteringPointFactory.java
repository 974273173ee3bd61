// Stand-in for CameraX's MeteringPointFactory (androidx.camera.core): view pixels to normalized metering points.
package androidx.camera.core;

public class MeteringPointFactory {
    private final float width;
    private final float height;

    public MeteringPointFactory(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public MeteringPoint createPoint(float x, float y) {
        // Plain division by view size; CameraX's factories also apply the preview transform.
        return new MeteringPoint(x / width, y / height);
    }
}
