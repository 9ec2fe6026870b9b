/*
 * Stand-in for the host app's main-process H5 API service (not this module's code), bound with
 * action com.lanvenex.video.H5TVAPI.start_service. It answers each call plainly: nobody is logged
 * in, the skey is empty, nothing is paid, setInfo keeps a value that getInfo gives back; it keeps
 * every call and the load reports it receives so that a run can show them.
 */
package com.tencent.qqlivetv.plugincenter.host;

import com.tencent.qqlivetv.plugincenter.aidl.h5.IH5TVAPIService;
import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostH5TVAPIService extends IH5TVAPIService.Stub {
    public static final String ACTION = "com.lanvenex.video.H5TVAPI.start_service";

    /** Each call as "name data", and each load report as "onPageLoadFinish ..." / "onPageLoadCancle ...". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> mInfo = new ConcurrentHashMap<>();

    private String answer(String call, String data, String key, Object value) {
        received.add(call + " " + data);
        JSONObject result = new JSONObject();
        try {
            JSONObject body = new JSONObject();
            if (key != null) {
                body.put(key, value);
            }
            result.put("code", 0).put("msg", call + " ok").put("data", body);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result.toString();
    }

    private String unpaid(String call, String data) {
        return answer(call, data, "isPay", false);
    }

    private String plain(String call, String data) {
        return answer(call, data, null, null);
    }

    @Override
    public String getUserInfo(String data) {
        return answer("getUserInfo", data, "isLogin", false);
    }

    @Override
    public String getQUA(String data) {
        return answer("getQUA", data, "qua", System.getProperty("host.qua", ""));
    }

    @Override
    public String getAppInfo(String data) {
        return answer("getAppInfo", data, "packageName", AppSettingProxy.getInstance().getPackageName());
    }

    @Override
    public String getWebkeyFlag(String data) {
        return answer("getWebkeyFlag", data, "webkeyFlag", Integer.getInteger("host.webkeyFlag", 2));
    }

    @Override
    public String onlogin(String data) {
        return answer("onlogin", data, "isLogin", false);
    }

    @Override
    public String startLiveDetail(String data) {
        return plain("startLiveDetail", data);
    }

    @Override
    public String startPlayer(String data) {
        return plain("startPlayer", data);
    }

    @Override
    public String startDetail(String data) {
        return plain("startDetail", data);
    }

    @Override
    public String startBind(String data) {
        return plain("startBind", data);
    }

    @Override
    public String notifySyncFollowList(String data) {
        return plain("notifySyncFollowList", data);
    }

    @Override
    public String startSportsMatchActivity(String data) {
        return plain("startSportsMatchActivity", data);
    }

    @Override
    public String onPay(String data) {
        return unpaid("onPay", data);
    }

    @Override
    public String tryPlay(String data) {
        return unpaid("tryPlay", data);
    }

    @Override
    public String play(String data) {
        return unpaid("play", data);
    }

    @Override
    public String h5PageReport(String data) {
        return plain("h5PageReport", data);
    }

    @Override
    public String writePayInfo(String data) {
        return unpaid("writePayInfo", data);
    }

    @Override
    public String jumpAppPage(String data) {
        return plain("jumpAppPage", data);
    }

    @Override
    public String startPay(String data) {
        return unpaid("startPay", data);
    }

    @Override
    public String open(String data) {
        return plain("open", data);
    }

    @Override
    public String uploadLog(String data) {
        return plain("uploadLog", data);
    }

    @Override
    public String getDeviceInfo(String data) {
        return answer("getDeviceInfo", data, "model", android.os.Build.MODEL);
    }

    @Override
    public String logout(String data) {
        return plain("logout", data);
    }

    @Override
    public String getMsgInfo(String data) {
        return answer("getMsgInfo", data, "count", 0);
    }

    @Override
    public String getTvskey(String data) {
        received.add("getTvskey " + data);
        return "";
    }

    @Override
    public String setInfo(String data) {
        JSONObject json = parse(data);
        mInfo.put(json.optString("key"), json.optString("value"));
        return plain("setInfo", data);
    }

    @Override
    public String getInfo(String data) {
        String key = parse(data).optString("key");
        return answer("getInfo", data, key, mInfo.containsKey(key) ? mInfo.get(key) : JSONObject.NULL);
    }

    @Override
    public void onPageLoadFinish(String url, int errorcode, long launchActivityCost, long initUICost, long loadWebviewConnectCost,
                                 long overrideUrlLoadingCost, long pageFinishCost, long firstScreenLoadCost, String loadProcess,
                                 boolean isFromSonicCache, boolean isWebProcessPreload) {
        received.add("onPageLoadFinish url=" + url + " errorcode=" + errorcode + " process=" + loadProcess
                + " isFromSonicCache=" + isFromSonicCache + " preLoadProcess=" + isWebProcessPreload);
    }

    @Override
    public void onPageLoadCancle(String url, long launchActivityCost, long initUICost, long loadWebviewConnectCost, long overrideUrlLoadingCost) {
        received.add("onPageLoadCancle url=" + url);
    }

    private static JSONObject parse(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }
}
