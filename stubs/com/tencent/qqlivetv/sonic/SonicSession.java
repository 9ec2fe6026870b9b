/*
 * Part of a small working replacement (not this module's code) of the page-cache library that
 * the module uses to load pages fast: a session fetches its url once over HTTP in the background
 * (unless the engine holds the page already) and answers the WebView's request for that url
 * from what it fetched.
 */
package com.tencent.qqlivetv.sonic;

import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SonicSession {
    private static final String TAG = "SonicSession";
    /** How long the WebView's request waits for a running fetch. */
    static final long WAIT_FETCH_MILLIS = 5000;
    private static final int TIMEOUT_MILLIS = 10000;

    private final SonicEngine engine;
    private final String url;
    private final SonicSessionConfig config;
    private final CountDownLatch fetchDone = new CountDownLatch(1);
    private volatile HttpURLConnection connection;
    private volatile SonicSessionClient client;
    private volatile boolean destroyed = false;

    SonicSession(SonicEngine engine, String url, SonicSessionConfig config) {
        this.engine = engine;
        this.url = url;
        this.config = config;
    }

    void start() {
        engine.getRuntime().notifySuccess(url, false);
        if (engine.getCachedPage(url) != null) {
            fetchDone.countDown();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        }, "SonicSession-fetch").start();
    }

    private void fetch() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            connection = conn;
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                byte[] body;
                try (InputStream in = conn.getInputStream()) {
                    body = in.readAllBytes();
                }
                if (!destroyed) {
                    engine.putCachedPage(url, new Page(conn.getContentType(), body));
                }
            } else {
                Log.i(TAG, "fetch " + url + " answered " + conn.getResponseCode());
            }
        } catch (IOException | RuntimeException e) {
            Log.i(TAG, "fetch " + url + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            fetchDone.countDown();
        }
    }

    public String getUrl() {
        return url;
    }

    public void bindClient(SonicSessionClient sessionClient) {
        client = sessionClient;
        sessionClient.bindSession(this);
    }

    public SonicSessionClient getSessionClient() {
        return client;
    }

    /** The page the session holds, as text, or "" when it holds none. */
    public String getPageData() {
        Page page = engine.getCachedPage(url);
        if (page == null) {
            return "";
        }
        try {
            return new String(page.body, page.encoding);
        } catch (IOException e) {
            return new String(page.body);
        }
    }

    Object onRequestResource(String requestUrl) {
        if (config.preload || !config.supportLocalServer || destroyed || !url.equals(requestUrl)) {
            return null;
        }
        try {
            fetchDone.await(WAIT_FETCH_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        Page page = engine.getCachedPage(url);
        if (page == null) {
            return null;
        }
        engine.getRuntime().notifySuccess(url, true);
        return new WebResourceResponse(page.mimeType, page.encoding, new ByteArrayInputStream(page.body));
    }

    void onPageFinish(String finishedUrl) {
        Log.i(TAG, "page finished " + finishedUrl);
    }

    /** Stops the fetch and unbinds the client; the pages fetched stay with the engine. */
    public void destroy() {
        destroyed = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
        SonicSessionClient sessionClient = client;
        if (sessionClient != null) {
            sessionClient.bindSession(null);
            client = null;
        }
        engine.removeSession(this);
        fetchDone.countDown();
    }

    static final class Page {
        final String mimeType;
        final String encoding;
        final byte[] body;

        Page(String contentType, byte[] body) {
            String mime = "text/html";
            String charset = "utf-8";
            if (contentType != null) {
                String[] parts = contentType.split(";");
                if (!parts[0].trim().isEmpty()) {
                    mime = parts[0].trim();
                }
                for (String part : parts) {
                    String param = part.trim();
                    if (param.toLowerCase().startsWith("charset=")) {
                        charset = param.substring("charset=".length()).replace("\"", "");
                    }
                }
            }
            this.mimeType = mime;
            this.encoding = charset;
            this.body = body;
        }
    }
}
