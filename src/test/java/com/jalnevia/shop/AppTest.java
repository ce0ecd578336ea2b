/*
 * Holds the launch helpers the other test classes use, and checks that MainActivity loads the
 * shop, sets up its WebView and page bridge, reports its version and flushes cookies on pause.
 * launch fixes the WebView package first. webView and bridge then reach the WebView and the object
 * the page sees as JalneviaAndroid.
 */
package com.jalnevia.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Launch, WebView set-up, app info, cookies kept. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Installed WebView package reported to the app; launch and StartApp set it before
     * MainActivity is built.
     */
    static PackageInfo webViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0.6099.230";
        return info;
    }

    static ActivityController<MainActivity> launch() {
        ShadowWebView.setCurrentWebViewPackage(webViewPackage());
        // setup runs the activity through create, start and resume so the WebView is ready; the
        // controller is returned so tests can drive later steps such as pause.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void grantNotificationPermission() {
        // Granted on the application, so the next activity launched already sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    static WebView webView(MainActivity activity) {
        // Reaches the WebView through the activity's getBridge.
        return activity.getBridge().getWebView();
    }

    static JalneviaAndroidBridge bridge(WebView webView) {
        // Looks up the object registered on the WebView under the JavaScript name JalneviaAndroid.
        return (JalneviaAndroidBridge) shadowOf(webView).getJavascriptInterface("JalneviaAndroid");
    }

    @Test
    public void launchOpensShop() {
        WebView webView = webView(launch().get());
        assertEquals("https://shop.example", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void startSetsUpWebView() {
        WebView webView = webView(launch().get());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // First-party cookies are accepted but third-party cookies are expected off for this
        // WebView.
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(webView));
        assertNotNull(bridge(webView));
        assertNotNull(shadowOf(webView).getDownloadListener());
        // The last script run in the page must contain this marker string.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("jalnevia-capacitor-app"));
    }

    @Test
    public void pageReadsAppInfoFromManifest() {
        JalneviaAndroidBridge bridge = bridge(webView(launch().get()));
        assertTrue(bridge.isNativeApp());
        assertEquals(1, bridge.getVersionCode());
        assertEquals("1.0", bridge.getVersionName());
    }

    /** Counts flushes of Robolectric's cookie store. */
    @Implements(android.webkit.RoboCookieManager.class)
    public static class FlushCounter {
        static int flushes;

        @Implementation
        protected void flush() {
            flushes++;
        }
    }

    @Test
    @Config(shadows = FlushCounter.class)
    public void pauseFlushesCookies() {
        ActivityController<MainActivity> controller = launch();
        int before = FlushCounter.flushes;
        controller.pause();
        // Exactly one flush per pause.
        assertEquals(before + 1, FlushCounter.flushes);
    }
}
