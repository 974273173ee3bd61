// Stand-in for CameraX's OutputTransform (androidx.camera.view.transform): an output's pixels to normalized space.
package androidx.camera.view.transform;

import android.graphics.Matrix;

public class OutputTransform {
    final Matrix matrix;

    public OutputTransform(Matrix matrix) {
        this.matrix = matrix;
    }
}
