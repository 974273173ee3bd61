/*
 * Holds one bit matrix. On each readCodewords call it builds ZXing's own MaxiCode parser over that
 * matrix through reflection and returns the bytes that parser reads.
 */
package decoder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import com.google.zxing.common.BitMatrix;

/**
 * Reads the 144 codewords of a MaxiCode symbol. ZXing keeps its MaxiCode bit-matrix parser
 * package-private, so the work is handed on to that class by reflection.
 */
final class BitMatrixParser {

  private final BitMatrix bitMatrix;

  BitMatrixParser(BitMatrix bitMatrix) {
    this.bitMatrix = bitMatrix;
  }

  byte[] readCodewords() {
    try {
      Constructor<?> constructor = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser")
          .getDeclaredConstructor(BitMatrix.class);
      // setAccessible lets the package-private constructor be called from this package.
      constructor.setAccessible(true);
      Object parser = constructor.newInstance(bitMatrix);
      Method readCodewords = parser.getClass().getDeclaredMethod("readCodewords");
      readCodewords.setAccessible(true);
      return (byte[]) readCodewords.invoke(parser);
    } catch (ReflectiveOperationException e) {
      // Every reflective failure, including an exception thrown inside ZXing's readCodewords,
      // comes out as an unchecked IllegalStateException.
      throw new IllegalStateException(e);
    }
  }
}
