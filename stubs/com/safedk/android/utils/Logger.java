// Stand-in for the ad-monitoring SDK's logger (an ad service, not rebuilt here): writes to the
// Android log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
