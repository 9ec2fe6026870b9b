package com.tencent.qqlivetv.sonicImp;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.tencent.qqlivetv.sonic.SonicSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's {@code sonic} JS object: the times the page was asked for and loaded, and the page
 * that its session holds.
 */
public class SonicJavaScriptInterface {
    private final SonicSessionClientImpl mSessionClient;
    private final Intent mIntent;

    public SonicJavaScriptInterface(SonicSessionClientImpl sessionClient, Intent intent) {
        mSessionClient = sessionClient;
        mIntent = intent;
    }

    /** {"luanchTime":..,"loadUrlTime":..}, as the activity's intent holds them. */
    @JavascriptInterface
    public String getPerformance() {
        JSONObject object = new JSONObject();
        try {
            object.put("luanchTime", mIntent.getLongExtra("luanchTime", -1));
            object.put("loadUrlTime", mIntent.getLongExtra("loadUrlTime", -1));
        } catch (JSONException e) {
            return "{}";
        }
        return object.toString();
    }

    /** The page the session holds, or "" when it has none (or has ended). */
    @JavascriptInterface
    public String getPageData() {
        SonicSession session = mSessionClient.getSession();
        return session == null ? "" : session.getPageData();
    }
}
