/*
 * Round-trips a Data Matrix symbol. ZXing's writer encodes text, image() renders it into a
 * grayscale luminance buffer, and the package's DataMatrixReader must read the same text back
 * through HybridBinarizer. A second case renders a blank matrix and expects NotFoundException.
 */
package app.barcode.datamatrix;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

import org.junit.Test;

import imaging.binarize.HybridBinarizer;

public class DataMatrixDecodeTest {

  /** Draws the symbol at 4 pixels per module with a 16-pixel light border. */
  private static BinaryBitmap image(BitMatrix symbol) {
    int scale = 4;
    int border = 16;
    // A 12 by 12 symbol gives a square image of 12 * 4 + 2 * 16 = 80 pixels.
    int width = symbol.getWidth() * scale + 2 * border;
    int height = symbol.getHeight() * scale + 2 * border;
    byte[] pixels = new byte[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Integer division truncates toward zero, so x = 13 gives (13 - 16) / 4 = 0. The x >=
        // border test below keeps such border pixels light.
        int sx = (x - border) / scale;
        int sy = (y - border) / scale;
        boolean dark = x >= border && y >= border && sx < symbol.getWidth() && sy < symbol.getHeight() && symbol.get(sx, sy);
        // Dark modules get luminance 20 and everything else gets 230.
        pixels[y * width + x] = (byte) (dark ? 20 : 230);
      }
    }
    return new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false)));
  }

  @Test
  public void decodesSymbolFromImage() throws Exception {
    BitMatrix symbol = new DataMatrixWriter().encode("Operations 42", BarcodeFormat.DATA_MATRIX, 0, 0);

    assertEquals("Operations 42", new DataMatrixReader().decode(image(symbol), null).getText());
  }

  @Test(expected = NotFoundException.class)
  public void imageWithoutSymbolIsNotFound() throws Exception {
    // The empty matrix has no set modules, so the image has no dark pixels at all.
    new DataMatrixReader().decode(image(new BitMatrix(12, 12)), null);
  }
}
