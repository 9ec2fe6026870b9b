package com.tencent.qqlivetv.model.account;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.tencent.qqlivetv.plugincenter.proxy.TvLog;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * WebSocket for pages on WebViews that have none (before Android 4.4), added as the JS object
 * {@code WebSocketFactory}. The page opens a socket with {@link #getInstance(String)}, sends and
 * closes it by the id it got; each socket's open, message, close and error reach the page as
 * {@code javascript:<handler>('<id>','<event>',<data>)}, where the handler is the page's JS
 * function given to the constructor ({@value #DEFAULT_HANDLER} when empty).
 */
public class WebSocketFactory {
    private static final String TAG = "WebSocketFactory";
    public static final String DEFAULT_HANDLER = "WebSocket.onEvent";

    private final WebView mWebView;
    private final String mHandler;
    private final Map<String, WebSocketClient> mSockets = new ConcurrentHashMap<>();
    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    public WebSocketFactory(WebView webView, String handler) {
        mWebView = webView;
        mHandler = handler == null || handler.isEmpty() ? DEFAULT_HANDLER : handler;
    }

    /** Opens a socket to the ws:// url; returns its id, or "" when the url can't be parsed. */
    @JavascriptInterface
    public String getInstance(String url) {
        final String id = String.valueOf(mNextId.getAndIncrement());
        WebSocketClient socket;
        try {
            socket = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    notifyPage(id, "open", null);
                }

                @Override
                public void onMessage(String message) {
                    notifyPage(id, "message", message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    mSockets.remove(id);
                    notifyPage(id, "close", reason);
                }

                @Override
                public void onError(Exception e) {
                    notifyPage(id, "error", String.valueOf(e.getMessage()));
                }
            };
        } catch (Exception e) {
            TvLog.e(TAG, "getInstance " + url + " : " + e.getMessage());
            return "";
        }
        mSockets.put(id, socket);
        socket.connect();
        return id;
    }

    @JavascriptInterface
    public void send(String id, String text) {
        WebSocketClient socket = mSockets.get(id);
        if (socket != null && socket.isOpen()) {
            socket.send(text);
        }
    }

    @JavascriptInterface
    public void close(String id) {
        WebSocketClient socket = mSockets.remove(id);
        if (socket != null) {
            socket.close();
        }
    }

    public void closeSocket() {
        for (String id : mSockets.keySet()) {
            close(id);
        }
    }

    private void notifyPage(String id, String event, String data) {
        final String js = "javascript:" + mHandler + "('" + id + "','" + event + "',"
                + (data == null ? "null" : JSONObject.quote(data)) + ")";
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(js);
            }
        });
    }
}
