package com.tencent.qqlivetv.sonicImp;

import android.webkit.WebView;

import com.tencent.qqlivetv.sonic.SonicSessionClient;

/**
 * The WebView side of a page-cache session: loads into the bound WebView what the session asks.
 */
public class SonicSessionClientImpl extends SonicSessionClient {
    private WebView mWebView;

    public void bindWebView(WebView webView) {
        mWebView = webView;
    }

    @Override
    public void loadUrl(String url) {
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }
}
