// Stand-in for the uni-app host's image loader set-up (private SDK, not served): there is no image cache to set up.
package io.dcloud.common.util;

import android.content.Context;
import android.util.Log;

public class ImageLoaderUtil {
    public static void initImageLoader(Context context) {
        Log.d("ImageLoaderUtil", "initImageLoader");
    }

    public static void initImageLoaderL(Context context) {
        Log.d("ImageLoaderUtil", "initImageLoaderL");
    }
}
