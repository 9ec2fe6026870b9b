/*
 * Keeps one shared TvWebview in a static field so it can be built before the page that shows it
 * exists. preLoadWebview creates it on a MutableContextWrapper around the application context,
 * resumeWebview points that wrapper at an Activity, and resetWebview points it back at the
 * application context. It also caches three resource IDs and the common cookie string in public
 * static fields, filling each lazily when it is still unset.
 */
package com.tencent.qqlivetv.h5;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.text.TextUtils;

import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;
import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

public class WebviewFactory {
    private static final String TAG = "WebviewFactory";

    /**
     * Assigned only in preLoadWebview, so when non-null its context is always a
     * MutableContextWrapper.
     */
    private static TvWebview mWebView = null;

    /**
     * -1 means not yet looked up; preLoadWebview and getResourceId both fill these fields.
     */
    public static int resouce_layout_id = -1;

    public static int resouce_progress_id = -1;

    public static int resouce_container_id = -1;

    /**
     * An empty string means not yet fetched, so the next call to preLoadWebview or getCookie
     * fetches it again.
     */
    public static String cookie = "";
    /**
     * Reuses the existing view unless none exists or forceNew is true; when construction throws,
     * the old value is kept and returned, which is null on the first call.
     */
    public static TvWebview preLoadWebview(Context context, boolean forceNew) {
        if (mWebView == null || forceNew) {

            TvLog.i(TAG, " getPreLoadWebview start");
            //使用MutableContextWrapper封装context，之后可切换为使用的Activity。
            MutableContextWrapper contextWrapper = new MutableContextWrapper(context.getApplicationContext());
            try {
                mWebView = new TvWebview(contextWrapper);
            } catch (Throwable e) {
                TvLog.i(TAG, "preLoadWebview failed: " + e.getMessage());
            }
            if (resouce_layout_id == -1) {
                resouce_layout_id = AppToolsProxy.getInstance().getLayoutResIDByName(context, "layout_charge_activity");
            }
            if (resouce_progress_id == -1 ) {
                resouce_progress_id = AppToolsProxy.getInstance().getIdResIDByName(context, "base_preparing_progress_bar");
            }
            if (resouce_container_id == -1) {
                resouce_container_id = AppToolsProxy.getInstance().getIdResIDByName(context, "webview_container");
            }
            if (TextUtils.isEmpty(cookie)) {
                cookie =  AppSettingProxy.getInstance().getCommonCookieInSubProcess();
            }
            TvLog.i(TAG, " getPreLoadWebview finish");
        }
        return mWebView;
    }

    public static void resetWebview(Context context) {
        if (mWebView != null) {
            // Both switches change the Context that the same view sees, without building a new
            // one.
            MutableContextWrapper ct = (MutableContextWrapper) mWebView.getContext();
            ct.setBaseContext(context.getApplicationContext());
        }
    }

    public static void resumeWebview(Context activityContext) {
        if (mWebView != null) {
            MutableContextWrapper ct = (MutableContextWrapper) mWebView.getContext();
            ct.setBaseContext(activityContext);
        }
    }

    /**
     * Only the three known names are cached; for "webview_container", the first call looks up the
     * ID and stores it, and later calls return the stored value.
     */
    public static int getResourceId(Context context, String resourceName) {
        int resourceId;
        switch (resourceName) {
            case "layout_charge_activity":
                if (resouce_layout_id == -1) {
                    resouce_layout_id = AppToolsProxy.getInstance().getLayoutResIDByName(context, "layout_charge_activity");
                }
                resourceId = resouce_layout_id;
                break;
            case "base_preparing_progress_bar":
                if (resouce_progress_id == -1 ) {
                    resouce_progress_id = AppToolsProxy.getInstance().getIdResIDByName(context, "base_preparing_progress_bar");
                }
                resourceId = resouce_progress_id;
                break;
            case "webview_container":
                if (resouce_container_id == -1) {
                    resouce_container_id = AppToolsProxy.getInstance().getIdResIDByName(context, "webview_container");
                }
                resourceId = resouce_container_id;
                break;
            // Any other name is taken as an id resource and looked up again on every call, without
            // caching.
            default:
                resourceId = AppToolsProxy.getInstance().getIdResIDByName(context, resourceName);
                break;
        }
        return resourceId;
    }

    public static String getCookie() {
        // An empty result is not kept as final, so the fetch is tried again on the next call.
        if (TextUtils.isEmpty(cookie)) {
            cookie = AppSettingProxy.getInstance().getCommonCookieInSubProcess();
        }
        return cookie;
    }

    public static String getCurrentUrl() {
        String url = "";
        if (mWebView != null) {
            // Returns "" when no view has been built; otherwise WebView.getUrl can still be null
            // when no page has loaded.
            url = mWebView.getUrl();
        }
        return url;
    }
}
