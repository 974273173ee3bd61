/*
 * Holds one shared factory for perspective warping and grid sampling of binary images, plus a
 * helper that repairs corner points found just outside an image. getInstance returns the instance
 * created when the class loads. Subclasses implement warpQuad and sampleGrid, and can call
 * clampPoints on a flat x,y array so that points one pixel off the border are moved onto it rather
 * than rejected.
 */
package imaging.binarize;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.PerspectiveTransform;

public abstract class BinarizerFactory {
    private static BinarizerFactory instance = new DefaultBinarizerFactory();

    public abstract BitMatrix warpQuad(final BitMatrix image,
                                       int originalWidth, int originalHeight,
                                       float x1, float y1, final float x2, final float y2,
                                       final float x3, final float y3, final float x4, final float y4,
                                       final float x1p, final float y1p, final float x2p, final float y2p,
                                       final float x3p, final float y3p, final float x4p, final float y4p) throws NotFoundException;
                                       
    public abstract BitMatrix sampleGrid(BitMatrix image,
                                         int dimensionX,
                                         int dimensionY,
                                         PerspectiveTransform transform) throws NotFoundException;
    
    public static BinarizerFactory getInstance() {
        return instance;
    }

    // Pulls points lying one pixel outside the image back onto its border; scans from both ends
    // and stops at the first pair that needed no nudge.
    protected static void clampPoints(final BitMatrix image, final float[] points) throws NotFoundException {
        int width = image.getWidth();
        int height = image.getHeight();
        boolean flag = true;

        for (int li = 0; li < points.length && flag; li += 2) {
            // The cast truncates toward zero, so -0.5 reads as 0 and is left as it is, while -1.5
            // reads as -1 and is rewritten to 0.
            int x = (int) points[li];
            int y = (int) points[li+1];

            // Example with width 100: the pair (100, 50) becomes (99, 50) and the scan goes on,
            // the pair (30, 40) sets flag false and ends it, and (101, 50) or (-2, 50) throws
            // NotFoundException.
            if ((x < -1) || (x > width) || (y < -1) || (y > height)) {
                throw NotFoundException.getNotFoundInstance();
            }

            if (x == -1) {
                points[li] = 0.0f;
                flag = true;
            } else if (x == width) {
                points[li] = width - 1;
                flag = true;
            } else {
                flag = false;
            }

            if (y == -1) {
                points[li+1] = 0.0f;
                flag = true;
            } else if (y == height) {
                points[li+1] = height - 1;
                flag = true;
            } else {
                // An in-range y keeps whatever the x check decided, so the pass continues if
                // either coordinate of the pair was moved.
                flag = flag || false;
            }
        }

        // Reset so the backward pass always inspects at least the last pair, whatever ended the
        // forward pass; pairs lying between the two stopping points are not examined.
        flag = true;
        
        for (int limit = points.length - 2; limit >= 0 && flag; limit -= 2) {
            int x = (int) points[limit];
            int y = (int) points[limit+1];

            if ((x < -1) || (x > width) || (y < -1) || (y > height)) {
                throw NotFoundException.getNotFoundInstance();
            }

            if (x == -1) {
                points[limit] = 0.0f;
                flag = true;
            } else if (x == width) {
                points[limit] = width - 1;
                flag = true;
            } else {
                flag = false;
            }

            if (y == -1) {
                points[limit+1] = 0.0f;
                flag = true;
            } else if (y == height) {
                points[limit+1] = height - 1;
                flag = true;
            } else {
                flag = flag  || false;
            }
        }
    }
}
