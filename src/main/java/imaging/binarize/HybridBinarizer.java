/*
 * Turns a luminance image into a black-and-white BitMatrix using local thresholds per 8x8 block,
 * and falls back to the inherited global histogram method for images under 40 pixels in either
 * dimension. getBlackMatrix splits the image into blocks, and computeBlackPoints derives one black
 * point per block. applyBlockThresholds then averages each block's 5x5 neighbourhood of black
 * points and hands that value to setBlockBits, which marks every pixel at or below it as black.
 * The finished matrix is cached on the instance and returned on later calls.
 */
package imaging.binarize;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

public final class HybridBinarizer extends GlobalHistogramBinarizer {
    /**
     * Filled by the first getBlackMatrix call and returned as the same object afterwards, so all
     * callers share one matrix.
     */
    private BitMatrix cachedMatrix;

    public HybridBinarizer(LuminanceSource source) {
        super(source);
    }

    private static int[][] computeBlackPoints(byte[] luminances, int subWidth, int subHeight, int width, int height) {
        // Blocks that would run past the right or bottom edge are shifted back to end at it; for
        // width 100 the thirteenth block would start at 96 but starts at 92, overlapping its
        // neighbour.
        int maxYOffset = height - 8;
        int maxXOffset = width - 8;
        int[][] blackPoints = new int[subHeight][subWidth];

        for (int y = 0; y < subHeight; y++) {
            int yOffset = y << 3;
            if (yOffset > maxYOffset) {
                yOffset = maxYOffset;
            }

            for (int x = 0; x < subWidth; x++) {
                int xOffset = x << 3;
                if (xOffset > maxXOffset) {
                    xOffset = maxXOffset;
                }

                int sum = 0;
                int min = 255;
                int max = 0;

                int yy = 0;
                for (int offset = yOffset * width + xOffset; yy < 8; yy += 1) {
                    for (int xx = 0; xx < 8; xx += 1) {
                        int pixel = luminances[offset + xx] & 0xFF;
                        sum += pixel;
                        if (pixel < min) {
                            min = pixel;
                        }
                        if (pixel > max) {
                            max = pixel;
                        }
                    }
                    // Once the block shows enough contrast, only the sum of the remaining rows is needed.
                    if (max - min > 24) {
                        yy += 1;
                        for (offset += width; yy < 8; yy += 1) {
                            for (int xx = 0; xx < 8; xx += 1) {
                                sum += luminances[offset + xx] & 0xFF;
                            }
                            offset += width;
                        }
                    }
                    offset += width;
                }

                // Shifting by 6 divides by the 64 pixels in a block.
                int average = sum >> 6;
                if (max - min <= 24) {
                    // Low-contrast block: assume it is background unless the neighbours suggest otherwise.
                    average = min / 2;
                    if (y > 0 && x > 0) {
                        // The left neighbour counts twice. Only blocks already filled are read, as
                        // rows go top to bottom and columns left to right, and blocks in the first
                        // row or column never take this path.
                        int averageNeighborBlackPoint = (blackPoints[y - 1][x] + 2 * blackPoints[y][x - 1] + blackPoints[y - 1][x - 1]) / 4;
                        if (min < averageNeighborBlackPoint) {
                            average = averageNeighborBlackPoint;
                        }
                    }
                }
                blackPoints[y][x] = average;
            }
        }
        return blackPoints;
    }

    private static void applyBlockThresholds(byte[] luminances, int subWidth, int subHeight, int width, int height, int[][] blackPoints, BitMatrix matrix) {
        int maxYOffset = height - 8;
        int maxXOffset = width - 8;

        for (int y = 0; y < subHeight; y++) {
            int yOffset = y << 3;
            if (yOffset > maxYOffset) {
                yOffset = maxYOffset;
            }

            // Clamping keeps the 5x5 window inside the array, so edge blocks reuse the window of
            // the nearest interior block. getBlackMatrix only calls this with at least 5 blocks
            // per side, since 40 >> 3 is 5, and at exactly 5 the value of top is 2 for every row.
            int top = clamp(y, 2, subHeight - 3);
            for (int x = 0; x < subWidth; x++) {
                int xOffset = x << 3;
                if (xOffset > maxXOffset) {
                    xOffset = maxXOffset;
                }

                int left = clamp(x, 2, subWidth - 3);
                int sum = 0;
                // Average the black points of the surrounding 5x5 blocks.
                for (int z = -2; z <= 2; z++) {
                    int[] blackRow = blackPoints[top + z];
                    sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left] + blackRow[left + 1] + blackRow[left + 2];
                }
                int average = sum / 25;
                setBlockBits(luminances, xOffset, yOffset, average, width, matrix);
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    private static void setBlockBits(byte[] luminances, int x, int y, int average, int width, BitMatrix matrix) {
        int yy = 0;
        for (int offset = y * width + x; yy < 8; yy += 1) {
            for (int xx = 0; xx < 8; xx += 1) {
                // Pixels at or below the threshold become black; BitMatrix bits start clear, so
                // all others stay white.
                if ((luminances[offset + xx] & 0xFF) <= average) {
                    matrix.set(x + xx, y + yy);
                }
            }
            offset += width;
        }
    }

    @Override
    public Binarizer createBinarizer(LuminanceSource source) {
        // Each source gets its own instance, so the cached matrix never carries over to another
        // image.
        return new HybridBinarizer(source);
    }

    @Override
    public BitMatrix getBlackMatrix() throws NotFoundException {
        if (this.cachedMatrix != null) {
            return this.cachedMatrix;
        }
        LuminanceSource source = getLuminanceSource();
        int width = source.getWidth();
        int height = source.getHeight();
        if (width < 40 || height < 40) {
            this.cachedMatrix = super.getBlackMatrix();
            return this.cachedMatrix;
        }
        byte[] luminances = source.getMatrix();
        // Rounds up: a width of 100 gives 12 full blocks plus one partial, so subWidth is 13.
        int subWidth = width >> 3;
        if ((width & 7) != 0) {
            subWidth++;
        }
        int subHeight = height >> 3;
        if ((height & 7) != 0) {
            subHeight++;
        }


        final int[][] blackPoints = computeBlackPoints(luminances, subWidth, subHeight, width, height);
        BitMatrix newMatrix = new BitMatrix(width, height);

        applyBlockThresholds(luminances, subWidth, subHeight, width, height, blackPoints, newMatrix);
        this.cachedMatrix = newMatrix;
        return this.cachedMatrix;
    }
}
