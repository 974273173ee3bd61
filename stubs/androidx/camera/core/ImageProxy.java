// Stand-in for CameraX's ImageProxy (androidx.camera.core): one camera frame handed to an analyzer.
package androidx.camera.core;

import android.graphics.Rect;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Lacks CameraX's getWidth, getHeight and getImageInfo.
 */
public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    Rect getCropRect();

    int getFormat();

    PlaneProxy[] getPlanes();

    Image getImage();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}
