/*
 * Exposes native functions to JavaScript in the app's WebView: APK self-update, app version
 * queries, notification-permission state and OneSignal push control. Methods that open screens or
 * start downloads post their work to the activity's UI thread, because JavaScript-interface calls
 * arrive on a WebView background thread. Notification checks reuse MainActivity's static helpers
 * and its shared-preferences file. OneSignal wrappers turn every Throwable into false or an empty
 * string, so the page never sees a Java exception. The static lock and flag keep OneSignal
 * initialization to one success per process, even though MainActivity builds a new bridge on every
 * onStart.
 */
package com.jalnevia.shop;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.pm.PackageInfoCompat;

import com.onesignal.OneSignal;
import com.onesignal.debug.LogLevel;

/** JavaScript interface exposed to the WebView: APK updates, notification permission and OneSignal. */
public class JalneviaAndroidBridge {

    private static final String TAG = "JalneviaAndroid";
    /**
     * Static so the once-only guard covers every bridge instance, not just this one.
     */
    private static final Object ONESIGNAL_LOCK = new Object();
    private static volatile boolean onesignalInitialized = false;
    private final MainActivity activity;
    private final WebView webView;

    JalneviaAndroidBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void downloadApk(String downloadUrl) {
        // The user agent is read inside the UI-thread runnable and passed along, so the native
        // download identifies itself like the page did.
        activity.runOnUiThread(() ->
                activity.startApkDownload(downloadUrl, webView.getSettings().getUserAgentString()));
    }

    @JavascriptInterface
    public boolean isNativeApp() {
        // Always true; the page uses it to detect that it runs inside the app.
        return true;
    }

    @JavascriptInterface
    public int getVersionCode() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // The long version code is cast to int; 0 means the package lookup failed.
            return (int) PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @JavascriptInterface
    public String getVersionName() {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Falls back to "0" so JavaScript always receives a non-null string.
            return info.versionName != null ? info.versionName : "0";
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    @JavascriptInterface
    public boolean notificationPermissionRequested() {
        // Reports whether the app has already asked once, not whether permission is held.
        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
        return MainActivity.wasNotificationPermissionRequested(prefs);
    }

    @JavascriptInterface
    public boolean notificationPermissionGranted() {
        // Below Android 13 this is always true, because no runtime permission exists there.
        return MainActivity.isNotificationPermissionGranted(activity);
    }

    @JavascriptInterface
    public void openNotificationSettings() {
        activity.runOnUiThread(() -> activity.openNotificationSettingsFromActivity());
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        // Posted to the UI thread because it may launch the system permission dialog or a settings
        // screen.
        activity.runOnUiThread(() -> activity.requestNotificationPermissionFromJs());
    }

    /** Idempotent; OneSignal is initialized at most once per process. */
    @JavascriptInterface
    public boolean onesignalInitialize(String appId) {
        // A blank id such as "  " returns false and leaves the flag unset, so a later valid id can
        // still initialize.
        if (appId == null || appId.trim().isEmpty()) {
            return false;
        }
        String id = appId.trim();
        // The check and set happen under one lock so two concurrent calls cannot both initialize;
        // once initialized, later calls return true even with a different id.
        synchronized (ONESIGNAL_LOCK) {
            if (onesignalInitialized) {
                return true;
            }
            try {
                OneSignal.getDebug().setLogLevel(LogLevel.WARN);
                OneSignal.initWithContext(activity.getApplicationContext(), id);
                // Set only after init succeeds; if init throws, the flag stays false and the next
                // call retries.
                onesignalInitialized = true;
                Log.i(TAG, "OneSignal.initWithContext ok");
                return true;
            } catch (Throwable t) {
                Log.e(TAG, "OneSignal.initWithContext failed", t);
                return false;
            }
        }
    }

    @JavascriptInterface
    public boolean onesignalLogin(String externalId) {
        if (externalId == null || externalId.trim().isEmpty()) {
            return false;
        }
        try {
            // True means the SDK call did not throw, not that the login has completed.
            OneSignal.login(externalId.trim());
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "OneSignal.login failed", t);
            return false;
        }
    }

    @JavascriptInterface
    public boolean onesignalOptIn() {
        try {
            OneSignal.getUser().getPushSubscription().optIn();
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "OneSignal.optIn failed", t);
            return false;
        }
    }

    @JavascriptInterface
    public boolean onesignalLogout() {
        try {
            OneSignal.logout();
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "OneSignal.logout failed", t);
            return false;
        }
    }

    @JavascriptInterface
    public boolean onesignalIsOptedIn() {
        try {
            // A failure reads as false, the same as not being opted in.
            return OneSignal.getUser().getPushSubscription().getOptedIn();
        } catch (Throwable t) {
            return false;
        }
    }

    @JavascriptInterface
    public String onesignalGetToken() {
        try {
            String token = OneSignal.getUser().getPushSubscription().getToken();
            // Null and failure both become "", so JavaScript can test for an empty string.
            return token != null ? token : "";
        } catch (Throwable t) {
            return "";
        }
    }

    @JavascriptInterface
    public String onesignalGetSubscriptionId() {
        try {
            String id = OneSignal.getUser().getPushSubscription().getId();
            return id != null ? id : "";
        } catch (Throwable t) {
            return "";
        }
    }

    @JavascriptInterface
    public boolean onesignalIsSubscribed() {
        try {
            // When opted in, either a token or an id counts: token null with id "abc" gives true.
            // When not opted in, only a non-empty token counts.
            boolean optedIn = OneSignal.getUser().getPushSubscription().getOptedIn();
            if (optedIn) {
                String token = OneSignal.getUser().getPushSubscription().getToken();
                if (token != null && !token.isEmpty()) return true;
                String id = OneSignal.getUser().getPushSubscription().getId();
                return id != null && !id.isEmpty();
            }
            String token = OneSignal.getUser().getPushSubscription().getToken();
            return token != null && !token.isEmpty();
        } catch (Throwable t) {
            return false;
        }
    }
}
