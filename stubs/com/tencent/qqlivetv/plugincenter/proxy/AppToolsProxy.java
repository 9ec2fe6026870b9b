/*
 * Stand-in for the host app's tools (not this module's code): resource look-ups by name, toasts,
 * the record of open pages, and the host settings, which it reads from the Java system properties
 * "host.<key>" (the host's part, the example, sets them), giving the caller's default when unset.
 */
package com.tencent.qqlivetv.plugincenter.proxy;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppToolsProxy {
    private static final String TAG = "AppToolsProxy";
    private static final AppToolsProxy INSTANCE = new AppToolsProxy();

    private final Map<String, String> mOpenPaths = new ConcurrentHashMap<>();

    public static AppToolsProxy getInstance() {
        return INSTANCE;
    }

    public int getIdResIDByName(Context context, String name) {
        return getResId(context, name, "id");
    }

    public int getStringResIDByName(Context context, String name) {
        return getResId(context, name, "string");
    }

    public int getColorResIDByName(Context context, String name) {
        return getResId(context, name, "color");
    }

    public int getLayoutResIDByName(Context context, String name) {
        return getResId(context, name, "layout");
    }

    private int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public void addPathForOtherProcess(Context context, String key, String tag, String path, String extra) {
        mOpenPaths.put(key, tag);
    }

    public void removePathForOtherProcess(Context context, String key) {
        if (key != null) {
            mOpenPaths.remove(key);
        }
    }

    /** The pages open in other processes, key to tag: what the host keeps. */
    public Map<String, String> getPathsForOtherProcess() {
        return mOpenPaths;
    }

    public int getIntegerForKey(String key, int defaultValue) {
        return Integer.getInteger("host." + key, defaultValue);
    }

    public int getSupportWebPermanentType() {
        return getIntegerForKey("supportWebPermanentType", 0);
    }

    public int getChannelID() {
        return getIntegerForKey("channelID", 0);
    }

    /** The keys the TV system keeps rather than the page. */
    public boolean isNoShieldKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_HOME:
                return true;
            default:
                return false;
        }
    }

    public void initHttpDNSH5(Context context) {
        TvLog.i(TAG, "initHttpDNSH5: the host's DNS is not set up by this stand-in");
    }
}
