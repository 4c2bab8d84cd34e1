/*
 * Runs startup steps for a MainActivity in order: sets up device paths and both image loaders,
 * records an analytics event, and passes the launch intent on. It then hands control to a
 * StartupCallback that holds this runnable.
 */
package io.dcloud;

import android.os.Bundle;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.feature.internal.splash.SplashTracker;

class StartupRunnable implements Runnable {
    final MainActivity activity;
    final Bundle bundle;

    StartupRunnable(MainActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        DeviceInfo.initPath(this.activity.that);
        ImageLoaderUtil.initImageLoader(this.activity.that);
        ImageLoaderUtil.initImageLoaderL(this.activity.that);
        Analytics.record(this.activity, null, "ba_pull", null);
        MainActivity.access$13900(this.activity, this.activity.getIntent());
        // Built after the intent call, so it reads appId as that call leaves it; an appId of "A1"
        // gives "Main_Path_A1".
        this.activity.tag = "Main_Path_" + this.activity.appId;
        SplashTracker.mark("Main_App");
        Logger.d(this.activity.tag, "onCreate appid=" + this.activity.appId);
        MainActivity.access$14400(this.activity, new StartupCallback(this));
    }
}
