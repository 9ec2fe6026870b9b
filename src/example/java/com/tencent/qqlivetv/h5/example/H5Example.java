/*
 * Drives H5BrowserActivity end to end under Robolectric, playing the host app, the WebView
 * renderer and the page in turn. It binds a HostH5TVAPIService instance so the module's
 * bindService finds a service, optionally runs H5PreloadService first, then opens the activity. It
 * feeds the activity's WebViewClient the callbacks a renderer would send, picking success or an
 * error code from a real HTTP GET. It then invokes TVAPI methods by reflection as the page would,
 * prints indicators, error texts, cookies and the result, and finally tears the activity down and
 * lists what the host service recorded. The main looper is idled after each step that posts work,
 * so that work runs before anything is printed.
 */
package com.tencent.qqlivetv.h5.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tencent.qqlivetv.h5.H5BrowserActivity;
import com.tencent.qqlivetv.h5.H5PreloadService;
import com.tencent.qqlivetv.plugincenter.host.HostH5TVAPIService;
import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The start: plays the host app's part around the H5 module under Robolectric.
 * mvn -B -q test -Dtest=H5Example -Durl=... -Dcookie="a=1;b=2" -Dpreload=true
 *     -Djs='getUserInfo={}|showToast={"txt":"hi"}' -Dnetwork=off
 * Without -Durl it serves a small page on 127.0.0.1 itself; -Dnetwork=off reports no active network.
 */
@RunWith(RobolectricTestRunner.class)
public class H5Example {

    @Test
    public void run() throws Exception {
        // Sends the shadowed android.util.Log output to stdout, so the module's log lines appear
        // between the printed results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        HttpServer server = null;
        String url = System.getProperty("url", "");
        if (url.isEmpty()) {
            server = servePage();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/index.html";
        }

        // the host's main-process H5 API service, answering the module's bindService
        HostH5TVAPIService hostService = new HostH5TVAPIService();
        // A bindService with an equal intent (same action and same package as AppSettingProxy
        // reports) is answered with hostService, which records each call it receives.
        Intent bind = new Intent(HostH5TVAPIService.ACTION).setPackage(AppSettingProxy.getInstance().getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app.getPackageName(), "HostH5TVAPIService"), hostService);
        // Stops unbindService from also calling onServiceDisconnected, so tearing the activity
        // down does not look like a lost connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);

        // Boolean.getBoolean is true only when the preload property is the text true, in any case.
        if (Boolean.getBoolean("preload")) {
            Robolectric.buildService(H5PreloadService.class, new Intent().putExtra("preloadUrl", url))
                    .create().startCommand(0, 1);
            // Polls every 50 ms for at most 100 rounds, about 5 s, until the preload session holds
            // page data. If the fetch has not finished by then, the printed byte count is 0.
            for (int i = 0; i < 100 && H5PreloadService.preloadSonicSession.getPageData().isEmpty(); i++) {
                Thread.sleep(50);
            }
            System.out.println("preloaded bytes: " + H5PreloadService.preloadSonicSession.getPageData().length());
        }

        // With no active network info, ConnectivityManager reports no network, so
        // H5Utils.isNetworkAvailable returns false when the activity starts.
        if ("off".equals(System.getProperty("network"))) {
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }

        // actionurl is the page to open and cookie is a semicolon list such as a=1;b=2. luanchTime
        // is the value the page's sonic object returns from getPerformance.
        Intent intent = new Intent(app, H5BrowserActivity.class)
                .putExtra("actionurl", url)
                .putExtra("cookie", System.getProperty("cookie", ""))
                .putExtra("luanchTime", System.currentTimeMillis());
        // setup runs create, start, postCreate, resume and visible in that order, so the WebView
        // is in its container once this returns.
        ActivityController<H5BrowserActivity> controller = Robolectric.buildActivity(H5BrowserActivity.class, intent).setup();
        H5BrowserActivity activity = controller.get();
        // Ids are resolved by resource name at runtime. The page's WebView is the first child of
        // webview_container.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(id(activity, "webview_container"))).getChildAt(0);
        ShadowWebView shadowWebView = shadowOf(webView);
        // Moves the looper clock one second ahead so delayed work runs. The test suite expects the
        // loading indicator to be hidden at first and shown after this delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("loading indicator while loading: " + shown(activity, "base_preparing_progress_bar"));

