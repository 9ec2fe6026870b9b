/*
 * Robolectric tests of a freshly built TvWebview: its background colour, JavaScript and DOM
 * storage turned on, mixed content never allowed, cookies accepted, and its layer type. The tests
 * expect a software layer either when the system property host.channelID is 12019 or when the
 * h5_Layer_Type capability JSON stored in CapabilityProxy's preferences lists a software entry,
 * and no layer type otherwise. tearDown clears the property so that a failing test cannot carry it
 * into the next one.
 */
package com.tencent.qqlivetv.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.tencent.qqlivetv.model.capability.CapabilityProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvWebviewTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        System.clearProperty("host.channelID");
    }

    /**
     * Stores the capability with commit, which writes synchronously, before a new TvWebview reads
     * it; each call overwrites the previous value.
     */
    private int layerTypeWith(String capability) {
        app.getSharedPreferences(CapabilityProxy.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("h5_Layer_Type", capability).commit();
        return new TvWebview(app).getLayerType();
    }

    @Test
    public void setsBackgroundSettingsAndCookies() {
        TvWebview webview = new TvWebview(app);
        assertEquals(app.getColor(R.color.webview_bg), shadowOf(webview).getBackgroundColor());
        assertTrue(webview.getSettings().getJavaScriptEnabled());
        assertTrue(webview.getSettings().getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webview.getSettings().getMixedContentMode());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(View.LAYER_TYPE_NONE, webview.getLayerType());
    }

    @Test
    public void softwareLayerForChannel12019OrDeviceCapability() {
        System.setProperty("host.channelID", "12019");
        assertEquals(View.LAYER_TYPE_SOFTWARE, new TvWebview(app).getLayerType());
        // Cleared at once so that the capability checks below run without the channel override.
        System.clearProperty("host.channelID");

        // Only a layer_type array holding an object whose type is software gives a software layer:
        // a hardware-only array, a bare object and a plain string all keep LAYER_TYPE_NONE.
        assertEquals(View.LAYER_TYPE_SOFTWARE,
                layerTypeWith("{\"layer_type\":[{\"type\":\"hardware\"},{\"type\":\"software\"}]}"));
        assertEquals(View.LAYER_TYPE_NONE, layerTypeWith("{\"layer_type\":[{\"type\":\"hardware\"}]}"));
        assertEquals(View.LAYER_TYPE_NONE, layerTypeWith("{\"type\":\"software\"}"));
        assertEquals(View.LAYER_TYPE_NONE, layerTypeWith("software"));
    }
}
