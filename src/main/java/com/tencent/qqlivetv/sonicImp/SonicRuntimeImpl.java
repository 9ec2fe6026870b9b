package com.tencent.qqlivetv.sonicImp;

import android.app.Application;

import com.tencent.qqlivetv.sonic.SonicRuntime;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The module's runtime for the page cache: remembers, by url, whether the url's last session
 * served its page, which the page's load report tells the host.
 */
public class SonicRuntimeImpl extends SonicRuntime {
    private final Map<String, Boolean> mNotifySuccess = new ConcurrentHashMap<>();

    public SonicRuntimeImpl(Application application) {
        super(application);
    }

    @Override
    public void notifySuccess(String url, boolean success) {
        mNotifySuccess.put(url, success);
    }

    @Override
    public boolean isNotifySuccess(String url) {
        return Boolean.TRUE.equals(mNotifySuccess.get(url));
    }
}
