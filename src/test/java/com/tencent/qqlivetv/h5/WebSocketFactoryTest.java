/*
 * Robolectric tests of WebSocketFactory, which opens web sockets for a page and reports their
 * events back by loading javascript: URLs of the form callback('id','event',payload). Before each
 * test, a MockWebServer on loopback is given a single upgrade that echoes messages, closes on bye
 * and counts close handshakes in closed. Events are read either from a WebView whose loadUrl
 * records into loaded or from the shadow's last loaded URL. waitFor polls while idling the main
 * looper, so that work posted to the main thread gets to run.
 */
package com.tencent.qqlivetv.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.tencent.qqlivetv.model.account.WebSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class WebSocketFactoryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by loadUrl and read by the polling lambdas, so a concurrent list keeps the reads
     * consistent whichever thread calls loadUrl.
     */
    private final List<String> loaded = new CopyOnWriteArrayList<>();
    private final AtomicInteger closed = new AtomicInteger();
    private final MockWebServer server = new MockWebServer();
    private String url;

    /** An echo server for one socket: it closes with "bye" when the page sends "bye". */
    @Before
    public void setUp() throws Exception {
        // Only one response is enqueued, so only the first connection in each test is upgraded.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket socket, String message) {
                if (message.equals("bye")) {
                    socket.close(1000, "bye");
                } else {
                    socket.send("echo:" + message);
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                closed.incrementAndGet();
                // Answering with the same code completes the close handshake; the first test
                // expects exactly one such closing.
                socket.close(code, null);
            }
        }));
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        url = "ws://127.0.0.1:" + server.getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 100 times with 50 ms pauses, about 5 seconds, then returns without
        // failing; callers assert afterwards, so a timeout shows up as an assertion failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(String js) throws InterruptedException {
        waitFor(() -> loaded.contains(js));
        // The message lists everything loaded so far, to show what arrived instead.
        assertTrue(js + " not in " + loaded, loaded.contains(js));
    }

    @Test
    public void pageSocketOpensAndClosesWhenTheWebViewIsDetached() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        TvWebview webview;
        try {
            // SDK_INT is 18 only while the view is built, and finally restores it for the rest of
            // the run; the test expects a TvWebview built at that level to register a
            // WebSocketFactory interface.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
            webview = new TvWebview(app);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        WebSocketFactory factory = (WebSocketFactory) shadowOf(webview).getJavascriptInterface("WebSocketFactory");
        // getInstance returns the socket id; here the callback is WebSocket.onEvent, not a name
        // the test chose as in the next test.
        String open = "javascript:WebSocket.onEvent('" + factory.getInstance(url) + "','open',null)";
        waitFor(() -> open.equals(shadowOf(webview).getLastLoadedUrl()));
        assertEquals(open, shadowOf(webview).getLastLoadedUrl());
        // Detaching must close the page's socket, which the server counts once.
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
        // The echo of hi "tv" is echo:hi "tv", which arrives as the double-quoted literal "echo:hi
        // \"tv\"", while the id and the event name stay single-quoted.
        factory.send(id, "hi \"tv\"");
        await("javascript:page.onSocket('" + id + "','message',\"echo:hi \\\"tv\\\"\")");
        factory.send(id, "bye");
        await("javascript:page.onSocket('" + id + "','close',\"bye\")");

        // Binding port 0 and closing it gives a port that is most likely free, so the connection
        // fails and an error event follows; only the prefix is matched because the error payload
        // varies.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        String error = "javascript:page.onSocket('" + factory.getInstance("ws://127.0.0.1:" + port) + "','error',";
        waitFor(() -> loaded.stream().anyMatch(js -> js.startsWith(error)));
        assertTrue(loaded.toString(), loaded.stream().anyMatch(js -> js.startsWith(error)));
        // A URL with a space in the host cannot be parsed, and getInstance then returns an empty
        // id rather than throwing.
        assertEquals("", factory.getInstance("ws://bad host"));
    }
}
