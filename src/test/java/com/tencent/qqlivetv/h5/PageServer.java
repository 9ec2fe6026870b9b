/*
 * Runs a JDK HttpServer on a free loopback port: /page.html gets PAGE with status 200 and adds one
 * to hits, and every other path gets an empty 404. url points at that page, and stop shuts the
 * server down without delay.
 */
package com.tencent.qqlivetv.h5;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Serves one page on 127.0.0.1 (404 elsewhere) and counts the page's fetches. */
class PageServer {
    static final String PAGE = "<html><body>tv page</body></html>";
    final AtomicInteger hits = new AtomicInteger();
    final HttpServer server;
    final String url;

    PageServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().equals("/page.html");
            byte[] body = (page ? PAGE : "").getBytes(StandardCharsets.UTF_8);
            if (page) {
                hits.incrementAndGet();
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of -1 means no body, so the 404 carries none, while the 200 declares the
            // exact UTF-8 byte count of PAGE.
            exchange.sendResponseHeaders(page ? 200 : 404, page ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port comes from the bound address, because 0 was asked for.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.html";
    }

    void stop() {
        server.stop(0);
    }
}
