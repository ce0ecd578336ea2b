/*
 * Launches MainActivity from a launcher intent, as the home screen would, and prints the loaded
 * URL, whether the page bridge exists, the app version and the permission asked for. It makes no
 * assertions, so it fails only if a step throws, for example when there is no bridge or no
 * permission request.
 */
package com.jalnevia.shop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app in Robolectric as Android does and prints what a user would see: `mvn -q test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ShadowWebView.setCurrentWebViewPackage(AppTest.webViewPackage());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.jalnevia.shop", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        WebView webView = AppTest.webView(activity);
        JalneviaAndroidBridge bridge = AppTest.bridge(webView);
        System.out.println("WebView opened: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("window.JalneviaAndroid installed: " + (bridge != null));
        System.out.println("App version: " + bridge.getVersionName() + " (" + bridge.getVersionCode() + ")");
        // Notification permission is not granted here, so the launch is expected to have asked for
        // it; without a request this line throws.
        System.out.println("Permission asked for: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
