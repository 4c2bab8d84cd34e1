// Stand-in for the uni-app host's Logger (private SDK, not served): writes to android.util.Log.
package io.dcloud.common.adapter.util;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
