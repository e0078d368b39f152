/*
 * Converts dp to pixels for the context's screen density, rounding to nearest: 3 dp at density 1.5
 * is 4.5 + 0.5, cast to 5.
 */
package com.caldazo.walkr.util;

import android.content.Context;

public class ViewUtils {

    public static int dip2px(float dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