        // the renderer's part
        WebViewClient client = shadowWebView.getWebViewClient();
        // No renderer runs under Robolectric, so the client is called in a WebView's order: page
        // started, then the request that the client may answer from its cache.
        client.onPageStarted(webView, url, null);
        WebResourceResponse response = client.shouldInterceptRequest(webView, url);
        System.out.println("doIntercept answered: " + (response != null)
                + (response != null ? ", bytes: " + response.getData().readAllBytes().length : ""));
        // The url is fetched for real only when the client gave no answer. get returns null for
        // any HTTP status, so a 404 still counts as a loaded page.
        IOException failure = response == null ? get(url) : null;
        if (failure == null) {
            // On success, progress 100 goes to the chrome client before onPageFinished, the order
            // in which a WebView reports a finished load.
            shadowWebView.getWebChromeClient().onProgressChanged(webView, 100);
            client.onPageFinished(webView, url);
        } else {
            System.out.println("the renderer's load failed: " + failure);
            // An unknown host maps to ERROR_HOST_LOOKUP (-2), a connect or read timeout to
            // ERROR_TIMEOUT (-8), and any other IOException, such as a refused connection, to
            // ERROR_CONNECT (-6).
            int code = failure instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                    : failure instanceof SocketTimeoutException ? WebViewClient.ERROR_TIMEOUT : WebViewClient.ERROR_CONNECT;
            // String.valueOf turns a null message into the text null, so the description passed on
            // is never null.
            client.onReceivedError(webView, code, String.valueOf(failure.getMessage()), url);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // the page's part
        Object tvapi = shadowWebView.getJavascriptInterface("TVAPI");
        // Calls are separated by |, each as name=json. An empty piece is skipped, and a piece
        // without = gets {}. For example, getUserInfo={}|showToast={"txt":"hi"} makes two calls in
        // that order. The default is one getJsApiInfo call.
        for (String call : System.getProperty("js", "getJsApiInfo={}").split("\\|")) {
            if (call.isEmpty()) {
                continue;
            }
            // indexOf finds the first =, so the json part may itself contain = signs.
            int eq = call.indexOf('=');
            String name = eq < 0 ? call : call.substring(0, eq);
            String json = eq < 0 ? "{}" : call.substring(eq + 1);
            // Looks up a public one-String method by name. An unknown name throws
            // NoSuchMethodException and ends the run.
            Object answer = tvapi.getClass().getMethod(name, String.class).invoke(tvapi, json);
            System.out.println("TVAPI." + name + "(" + json + ") = " + answer);
            // Idling after each call lets UI work posted by one call run before the next call is
            // made.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The shadow keeps the last string passed to loadUrl, which includes the javascript: calls
        // the module makes back into the page.
        System.out.println("last javascript given to the WebView: " + shadowWebView.getLastLoadedUrl());

        System.out.println("loading indicator: " + shown(activity, "base_preparing_progress_bar"));
        View error = activity.findViewById(id(activity, "base_error_text"));
        System.out.println("error text: " + (error == null ? "(none)" : ((TextView) error).getText()));
        View extra = activity.findViewById(id(activity, "base_error_extra_text"));
        System.out.println("error tip: " + (extra == null ? "(none)" : ((TextView) extra).getText()));
        // Refresh is pressed only when the network error tips are visible. The test suite expects
        // this to hide the tips, reload once and show the indicator.
        if (shown(activity, "base_networkerrotips")) {
            activity.findViewById(id(activity, "base_btn_refresh")).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("refresh pressed, error tips shown: " + shown(activity, "base_networkerrotips")
                    + ", reloads: " + shadowWebView.getReloadInvocations()
                    + ", loading indicator: " + shown(activity, "base_preparing_progress_bar"));
        }
        System.out.println("cookies for the url: " + CookieManager.getInstance().getCookie(url));

        // BACK is sent as a down/up pair, as a remote delivers it. This is skipped when a TVAPI
        // call has already closed the page.
        if (!activity.isFinishing()) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            System.out.println("BACK pressed, finishing: " + activity.isFinishing());
            // Robolectric's onBackPressed marks the activity finished without calling its finish(),
            // which Android calls for a page that the host's screen started
            activity.finish();
        }
        // The result code and the extras, such as isPay and playTips, are whatever the activity
        // passed to setResult. The result is null if it never did.
        System.out.println("result code: " + shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Bundle extras = result == null ? null : result.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                System.out.println("  " + key + " = " + extras.get(key));
            }
        }
        // The test suite expects the load report to reach the host service on destroy, so the
        // received list is printed only after the lifecycle ends.
        controller.pause().stop().destroy();
        System.out.println("the host service received:");
        for (String received : hostService.received) {
            System.out.println("  " + received);
        }
        // server is non-null only when servePage ran, that is, when no url was given.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name, and findViewById(0) then gives null, which the
     * callers check.
     */
    private static int id(H5BrowserActivity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /**
     * Returns false for a missing view and for INVISIBLE or GONE alike.
     */
    private static boolean shown(H5BrowserActivity activity, String name) {
        View view = activity.findViewById(id(activity, name));
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The renderer's own load of a url that no cache answered: one plain GET; its failure, or null for any HTTP answer. */
    private static IOException get(String url) {
        try {
            // Timeouts of 10 s bound the wait. getResponseCode sends the request and reads the
            // status, and any status at all counts as a load.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.getResponseCode();
            connection.disconnect();
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    /**
     * Port 0 lets the system pick a free port, and backlog 0 takes its default. Context "/"
     * matches every path, so each path gets the same page.
     */
    private static HttpServer servePage() throws Exception {
        byte[] page = "<html><body><h1>H5 example page</h1></body></html>".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The length is known in advance, so it is sent as Content-Length, and closing the
            // body stream ends the exchange.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }
}
