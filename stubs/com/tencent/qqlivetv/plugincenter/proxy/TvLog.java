/*
 * Stand-in for the host app's log (not this module's code): writes to Android's log.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.util.Log;

public class TvLog {
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
