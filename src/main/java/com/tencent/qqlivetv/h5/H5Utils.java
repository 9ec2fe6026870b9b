/*
 * Helpers shared by the page's JS API and its screen. They build the JSON envelope of every TVAPI
 * answer, check the network, and keep static result flags that page calls raise and that
 * addIntentResult copies onto the result intent. The flags are static, so they outlive an activity
 * and reach the next page's result unless clearIntentResult resets them. finish and startScreenCap
 * hand their work to the UI thread, so they can be called from the JavaScript bridge's thread.
 * getJsApiInfo builds the list of callable names by reflection over the two JS interface types.
 */
package com.tencent.qqlivetv.h5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class H5Utils {
    private static final String TAG = "H5Utils";

    /**
     * The flags start as false and playTips as empty, and clearIntentResult restores exactly these
     * values.
     */
    private static boolean isPay = false;
    private static String playTips = "";
    private static boolean isLoginStateChaged = false;
    private static boolean isCanPlayPreview = false;
    private static boolean isVipDefPay = false;
    private static boolean isAcctBanReopen = false;
    private static boolean isClosePage = false;

    /**
     * The JSON text each TVAPI call answers the page with: {"code":..,"msg":..,"data":{..}}
     */
    public static String getJSAPIReturnMsg(int code, String msg, HashMap<String, Object> data) {
        // A null map becomes an empty object, so data is always present. For example, code 0 with
        // msg ok gives {"code":0,"msg":"ok","data":{}}.
        JSONObject object = new JSONObject();
        try {
            object.put("code", code);
            object.put("msg", msg);
            object.put("data", data == null ? new JSONObject() : new JSONObject(data));
        } catch (Exception e) {
            TvLog.e(TAG, "getJSAPIReturnMsg Exception : " + e.getMessage());
        }
        return object.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, and a network that is not connected
        // all give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void setIsPay(boolean pay) {
        isPay = pay;
    }

    public static void setPlayTips(String tips) {
        playTips = tips;
    }

    public static void setIsLoginStateChaged(boolean changed) {
        isLoginStateChaged = changed;
    }

    public static void setIsCanPlayPreview(boolean canPlayPreview) {
        isCanPlayPreview = canPlayPreview;
    }

    public static void setIsVipDefPay(boolean vipDefPay) {
        isVipDefPay = vipDefPay;
    }

    public static void setIsAcctBanReopen(boolean acctBanReopen) {
        isAcctBanReopen = acctBanReopen;
    }

    public static void setIsClosePage(boolean closePage) {
        isClosePage = closePage;
    }

    /** Puts the page's results on the intent returned to the page's caller. */
    public static void addIntentResult(Intent intent) {
        // The extra keys are spelled exactly as the field names, including isLoginStateChaged, so
        // readers of the result must use the same keys.
        intent.putExtra("isPay", isPay);
        intent.putExtra("playTips", playTips);
        intent.putExtra("isLoginStateChaged", isLoginStateChaged);
        intent.putExtra("isCanPlayPreview", isCanPlayPreview);
        intent.putExtra("isVipDefPay", isVipDefPay);
        intent.putExtra("isAcctBanReopen", isAcctBanReopen);
        intent.putExtra("isClosePage", isClosePage);
    }

    public static void clearIntentResult() {
        isPay = false;
        playTips = "";
        isLoginStateChaged = false;
        isCanPlayPreview = false;
        isVipDefPay = false;
        isAcctBanReopen = false;
        isClosePage = false;
    }

    /** Closes the page on the UI thread; JS calls arrive on another one. */
    public static void finish(final Activity activity) {
        if (activity != null) {
            // runOnUiThread runs at once when called on the UI thread and otherwise posts the
            // work.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    /** Saves what the page's window shows as a PNG in the app's own files. */
    public static void startScreenCap(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.getWindow().getDecorView();
                // Before layout the decor view has zero size, and createBitmap rejects a zero
                // width or height, so the capture is skipped with a log line.
                if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                    TvLog.e(TAG, "startScreenCap nothing shown yet");
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                // The file goes to the app's files directory, named screencap_<current
                // millis>.png.
                File file = new File(activity.getFilesDir(), "screencap_" + System.currentTimeMillis() + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    TvLog.i(TAG, "startScreenCap saved : " + file.getAbsolutePath());
                } catch (IOException e) {
                    TvLog.e(TAG, "startScreenCap IOException : " + e.getMessage());
                } finally {
                    // The bitmap's pixels are freed in finally, whether or not the write
                    // succeeded.
                    bitmap.recycle();
                }
            }
        });
    }

    /** Tells the page which TVAPI calls it can make. */
    public static String getJsApiInfo(String data) {
        // getDeclaredMethods lists the methods each type declares itself, of any access, but not
        // inherited ones. The TreeSet sorts the names and keeps a name declared more than once
        // only once.
        TreeSet<String> names = new TreeSet<String>();
        for (Class<?> api : new Class<?>[]{H5TVPAICommJsInterface.class, H5TVAPINonCommJsInterface.class}) {
            for (Method method : api.getDeclaredMethods()) {
                names.add(method.getName());
            }
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        // The answer looks like {"code":0,"msg":"getJsApiInfo
        // call","data":{"jsapi":["getUserInfo",...]}}, with names in alphabetical order.
        map.put("jsapi", new JSONArray(names));
        return getJSAPIReturnMsg(0, "getJsApiInfo call", map);
    }
}
