// Stand-in for CameraX's PreviewView (androidx.camera.view): the view that shows the camera preview.
package androidx.camera.view;

import android.content.Context;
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

    /** The view's own pixels; with the viewport shared by the use cases, they show the whole frame crop. */
    public OutputTransform getOutputTransform() {
        return new OutputTransform(new RectF(0, 0, getWidth(), getHeight()));
    }

    public void setScaleType(ScaleType scaleType) {
        // Only stored here; CameraX's PreviewView rescales the preview and its metering points by
        // it.
        this.scaleType = scaleType;
    }

    public enum ScaleType {
        FILL_CENTER,
        FIT_CENTER
    }
}
