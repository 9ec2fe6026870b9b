/*
 * Android service that, when started, pushes back the browser activity's pending process-close
 * message, can start a Sonic preload session for a URL passed in the intent, and can warm up a
 * WebView. One static preload session is shared through a public field, and each start with a
 * non-empty URL destroys the old session before creating the next. The Sonic engine is created
 * lazily, on the first start that needs it. Whether Android restarts the service after killing it
 * depends on the web-permanent type that the app tools proxy reports.
 */
package com.tencent.qqlivetv.h5;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tencent.qqlivetv.plugincenter.proxy.AppToolsProxy;
import com.tencent.qqlivetv.plugincenter.proxy.TvLog;
import com.tencent.qqlivetv.sonic.SonicConfig;
import com.tencent.qqlivetv.sonic.SonicEngine;
import com.tencent.qqlivetv.sonic.SonicSession;
import com.tencent.qqlivetv.sonic.SonicSessionConfig;
import com.tencent.qqlivetv.sonicImp.SonicRuntimeImpl;

public class H5PreloadService extends Service {
    private static String TAG = "H5PreloadService";
    /**
     * Holds at most one preloaded session, and it outlives individual start commands; public and
     * static so code outside the service can read it.
     */
    public static SonicSession preloadSonicSession = null;

    @Override
    public void onCreate() {
        TvLog.i(TAG, "onCreate");
        super.onCreate();

        // Android calls onCreate once per service instance, before any onStartCommand.
        AppToolsProxy.getInstance().initHttpDNSH5(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int supportWebPermanent = AppToolsProxy.getInstance().getSupportWebPermanentType();
        TvLog.i(TAG, " onStartCommand  supportWebPermanent " + supportWebPermanent);
        // All pending messages are cleared first, so each start moves the close deadline back by
        // the full interval instead of queuing a second close.
        H5BrowserActivity.mCloseProcessHandler.removeCallbacksAndMessages(null);
        H5BrowserActivity.mCloseProcessHandler.sendEmptyMessageDelayed(H5BrowserActivity.CLOSE_PROCESS,
                H5BrowserActivity.CLOSE_PROCESS_INTERVAL);
        if (intent != null) {
            String preloadUrl = intent.getStringExtra("preloadUrl");
            TvLog.i(TAG, "onStartCommand preloadUrl : " + preloadUrl);
            if (!TextUtils.isEmpty(preloadUrl)) {
                // The previous preload is destroyed so that a new URL replaces it and two sessions
                // are never kept at once.
                if (preloadSonicSession != null) {
                    TvLog.i(TAG, "sonicSession onDestroy");
                    preloadSonicSession.destroy();
                    preloadSonicSession = null;
                }
                // The engine is built only when getInstance is not yet allowed. If creation
                // throws, the exception is only logged, and the getInstance call below still runs.
                if (!SonicEngine.isGetInstanceAllowed()) {
                    TvLog.i(TAG, "SonicEngine createInstance");
                    try {
                        SonicEngine.createInstance(new SonicRuntimeImpl(getApplication()), new SonicConfig.Builder().build());
                    } catch (Exception e) {
                        TvLog.e(TAG, "SonicEngine createInstance exception: " + e.getMessage());
                    }
                }
                // The preload flag marks this session as a preload; it is stored in the static
                // field for later readers.
                preloadSonicSession = SonicEngine.getInstance().createSession(preloadUrl, new SonicSessionConfig.Builder()
                        .setPreload(true)
                        .build());
            }
        }

        // Types 1 and 2 return START_STICKY and types 3 and 4 return START_NOT_STICKY. Types 1 and
        // 3 also preload a WebView. Any other value falls through to not sticky with no preload,
        // so an unknown type of 7 behaves like 4.
        switch (supportWebPermanent) {
            case 1:
                WebviewFactory.preLoadWebview(this.getApplicationContext(), false);
                return Service.START_STICKY;

            case 2:
                return Service.START_STICKY;

            case 3:
                WebviewFactory.preLoadWebview(this.getApplicationContext(), false);
                return Service.START_NOT_STICKY;

            case 4:
                return Service.START_NOT_STICKY;
        }

        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        TvLog.i(TAG, "onBind");
        // Returning null refuses binding, so the service is only usable in started mode.
        return null;
    }
}
