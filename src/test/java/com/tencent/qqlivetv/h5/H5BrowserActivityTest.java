/*
 * Robolectric tests of H5BrowserActivity and H5PreloadService from the host's side. Each test
 * opens the activity on a page served by PageServer, with a HostH5TVAPIService bound in place of
 * the host's main-process service. The tests drive the WebView's clients, the TVAPI object, key
 * presses and the lifecycle by hand. Assertions read the shadow WebView (last loadUrl, reloads,
 * goBack calls), view visibility and texts, the result intent, and the lines the host service
 * records, whose last line is the load report sent on destroy. Static state is reset around each
 * test, because the activity and WebviewFactory keep fields that outlive an activity.
 */
package com.tencent.qqlivetv.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tencent.qqlivetv.plugincenter.host.HostH5TVAPIService;
import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;
import com.tencent.qqlivetv.sonicImp.SonicJavaScriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class H5BrowserActivityTest {
    private PageServer server;
    private Application app;
    private HostH5TVAPIService host;
    private ActivityController<H5BrowserActivity> controller;
    private H5BrowserActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = new PageServer();
        app = RuntimeEnvironment.getApplication();
        host = new HostH5TVAPIService();
        // The bind intent is scoped to the app's own package. The ComponentName only labels the
        // binding for Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(HostH5TVAPIService.ACTION).setPackage(app.getPackageName()),
                new ComponentName(app, "Host"), host);
        // With unbinding not reported as a disconnect, the destroy test can count unbound
        // connections without disconnect side effects.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // inActivity is a static field of the activity, so a value left by an earlier test would
        // carry into this one.
        ReflectionHelpers.setStaticField(H5BrowserActivity.class, "inActivity", false);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("host.webkeyFlag");
        System.clearProperty("host.supportWebPermanentType");
        System.clearProperty("host.commonCookie");
    }

    private Intent page(String url) {
        return new Intent(app, H5BrowserActivity.class).putExtra("actionurl", url);
    }

    private H5BrowserActivity open(Intent intent) {
        controller = Robolectric.buildActivity(H5BrowserActivity.class, intent).setup();
        activity = controller.get();
        // The WebView is the container's first child. The destroy test later checks that it is
        // detached and that its context was switched back.
        webView = (WebView) ((ViewGroup) view("webview_container")).getChildAt(0);
        return activity;
    }

    private View view(String name) {
        return activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private H5BrowserActivity.H5TVAPIProxyJSInterface api() {
        return (H5BrowserActivity.H5TVAPIProxyJSInterface) shadowOf(webView).getJavascriptInterface("TVAPI");
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Simulates a successful load with only the started and finished callbacks, with no progress
     * or interception.
     */
    private void loadFinished() {
        client().onPageStarted(webView, server.url, null);
        client().onPageFinished(webView, server.url);
    }

    private String js() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private Intent result() {
        return shadowOf(activity).getResultIntent();
    }

    /**
     * Returns the last recorded line, so after destroy it is the load report. An empty list throws
     * IndexOutOfBoundsException.
     */
    private String report() {
        return host.received.get(host.received.size() - 1);
    }

    @Test
    public void opensPageThroughSonicWithCookiesAndJsObjects() {
        open(page(server.url).putExtra("cookie", "a=1;b=2"));

        // With no cached answer, the first loadUrl goes straight to the page url.
        assertEquals(server.url, js());
        assertNotNull(shadowOf(webView).getJavascriptInterface("sonic"));
        assertEquals("a=1; b=2", CookieManager.getInstance().getCookie("http://127.0.0.1/other"));
        assertNull(CookieManager.getInstance().getCookie("http://localhost/"));
        assertTrue(api().getUserInfo("{}").contains("\"isLogin\":false"));
    }

    @Test
    public void loadingIndicatorFollowsPageAndJs() {
        open(page(server.url));
        View bar = view("base_preparing_progress_bar");
        // The indicator is hidden at first and shown after a one-second delay. A finished load,
        // hideLoading, progress 100 and load step 3 each hide it again.
        assertNotEquals(View.VISIBLE, bar.getVisibility());
        idleFor(1000);
        assertEquals(View.VISIBLE, bar.getVisibility());
        loadFinished();
        assertNotEquals(View.VISIBLE, bar.getVisibility());

        api().showLoading("{}");
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        api().hideLoading("{}");
        idle();
        assertNotEquals(View.VISIBLE, bar.getVisibility());

        api().showLoading("{}");
        idle();
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertNotEquals(View.VISIBLE, bar.getVisibility());

        api().showLoading("{}");
        idle();
        api().onLoadProcess("{\"step\":3}");
        idle();
        assertNotEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void noNetworkAtStartShowsDisconnectedText() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        open(page(server.url));

        // Opening with no network shows the disconnected text, the tips and the background, and
        // leaves the WebView INVISIBLE.
        assertEquals(app.getString(R.string.video_player_error_network_disconnected_comm), text("base_error_text"));
        assertEquals(View.VISIBLE, view("base_networkerrotips").getVisibility());
        assertEquals(View.VISIBLE, view("base_background").getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void mainFrameErrorShowsTipsAndRefreshReloads() {
        open(page(server.url));
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", server.url);
        idle();
        // The text reads message(2000,errorCode), so ERROR_HOST_LOOKUP (-2) gives (2000,-2). The
        // extra line appears for the lookup error and is GONE for code 500.
        assertEquals("The page could not be loaded(2000,-2)", text("base_error_text"));
        assertTrue(text("base_error_extra_text").contains("host lookup failed"));
        assertEquals(View.VISIBLE, view("base_error_extra_text").getVisibility());

        client().onReceivedError(webView, 500, "server", server.url);
        idle();
        assertEquals(app.getString(R.string.video_player_error_server_receiver_comm) + "(2000,500)",
                text("base_error_text"));
        assertEquals(View.GONE, view("base_error_extra_text").getVisibility());

        // Refresh hides the tips, reloads once and shows the indicator at once. The WebView is
        // visible again within 200 ms of looper time.
        view("base_btn_refresh").performClick();
        assertEquals(View.GONE, view("base_networkerrotips").getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, view("base_preparing_progress_bar").getVisibility());
        idleFor(200);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void backAndEscapeGoBackInThePageElseClose() {
        open(page(server.url));
        loadFinished();
        // canGoBack decides the outcome. With history, BACK and ESCAPE both call goBack; without
        // it, either key finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_ESCAPE);
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        // resetIsFinishing lets the same activity be checked again for ESCAPE.
        shadowOf(activity).resetIsFinishing();
        press(KeyEvent.KEYCODE_ESCAPE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keysResetScreenSaverAndHostKeysPassThrough() {
        open(page(server.url));
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // A DPAD key sends an SS_RESET_ACTION broadcast. VOLUME_UP returns false, so the key is
        // left to the system.
        assertEquals(H5BrowserActivity.SS_RESET_ACTION,
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        client().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "connect", server.url);
        idle();
        View refresh = view("base_btn_refresh");
        assertTrue(refresh.isFocused());
        // After a main-frame error, focus moves to refresh, and a touch anywhere presses it.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(refresh.isPressed());
    }

    @Test
    public void oldWebViewGetsKeysAsJs() {
        // SDK_INT is changed only after open, so the WebView was set up for the real SDK. It is
        // restored in finally because it is one static value shared by every test.
        int sdk = Build.VERSION.SDK_INT;
        System.setProperty("host.webkeyFlag", "2");
        open(page(server.url));
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
            loadFinished();
            // On SDK 17 with webkeyFlag 2, the finished page gets the key script with v=2. Keys
            // then go to the page as web key codes: DPAD_UP becomes 38 and DPAD_CENTER becomes 13.
            assertTrue(js().contains("\"https://cdn.example/kt/apk/js/keydown_compatible.js?v=2\""));
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
            assertEquals("javascript:tvOnKeyDown(38)", js());
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            assertEquals("javascript:tvOnKeyUp(13)", js());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void moduleJsApi() {
        open(page(server.url));
        H5BrowserActivity.H5TVAPIProxyJSInterface api = api();
        api.showToast("{\"txt\":\"hello\"}");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // A broadcast without a package leaves the page untouched, since js() is still the page
        // url. The package-scoped one reaches the page as TVAPI.denotify with cmd 5 and code 5001.
        assertTrue(api.startProjectionConnect("{\"isNotify\":true}").contains("\"updateMember\":\"1\""));
        app.sendBroadcast(new Intent("projection_add_member"));
        idle();
        assertEquals(server.url, js());
        app.sendBroadcast(new Intent("projection_add_member").setPackage(app.getPackageName()));
        idle();
        assertEquals("javascript:TVAPI.denotify('{\"cmd\":5,\"code\":5001,\"msg\":\"update member\"}')", js());

        // registerDenotify with cmd 6 makes the voice-device broadcast reach the page the same
        // way, with code 6001.
        api.registerDenotify("{\"cmd\":6}");
        app.sendBroadcast(new Intent("com.tencent.video.voice.DEVICE_CONNECTED").setPackage(app.getPackageName()));
        idle();
        assertEquals("javascript:TVAPI.denotify('{\"cmd\":6,\"code\":6001,\"msg\":\"voice device connected\"}')", js());

        api.openProjection("{}");
        Set<String> actions = new HashSet<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        assertTrue(actions.contains(H5BrowserActivity.H5_OPEN_PROJECTION_BRODCAST_ACTION));

        api.screenCap("{}");
        // Exactly one PNG must be in the files directory, so no earlier test may leave files
        // there.
        String[] files = app.getFilesDir().list();
        assertTrue(files.length == 1 && files[0].endsWith(".png"));

        assertTrue(api.getJsApiInfo("{}").contains("\"getUserInfo\""));
        assertTrue(api.getJsApiInfo("{}").contains("\"screenCap\""));
        // An empty argument is answered with "", and a JSON argument with the code 0 envelope.
        assertEquals("", api.log(""));
        assertTrue(api.log("{\"msg\":\"hi\"}").startsWith("{\"code\":0"));

        // The answer goes to the page function named by cb. tvskey is empty here.
        api.getTvskey("{\"cb\":\"onSkey\"}");
        assertEquals("javascript:onSkey('{\"code\":0,\"msg\":\"getTvskeyValue success\",\"data\":{\"tvskey\":\"\"}}')", js());
    }

    @Test
    public void loadStepsAreKeptOnceForTheFirstPage() {
        open(page(server.url));
        loadFinished();
        api().onLoadProcess("{\"step\":1}");
        api().onLoadProcess("{\"step\":1}");
        api().onLoadProcess("{\"step\":2}");
        webView.loadUrl("http://127.0.0.1/elsewhere");
        api().onLoadProcess("{\"step\":4}");
        controller.pause().stop().destroy();

        // The greedy replace keeps the process=[...] list, and split counts the occurrences of
        // step. Repeated step 1 and step 4 after navigating away are left out, so exactly steps 1
        // and 2 remain.
        String steps = report().replaceAll(".*process=(\\[.*]).*", "$1");
        assertEquals(2, steps.split("step").length - 1);
        assertTrue(steps.contains("\"step\":1") && steps.contains("\"step\":2"));
    }

    @Test
    public void forwardedJsApiReachesTheHost() throws Exception {
        open(page(server.url));
        String json = "{\"key\":\"k\",\"loginMode\":1}";
        // Each call must reach the host as the line "name json" with the JSON unchanged. onlogin
        // with loginMode 1 does not close the page.
        String[] names = {"getUserInfo", "getQUA", "getAppInfo", "getWebkeyFlag", "onlogin", "startLiveDetail",
                "startPlayer", "startDetail", "startBind", "notifySyncFollowList", "startSportsMatchActivity",
                "setInfo", "writePayInfo", "startPay", "open", "getInfo", "uploadLog", "getDeviceInfo", "logout",
                "getMsgInfo", "onPay", "h5PageReport", "jumpAppPage"};
        for (String name : names) {
            H5BrowserActivity.H5TVAPIProxyJSInterface.class.getMethod(name, String.class).invoke(api(), json);
        }
        idle();
        for (String name : names) {
            assertTrue(name, host.received.contains(name + " " + json));
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void hostCallsThatPayLogInOrPlaySetResultsAndClose() {
        open(page(server.url));
        // setInfo with key pay sets isPay and playTips, and key login sets isLoginStateChaged.
        // tryPlay sets isCanPlayPreview and closes with all four flags on the result.
        api().setInfo("{\"key\":\"pay\",\"tips\":\"paid\"}");
        api().setInfo("{\"key\":\"login\"}");
        api().tryPlay("{}");
        assertTrue(activity.isFinishing());
        assertTrue(result().getBooleanExtra("isPay", false));
        assertEquals("paid", result().getStringExtra("playTips"));
        assertTrue(result().getBooleanExtra("isLoginStateChaged", false));
        assertTrue(result().getBooleanExtra("isCanPlayPreview", false));

        shadowOf(activity).resetIsFinishing();
        // loginMode 1 keeps the page open and 0 closes it. isPay is no longer true, so the earlier
        // flags were cleared after the first close.
        api().onlogin("{\"loginMode\":1}");
        assertFalse(activity.isFinishing());
        api().onlogin("{\"loginMode\":0}");
        assertTrue(activity.isFinishing());
        assertFalse(result().getBooleanExtra("isPay", true));

        shadowOf(activity).resetIsFinishing();
        api().play("{\"tips\":\"enjoy\"}");
        assertTrue(activity.isFinishing());
        assertEquals("enjoy", result().getStringExtra("playTips"));
    }

    @Test
    public void withoutTheHostServiceForwardedCallsAnswerNothing() {
        // With no service to bind, forwarded calls answer "", getTvskey answers code -1, and
        // onlogin cannot close the page.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(HostH5TVAPIService.ACTION).setPackage(app.getPackageName()), null, null);
        open(page(server.url));
        assertEquals("", api().getUserInfo("{}"));
        assertTrue(api().getTvskey("{\"cb\":\"f\"}").startsWith("{\"code\":-1"));
        api().onlogin("{\"loginMode\":0}");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void closingReturnsResultsReportsAndKillsTheProcessLater() {
        // isWebProcessPreload registers exactly one new path, found by comparing the key sets
        // before and after, and closePage removes it again.
        Set<String> before = new HashSet<>(AppToolsProxy.getInstance().getPathsForOtherProcess().keySet());
        open(page(server.url).putExtra("isWebProcessPreload", true));
        Set<String> paths = new HashSet<>(AppToolsProxy.getInstance().getPathsForOtherProcess().keySet());
        paths.removeAll(before);
        assertEquals(1, paths.size());
        loadFinished();

        api().closePage("{\"acctbanreopen\":1}");
        idle();
        assertTrue(activity.isFinishing());
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertTrue(result().getBooleanExtra("isAcctBanReopen", false));
        assertTrue(result().getBooleanExtra("isClosePage", false));
        assertFalse(AppToolsProxy.getInstance().getPathsForOtherProcess().containsKey(paths.iterator().next()));
        // A later finish writes a fresh result in which isClosePage is false, showing that the
        // flags were reset after closePage's result.
        activity.finish();
        assertFalse(result().getBooleanExtra("isClosePage", true));

        api().startProjectionConnect("{\"isNotify\":true}");
        controller.pause().stop().destroy();
        // Destroy sends one onPageLoadFinish report with errorcode 200 ending in
        // preLoadProcess=true. It also unbinds once, unregisters every receiver, points the
        // WebView's context back at the app and detaches the WebView.
        assertTrue(report().startsWith("onPageLoadFinish url=" + server.url + " errorcode=200"));
        assertTrue(report().endsWith("preLoadProcess=true"));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertSame(app, ((MutableContextWrapper) webView.getContext()).getBaseContext());
        assertNull(webView.getParent());

        // The process is killed only after CLOSE_PROCESS_INTERVAL of looper time has passed.
        idleFor(H5BrowserActivity.CLOSE_PROCESS_INTERVAL);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void pageClosedBeforeLoadingReportsCancelAndReopeningKeepsTheProcess() {
        open(page(server.url));
        activity.finish();
        controller.pause().stop().destroy();
        // Closing before any page finished reports onPageLoadCancle instead. Opening again within
        // the interval keeps the process alive.
        assertEquals("onPageLoadCancle url=" + server.url, report());
        open(page(server.url));
        idleFor(H5BrowserActivity.CLOSE_PROCESS_INTERVAL);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void sonicSessionServesThePageItFetched() throws Exception {
        open(page(server.url).putExtra("luanchTime", 5L));
        // The session serves exactly the page url it fetched and nothing else, not even the same
        // url with a query, and the server was hit only once.
        WebResourceResponse response = client().shouldInterceptRequest(webView, server.url);
        assertEquals(PageServer.PAGE, new String(response.getData().readAllBytes(), response.getEncoding()));
        assertNull(client().shouldInterceptRequest(webView, server.url + "?other"));
        assertEquals(1, server.hits.get());
        SonicJavaScriptInterface sonic = (SonicJavaScriptInterface) shadowOf(webView).getJavascriptInterface("sonic");
        assertEquals(PageServer.PAGE, sonic.getPageData());
        assertTrue(sonic.getPerformance().contains("\"luanchTime\":5"));
        // loadUrlTime must have been put on the intent by the activity, since -1 is the value when
        // it is absent.
        assertFalse(sonic.getPerformance().contains("\"loadUrlTime\":-1"));

        // A second open of the same url gets no session: no sonic object, a direct loadUrl and no
        // interception.
        open(page(server.url));
        assertEquals(server.url, js());
        assertNull(shadowOf(webView).getJavascriptInterface("sonic"));
        assertNull(client().shouldInterceptRequest(webView, server.url));
    }

    @Test
    public void failedFetchLeavesTheLoadToTheWebView() {
        // No page comes back for missing.html, so the request is not intercepted and the report
        // says isFromSonicCache=false.
        String missing = server.url.replace("page.html", "missing.html");
        open(page(missing));
        assertNull(client().shouldInterceptRequest(webView, missing));
        client().onPageStarted(webView, missing, null);
        client().onPageFinished(webView, missing);
        controller.pause().stop().destroy();
        assertTrue(report().contains("isFromSonicCache=false"));
    }

    @Test
    public void preloadFillsTheCacheAndPermanentTypeDecidesWebviewAndStickiness() throws Exception {
        // Each row is the permanent type, the expected start mode, and 1 when WebviewFactory keeps
        // a static WebView. Types 1 and 2 are sticky, and types 1 and 3 keep a WebView.
        int[][] expected = {{1, Service.START_STICKY, 1}, {2, Service.START_STICKY, 0},
                {3, Service.START_NOT_STICKY, 1}, {4, Service.START_NOT_STICKY, 0}};
        Intent start = new Intent().putExtra("preloadUrl", server.url);
        for (int[] type : expected) {
            System.setProperty("host.supportWebPermanentType", String.valueOf(type[0]));
            // Clearing the static WebView before each start makes the check see only that start's
            // effect.
            ReflectionHelpers.setStaticField(WebviewFactory.class, "mWebView", null);
            H5PreloadService service = Robolectric.buildService(H5PreloadService.class, start).create().get();
            assertEquals(type[1], service.onStartCommand(start, 0, 1));
            assertEquals(type[2] == 1, ReflectionHelpers.getStaticField(WebviewFactory.class, "mWebView") != null);
        }
        // each start replaced the last preload session, whose fetch may still be under way
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SonicSession-fetch")) {
                thread.join(5000);
            }
        }
        assertEquals(PageServer.PAGE, H5PreloadService.preloadSonicSession.getPageData());
        int fetched = server.hits.get();
        // The preload service alone also schedules the process kill after the same interval.
        idleFor(H5BrowserActivity.CLOSE_PROCESS_INTERVAL);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        open(page(server.url));
        // Opening takes over the preload session, leaving the static field null, and serves the
        // page from it without another server hit.
        assertNull(H5PreloadService.preloadSonicSession);
        assertNotNull(client().shouldInterceptRequest(webView, server.url));
        loadFinished();
        controller.pause().stop().destroy();
        assertTrue(report().contains("isFromSonicCache=true"));
        assertEquals(fetched, server.hits.get());
    }

    @Test
    public void backIntentShowsTheKeptPageWithoutReloading() {
        // A backIntent reuses the kept WebView without reloading and hides the indicator. The host
        // records no new lines, and WebviewFactory reports the current url and the
        // host.commonCookie value.
        System.setProperty("host.commonCookie", "uid=7");
        open(page(server.url));
        loadFinished();
        WebView kept = webView;
        controller.pause().stop().destroy();
        int received = host.received.size();

        open(page(server.url).putExtra("backIntent", true));
        assertSame(kept, webView);
        assertEquals(server.url, js());
        assertEquals(0, shadowOf(webView).getReloadInvocations());
        assertEquals(View.VISIBLE, webView.getVisibility());
        idleFor(1000);
        assertNotEquals(View.VISIBLE, view("base_preparing_progress_bar").getVisibility());
        assertEquals(server.url, WebviewFactory.getCurrentUrl());
        assertEquals("uid=7", WebviewFactory.getCookie());
        controller.pause().stop().destroy();
        assertEquals(received, host.received.size());
    }
}
