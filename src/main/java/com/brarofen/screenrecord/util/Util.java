/*
 * Converts dp to pixels through the walkr ViewUtils helper, passing the arguments in the helper's
 * order.
 */
package com.brarofen.screenrecord.util;

import android.content.Context;

import com.caldazo.walkr.util.ViewUtils;

public class Util
{
    public static int dip2px(Context context, float dp)
    {
        return ViewUtils.dip2px(dp, context);
    }
}
