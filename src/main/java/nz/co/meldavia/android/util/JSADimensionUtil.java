package nz.co.meldavia.android.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Helpers for dimensions.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class JSADimensionUtil {

    /**
     * Converts density independent pixels to pixels for the context's display.
     *
     * @param dips      the density independent pixels
     * @param context   the context whose display metrics are used
     * @return the number of pixels, rounded
     */
    public static int getPixelsForDips(int dips, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips,
                context.getResources().getDisplayMetrics()));
    }
}
