// Stand-in for the uni-app host's start-up continuation (private SDK, not served).
package io.dcloud;

import io.dcloud.common.adapter.util.Logger;

class StartupCallback implements Runnable {
    final StartupRunnable runnable;

    StartupCallback(StartupRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        Logger.d(runnable.activity.tag, "startup done");
    }
}
