/*
 * Checks how MainActivity asks for POST_NOTIFICATIONS: once on a first launch, never again once an
 * answer is remembered, and not at all when it is already granted. On the page side, the bridge
 * reports whether the question was asked and what the answer was. The bridge also opens the app's
 * notification settings and asks again only while the permission is missing. answer stands in for
 * the system dialog by feeding the last request back to the activity.
 */
package com.jalnevia.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Notification permission on first launch and from the page. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {

    /**
     * Replays the last request's code and permissions with a single result, so it assumes one
     * permission was asked for; the result is denied unless granted is true.
     */
    private static void answer(MainActivity activity, boolean granted) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void firstLaunchAsksOnceAndRemembersTheAnswer() {
        MainActivity first = AppTest.launch().get();
        JalneviaAndroidBridge bridge = AppTest.bridge(AppTest.webView(first));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        // Not yet recorded as asked while the dialog is still unanswered.
        assertFalse(bridge.notificationPermissionRequested());
        answer(first, false);
        assertTrue(bridge.notificationPermissionRequested());
        assertFalse(bridge.notificationPermissionGranted());

        // A second launch makes no request, because the denial given to the first activity is
        // remembered.
        assertNull(shadowOf(AppTest.launch().get()).getLastRequestedPermission());
    }

    @Test
    public void launchWithPermissionGrantedOnlyRemembers() {
        AppTest.grantNotificationPermission();
        MainActivity activity = AppTest.launch().get();
        JalneviaAndroidBridge bridge = AppTest.bridge(AppTest.webView(activity));
        // Already granted at launch: no dialog, yet recorded as both asked and granted.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(bridge.notificationPermissionRequested());
        assertTrue(bridge.notificationPermissionGranted());
    }

    @Test
    public void pageOpensAppNotificationSettings() {
        MainActivity activity = AppTest.launch().get();
        AppTest.bridge(AppTest.webView(activity)).openNotificationSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings screen is aimed at this package through EXTRA_APP_PACKAGE.
        assertEquals("com.jalnevia.shop", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void pageAsksForPermissionOnlyWhenNotGranted() {
        MainActivity activity = AppTest.launch().get();
        answer(activity, false);
        JalneviaAndroidBridge bridge = AppTest.bridge(AppTest.webView(activity));
        PermissionsRequest onLaunch = shadowOf(activity).getLastRequestedPermission();
        bridge.requestNotificationPermission();
        PermissionsRequest fromPage = shadowOf(activity).getLastRequestedPermission();
        // A new request object proves the page's call really asked again.
        assertNotSame(onLaunch, fromPage);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, fromPage.requestedPermissions[0]);

        AppTest.grantNotificationPermission();
        bridge.requestNotificationPermission();
        // Once granted, the call asks nothing, so the last request is still the page's earlier
        // one.
        assertSame(fromPage, shadowOf(activity).getLastRequestedPermission());
    }
}
