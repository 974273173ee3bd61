/*
 * Creates an ImageWriter through reflection on its newInstance(Surface, int, int) factory, which
 * is looked up once when the class loads. On API level 26 and above the cached method is invoked;
 * below that the call always throws.
 */
package imaging;

import android.media.ImageWriter;
import android.os.Build;
import android.view.Surface;

import androidx.core.util.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ImageWriterFactory {

    /**
     * Left null when the lookup in the static block finds no such method.
     */
    private static Method newInstanceMethod;

    static {
        try {
            newInstanceMethod = ImageWriter.class.getMethod("newInstance",
                    Surface.class, Integer.TYPE, Integer.TYPE);
        } catch (NoSuchMethodException e) {
            // Do nothing.
        }
    }

    static ImageWriter newImageWriter(
            Surface surface, int maxImages, int imageFormat) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // The target is static, so the receiver is null; a null result is turned into a
                // NullPointerException by checkNotNull.
                return (ImageWriter) Preconditions.checkNotNull(
                        newInstanceMethod.invoke(null, surface, maxImages, imageFormat));
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(
                        "Unable to invoke newInstance(Surface, int, int) via reflection.", e);
            }
        } else {
            throw new RuntimeException(
                    "Unable to invoke newInstance(Surface, int, int) via reflection.", null);
        }
    }
}
