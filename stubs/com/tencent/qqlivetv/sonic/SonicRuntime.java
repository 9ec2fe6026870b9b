/*
 * Part of a small working replacement (not this module's code) of the page-cache library that
 * the module uses to load pages fast: what the library asks of the app that runs it.
 */
package com.tencent.qqlivetv.sonic;

import android.content.Context;

public abstract class SonicRuntime {
    protected final Context context;

    public SonicRuntime(Context context) {
        this.context = context;
    }

    /** Told when a session for the url starts (false) and when it served the url's page (true). */
    public abstract void notifySuccess(String url, boolean success);

    /** Whether the url's last session served its page. */
    public abstract boolean isNotifySuccess(String url);
}
