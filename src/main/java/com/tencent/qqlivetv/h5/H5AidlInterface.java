package com.tencent.qqlivetv.h5;

/**
 * The page load figures that the module reports to the host's main process.
 */
public interface H5AidlInterface {
    void onPageLoadFinish(String url, int errorcode, long OnCreatecost, long OnResumecost, long initXWalkCost, long pageInitCost,
                          long pageFinishCost, long pageStartCost, String qrcode_imageId, boolean isXWalk, boolean preLoadProcess);

    void onPageLoadCancle(String url, long OnCreatecost, long OnResumecost, long initXWalkCost, long pageInitCost);
}
