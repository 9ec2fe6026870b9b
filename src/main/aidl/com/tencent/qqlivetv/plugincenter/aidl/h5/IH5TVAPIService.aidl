package com.tencent.qqlivetv.plugincenter.aidl.h5;

// The H5 page JS API that the host app answers in its main process.
interface IH5TVAPIService {
    String getUserInfo(String data);
    String getQUA(String data);
    String getAppInfo(String data);
    String getWebkeyFlag(String data);
    String onlogin(String data);
    String startLiveDetail(String data);
    String startPlayer(String data);
    String startDetail(String data);
    String startBind(String data);
    String notifySyncFollowList(String data);
    String startSportsMatchActivity(String data);
    String setInfo(String data);
    String onPay(String data);
    String tryPlay(String data);
    String play(String data);
    String h5PageReport(String data);
    String writePayInfo(String data);
    String jumpAppPage(String data);
    String startPay(String data);
    String open(String data);
    String getInfo(String data);
    String uploadLog(String data);
    String getDeviceInfo(String data);
    String getTvskey(String data);
    String logout(String data);
    String getMsgInfo(String data);
    void onPageLoadFinish(String url, int errorcode, long launchActivityCost, long initUICost, long loadWebviewConnectCost,
            long overrideUrlLoadingCost, long pageFinishCost, long firstScreenLoadCost, String loadProcess, boolean isFromSonicCache,
            boolean isWebProcessPreload);
    void onPageLoadCancle(String url, long launchActivityCost, long initUICost, long loadWebviewConnectCost, long overrideUrlLoadingCost);
}
