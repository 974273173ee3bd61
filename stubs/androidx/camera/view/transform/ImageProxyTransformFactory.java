// Stand-in for CameraX's ImageProxyTransformFactory (androidx.camera.view.transform): a frame's crop rect to normalized space.
package androidx.camera.view.transform;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.camera.core.ImageProxy;

public class ImageProxyTransformFactory {

    public OutputTransform getOutputTransform(ImageProxy image) {
        Rect crop = image.getCropRect();
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(crop), new RectF(-1, -1, 1, 1), Matrix.ScaleToFit.FILL);
        return new OutputTransform(matrix);
    }
}
