package com.tencent.qqlivetv.h5;

/**
 * The page load figures that the module reports to the host's main process.
 */
public interface H5AidlInterface {
    void onPageLoadFinish(String url, int errorcode, long launchActivityCost, long initUICost, long loadWebviewConnectCost, long overrideUrlLoadingCost,
                          long pageFinishCost, long firstScreenLoadCost, String loadProcess, boolean isFromSonicCache, boolean isWebProcessPreload);

    void onPageLoadCancle(String url, long launchActivityCost, long initUICost, long loadWebviewConnectCost, long overrideUrlLoadingCost);
}
