/*
 * Backs BinarizerFactory's warping and sampling with one DefaultGridSampler kept for the factory's
 * whole life. Both methods only forward to it and return the sampled matrix.
 */
package imaging.binarize;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DefaultGridSampler;
import com.google.zxing.common.PerspectiveTransform;

/**
 * Samples through ZXing's grid sampler, which also nudges points lying one pixel outside the image.
 */
final class DefaultBinarizerFactory extends BinarizerFactory {
    private final DefaultGridSampler sampler = new DefaultGridSampler();

    /**
     * The sampled grid is originalWidth by originalHeight cells.
     */
    @Override
    public BitMatrix warpQuad(final BitMatrix image,
                              int originalWidth, int originalHeight,
                              float x1, float y1, final float x2, final float y2,
                              final float x3, final float y3, final float x4, final float y4,
                              final float x1p, final float y1p, final float x2p, final float y2p,
                              final float x3p, final float y3p, final float x4p, final float y4p) throws NotFoundException {
        // ZXing's sampleGrid takes the destination points before the source points. So the primed
        // x1p..y4p are the grid-side corners and x1..y4 are the corners in the image; swapping the
        // two groups inverts the mapping.
        return sampler.sampleGrid(image, originalWidth, originalHeight,
                x1p, y1p, x2p, y2p, x3p, y3p, x4p, y4p,
                x1, y1, x2, y2, x3, y3, x4, y4);
    }

    @Override
    public BitMatrix sampleGrid(BitMatrix image,
                                int dimensionX,
                                int dimensionY,
                                PerspectiveTransform transform) throws NotFoundException {
        // The transform maps grid cells to image pixels. A point lying further outside the image
        // than the nudge allows makes the sampler throw NotFoundException.
        return sampler.sampleGrid(image, dimensionX, dimensionY, transform);
    }
}
