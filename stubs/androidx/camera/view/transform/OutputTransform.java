// Stand-in for CameraX's OutputTransform (androidx.camera.view.transform): the pixel area an output shows.
package androidx.camera.view.transform;

import android.graphics.RectF;

public class OutputTransform {
    final RectF area;

    public OutputTransform(RectF area) {
        this.area = area;
    }
}
