/*
 * Stand-in for the host app's statistics and error-tip table (not this module's code). It knows
 * the WebView's load errors (WebViewClient.ERROR_*, -1 to -16) of the WebView error type only.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.content.Context;

public class StatisticUtil {
    private static final String[] WEBVIEW_ERRORS = {"unknown error", "host lookup failed",
            "unsupported authentication scheme", "authentication failed", "proxy authentication failed",
            "connection failed", "read or write failed", "timed out", "too many redirects", "unsupported scheme",
            "SSL handshake failed", "bad url", "file error", "file not found", "too many requests",
            "unsafe resource"};

    private static boolean sInitialized = false;

    public static void initTVErrorTips(Context context) {
        sInitialized = true;
    }

    /** The error type of a module; the WebView's is the 2000 it is asked with. */
    public static int getWebViewErrType(int module) {
        return module;
    }

    /** {title, tip} for a known error, else null. */
    public static String[] getErrorTips(int type, int code) {
        if (!sInitialized || type != 2000 || code > -1 || code < -WEBVIEW_ERRORS.length) {
            return null;
        }
        return new String[]{"The page could not be loaded",
                "Cause: " + WEBVIEW_ERRORS[-code - 1] + ". Press refresh to try again."};
    }
}
