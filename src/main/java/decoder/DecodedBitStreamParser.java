/*
 * Looks up ZXing's MaxiCode decode(byte[], int) by reflection on every call and invokes it as a
 * static method with the data codewords and the mode.
 */
package decoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.google.zxing.FormatException;
import com.google.zxing.common.DecoderResult;

/**
 * Turns corrected MaxiCode data codewords into text. ZXing keeps its MaxiCode bit-stream parser
 * package-private, so the work is handed on to that class by reflection.
 */
final class DecodedBitStreamParser {

  /**
   * Only the static decode is used, so no instance is ever made.
   */
  private DecodedBitStreamParser() {
  }

  static DecoderResult decode(byte[] bytes, int mode) throws FormatException {
    try {
      Method decode = Class.forName("com.google.zxing.maxicode.decoder.DecodedBitStreamParser")
          .getDeclaredMethod("decode", byte[].class, int.class);
      decode.setAccessible(true);
      return (DecoderResult) decode.invoke(null, bytes, mode);
    } catch (InvocationTargetException e) {
      // invoke wraps whatever the target throws, so the cause is unwrapped here. A FormatException
      // is rethrown as itself for callers to catch, and anything else becomes an
      // IllegalStateException.
      if (e.getCause() instanceof FormatException) {
        throw (FormatException) e.getCause();
      }
      throw new IllegalStateException(e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }
}
