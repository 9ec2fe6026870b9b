/*
 * Part of a small working replacement (not this module's code) of the page-cache library that
 * the module uses to load pages fast: the engine's settings, of which it has none yet.
 */
package com.tencent.qqlivetv.sonic;

public class SonicConfig {
    private SonicConfig() {
    }

    public static class Builder {
        public SonicConfig build() {
            return new SonicConfig();
        }
    }
}
