// Stand-in for the uni-app host's entry activity (private SDK, not served): it runs the project's StartupRunnable.
package io.dcloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    Activity that;
    String tag;
    String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        that = this;
        new StartupRunnable(this, savedInstanceState).run();
    }

    static void access$13900(MainActivity activity, Intent intent) {
        activity.appId = intent.getStringExtra("appid");
    }

    static void access$14400(MainActivity activity, StartupCallback callback) {
        callback.run();
    }
}
