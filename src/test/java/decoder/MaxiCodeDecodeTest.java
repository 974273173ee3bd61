/*
 * Draws a mode 4 MaxiCode with Okapi Barcode and turns its hexagons into a BitMatrix of 30 columns
 * by 33 rows. The tests check that Decoder recovers the text and that it throws ChecksumException
 * once too many modules are wrong.
 */
package decoder;

import static org.junit.Assert.assertEquals;

import com.google.zxing.ChecksumException;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;

import uk.org.okapibarcode.backend.MaxiCode;
import uk.org.okapibarcode.graphics.Hexagon;

public class MaxiCodeDecodeTest {

  /** The 30 x 33 module grid of a mode 4 symbol; odd rows are drawn half a module to the right. */
  private static BitMatrix symbol(String text) {
    MaxiCode maxiCode = new MaxiCode();
    maxiCode.setMode(4);
    maxiCode.setContent(text);
    BitMatrix bits = new BitMatrix(30, 33);
    for (Hexagon hexagon : maxiCode.getHexagons()) {
      int row = (int) Math.round((hexagon.centreY - 1.43) / 2.135);
      // Floor rather than round, so the half-module shift of odd rows stays in the same column as
      // even rows; the added 0.01 keeps a centre a hair under a whole step from dropping one
      // column.
      int column = (int) Math.floor((hexagon.centreX - 1.23) / 2.46 + 0.01);
      bits.set(column, row);
    }
    return bits;
  }

  @Test
  public void decodesCodewordsOfSymbol() throws Exception {
    assertEquals("SHIP TO DOCK 7", new Decoder().decode(symbol("SHIP TO DOCK 7"), null).getText());
  }

  @Test(expected = ChecksumException.class)
  public void corruptionBeyondCorrectionFailsChecksum() throws Exception {
    BitMatrix bits = symbol("SHIP TO DOCK 7");
    // Inverting every module of rows 0 to 10, 330 modules in all, must break more codewords than
    // error correction can repair.
    for (int y = 0; y < 11; y++) {
      for (int x = 0; x < 30; x++) {
        bits.flip(x, y);
      }
    }
    new Decoder().decode(bits, null);
  }
}
