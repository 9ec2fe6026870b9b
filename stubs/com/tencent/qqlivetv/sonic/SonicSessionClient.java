/*
 * Part of a small working replacement (not this module's code) of the page-cache library that
 * the module uses to load pages fast: the side of a session that holds the WebView.
 */
package com.tencent.qqlivetv.sonic;

public abstract class SonicSessionClient {
    private SonicSession session;

    void bindSession(SonicSession session) {
        this.session = session;
    }

    /** The session this client is bound to, or null once it is destroyed. */
    public SonicSession getSession() {
        return session;
    }

    /** The WebView is ready: it loads the session's url. */
    public void clientReady() {
        if (session != null) {
            loadUrl(session.getUrl());
        }
    }

    /** The WebView's request for url: a WebResourceResponse from the session, or null to load it itself. */
    public Object requestResource(String url) {
        return session == null ? null : session.onRequestResource(url);
    }

    public void pageFinish(String url) {
        if (session != null) {
            session.onPageFinish(url);
        }
    }

    /** Loads url into the client's WebView. */
    public abstract void loadUrl(String url);
}
