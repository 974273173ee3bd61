// Stand-in for CameraX's MeteringPoint (androidx.camera.core): a point in normalized (0..1) preview coordinates.
package androidx.camera.core;

public class MeteringPoint {
    public final float x;
    public final float y;

    /**
     * CameraX's MeteringPoint has no public constructor or coordinate fields.
     */
    public MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
