// Stand-in for the uni-app host's analytics (private SDK, not served): logs the event.
package io.dcloud;

import android.content.Context;
import android.util.Log;

import java.util.Map;

class Analytics {
    static void record(Context context, String page, String event, Map<String, String> extras) {
        Log.d("Analytics", event);
    }
}
