package com.soldera.www.blecharger.views;

import android.content.Context;

/**
 * Converts between dp and pixels with the context's display density.
 */
public class dppx {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
