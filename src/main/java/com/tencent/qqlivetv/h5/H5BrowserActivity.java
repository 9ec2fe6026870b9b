/*
 * Hosts a full-screen web page in a TV activity and links it to native services. onCreate binds
 * the JS bridge and reads the launch intent, which creates a Sonic session, then builds the UI,
 * attaches the shared TvWebview and starts the load. Page callbacks from TvWebview and JS bridge
 * calls fill in timing fields and the loadProcessArray, and onDestroy reports them as either a
 * finish or a cancel. UIHandler performs every loading, error and close change on the main thread.
 * After finish, the static CloseProcessHandler kills the process 180 seconds later unless another
 * instance has started.
 */
package com.tencent.qqlivetv.h5;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;
import com.tencent.qqlivetv.plugincenter.proxy.StatisticUtil;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;
import com.tencent.qqlivetv.sonic.SonicConfig;
import com.tencent.qqlivetv.sonic.SonicEngine;
import com.tencent.qqlivetv.sonic.SonicSession;
import com.tencent.qqlivetv.sonic.SonicSessionConfig;
import com.tencent.qqlivetv.sonicImp.SonicJavaScriptInterface;
import com.tencent.qqlivetv.sonicImp.SonicRuntimeImpl;
import com.tencent.qqlivetv.sonicImp.SonicSessionClientImpl;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class H5BrowserActivity extends Activity implements IWebUIClient{
    private static final String TAG = "H5BrowserActivity";

    /**
     * Message codes handled by UIHandler: SHOW_LOADING is 1, HIDE_LOADING is 2, SHOW_ERROR is 3
     * and CLOSE_PAGE is 4.
     */
    private static final int HIDE_LOADING = 2;

    private static final int SHOW_ERROR = 3;
    private static final int CLOSE_PAGE = 4;

    private static final int SHOW_LOADING = 1;

    /**
     * Target delay in milliseconds, counted from onCreate, before the loading view appears.
     * delayShowProgressbarAndBackground subtracts the time already spent.
     */
    private static final int DELAY_INTERVAL = 1000;
    private static final String ACTION_OPERATION_IGNORE_STOP = "action.operation.ignore.stop";

    /**
     * Broadcast on every key-up that reaches the normal dispatch path in dispatchKeyEvent.
     */
    public static final String SS_RESET_ACTION ="com.lanvenex.video.screensaver.reset";

    /** DPAD-RIGHT: TV keycode == 22 */
    private static final int WEB_KEYCODE_RIGHT = 39;
    /** DPAD-LEFT: TV keycode == 21 */
    private static final int WEB_KEYCODE_LEFT = 37;
    /** DPAD-DOWN: TV keycode == 20 */
    private static final int WEB_KEYCODE_DOWN = 40;
    /** DPAD-UP: TV keycode == 19 */
    private static final int WEB_KEYCODE_UP = 38;
    /** ENTER / DPAD-CENTER: TV keycode == 66 / 23 */
    private static final int WEB_KEYCODE_ENTER = 13;

    /**
     * Action of the package-scoped broadcast that the openProjection bridge call sends.
     */
    public static final String H5_OPEN_PROJECTION_BRODCAST_ACTION = "H5_OPEN_PROJECTION_BRODCAST_ACTION";
    /**
     * Command id that registerDenotify accepts. getJSAPIParameter also uses it to build the code
     * pushed to the page on a voice-device connect.
     */
    private static final int TVAPI_CMD_VOICE_CONNECTED            = 6;

    public static final int CLOSE_PROCESS = 10;

    /**
     * Static, so a kill scheduled by one instance's finish can be cancelled by the next instance's
     * onCreate.
     */
    public static Handler mCloseProcessHandler = new CloseProcessHandler();

    /**
     * 180 000 ms, or three minutes, between finish and the check that may kill the process.
     */
    public static final int CLOSE_PROCESS_INTERVAL = 1000 * 180;

    private Button mRefreshButton;

    private View mNetWorkErrorTips;

    private TextView mErrorTextView;
    private TextView mErrorExtraTextView;

    private String serverErrorStr;

    private String disconnectNetworkStr;

    private Context mContext;

    private TvWebview mTvWebview;

    /**
     * Static, so it holds the URL of the most recently created instance. It is read by
     * createSonicSession, setCookie, loadUrl, reportLoadFinish and reportLoadCancel.
     */
    private static String mUrl;

    /**
     * Written by getCurrentUrl on the main thread and read back on the JS bridge thread after the
     * task completes.
     */
    private String currentUrl;

    private String mCommonCookie;

    private H5TVAPIProxyJSInterface mH5TVAPIProxyJSInterface;

    /**
     * Key-handling mode. 0 turns off script injection and key translation, 1 translates the arrow
     * keys, and 2 also translates Enter and Center. It is read from "webkeyFlag" (default 2) only
     * on API 17 and below, so it stays 0 on newer systems.
     */
    private int mWebVerKey = 0;

    private BroadcastReceiver mWebRefreshBroadcastReceiver = null;

    private VoiceDeviceConnectedReceiver mVoiceDeviceConnectedReceiver = null;

    private FrameLayout mWebViewContainer;

    private UIHandler mUIHandler = new UIHandler(this);

    private View mLoadingProgressBar;
    private View mErrorBackground;

    /**
     * Set when the activity is recreated from saved state; launchActivityCost is then left at 0.
     */
    private boolean isRestart = false;

    /**
     * True until the first page either finishes or fails. Timing fields recorded only on the first
     * load depend on it.
     */
    private boolean isFirstLoad = true;

    /**
     * Controls whether onDestroy reports a finish or a cancel, and whether BACK navigates the
     * WebView history.
     */
    private boolean hasLoadFinished = false;

    /**
     * True when the intent asks to show a WebView whose page is already loaded. No JS interfaces
     * are added, no load starts and no report is sent.
     */
    private boolean fromBackIntent = false;

    private boolean isWebProcessPreload = false;

    /**
     * Random key registered through addPathForOtherProcess in onCreate and removed in finish.
     */
    private String frameKey;

    /**
     * Absolute timestamps in ms from System.currentTimeMillis, except launchActivityTime, which
     * comes from the intent. The durations below are computed from them.
     */
    private long launchActivityTime,onCreateTime,loadWebviewStartTime
    ,pageLoadStartTime,overrideUrlLoadStartTime,pageLoadFinishTime;

    private long launchActivityCost,initUICost,loadWebviewConnectCost,overrideUrlLoadingCost,
    pageLoadFinishCost,firstScreenLoadCost;

    private long firstScreenLoadTime;

    /**
     * 200 unless the first load fails, in which case onReceivedError stores the WebView error code
     * here.
     */
    private int retCode = 200;

    private boolean isFromSonicCache = false;

    /**
     * Steps reported by the page through onLoadProcess, at most one entry per step value. index
     * always equals its length.
     */
    private JSONArray loadProcessArray = new JSONArray();

    private int index = 0;

    /**
     * Starts as the intent URL and is replaced by each URL that starts loading while isFirstLoad
     * holds. onLoadProcess only accepts steps while the WebView still shows this URL.
     */
    private String firstUrl = "";
    private SonicSessionClientImpl sonicSessionClient;
    private SonicSession sonicSession;


    /**
     * Static, read by CloseProcessHandler: true from onCreate until finish, across all instances
     * in the process.
     */
    private static boolean inActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters. The bridge must exist before loadWebView attaches it. initData
        // creates the Sonic session that loadWebView binds. initUI creates mTvWebview, which
        // loadWebView uses.
        super.onCreate(savedInstanceState);
        TvLog.i(TAG, "onCreate");
        onCreateTime = System.currentTimeMillis();
        mContext = this;
        inActivity = true;
        // Cancels any process kill scheduled by an earlier instance's finish, because this process
        // is in use again.
        mCloseProcessHandler.removeCallbacksAndMessages(null);

        // A non-null bundle means the system recreated the activity, so the intent's launch time
        // no longer matches this start.
        if (savedInstanceState != null)
        {
            TvLog.i(TAG, "onCreate isRestart");
            isRestart = true;
        }
        bindMainProcess();
        initData(isRestart);
        initUI();
        loadWebView();

        // Runs after loading starts. With no network it queues SHOW_ERROR with arg1 left at 0.
        checkNetWorkError();

        frameKey = UUID.randomUUID().toString();
        AppToolsProxy.getInstance().addPathForOtherProcess(getBaseContext(), frameKey, TAG, null, null);
        // Sends ACTION_OPERATION_IGNORE_STOP as a plain broadcast with no extras.
        sendBroadcast(new Intent(ACTION_OPERATION_IGNORE_STOP));
    }


    /**
     * Creates the TVAPI bridge and binds its services. The connect and disconnect callbacks only
     * log.
     */
    private void bindMainProcess(){
        mH5TVAPIProxyJSInterface = new H5TVAPIProxyJSInterface(this);
        mH5TVAPIProxyJSInterface.bindServices();
        mH5TVAPIProxyJSInterface.setH5ServiceConnectedCallback(new H5ServiceConnectedCallback() {
            @Override
            public void disConnected() {
                TvLog.i(TAG, "disConnected");
            }

            @Override
            public void connected() {
                TvLog.i(TAG, "connected");
            }
        });
    }

    /**
     * init H5 start params from the launch intent
     * @param isRestartActivity true when the activity is restored from a saved state
     */
    private void initData(boolean isRestartActivity)
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            // Falls back to 0 when the extra is missing, which leaves launchActivityCost at 0.
            launchActivityTime = intent.getLongExtra("luanchTime",0);
            mUrl = intent.getStringExtra("actionurl");
            currentUrl = mUrl;
            firstUrl = mUrl;
            mCommonCookie = intent.getStringExtra("cookie");
            fromBackIntent = intent.getBooleanExtra("backIntent",false);
            isWebProcessPreload = intent.getBooleanExtra("isWebProcessPreload",false);

            // Example: launch time 1000 and onCreateTime 1180 give launchActivityCost = 180 ms. A
            // restored activity skips this, because its onCreate is not caused by that launch.
            if(launchActivityTime !=0 && !isRestartActivity){
                launchActivityCost = onCreateTime - launchActivityTime;
            }

            TvLog.i(TAG, " initData mUrl: " + mUrl +
                ", hasCookie : " + !TextUtils.isEmpty(mCommonCookie) + ", launchActivityCost : "+launchActivityCost +
                ", fromBackIntent :  " +fromBackIntent +", isWebProcessPreload : " +isWebProcessPreload);

            // A URL containing either of these from parameters turns on the H5Utils VIP-pay flag.
            // The flag is not turned off here for other URLs.
            if(mUrl != null && (mUrl.indexOf("&from=230") != -1 || mUrl.indexOf("&from=240") != -1))
            {
                H5Utils.setIsVipDefPay(true);
            }

            // Runs only when an intent exists, so without one sonicSession stays null and
            // loadWebView falls back to a plain loadUrl.
            createSonicSession();
        }
    }

    private void createSonicSession(){
        // With an empty URL no session is created and no preloaded session is destroyed.
        if (!TextUtils.isEmpty(mUrl)) {
            // Destroys the session that H5PreloadService kept, so a new one is created below for
            // this URL.
            if(H5PreloadService.preloadSonicSession != null){
                H5PreloadService.preloadSonicSession.destroy();
                H5PreloadService.preloadSonicSession = null;
            }

            // Sets up the engine once per process, using this application's runtime and the
            // default config.
            if (!SonicEngine.isGetInstanceAllowed()) {
                TvLog.i(TAG, "SonicEngine createInstance");
                SonicRuntimeImpl sonicRuntimeImpl = new SonicRuntimeImpl(getApplication());
                SonicEngine.createInstance(sonicRuntimeImpl, new SonicConfig.Builder().build());
            }

            // Enables the local-server option. A null session only logs, and the page is then
            // loaded directly.
            sonicSession =
                SonicEngine.getInstance().createSession(mUrl, new SonicSessionConfig.Builder().setSupportLocalServer(true).build());
            if (sonicSession != null) {
                sonicSessionClient = new SonicSessionClientImpl();
                // The client becomes the link between the session and the WebView once loadWebView
                // calls bindWebView.
                sonicSession.bindClient(sonicSessionClient);
            } else {
                TvLog.i(TAG, "createSession fail");
            }
        }
    }

    private void initUI() {
        TvLog.i(TAG, "initUI start");
        long initUIStartTime = System.currentTimeMillis();
        setContentView(WebviewFactory.getResourceId(this, "layout_charge_activity"));

        mLoadingProgressBar = findViewById(WebviewFactory.getResourceId(this, "base_preparing_progress_bar"));

        mWebViewContainer = findViewById(WebviewFactory.getResourceId(this, "webview_container"));

        // Schedules SHOW_LOADING for 1000 ms after onCreate. Example: if setContentView took 150
        // ms, the delay is 850 ms. A page that finishes sooner cancels it in onPageLoadFinished or
        // hideLoadingProgress.
        delayShowProgressbarAndBackground(System.currentTimeMillis() - onCreateTime);

        // The second argument is false when returning through a back intent, so the factory can
        // hand back the WebView that already holds the page.
        mTvWebview = WebviewFactory.preLoadWebview(getApplicationContext(),!fromBackIntent);

        WebviewFactory.resumeWebview(this);

        mWebViewContainer.addView(mTvWebview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Applies the intent cookie for mUrl before any load begins in loadWebView.
        mTvWebview.setCookie(mUrl,mCommonCookie,this);

        initUICost = System.currentTimeMillis() -initUIStartTime;
        TvLog.i(TAG, "initUI cost : "+initUICost);
    }

    private void initErrorView(){
        TvLog.i(TAG, "initErrorView");
        // Inflates the error layout only once. The ViewStub can be inflated a single time, and
        // mNetWorkErrorTips being non-null marks that this has happened.
        if (mNetWorkErrorTips == null) {
            StatisticUtil.initTVErrorTips(getApplicationContext());

            ViewStub errorContainer = findViewById(AppToolsProxy.getInstance().getIdResIDByName(this, "viewstub_network_error_tips"));
            View errorView = errorContainer.inflate();

            mNetWorkErrorTips = errorView.findViewById(AppToolsProxy.getInstance().getIdResIDByName(this, "base_networkerrotips"));
            mErrorTextView = errorView.findViewById(AppToolsProxy.getInstance().getIdResIDByName(this, "base_error_text"));
            mErrorExtraTextView = errorView.findViewById(AppToolsProxy.getInstance().getIdResIDByName(this, "base_error_extra_text"));
            serverErrorStr = getResources().getString(AppToolsProxy.getInstance().getStringResIDByName(this,"video_player_error_server_receiver_comm"));
            disconnectNetworkStr = getResources().getString(AppToolsProxy.getInstance().getStringResIDByName(this,"video_player_error_network_disconnected_comm"));
            mRefreshButton = errorView.findViewById(AppToolsProxy.getInstance().getIdResIDByName(this, "base_btn_refresh"));
            mErrorBackground = findViewById(AppToolsProxy.getInstance().getIdResIDByName(this, "base_background"));
            // Sets the error background colour from a resource looked up by name at runtime.
            mErrorBackground.setBackgroundColor(getResources().getColor( AppToolsProxy.getInstance().getColorResIDByName(this,"webview_bg")) );
        }
    }

    /**
     * Shows the already loaded page when coming back, otherwise attaches the
     * JS interfaces and starts loading the url (through sonic when available).
     */
    private void loadWebView() {
        TvLog.i(TAG, "loadWebView start");

        // Resumes JavaScript timers, which finish pauses on the shared WebView.
        mTvWebview.resumeTimers();

        if(fromBackIntent){
            TvLog.i(TAG, "loadWebView fromBackIntent");
            // The key mode is read only on API 17 and below. Elsewhere mWebVerKey stays 0, and the
            // page gets no injected script or translated keys.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1){
                mWebVerKey = AppToolsProxy.getInstance().getIntegerForKey("webkeyFlag", 2);
            }
            // The page is already loaded, so BACK can navigate history and onDestroy will report a
            // finish, though reportLoadFinish sends nothing for back intents.
            hasLoadFinished = true;
            hideLoadingProgress();
            mTvWebview.setVisibility(View.VISIBLE);
        }else {
            mTvWebview.addJavascriptInterface(mH5TVAPIProxyJSInterface, "TVAPI"); // js invoke java interface

            Intent intent = getIntent();
            // Stamps the load start on the intent handed to the sonic JS interface.
            intent.putExtra("loadUrlTime", System.currentTimeMillis());
            if (sonicSessionClient != null) {
                mTvWebview.addJavascriptInterface(new SonicJavaScriptInterface(sonicSessionClient, intent), "sonic");
            }

            mTvWebview.setUIClient(this);
            // With a bound Sonic client, clientReady drives the load through the session.
            // Otherwise the URL is loaded directly.
            if (sonicSessionClient != null && sonicSession != null && mTvWebview != null) {
                TvLog.i(TAG, "loadWebView, bindWebView : clientReady");
                sonicSessionClient.bindWebView(mTvWebview);
                sonicSessionClient.clientReady();
            } else {
                TvLog.i(TAG, "loadWebView, loadUrl");
                mTvWebview.loadUrl(mUrl);
            }
            loadWebviewStartTime = System.currentTimeMillis();
            TvLog.i(TAG, "loadWebView, mUrl: " + mUrl);
        }

    }

    private void checkNetWorkError(){
        if(!H5Utils.isNetworkAvailable(this)){
            Message msg = mUIHandler.obtainMessage();
            msg.what = SHOW_ERROR;
            mUIHandler.sendMessage(msg);
        }
    }

    @Override
    public WebResourceResponse doIntercept(WebView view, String url) {
        if (sonicSession != null) {
            TvLog.i(TAG, "doIntercept url : " + url);

            if (sonicSession.getSessionClient() != null) {
                return (WebResourceResponse) sonicSession.getSessionClient().requestResource(url);
            }
        }
        return null;
    }

    @Override
    public void onPageLoadStarted(String url) {
        // Only the first page load records its start time and connect cost. Each later load start
        // during that phase replaces firstUrl, so redirects are followed.
        if(isFirstLoad){
            if(pageLoadStartTime ==0){
                pageLoadStartTime = System.currentTimeMillis();
            }
            // loadWebviewConnectCost is the time from loadWebView starting the load to the first
            // page-start callback, and it is recorded once.
            if(loadWebviewConnectCost ==0 && loadWebviewStartTime!=0){
                loadWebviewConnectCost = System.currentTimeMillis() - loadWebviewStartTime;
                TvLog.i(TAG, "onPageLoadStarted loadWebviewConnectCost : " + loadWebviewConnectCost);
            }
            firstUrl = url;
        }
    }

    @Override
    public void onPageLoadFinished(String url) {
        // Stops a pending delayed loading view, so a fast load never shows it.
        mUIHandler.removeMessages(SHOW_LOADING);
        if (sonicSession != null) {
            // Passes the finished URL to the Sonic session client.
            sonicSession.getSessionClient().pageFinish(url);
        }
        TvLog.i(TAG, "onPageLoadFinished url : " +url);

        hasLoadFinished = true;
        hideLoadingProgress();
        // Records the first load as successful once. An error before this point has already
        // cleared isFirstLoad, so its retCode is kept.
        if(isFirstLoad && !fromBackIntent &&pageLoadFinishTime ==0){
            pageLoadFinishTime = System.currentTimeMillis();
            retCode = 200;
            isFirstLoad = false;
        }
        //inject the key handling js into the loaded page
        if(mTvWebview != null){
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1){
                mWebVerKey = AppToolsProxy.getInstance().getIntegerForKey("webkeyFlag", 2);
            }

            // With mode 0 no script is injected. With any other mode, initJSInject adds the
            // key-compatibility script, versioned by the mode, to the page body after every
            // finish.
            if (mWebVerKey != 0) {
                mTvWebview.loadUrl("javascript:" + initJSInject());
            }
        }
    }

    @Override
    public void onProgressChanged(int newProgress) {
        // A progress value of 100 or more hides the loading view even if the finish callback has
        // not come yet.
        if (newProgress >= 100) {
            hideLoadingProgress();
        }
    }

    @Override
    public boolean overrideUrlLoading(String url) {
        overrideUrlLoadStartTime = System.currentTimeMillis();
        // overrideUrlLoadingCost is the time from the first page start to the first override
        // callback, and it is recorded once.
        if(isFirstLoad && overrideUrlLoadingCost ==0 && pageLoadStartTime!=0 ){
            overrideUrlLoadingCost = overrideUrlLoadStartTime -pageLoadStartTime;
            TvLog.i(TAG, "overrideUrlLoading overrideUrlLoadingCost : "+overrideUrlLoadingCost);
        }

        // Always returns false and does not stop any navigation.
        return false;
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        // A failure during the first load ends the first-load phase. Setting the finish time equal
        // to the start time makes pageLoadFinishCost 0 in the report.
        if(isFirstLoad){
            pageLoadFinishTime = pageLoadStartTime;
            retCode = errorCode;
            isFirstLoad = false;
        }

        Message msg = mUIHandler.obtainMessage();
        msg.what = SHOW_ERROR;
        // The error code travels in arg1, so the handler can show it in the error title.
        msg.arg1 = errorCode;
        mUIHandler.sendMessage(msg);
    }

    private void reportLoadFinish(){
        if(mTvWebview != null){
            // Costs are only computed when the page started, measured from pageLoadStartTime.
            // Example: a start at 5000, a finish at 5600 and step 1 at 5400 give
            // pageLoadFinishCost 600 and firstScreenLoadCost 400.
            if(pageLoadStartTime!=0){
                if(pageLoadFinishTime!=0){
                    pageLoadFinishCost = pageLoadFinishTime - pageLoadStartTime;                }
                if(firstScreenLoadTime!=0){
                    firstScreenLoadCost = firstScreenLoadTime - pageLoadStartTime;
                }
            }
            if (!TextUtils.isEmpty(mUrl)) {
                // Asks the Sonic runtime whether it recorded a success for mUrl, and reports that
                // as the cache flag.
                isFromSonicCache = SonicEngine.getInstance().getRuntime().isNotifySuccess(mUrl);
            }

            // Back-intent sessions send no report, because their page was not loaded by this
            // instance.
            if(!fromBackIntent){
                String strLoadProcess = loadProcessArray.toString();
                mH5TVAPIProxyJSInterface.onPageLoadFinish(firstUrl,retCode,launchActivityCost,initUICost,
                    loadWebviewConnectCost,overrideUrlLoadingCost,pageLoadFinishCost,firstScreenLoadCost,
                    strLoadProcess,isFromSonicCache,isWebProcessPreload);
                TvLog.i(TAG, "reportLoadFinish firstUrl : "+firstUrl+", retCode :" +retCode+", isFromSonicCache : "+isFromSonicCache+
                                ", launchActivityCost :"+launchActivityCost + ", initUICost :"+initUICost+
                                ", loadWebviewConnectCost : "+loadWebviewConnectCost+ ", overrideUrlLoadingCost :"+overrideUrlLoadingCost+
                                ", pageFinishCost : "+pageLoadFinishCost+ ", firstScreenLoadCost : "+firstScreenLoadCost+
                                ", loadProcess : "+strLoadProcess
                );
            }
        }
    }
    /**
     * Used from onDestroy when no page finished. It sends only the costs known before a finish.
     */
    private void reportLoadCancel(){
        if(!fromBackIntent){
            mH5TVAPIProxyJSInterface.onPageLoadCancle(mUrl,launchActivityCost,initUICost,
                loadWebviewConnectCost,overrideUrlLoadingCost);
            TvLog.i(TAG, "reportLoadCancel, mUrl : "+mUrl+", launchActivityCost :"+launchActivityCost +
                            ", initUICost :"+initUICost+ ", loadWebviewConnectCost :"+loadWebviewConnectCost+
                            ", overrideUrlLoadingCost : "+overrideUrlLoadingCost
            );
        }
    }
    private void hideProgressbarAndBackground(){
        // Drops a pending delayed SHOW_LOADING so it cannot reappear after this hide.
        mUIHandler.removeMessages(SHOW_LOADING);
        mUIHandler.sendEmptyMessage(HIDE_LOADING);
    }

    private void showProgressbarAndBackground(){
        mUIHandler.sendEmptyMessage(SHOW_LOADING);
    }

    private void delayShowProgressbarAndBackground(long costTime){
        // The delay is DELAY_INTERVAL minus the time already spent since onCreate, so the view
        // appears about one second after creation.
        mUIHandler.sendEmptyMessageDelayed(SHOW_LOADING, (DELAY_INTERVAL - costTime));
    }

    /**
     * 加载处理键盘事件的js
     *  if("+mWebVerKey+"==0)这个js不加载
     */
    private String initJSInject() {
        // Builds a JS snippet that appends a script tag to document.body. Its version parameter is
        // mWebVerKey.
        String downloadScript =
                "var script = document.createElement(\"script\");"
                        + "script.type = \"text/javascript\";"
                        + "script.src = \"https://cdn.example/kt/apk/js/keydown_compatible.js?v="+mWebVerKey+"\";"
                        + "document.body.appendChild(script);";
        return downloadScript;
    }


    /**
     * Callable from any thread, because the WebView call is posted to the UI thread. A null value
     * does nothing.
     */
    public void loadTvskeyJs(final String value){
        if(value != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String,Object> map = new HashMap<String,Object>();
                    map.put("tvskey", value);
                    if(mTvWebview != null){
                        // Calls the page function named by H5JsapiKey.getTvskeyValue with a JSON
                        // result, code 0, containing the tvskey. The result is wrapped in single
                        // quotes as a JS string literal.
                        mTvWebview.loadUrl("javascript:" + H5JsapiKey.getTvskeyValue()+ "('"
                                + H5Utils.getJSAPIReturnMsg(0,"getTvskeyValue success",map) +"')");
                    }
                }
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        TvLog.i(TAG, "dispatchKeyEvent action : " + event.getAction()+", keyCode : " +event.getKeyCode()+", mWebVerKey : "+mWebVerKey);

        // ESC is acted on at key-up. It steps back in WebView history when possible and otherwise
        // behaves like BACK. An ESC key-down takes the other branch.
        if (KeyEvent.KEYCODE_ESCAPE == event.getKeyCode() && action == KeyEvent.ACTION_UP) {
            if (mTvWebview != null && mTvWebview.canGoBack()) {
                TvLog.i(TAG, "dispatchKeyEvent KEYCODE_ESCAPE WebView goBack");
                mTvWebview.goBack();
            } else {
                onBackPressed();
            }
        } else {
            // When a key mode is active, D-pad keys are turned into DOM key codes and passed to
            // the page's tvOnKeyDown and tvOnKeyUp functions. Example: DPAD_LEFT key-up calls
            // tvOnKeyUp(37).
            if(mWebVerKey!=0){
                int webKeyCode = -1;
                TvLog.e(TAG, "WebView, dispatchKeyEvent: keyCode=" + keyCode + ", action=" + action);
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        webKeyCode = WEB_KEYCODE_UP;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        webKeyCode = WEB_KEYCODE_DOWN;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        webKeyCode = WEB_KEYCODE_LEFT;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        webKeyCode = WEB_KEYCODE_RIGHT;
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        // Enter and Center are forwarded only in mode 2. In mode 1 they stay -1
                        // and fall through to normal dispatch.
                        if (mWebVerKey == 2) {
                            webKeyCode = WEB_KEYCODE_ENTER;
                        }
                        break;
                    default:
                        break;
                }
                if (mTvWebview != null && webKeyCode !=-1) {
                    if (action == KeyEvent.ACTION_UP) {
                        mTvWebview.loadUrl("javascript:tvOnKeyUp(" + webKeyCode + ")");
                    } else if (action == KeyEvent.ACTION_DOWN) {
                        mTvWebview.loadUrl("javascript:tvOnKeyDown(" + webKeyCode + ")");
                    }
                    // In modes 1 and 2 a translated key is consumed here and never reaches the
                    // native view or the reset broadcast below.
                    if(mWebVerKey == 1 || mWebVerKey == 2){
                        return true;
                    }
                }
            }

            if (event.getAction() == KeyEvent.ACTION_UP) {
                sendBroadcast(new Intent(SS_RESET_ACTION));
            }

            // Keys that isNoShieldKey accepts are returned as not handled, so the activity does
            // not process them.
            if (AppToolsProxy.getInstance().isNoShieldKey(event.getKeyCode())) {
                TvLog.i(TAG, "dispatchKeyEvent isNoShieldKey ");
                ret = false;
            } else {
                ret = super.dispatchKeyEvent(event);
            }
        }
        return ret;
    }

    /**
     * BACK navigates the WebView history once the page has finished loading
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        TvLog.i(TAG, "onKeyDown keyCode : "+keyCode);
        boolean ret = true;

        // BACK steps back in page history only after a load has finished. Otherwise the default
        // handling, normally closing the activity, applies.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mTvWebview != null && mTvWebview.canGoBack() && hasLoadFinished) {
            TvLog.i(TAG, "onKeyDown WebView goBack");
            mTvWebview.goBack();
        }else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = true;
        int action = ev.getAction();
        // A touch down or up is turned into a DPAD_CENTER key-down and sent through the superclass
        // dispatch, skipping this class's key translation. Other touch actions get the default
        // handling.
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_DOWN: {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
                ret = super.dispatchKeyEvent(event);
            }
            break;

            default:
                ret = super.onTouchEvent(ev);
                break;
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        TvLog.i(TAG, "onDestroy");

        // Exactly one report is sent per destroy: a finish if any page loaded, otherwise a cancel.
        if (hasLoadFinished) {
            reportLoadFinish();
        }

        if (!hasLoadFinished) {
            reportLoadCancel();
        }

        // Destroys this activity's Sonic session after the report has read the runtime's cache
        // state.
        if (sonicSession != null) {
            TvLog.i(TAG, "sonicSession onDestroy");
            sonicSession.destroy();
            sonicSession = null;
        }

        mH5TVAPIProxyJSInterface.unBindServices();

        // The receivers are registered lazily by bridge calls, so each is unregistered only if it
        // was created.
        if (mWebRefreshBroadcastReceiver != null) {
            unregisterReceiver(mWebRefreshBroadcastReceiver);
            mWebRefreshBroadcastReceiver = null;
        }

        if (mVoiceDeviceConnectedReceiver != null) {
            unregisterReceiver(mVoiceDeviceConnectedReceiver);
            mVoiceDeviceConnectedReceiver = null;
        }
        // Hands the shared WebView back to the factory and removes it from this container, so it
        // is not left attached to a destroyed activity.
        WebviewFactory.resetWebview(this);

        mWebViewContainer.removeView(mTvWebview);

        // Drops any pending loading, error or close messages and the reload runnable, so none run
        // after destruction.
        mUIHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        TvLog.i(TAG, "onSaveInstanceState");
        // Saves only the default state. Recreation is detected in onCreate through the non-null
        // bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void finish() {
        TvLog.i(TAG, "finish");
        if (mTvWebview != null) {
            // Pauses the WebView's JavaScript timers on the UI thread. loadWebView resumes them on
            // the next start.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvWebview.pauseTimers();
                }
            });
        }

        AppToolsProxy.getInstance().removePathForOtherProcess(getBaseContext(), frameKey);

        // Returns the launch intent, with H5Utils results added, as the activity result. H5Utils
        // then clears its stored results.
        Intent intent = getIntent();
        if (intent == null) {
            TvLog.i(TAG, "finish:getIntent=null");
            intent = new Intent();
        }
        H5Utils.addIntentResult(intent);
        setResult(RESULT_OK, intent);
        H5Utils.clearIntentResult();

        // Replaces any earlier pending kill, so the 180 s countdown starts from the latest finish.
        mCloseProcessHandler.removeCallbacksAndMessages(null);
        mCloseProcessHandler.sendEmptyMessageDelayed(CLOSE_PROCESS, CLOSE_PROCESS_INTERVAL);

        inActivity = false;
        super.finish();
    }

    /**
     * Hides the error tips, reloads, and shows the loading view. The WebView, hidden by
     * SHOW_ERROR, becomes visible again after 200 ms.
     */
    public void reLoad() {
        TvLog.i(TAG, "reLoad");
        if (mTvWebview != null) {
            hideNetWorkErrorTips();
            mTvWebview.reload();
            // Removes any earlier pending runnable so repeated reloads leave one pending show.
            mUIHandler.removeCallbacks(mReloadVisibleRunnable);
            mUIHandler.postDelayed(mReloadVisibleRunnable, 200);
            showLoadingProgress();
        }
    }

    private Runnable mReloadVisibleRunnable = new Runnable() {
        @Override
        public void run() {
            if (mTvWebview != null) {
                mTvWebview.setVisibility(View.VISIBLE);
            }
        }
    };

    private void showLoadingProgress() {
        TvLog.i(TAG, "showLoadingProgress");
        if (mLoadingProgressBar != null) {
            mLoadingProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Also cancels a pending delayed SHOW_LOADING, so hiding wins over a show that has not yet
     * fired.
     */
    private void hideLoadingProgress() {
        TvLog.i(TAG, "hideLoadingProgress");
        if (mLoadingProgressBar != null) {
            mLoadingProgressBar.setVisibility(View.INVISIBLE);
        }
        mUIHandler.removeMessages(SHOW_LOADING);
    }

    /**
     * canOpenModify is false only in the no-network path. There the extra text line is also shown.
     */
    private void showNetWorkErrorTips(boolean canOpenModify) {
        if (mNetWorkErrorTips != null) {
            mNetWorkErrorTips.setVisibility(View.VISIBLE);
        }

        if (mErrorTextView != null) {
            mErrorTextView.setVisibility(View.VISIBLE);
        }

        if (!canOpenModify && mErrorExtraTextView != null) {
            mErrorExtraTextView.setVisibility(View.VISIBLE);
        }

        // Focuses the refresh button so a D-pad press on the error screen triggers reLoad.
        if (mRefreshButton != null) {
            mRefreshButton.setVisibility(View.VISIBLE);
            mRefreshButton.requestFocus();
            mRefreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reLoad();
                }
            });
        }

        if (mErrorBackground != null) {
            mErrorBackground.setVisibility(View.VISIBLE);
        }
    }

    private void hideNetWorkErrorTips() {
        TvLog.i(TAG, "hideNetWorkErrorTips");
        if (mNetWorkErrorTips != null) {
            mNetWorkErrorTips.setVisibility(View.GONE);
        }

        if (mErrorTextView != null) {
            mErrorTextView.setVisibility(View.GONE);
        }

        if (mErrorExtraTextView != null) {
            mErrorExtraTextView.setVisibility(View.GONE);
        }

        if (mRefreshButton != null) {
            mRefreshButton.setVisibility(View.GONE);
        }

        if (mErrorBackground != null) {
            mErrorBackground.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs UI changes on the thread the handler was created on. It holds the activity weakly and
     * ignores messages once the activity is gone.
     */
    private class UIHandler extends Handler {

        private WeakReference<H5BrowserActivity> mActivity = null;

        public UIHandler(H5BrowserActivity activity) {
            mActivity = new WeakReference<H5BrowserActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            H5BrowserActivity activity = mActivity.get();

            if (activity != null) {
                switch (msg.what) {
                    case SHOW_LOADING:
                        activity.showLoadingProgress();
                        break;

                    case HIDE_LOADING:
                        activity.hideLoadingProgress();
                        break;

                    case SHOW_ERROR:
                        // Inflates the error views on first use, then hides the loading view.
                        // Removing the reload runnable keeps a recent reLoad from showing the
                        // WebView again over the error.
                        initErrorView();
                        activity.hideLoadingProgress();
                        mUIHandler.removeCallbacks(mReloadVisibleRunnable);
                        mTvWebview.setVisibility(View.INVISIBLE);
                        int errorCode = msg.arg1;
                        // With a network, the title and extra tip come from StatisticUtil for the
                        // error type and code, and the title gets "(type,code)" appended, for
                        // example "title(3,-2)". Without a network the disconnected string is
                        // shown instead.
                        if (H5Utils.isNetworkAvailable(H5BrowserActivity.this)) {
                            String errTip = "";
                            int errType = StatisticUtil.getWebViewErrType(2000);
                            String[] tipData = StatisticUtil.getErrorTips(errType, errorCode);
                            String errTitle = "";
                            // With no tip data, the server error string is used as the title and
                            // there is no extra tip.
                            if (tipData != null) {
                                errTitle = tipData[0];
                                errTip = tipData[1];
                            } else {
                                errTitle = activity.serverErrorStr;
                            }
                            errTitle += "("+errType+","+errorCode+")";
                            activity.mErrorTextView.setText(errTitle);
                            if(!TextUtils.isEmpty(errTip)) {
                                activity.mErrorExtraTextView.setText(errTip);
                                activity.mErrorExtraTextView.setVisibility(View.VISIBLE);
                            } else {
                                activity.mErrorExtraTextView.setVisibility(View.GONE);
                            }
                            activity.showNetWorkErrorTips(true);
                        } else {
                            activity.mErrorTextView.setText(activity.disconnectNetworkStr);
                            activity.showNetWorkErrorTips(false);
                        }
                        break;
                    case CLOSE_PAGE:
                        // Finishes the outer activity. This message comes from the closePage and
                        // closeActivity bridge calls.
                        finish();
                        break;
                }
            }
        }
    }

    /**
     * Registered by startProjectionConnect with isNotify set. It acts only on intents addressed to
     * this app's own package.
     */
    private  class WebRefreshBroadcastReceiver extends BroadcastReceiver{
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(intent.getPackage())&&intent.getPackage().equals(context.getPackageName())) {
                String action = intent.getAction();
                TvLog.i(TAG, "WebRefreshBroadcastReceiver action");

                if (TextUtils.equals("projection_add_member", action)) {
                    if (mTvWebview != null) {
                        // Tells the page of the member update through TVAPI.denotify, with cmd 5
                        // and code 5001.
                        mTvWebview.loadUrl("javascript:TVAPI.denotify(" + getJSAPIParameter(5,1,"update member") + ")");
                    }
                }
            }
        }
    }

    /**
     * Registered by registerDenotify for cmd 6. It ignores intents not addressed to this app's
     * package.
     */
    private class VoiceDeviceConnectedReceiver extends BroadcastReceiver{
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.isEmpty(intent.getPackage())&&intent.getPackage().equals(context.getPackageName())){
                String action = intent.getAction();
                TvLog.i(TAG, "VoiceDeviceConnectedReceiver action： " + action);
                if (TextUtils.equals("com.tencent.video.voice.DEVICE_CONNECTED", action)) {
                    if (mTvWebview != null) {
                        // Code 6001 is already at least 6 × 1000, so getJSAPIParameter keeps it as
                        // is.
                        mTvWebview.loadUrl("javascript:TVAPI.denotify(" + getJSAPIParameter(TVAPI_CMD_VOICE_CONNECTED, 6001,"voice device connected") + ")");
                    }
                }
            }
        }
    }

    private String getJSAPIParameter(int cmd,int code,String msg) {
        JSONObject object = new JSONObject();
        try {
            object.putOpt("cmd", cmd);
            // A code below cmd × 1000 is treated as relative to cmd. Example: cmd 5 with code 1
            // becomes 5001, and cmd 6 with code 6001 stays 6001.
            if(code>=cmd*1000)
                object.putOpt("code", code);
            else
                object.putOpt("code", cmd*1000+code);
            object.putOpt("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON is wrapped in single quotes so it can be placed in a javascript: call as a
        // string literal.
        String para = "'" + object.toString() + "'";
        TvLog.i(TAG,"getJSAPIParameter,value:" + para);
        return para;
    }

    /**
     * Object exposed to the page as TVAPI. Its annotated methods run on the WebView's JavaScript
     * bridge thread, so UI work goes through mUIHandler or runOnUiThread.
     */
    public class H5TVAPIProxyJSInterface extends H5TVAPIClinetProxy implements H5TVAPINonCommJsInterface {

        public H5TVAPIProxyJSInterface(Activity activity) {
            super(activity);
        }

        //showToast
        @JavascriptInterface
        public String showToast(String json){

            TvLog.i(TAG, "jsapi showToast json : "+json);
            try {
                // Missing or malformed JSON only prints a stack trace. The call still returns code
                // 0.
                JSONObject jsonObject = new JSONObject(json);
                String txt = jsonObject.getString("txt");
                if(!TextUtils.isEmpty(txt)){
                    AppToolsProxy.getInstance().showToast(H5BrowserActivity.this, txt, Toast.LENGTH_SHORT);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HashMap<String,Object> map = new HashMap<String,Object>();
            return H5Utils.getJSAPIReturnMsg(0,"showToast call",map);
        }

        //hideLoading
        @JavascriptInterface
        public String hideLoading(String json){
            TvLog.i(TAG, "jsapi hideLoading json : "+json);
            hideProgressbarAndBackground();
            HashMap<String,Object> map = new HashMap<String,Object>();
            return H5Utils.getJSAPIReturnMsg(0,"hideLoading call",map);
        }

        //showLoading
        @JavascriptInterface
        public String showLoading(String json){
            TvLog.i(TAG, "jsapi showLoading json : "+json);
            showProgressbarAndBackground();
            HashMap<String,Object> map = new HashMap<String,Object>();
            return H5Utils.getJSAPIReturnMsg(0,"showLoading call",map);
        }

        //{"acctbanreopen":1} 是否被禁播后打开H5，做特殊处理
        @JavascriptInterface
        public String closePage(String json) {
            TvLog.i(TAG, "jsapi closePage json : "+json);
            if(!TextUtils.isEmpty(json)){
                try {
                    JSONObject data = new JSONObject(json);
                    // optInt returns 0 when the key is absent, so only an explicit 1 sets the
                    // reopen flag.
                    int isreopen = data.optInt("acctbanreopen");
                    if(isreopen==1)
                        H5Utils.setIsAcctBanReopen(true);
                    TvLog.i(TAG, "closePage isreopen="+isreopen);
                } catch (JSONException e) {
                    TvLog.e(TAG, "closePage E="+e.getMessage());
                }
            }
            // Marks the close in H5Utils and closes through the handler, so finish runs on the UI
            // thread.
            H5Utils.setIsClosePage(true);
            mUIHandler.sendEmptyMessage(CLOSE_PAGE);
            HashMap<String, Object> map = new HashMap<String, Object>();
            return H5Utils.getJSAPIReturnMsg(0, "closePage call", map);
        }

        @JavascriptInterface
        public String closeActivity(String json) {
            TvLog.i(TAG, "jsapi closeActivity json : " + json);
            // Closes the same way as closePage but sets no H5Utils flags.
            mUIHandler.sendEmptyMessage(CLOSE_PAGE);
            HashMap<String, Object> map = new HashMap<String, Object>();
            return H5Utils.getJSAPIReturnMsg(0, "closeActivity call", map);
        }

        @JavascriptInterface
        public String startProjectionConnect(String json) {
            TvLog.i(TAG, "jsapi startProjectionConnect json : "+json);
            HashMap<String, Object> map = new HashMap<String, Object>();
            try {
                JSONObject data = new JSONObject(json);
                // getBoolean throws when isNotify is missing. Then nothing is registered and
                // updateMember is left out of the result.
                boolean isNotify = data.getBoolean("isNotify");
                if(isNotify){
                    map.put("updateMember","1");
                    // The receiver is registered once. Later calls with isNotify true only report
                    // updateMember "1".
                    if (mWebRefreshBroadcastReceiver == null) {
                        mWebRefreshBroadcastReceiver = new WebRefreshBroadcastReceiver();
                        registerReceiver(mWebRefreshBroadcastReceiver, new IntentFilter("projection_add_member"));
                    }
                }else{
                    map.put("updateMember","0");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return H5Utils.getJSAPIReturnMsg(0, "startProjectionConnect call", map);
        }

        @JavascriptInterface
        public String registerDenotify(String json) {

            TvLog.i(TAG, "jsapi registerDenotify json : "+json);
            HashMap<String, Object> map = new HashMap<String, Object>();
            int cmd = 0;

            try {
                // Any parse error leaves cmd at 0, so no receiver is registered, yet "success" is
                // still returned.
                cmd = new JSONObject(json).optInt("cmd");
            } catch (Exception e) {
                e.printStackTrace();
            }
            switch (cmd) {
                case TVAPI_CMD_VOICE_CONNECTED:
                    if (mVoiceDeviceConnectedReceiver == null) {
                        mVoiceDeviceConnectedReceiver = new VoiceDeviceConnectedReceiver();
                        registerReceiver(mVoiceDeviceConnectedReceiver, new IntentFilter("com.tencent.video.voice.DEVICE_CONNECTED"));
                    }
                    break;
            }

            return H5Utils.getJSAPIReturnMsg(0, "success", map);
        }


        @JavascriptInterface
        public String screenCap(String json) {
            TvLog.i(TAG, "jsapi screenCap json : "+json);
            // Starts a screen capture through H5Utils and returns without waiting for a result.
            H5Utils.startScreenCap(H5BrowserActivity.this);
            HashMap<String, Object> map = new HashMap<String, Object>();
            return H5Utils.getJSAPIReturnMsg(0,"screenCap call",map);
        }

        @JavascriptInterface
        public String openProjection(String json) {
            TvLog.i(TAG, "jsapi openProjection json : "+json);
            // The broadcast names this package explicitly, so only receivers in this app get it.
            if (mContext != null) {
                Intent intent = new Intent();
                intent.setPackage(mContext.getPackageName());
                intent.setAction(H5_OPEN_PROJECTION_BRODCAST_ACTION);
                mContext.sendBroadcast(intent);
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            return H5Utils.getJSAPIReturnMsg(0,"openProjection call",map);
        }


        /**
         * Records a load step of the first page; each step is kept once.
         * @param json
         *            {"step":1,...} step 1 marks the first screen, step 3 hides the loading view
         * @return
         */
        @JavascriptInterface
        public String onLoadProcess(String json) {
            TvLog.i(TAG, "jsapi onLoadProcess json : "+json+", currentUrl : "+getCurrentUrl()+", firstUrl : "+firstUrl);
            HashMap<String,Object> map = new HashMap<String,Object>();
            // Steps from a page other than the first loaded URL are ignored. getCurrentUrl blocks
            // this bridge thread until the UI thread has read the WebView URL.
            if(!firstUrl.equals(getCurrentUrl())){
                return H5Utils.getJSAPIReturnMsg(0,"onLoadProcess call",map);
            }
            try {

                JSONObject data = new JSONObject(json);
                long currentTime = System.currentTimeMillis();
                int step = data.getInt("step");
                // A step value already recorded is dropped, so repeated reports of the same step
                // keep the first time only.
                for(int i =0;i<loadProcessArray.length() ;i++){
                    JSONObject obj = loadProcessArray.getJSONObject(i);
                    int loadStep = obj.getInt("step");
                    if(loadStep == step){
                        return H5Utils.getJSAPIReturnMsg(0,"onLoadProcess call",map);
                    }
                }
                // Stamps the entry with Ctime and appends it at position index, which then
                // advances.
                data.put("Ctime",System.currentTimeMillis());
                loadProcessArray.put(index++,data);
                // Step 1 during the first load sets firstScreenLoadTime, used for
                // firstScreenLoadCost. Step 3 hides the loading view, and other step values are
                // only recorded.
                if(step == 1 && isFirstLoad){
                    firstScreenLoadTime = currentTime;
                }else if(step == 3){
                    hideProgressbarAndBackground();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return H5Utils.getJSAPIReturnMsg(0, "onLoadProcess call", map);
        }

    }

    private String getCurrentUrl(){
        // Reads the WebView URL on the UI thread, as WebView access requires, and waits for it. If
        // the wait fails, the last value stored in currentUrl is returned.
        FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                currentUrl = mTvWebview.getUrl();
            }
        }, null);
        runOnUiThread(task);
        try {
            task.get();
        } catch (InterruptedException | ExecutionException e) {
            TvLog.e(TAG, "getCurrentUrl Exception : " + e.getMessage());
        }
        return currentUrl;
    }
    @Override
    public boolean onSearchRequested() {
        TvLog.i(TAG, "onSearchRequested");
        boolean ret = false;
        // Any Throwable from the default search request is logged, and false is returned.
        try {
            ret = super.onSearchRequested();
        } catch (Throwable e) {
            TvLog.e(TAG, e.getMessage());
        }
        return ret;
    }

    private static class CloseProcessHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // On CLOSE_PROCESS the process kills itself only if no instance has set inActivity
            // since the last finish.
            switch (msg.what) {
                case CLOSE_PROCESS:
                    TvLog.i(TAG, "CloseProcessHandler CLOSE_PROCESS : inActivity = " +inActivity);
                    if(!inActivity) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    break;
            }
        }
    }


}
