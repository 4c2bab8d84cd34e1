// Stand-in for the uni-app host's splash tracker (private SDK, not served): logs each mark.
package io.dcloud.feature.internal.splash;

import android.util.Log;

public class SplashTracker {
    public static void mark(String step) {
        Log.d("SplashTracker", step);
    }
}
