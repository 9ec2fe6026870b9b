package com.tencent.qqlivetv.h5;

/**
 * Told when the host's main-process H5 API service is connected or lost.
 */
public interface H5ServiceConnectedCallback {
    void connected();

    void disConnected();
}
