// Stand-in for the ad-monitoring SDK's start-time statistics (an ad service, not rebuilt here):
// keeps whether the app is launching, and through which kind of screen, and logs each change.
package com.safedk.android.analytics;

import com.safedk.android.utils.Logger;

public class StartTimeStats {
    public enum LaunchStatus { LauncherActivity }

    private static final StartTimeStats INSTANCE = new StartTimeStats();

    private boolean launching;

    public static StartTimeStats getInstance() {
        return INSTANCE;
    }

    public synchronized void setLaunching(boolean launching, LaunchStatus status) {
        this.launching = launching;
        Logger.d("StartTimeStats: launching=" + launching + " (" + status + ")");
    }

    public synchronized boolean isLaunching() {
        return launching;
    }
}
