/*
 * Stand-in for the host app's settings (not this module's code), read from the Java system
 * properties "host.commonCookie" and "host.packageName" that the host's part sets.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

public class AppSettingProxy {
    private static final AppSettingProxy INSTANCE = new AppSettingProxy();

    public static AppSettingProxy getInstance() {
        return INSTANCE;
    }

    /** The host's login cookie. */
    public String getCommonCookieInSubProcess() {
        return System.getProperty("host.commonCookie", "");
    }

    /** The host app that serves the H5 API service; by default the app the module runs in. */
    public String getPackageName() {
        return System.getProperty("host.packageName", "com.tencent.qqlivetv.h5");
    }
}
