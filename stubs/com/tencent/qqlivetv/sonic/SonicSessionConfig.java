/*
 * Part of a small working replacement (not this module's code) of the page-cache library that
 * the module uses to load pages fast: how a session serves its page.
 */
package com.tencent.qqlivetv.sonic;

public class SonicSessionConfig {
    /** Whether the WebView's request for the session's url is answered from the session. */
    final boolean supportLocalServer;
    /** A preload session only fills the cache for a later session. */
    final boolean preload;

    private SonicSessionConfig(Builder builder) {
        supportLocalServer = builder.supportLocalServer;
        preload = builder.preload;
    }

    public static class Builder {
        private boolean supportLocalServer = false;
        private boolean preload = false;

        public Builder setSupportLocalServer(boolean supportLocalServer) {
            this.supportLocalServer = supportLocalServer;
            return this;
        }

        public Builder setPreload(boolean preload) {
            this.preload = preload;
            return this;
        }

        public SonicSessionConfig build() {
            return new SonicSessionConfig(this);
        }
    }
}
