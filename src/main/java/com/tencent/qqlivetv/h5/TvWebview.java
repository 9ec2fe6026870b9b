/*
 * Builds a WebView for the TV app's H5 pages and configures it once in its constructors:
 * background colour, software or default layer type, web settings, the accessibility state and
 * cookie acceptance. init runs those steps in that order on every constructor path. Callers then
 * install page callbacks with setUIClient, which forwards navigation, error, interception and
 * progress events to an IWebUIClient. setCookie and removeCookie work on the process-wide
 * CookieManager instance held in cookieManager. Below KitKat a WebSocketFactory is exposed to page
 * scripts and closed when the view leaves its window.
 */
package com.tencent.qqlivetv.h5;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.qqlivetv.model.account.WebSocketFactory;
import com.tencent.qqlivetv.model.capability.CapabilityProxy;
import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvWebview extends WebView {
    private static String TAG = "TvWebview";

    private CookieManager cookieManager;

    /**
     * Stays null on KitKat and later; it is only created in initWebSetting below that level, and
     * onDetachedFromWindow checks it for null before closing.
     */
    private WebSocketFactory mSocketFactory = null;

    public TvWebview(Context context) {
        super(context);
        init(context);
    }

    public TvWebview(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public TvWebview(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        init(context);
    }

    /**
     * The cookie manager is set up last, after the settings, so later calls to setCookie and
     * removeCookie can use the cookieManager field.
     */
    private void init(Context context) {
        initWebviewBg(context);
        initDeviceFunctionLayerType(context);
        initWebSetting();
        disableAccessibility(context);
        initCookieManager();
    }

    private void initWebviewBg(Context context) {
        setBackgroundColor(getResources().getColor(AppToolsProxy.getInstance().getColorResIDByName(context, "webview_bg")));
    }

    private void initDeviceFunctionLayerType(Context context) {
        // Channel 12019 always gets software rendering and skips the capability lookup entirely.
        if (AppToolsProxy.getInstance().getChannelID() == 12019) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            TvLog.i(TAG, "### webview use software type as ChannelID 12019");
        } else {
            // 按设备能力配置h5 layer_type
            String data = CapabilityProxy.getValue(context, "h5_Layer_Type", "");
            TvLog.i(TAG, "initDeviceFunctionLayerType " + data);
            if (!TextUtils.isEmpty(data)) {
                try {
                    // Expected shape is {"layer_type":[{"type":"software"}, ...]}; any element
                    // whose type is "software" switches to software rendering, otherwise the
                    // default layer type is kept.
                    JSONObject h5Layer = new JSONObject(data);
                    JSONArray layerTypeArray = h5Layer.optJSONArray("layer_type");
                    if (layerTypeArray != null) {
                        for (int i = 0; i < layerTypeArray.length(); i++) {
                            // optString gives "" for a missing key, so equals does not throw, but
                            // a non-object array element makes getJSONObject throw; the catch
                            // below then leaves the default layer type.
                            if (layerTypeArray.getJSONObject(i).optString("type").equals("software")) {
                                TvLog.i(TAG, "initDeviceFunctionLayerType  use software");
                                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    TvLog.e(TAG, "initDeviceFunctionLayerType JSONException : " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    private void initWebSetting() {
        WebSettings webSettings = getSettings();
        // 使用支持js
        webSettings.setJavaScriptEnabled(true);
        // 默认缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //设置默认是否使用DomStorage, （有些h5的Storage作用范围为整个域名，客户端和浏览器端打开的h5会共享数据）
        webSettings.setDomStorageEnabled(true);
        // 设置是否启用数据库存储api权限
        webSettings.setDatabaseEnabled(true);
        //开启应用缓存
        webSettings.setAppCacheEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // https页面不加载http资源
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        //设置渲染优先级
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // WebView below 4.4 offers no native WebSocket, so page scripts reach this factory under
        // the name "WebSocketFactory" instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {    //4.4之前通过JS接口提供WebSocket支持
            mSocketFactory = new WebSocketFactory(this, "");
            addJavascriptInterface(mSocketFactory, "WebSocketFactory");
        }
    }

    /**
     * Calls the hidden AccessibilityManager.setState(0) through reflection when accessibility is
     * on; any Exception or Error, such as a missing method, is only logged and construction goes
     * on.
     */
    private void disableAccessibility(Context context) {
        if (context != null) {
            try {
                //关闭掉系统的accessibility
                AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                if (am.isEnabled()) {
                    Method set = am.getClass().getDeclaredMethod("setState", int.class);
                    set.setAccessible(true);
                    set.invoke(am, 0);
                }
            } catch (Exception e) {
                TvLog.i(TAG, "disableAccessibility, Exception : " + e.getMessage());
            } catch (Error error) {
                TvLog.i(TAG, "disableAccessibility, Error : " + error.getMessage());
            }
        }
    }

    private void initCookieManager() {
        // CookieManager is shared by the whole process, so the cookies set or removed through this
        // view reach every WebView in it.
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(this, true);
        }
    }

    /**
     * Replaces all stored cookies with the ones in the given string; it returns without any change
     * when the url or the cookie is empty.
     */
    public void setCookie(String url, String cookie, Context context) {
        if (TextUtils.isEmpty(cookie) || TextUtils.isEmpty(url)) {
            return;
        }
        // Clearing first means only the cookies passed in this call remain afterwards; this also
        // creates the CookieSyncManager instance that the sync at the end needs.
        removeCookie(context);
        String domain = "tv.default-host.example";
        // If the url cannot be parsed as a java.net.URL, the fixed default host is kept and the
        // cookies are stored under it.
        try {
            URL httpURL = new URL(url);
            domain = httpURL.getHost();
        } catch (MalformedURLException e) {
            TvLog.e(TAG, "setCookie domain MalformedURLException " + e);
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        domain = scheme + "://" + domain;

        TvLog.i(TAG, "setCookie domain : " + domain);
        // "k=1; m=2" splits into "k=1" and " m=2"; each piece is stored as is, with its leading
        // space.
        String[] cookieArray = cookie.split(";");
        for (String aCookie : cookieArray) {
            cookieManager.setCookie(domain, aCookie);
        }
        //noinspection deprecation
        CookieSyncManager.getInstance().sync();
    }

    public void removeCookie(Context context) {
        // CookieSyncManager.getInstance throws unless createInstance has been called first, so
        // this line must come before the sync below.
        CookieSyncManager.createInstance(context);
        cookieManager.removeAllCookie();
        //noinspection deprecation
        CookieSyncManager.getInstance().sync();
        TvLog.i(TAG, "removeCookie");
    }

    /**
     * Replaces any earlier clients on this view; each callback uses the given client, which must
     * not be null.
     */
    public void setUIClient(final IWebUIClient client) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The client is told before the default handling and before the log line.
                client.onPageLoadStarted(url);
                super.onPageStarted(view, url, favicon);

                TvLog.i(TAG, "onPageStarted, url: " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageLoadFinished(url);
                super.onPageFinished(view, url);
                TvLog.i(TAG, "onPageFinished, url: " + url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                TvLog.i(TAG, "onLoadResource, url: " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                TvLog.i(TAG, "shouldOverrideUrlLoading,  url = " + url);
                // The client's answer decides the navigation: true keeps the WebView from loading
                // the url itself.
                return client.overrideUrlLoading(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                client.onReceivedError(errorCode, description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                TvLog.e(TAG, "onReceivedError errorCode = " + errorCode + ", description = "
                        + description + ", failingUrl = " + failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // 仅主页面加载失败时通知上层
                if (request.isForMainFrame()) {
                    // Sub-resource failures, such as a missing image, are only logged below and
                    // never reach the client.
                    client.onReceivedError(error.getErrorCode(), error.getDescription().toString(),
                            request.getUrl().toString());
                }
                TvLog.e(TAG, "onReceivedError  isForMainFrame : " + request.isForMainFrame() +
                        ", url :" + request.getUrl().toString() + ", errorCode : " + error.getErrorCode() +
                        ", errorMsg : " + error.getDescription().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling makes the WebView abort the load of any resource with a certificate
                // error instead of going on with it.
                handler.cancel();
                TvLog.e(TAG, "onReceivedSslError  url : " + error.getUrl() + ", msg : " + error.toString());
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                TvLog.i(TAG, "shouldInterceptRequest  url : " + request.getUrl());
                // Both overloads ask the client; a null answer lets the WebView load the resource
                // from the network as usual.
                return client.doIntercept(view, request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                TvLog.i(TAG, "shouldInterceptRequest  url : " + url);
                return client.doIntercept(view, url);
            }
        });

        // Progress values from 0 to 100 go to the client; console output from the page is only
        // logged.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                client.onProgressChanged(newProgress);
                TvLog.i(TAG, "onProgressChanged, newProgress: " + newProgress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                TvLog.i(TAG, "consoleMessage, message : " + consoleMessage.message() +
                        ", source : " + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        // Any Throwable from the parent, Errors included, is logged and swallowed, so the mode may
        // stay unchanged.
        try {
            super.setOverScrollMode(overScrollMode);
        } catch (Throwable e) {
            // 忽略父类可能抛出的异常
            TvLog.i(TAG, "setOverScrollMode error : " + e.getMessage());
        }
    }

    @Override
    public void onDetachedFromWindow() {
        TvLog.i(TAG, "onDetachedFromWindow");
        // Closes the below-KitKat socket factory before the view is detached.
        if (mSocketFactory != null) {
            mSocketFactory.closeSocket();
        }
        super.onDetachedFromWindow();
    }

}
