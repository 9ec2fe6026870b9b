/*
 * Bridge for page JavaScript: most JS API calls are forwarded over the bound AIDL service
 * IH5TVAPIService, and the service's string reply is returned to the page. bindServices binds
 * through the given activity, and until onServiceConnected stores the stub in mService, the
 * forwarding methods return an empty string without calling anything. Some calls add local side
 * effects through H5Utils, such as flagging a login or payment change, storing play tips or
 * finishing the activity. A disconnect clears mService and binds again at once. The two page-load
 * methods report timing to the same service.
 */
package com.tencent.qqlivetv.h5;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.tencent.qqlivetv.plugincenter.aidl.h5.IH5TVAPIService;
import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class H5TVAPIClinetProxy implements H5TVPAICommJsInterface, H5AidlInterface {
    private static final String TAG = "H5TVAPIClinetProxy";

    /**
     * Remote stub. It is null before connection and after a disconnect. It is written by the
     * connection callbacks and read by the JavascriptInterface methods, which WebView runs on its
     * own thread, not the UI thread.
     */
    private IH5TVAPIService mService;
    private Activity mActivity;
    /**
     * Optional listener. Only connect and disconnect events that happen after it is set reach it.
     */
    private H5ServiceConnectedCallback mServiceConnectedCallback;
    /**
     * A single connection object is reused so that unBindServices releases the same binding that
     * bindServices created.
     */
    private MyServiceConnection connection;

    /**
     * Only the activity is stored here; no binding happens until bindServices is called.
     */
    public H5TVAPIClinetProxy(Activity context) {
        mActivity = context;
        connection = new MyServiceConnection();
    }

    public void setH5ServiceConnectedCallback(H5ServiceConnectedCallback serviceConnectedCallback) {
        mServiceConnectedCallback = serviceConnectedCallback;
    }

    /**
     * The implicit action is limited to the app's own package by setPackage. BIND_AUTO_CREATE
     * creates the service if it is not running. Nothing happens when the activity is null.
     */
    public void bindServices() {
        if (mActivity != null) {
            Intent service = new Intent("com.lanvenex.video.H5TVAPI.start_service");
            service.setPackage(AppSettingProxy.getInstance().getPackageName());
            mActivity.bindService(service, connection, Activity.BIND_AUTO_CREATE);
        }
    }

    /**
     * Expects an earlier bindServices with this connection; Android throws
     * IllegalArgumentException when asked to unbind a connection it does not hold.
     */
    public void unBindServices() {
        if (mActivity != null) {
            mActivity.unbindService(connection);
        }
    }

    @Override
    @JavascriptInterface
    public String log(String data) {
        // Empty input gets an empty string rather than the usual JSON reply.
        if (TextUtils.isEmpty(data)) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            // getString throws when msg is absent; that case is only logged, and the success reply
            // below is still returned.
            String msg = jsonObject.getString("msg");

            if (!TextUtils.isEmpty(msg)) {
                TvLog.i(TAG, msg);
            }
        } catch (JSONException e) {
            TvLog.e(TAG, "log JSONException : " + e.getMessage());
        }

        HashMap<String, Object> map = new HashMap<>();
        // Past the empty check, the reply is status 0 with an empty map whether or not parsing
        // worked.
        return H5Utils.getJSAPIReturnMsg(0, "log success", map);
    }

    @Override
    @JavascriptInterface
    public String getUserInfo(String data) {
        TvLog.i(TAG, "jsapi getUserInfo ");
        String userInfo = "";

        // Same pattern as the plain forwarders below: with no bound service, or on
        // RemoteException, the page receives an empty string.
        if (mService != null) {
            try {
                userInfo = mService.getUserInfo(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "getUserInfo RemoteException : " + e.getMessage());
            }
        }

        return userInfo;
    }

    @Override
    @JavascriptInterface
    public String getQUA(String data) {
        TvLog.i(TAG, "jsapi getQUA ");
        String qua = "";

        if (mService != null) {
            try {
                qua = mService.getQUA(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "getQUA RemoteException : " + e.getMessage());
            }
        }

        return qua;
    }

    @Override
    @JavascriptInterface
    public String getAppInfo(String data) {
        TvLog.i(TAG, "jsapi getAppInfo ");
        String appInfo = "";

        if (mService != null) {
            try {
                appInfo = mService.getAppInfo(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "getAppInfo RemoteException : " + e.getMessage());
            }
        }

        return appInfo;
    }

    @Override
    @JavascriptInterface
    public String getWebkeyFlag(String data) {
        TvLog.i(TAG, "jsapi getWebkeyFlag ");
        String flag = "";

        if (mService != null) {
            try {
                flag = mService.getWebkeyFlag(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "getWebkeyFlag RemoteException : " + e.getMessage());
            }
        }

        return flag;
    }

    @Override
    @JavascriptInterface
    public String onlogin(String data) {
        TvLog.i(TAG, "jsapi onlogin ");
        String logInfo = "";
        // Stays -1 when data is not JSON or lacks loginMode, so a parse failure never closes the
        // page.
        int mode = -1;

        try {
            JSONObject jsonObject = new JSONObject(data);
            mode = jsonObject.getInt("loginMode");
        } catch (JSONException e) {
            TvLog.e(TAG, "onlogin JSONException : " + e.getMessage());
        }

        if (mService != null) {
            try {
                logInfo = mService.onlogin(data);
                // The login-changed flag is set only when the remote call returns without
                // throwing.
                H5Utils.setIsLoginStateChaged(true);
                //login模式为0的时候需要关掉页面
                if (mode == 0) {
                    H5Utils.finish(mActivity);
                }
            } catch (RemoteException e) {
                TvLog.e(TAG, "onlogin RemoteException : " + e.getMessage());
            }
        }

        return logInfo;
    }

    @Override
    @JavascriptInterface
    public String startLiveDetail(String data) {
        TvLog.i(TAG, "jsapi startLiveDetail ");
        String liveDetailInfo = "";

        if (mService != null) {
            try {
                liveDetailInfo = mService.startLiveDetail(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "startLiveDetail RemoteException : " + e.getMessage());
            }
        }

        return liveDetailInfo;
    }

    @Override
    @JavascriptInterface
    public String startPlayer(String data) {
        TvLog.i(TAG, "jsapi startPlayer ");
        String info = "";

        if (mService != null) {
            try {
                info = mService.startPlayer(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "startPlayer RemoteException : " + e.getMessage());
            }
        }
        return info;
    }

    @Override
    @JavascriptInterface
    public String startDetail(String data) {
        TvLog.i(TAG, "jsapi startDetail ");
        String info = "";

        if (mService != null) {
            try {
                info = mService.startDetail(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "startDetail RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String startBind(String data) {
        TvLog.i(TAG, "jsapi startBind ");
        String info = "";

        if (mService != null) {
            try {
                info = mService.startBind(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "startBind RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String notifySyncFollowList(String data) {
        TvLog.i(TAG, "jsapi notifySyncFollowList");
        String info = "";
        if (mService != null) {
            try {
                info = mService.notifySyncFollowList(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "notifySyncFollowList RemoteException : " + e.getMessage());
            }
        }
        return info;
    }

    @Override
    @JavascriptInterface
    public String startSportsMatchActivity(String data) {
        TvLog.i(TAG, "jsapi startSportsMatchActivity");
        String info = "";
        if (mService != null) {
            try {
                info = mService.startSportsMatchActivity(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "startSportsMatchActivity RemoteException : " + e.getMessage());
            }
        }
        return info;
    }

    @Override
    @JavascriptInterface
    public String setInfo(String data) {
        TvLog.i(TAG, "jsapi setInfo");
        String info = "";

        if (mService != null) {
            try {
                // The remote setInfo runs first, and the key is then read from the same JSON. If
                // the remote call throws, the pay and login handling below is skipped.
                info = mService.setInfo(data);

                JSONObject jsonObject = new JSONObject(data);
                String key = jsonObject.getString("key");

                if ("pay".equals(key)) {
                    // For key "pay", onPay sends the same data to the service again as a separate
                    // pay call and records the pay flag and tips. Its reply is discarded, and info
                    // keeps the setInfo reply.
                    onPay(data);
                }

                if ("login".equals(key)) {
                    H5Utils.setIsLoginStateChaged(true);
                }

            } catch (RemoteException e) {
                TvLog.e(TAG, "setInfo RemoteException : " + e.getMessage());
            } catch (JSONException e) {
                TvLog.e(TAG, "setInfo JSONException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String onPay(String data) {
        TvLog.i(TAG, "jsapi onPay");
        String info = "";

        if (mService != null) {
            try {
                info = mService.onPay(data);
                // The pay flag is set as soon as the remote call succeeds, even when the tips
                // field turns out to be missing.
                H5Utils.setIsPay(true);

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // tips is optional. A missing field ends in the JSONException branch, which
                    // only logs it.
                    String tips = jsonObject.getString("tips");
                    if (!TextUtils.isEmpty(tips)) {
                        H5Utils.setPlayTips(tips);
                    }
                } catch (JSONException e) {
                    TvLog.e(TAG, "onPay JSONException : " + e.getMessage());
                }
            } catch (RemoteException e) {
                TvLog.e(TAG, "onPay RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String tryPlay(String data) {
        TvLog.i(TAG, "jsapi tryPlay");
        String info = "";

        if (mService != null) {
            try {
                info = mService.tryPlay(data);
                // Both the preview flag and the finish run only when the remote tryPlay did not
                // throw.
                H5Utils.setIsCanPlayPreview(true);
                H5Utils.finish(mActivity);
            } catch (RemoteException e) {
                TvLog.e(TAG, "tryPlay RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String play(String data) {
        TvLog.i(TAG, "jsapi Play");
        String info = "";

        if (mService != null) {
            try {
                info = mService.play(data);
                // Same pay flag and tips handling as onPay, but play then closes the page. A
                // failure to parse tips does not prevent the finish.
                H5Utils.setIsPay(true);

                try {
                    JSONObject jsonObject = new JSONObject(data);
                    String tips = jsonObject.getString("tips");
                    if (!TextUtils.isEmpty(tips)) {
                        H5Utils.setPlayTips(tips);
                    }
                } catch (JSONException e) {
                    TvLog.e(TAG, "play JSONException : " + e.getMessage());
                }

                H5Utils.finish(mActivity);
            } catch (RemoteException e) {
                TvLog.e(TAG, "play RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String h5PageReport(String reportJson) {
        // Logs the whole report string, while most forwarders log only the API name.
        TvLog.i(TAG, "jsapi h5PageReport reportJson : " + reportJson);
        String info = "";

        if (mService != null) {
            try {
                info = mService.h5PageReport(reportJson);
            } catch (RemoteException e) {
                TvLog.e(TAG, "h5PageReport RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String writePayInfo(String data) {
        String info = "";

        if (mService != null) {
            try {
                info = mService.writePayInfo(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "writePayInfo RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String jumpAppPage(String data) {
        String info = "";

        if (mService != null) {
            try {
                info = mService.jumpAppPage(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "jumpAppPage RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String startPay(String data) {
        String info = "";

        if (mService != null) {
            try {
                info = mService.startPay(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "startPay RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String open(String data) {
        TvLog.i(TAG, "jsapi open");
        String info = "";

        if (mService != null) {
            try {
                info = mService.open(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "open RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String getInfo(String data) {
        TvLog.i(TAG, "jsapi getInfo");
        String info = "";

        if (mService != null) {
            try {
                info = mService.getInfo(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "getInfo RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String uploadLog(String data) {
        TvLog.i(TAG, "jsapi uploadLog");
        String info = "";

        if (mService != null) {
            try {
                info = mService.uploadLog(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "uploadLog RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String getDeviceInfo(String data) {
        TvLog.i(TAG, "jsapi getDeviceInfo");
        String info = "";

        if (mService != null) {
            try {
                info = mService.getDeviceInfo(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "getDeviceInfo RemoteException : " + e.getMessage());
            }
        }

        return info;
    }

    @Override
    @JavascriptInterface
    public String getTvskey(String data) {
        TvLog.i(TAG, "jsapi getTvskey json : " + data);
        // Stays -1 when no service is bound. It becomes 0 once a service is bound, even if the
        // remote call then throws.
        int status = -1;
        HashMap<String, Object> map = new HashMap<>();

        try {
            JSONObject jsonObject = new JSONObject(data);
            // The cb value is stored through H5JsapiKey before the remote call, and a parse
            // failure does not stop that call.
            String value = jsonObject.getString("cb");
            TvLog.i(TAG, "jsapi getTvskey value : " + value);
            H5JsapiKey.setTvskeyValue(value);
        } catch (JSONException e) {
            TvLog.e(TAG, "getTvskey JSONException : " + e.getMessage());
        }

        String info = "";
        if (mService != null) {
            status = 0;
            try {
                info = mService.getTvskey(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "getTvskey RemoteException : " + e.getMessage());
            }
        }

        TvLog.i(TAG, "jsapi getTvskey skey empty : " + TextUtils.isEmpty(info));
        // A browser activity also loads the key into the page, even when it is empty. Other
        // activities get it only through the reply map.
        if (mActivity instanceof H5BrowserActivity) {
            ((H5BrowserActivity) mActivity).loadTvskeyJs(info);
        }
        map.put("tvksey", info);

        // For example, with no bound service the reply carries status -1 and an empty tvksey
        // entry. With a bound service it carries status 0 and whatever string the service
        // returned.
        return H5Utils.getJSAPIReturnMsg(status, "getTvskey call", map);
    }

    @Override
    @JavascriptInterface
    public String logout(String data) {
        TvLog.i(TAG, "jsapi logout");
        // The remote logout is posted to the UI thread, so this method returns status 0 with
        // "logout call" before the logout runs, and any failure there is only logged. mService is
        // checked when the runnable runs, not when it is posted. Nothing is posted unless the
        // activity is an H5BrowserActivity.
        if (mActivity != null && (mActivity instanceof H5BrowserActivity)) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (mService != null) {
                        try {
                            mService.logout(data);
                        } catch (RemoteException e) {
                            TvLog.e(TAG, "logout RemoteException : " + e.getMessage());
                        }
                    }
                }
            });
        }
        HashMap<String, Object> map = new HashMap<>();
        return H5Utils.getJSAPIReturnMsg(0, "logout call", map);
    }

    @Override
    @JavascriptInterface
    public String getJsApiInfo(String data) {
        TvLog.i(TAG, "jsapi getJsapiInfo : " + data);
        // Answered locally by H5Utils, so it works without a bound service.
        return H5Utils.getJsApiInfo(data);
    }

    @Override
    @JavascriptInterface
    public String getMsgInfo(String data) {
        TvLog.i(TAG, "jsapi getMsgInfo : " + data);
        String info = "";
        if (mService != null) {
            try {
                info = mService.getMsgInfo(data);
            } catch (RemoteException e) {
                TvLog.e(TAG, "getMsgInfo RemoteException : " + e.getMessage());
            }
        }
        return info;
    }

    /**
     * Sends the load costs, the load process string and the two origin flags to the service. It
     * catches any Throwable, not just RemoteException.
     */
    @Override
    public void onPageLoadFinish(String url, int errorcode, long launchActivityCost, long initUICost, long loadWebviewConnectCost, long overrideUrlLoadingCost,
                                 long pageFinishCost, long firstScreenLoadCost, String loadProcess, boolean isFromSonicCache, boolean isWebProcessPreload) {
        TvLog.i(TAG, "aidl onPageLoadFinish");
        if (null != mService) {
            try {
                mService.onPageLoadFinish(url, errorcode, launchActivityCost, initUICost, loadWebviewConnectCost, overrideUrlLoadingCost, pageFinishCost, firstScreenLoadCost, loadProcess, isFromSonicCache, isWebProcessPreload);
            } catch (Throwable e) {
                TvLog.e(TAG, "onPageLoadFinish RemoteException : " + e.getMessage());
            }
        }
    }

    /**
     * Forwards the URL and four cost values. When no service is bound, the report is dropped
     * without logging an error.
     */
    @Override
    public void onPageLoadCancle(String url, long launchActivityCost, long initUICost, long loadWebviewConnectCost, long overrideUrlLoadingCost) {
        TvLog.i(TAG, "aidl onPageLoadCancle");

        if (null != mService) {
            try {
                mService.onPageLoadCancle(url, launchActivityCost, initUICost, loadWebviewConnectCost, overrideUrlLoadingCost);
            } catch (RemoteException e) {
                TvLog.e(TAG, "onPageLoadCancle RemoteException : " + e.getMessage());
            }
        }
    }

    /**
     * An inner, non-static class, so its callbacks write the enclosing proxy's mService and read
     * its listener.
     */
    class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns the local object for an in-process binder and a proxy otherwise.
            mService = IH5TVAPIService.Stub.asInterface(service);

            if (mServiceConnectedCallback != null) {
                // The listener is told only after mService is set, so it can call the forwarders
                // at once.
                mServiceConnectedCallback.connected();
            }

            TvLog.i(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared first so that forwarders return empty strings while the service is gone.
            mService = null;

            if (mServiceConnectedCallback != null) {
                mServiceConnectedCallback.disConnected();
            }

            TvLog.i(TAG, "onServiceDisconnected");
            // Binds again at once with the same connection. This does nothing if the activity is
            // null.
            bindServices();
        }
    }
}
