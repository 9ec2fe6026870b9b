package com.tencent.qqlivetv.model.capability;

import android.content.Context;

/**
 * The device's capabilities (JSON values by key) as the host app stores them for the module.
 */
public class CapabilityProxy {
    public static final String PREFS_NAME = "device_capability";

    public static String getValue(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }
}
