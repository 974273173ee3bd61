// Stand-in for CameraX's ViewPort (androidx.camera.core): the visible width and height of a preview.
package androidx.camera.core;

public class ViewPort {
    public final int width;
    public final int height;

    /**
     * CameraX's ViewPort holds an aspect ratio and a rotation, not pixel sizes.
     */
    public ViewPort(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
