// Stand-in for CameraX's PreviewView (androidx.camera.view): the view that shows the camera preview.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.FrameLayout;

import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.ViewPort;
import androidx.camera.view.transform.OutputTransform;

public class PreviewView extends FrameLayout {
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };
    private ScaleType scaleType = ScaleType.FILL_CENTER;

    public PreviewView(Context context) {
        super(context);
    }

    /** The visible area, or null before the view is laid out. */
    public ViewPort getViewPort() {
        return getWidth() == 0 || getHeight() == 0 ? null : new ViewPort(getWidth(), getHeight());
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory(getWidth(), getHeight());
    }

    /** Maps the view's pixels to normalized (-1..1) coordinates. */
    public OutputTransform getOutputTransform() {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, getWidth(), getHeight()), new RectF(-1, -1, 1, 1), Matrix.ScaleToFit.FILL);
        return new OutputTransform(matrix);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public enum ScaleType {
        FILL_CENTER,
        FIT_CENTER
    }
}
