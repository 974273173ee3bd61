// Stand-in for CameraX's ImageProxyTransformFactory (androidx.camera.view.transform): a frame's crop rect as output.
package androidx.camera.view.transform;

import android.graphics.RectF;

import androidx.camera.core.ImageProxy;

public class ImageProxyTransformFactory {

    public OutputTransform getOutputTransform(ImageProxy image) {
        return new OutputTransform(new RectF(image.getCropRect()));
    }
}
