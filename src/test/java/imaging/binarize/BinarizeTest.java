/*
 * Three checks on the imaging helpers. HybridBinarizer must mark exactly a dark block in a graded
 * light image as black. BinarizerFactory.warpQuad must sample a 2 x 2 grid out of a checkerboard.
 * StringUtils.guessEncoding must name the character set of UTF-8, ISO-8859-1 and Shift_JIS bytes
 * by their exact short names.
 */
package imaging.binarize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

public class BinarizeTest {

  @Test
  public void hybridBinarizerFollowsDarkAndLightAreas() throws Exception {
    // 64 x 64 light image (with a slight gradient) and a dark 24 x 16 block at (8, 40).
    int size = 64;
    byte[] pixels = new byte[size * size];
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        boolean dark = x >= 8 && x < 32 && y >= 40 && y < 56;
        // Dark pixels run from 32 to 37 (x / 4 is 2 to 7 for x from 8 to 31) and light ones from
        // 200 to 231. Each area has its own slope, but the two ranges never meet.
        pixels[y * size + x] = (byte) (dark ? 30 + x / 4 : 200 + x / 2);
      }
    }
    BitMatrix matrix = new HybridBinarizer(new PlanarYUVLuminanceSource(pixels, size, size, 0, 0, size, size, false)).getBlackMatrix();

    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        assertEquals("pixel " + x + "," + y, x >= 8 && x < 32 && y >= 40 && y < 56, matrix.get(x, y));
      }
    }
  }

  @Test
  public void factorySamplesGridFromQuadrilateral() throws Exception {
    // A 2 x 2 checkerboard of 20-pixel cells, dark at top left and bottom right.
    BitMatrix image = new BitMatrix(40, 40);
    image.setRegion(0, 0, 20, 20);
    image.setRegion(20, 20, 20, 20);

    // The two quadrilaterals pair the 40-pixel image square corner for corner with the 2 x 2 grid,
    // so each grid cell covers one 20-pixel checker cell and reads its colour.
    BitMatrix grid = BinarizerFactory.getInstance().warpQuad(image, 2, 2,
        0, 0, 40, 0, 40, 40, 0, 40,
        0, 0, 2, 0, 2, 2, 0, 2);

    assertEquals(2, grid.getWidth());
    assertTrue(grid.get(0, 0));
    assertFalse(grid.get(1, 0));
    assertFalse(grid.get(0, 1));
    assertTrue(grid.get(1, 1));
  }

  @Test
  public void guessesCharacterSetOfBytes() {
    assertEquals("UTF8", StringUtils.guessEncoding("Grüße aus Köln".getBytes(StandardCharsets.UTF_8), null));
    // Latin-1 writes ü, ß and ö as single high bytes that form no valid UTF-8 sequence, which is
    // what separates this case from the UTF-8 one above.
    assertEquals("ISO8859_1", StringUtils.guessEncoding("Grüße aus Köln".getBytes(StandardCharsets.ISO_8859_1), null));
    assertEquals("SJIS", StringUtils.guessEncoding("日本語のテキスト".getBytes(Charset.forName("Shift_JIS")), null));
  }
}
