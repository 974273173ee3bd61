// Stand-in for CameraX's CoordinateTransform (androidx.camera.view.transform): maps one output's pixels to another's.
package androidx.camera.view.transform;

import android.graphics.Matrix;
import android.graphics.RectF;

public class CoordinateTransform {
    private final Matrix matrix = new Matrix();

    public CoordinateTransform(OutputTransform source, OutputTransform target) {
        // Only scales rect to rect; CameraX also handles rotation.
        matrix.setRectToRect(source.area, target.area, Matrix.ScaleToFit.FILL);
    }

    public void mapPoints(float[] points) {
        matrix.mapPoints(points);
    }

    public boolean mapRect(RectF rect) {
        return matrix.mapRect(rect);
    }
}
