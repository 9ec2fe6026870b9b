package com.tencent.qqlivetv.h5;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * What the page's WebView reports to the screen that shows it (set by {@link TvWebview#setUIClient}).
 */
public interface IWebUIClient {
    WebResourceResponse doIntercept(WebView view, String url);

    void onPageLoadStarted(String url);

    void onPageLoadFinished(String url);

    void onProgressChanged(int newProgress);

    boolean overrideUrlLoading(String url);

    void onReceivedError(int errorCode, String description, String failingUrl);
}
