/*
 * Converts density-independent pixels to raw pixels using the context's display metrics. At
 * density 2.0, 16 dp gives 32.0, and the result is not rounded.
 */
package util;

import android.content.Context;
import android.util.TypedValue;

public class DisplayUtils {

    public static float dpToPixels(int dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
