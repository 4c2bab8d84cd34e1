package com.brivotro.uniapp.plugin.test;

import android.content.Context;

public class Utils {
    /**
     * dp to px with the display density, rounded.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
