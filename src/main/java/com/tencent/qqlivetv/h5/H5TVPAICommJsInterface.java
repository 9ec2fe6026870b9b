/*
 * Contract for the common JavaScript API. H5TVAPIClinetProxy implements it and sends most of these
 * calls to a bound service. Each method takes the page's data string, usually JSON, and returns a
 * string reply. For most calls the proxy returns an empty string when the service cannot be
 * reached.
 */
package com.tencent.qqlivetv.h5;

public interface H5TVPAICommJsInterface {
    String getUserInfo(String data);

    String getQUA(String data);

    String getAppInfo(String data);

    String getWebkeyFlag(String data);

    String log(String data);

    String onlogin(String data);

    String startLiveDetail(String data);

    String startPlayer(String data);

    String startDetail(String data);

    String startBind(String data);

    String jumpAppPage(String data);

    String notifySyncFollowList(String data);

    String startSportsMatchActivity(String data);

    String setInfo(String data);

    String writePayInfo(String data);

    String startPay(String data);

    String open(String data);

    String getInfo(String data);

    String uploadLog(String data);

    String getDeviceInfo(String data);

    String getTvskey(String data);

    String logout(String data);

    String getJsApiInfo(String data);

    String getMsgInfo(String data);

    String onPay(String data);

    String tryPlay(String data);

    String play(String data);

    String h5PageReport(String data);
}
