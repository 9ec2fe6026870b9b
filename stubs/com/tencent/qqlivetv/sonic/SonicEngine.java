/*
 * Part of a small working replacement (not this module's code) of the page-cache library that
 * the module uses to load pages fast: the process-wide engine. It keeps one live session a url
 * and the pages that sessions fetched, by url, for as long as the process lives.
 */
package com.tencent.qqlivetv.sonic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SonicEngine {
    private static SonicEngine sInstance;

    private final SonicRuntime runtime;
    private final Map<String, SonicSession> liveSessions = new ConcurrentHashMap<>();
    private final Map<String, SonicSession.Page> cache = new ConcurrentHashMap<>();

    private SonicEngine(SonicRuntime runtime) {
        this.runtime = runtime;
    }

    public static synchronized SonicEngine createInstance(SonicRuntime runtime, SonicConfig config) {
        if (sInstance == null) {
            sInstance = new SonicEngine(runtime);
        }
        return sInstance;
    }

    public static synchronized boolean isGetInstanceAllowed() {
        return sInstance != null;
    }

    public static synchronized SonicEngine getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("SonicEngine.createInstance() has not been called");
        }
        return sInstance;
    }

    public SonicRuntime getRuntime() {
        return runtime;
    }

    /** A new session that fetches url, or null while another session for url is live. */
    public synchronized SonicSession createSession(String url, SonicSessionConfig sessionConfig) {
        if (liveSessions.containsKey(url)) {
            return null;
        }
        SonicSession session = new SonicSession(this, url, sessionConfig);
        liveSessions.put(url, session);
        session.start();
        return session;
    }

    synchronized void removeSession(SonicSession session) {
        liveSessions.remove(session.getUrl(), session);
    }

    SonicSession.Page getCachedPage(String url) {
        return cache.get(url);
    }

    void putCachedPage(String url, SonicSession.Page page) {
        cache.put(url, page);
    }
}
