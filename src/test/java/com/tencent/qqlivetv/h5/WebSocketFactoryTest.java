package com.tencent.qqlivetv.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.tencent.qqlivetv.model.account.WebSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WebSocketFactoryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> loaded = new CopyOnWriteArrayList<>();
    private final AtomicInteger closed = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);
    private WebSocketServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                closed.incrementAndGet();
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                if (message.equals("bye")) {
                    conn.close(1000, "bye");
                } else {
                    conn.send("echo:" + message);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        url = "ws://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(1000);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(String js) throws InterruptedException {
        waitFor(() -> loaded.contains(js));
        assertTrue(js + " not in " + loaded, loaded.contains(js));
    }

    @Test
    public void pageSocketOpensAndClosesWhenTheWebViewIsDetached() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        TvWebview webview;
        try {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
            webview = new TvWebview(app);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        WebSocketFactory factory = (WebSocketFactory) shadowOf(webview).getJavascriptInterface("WebSocketFactory");
        String open = "javascript:WebSocket.onEvent('" + factory.getInstance(url) + "','open',null)";
        waitFor(() -> open.equals(shadowOf(webview).getLastLoadedUrl()));
        assertEquals(open, shadowOf(webview).getLastLoadedUrl());
        webview.onDetachedFromWindow();
        waitFor(() -> closed.get() > 0);
        assertEquals(1, closed.get());
    }

    @Test
    public void socketEventsReachThePage() throws Exception {
        WebView webView = new WebView(app) {
            @Override
            public void loadUrl(String js) {
                loaded.add(js);
            }
        };
        WebSocketFactory factory = new WebSocketFactory(webView, "page.onSocket");
        String id = factory.getInstance(url);
        await("javascript:page.onSocket('" + id + "','open',null)");
        factory.send(id, "hi \"tv\"");
        await("javascript:page.onSocket('" + id + "','message',\"echo:hi \\\"tv\\\"\")");
        factory.send(id, "bye");
        await("javascript:page.onSocket('" + id + "','close',\"bye\")");

        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        String error = "javascript:page.onSocket('" + factory.getInstance("ws://127.0.0.1:" + port) + "','error',";
        waitFor(() -> loaded.stream().anyMatch(js -> js.startsWith(error)));
        assertTrue(loaded.toString(), loaded.stream().anyMatch(js -> js.startsWith(error)));
        assertEquals("", factory.getInstance("ws://bad host"));
    }
}
