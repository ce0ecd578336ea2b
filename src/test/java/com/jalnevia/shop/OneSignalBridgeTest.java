/*
 * Drives OneSignal through the page bridge using the real SDK: initialising with an app id,
 * logging a user in and out, opting in, and reading the token, subscription id and subscription
 * state. Without network access these stay empty and false. A second test checks that null or
 * blank ids are refused and that repeating initialise still reports success.
 */
package com.jalnevia.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OneSignal push from the page through the real SDK (its servers can't be reached here). */
@RunWith(RobolectricTestRunner.class)
public class OneSignalBridgeTest {

    /**
     * Fixed app id passed to initialise in both tests.
     */
    private static final String APP_ID = "3f1c2a9e-5b7d-4e8a-9c6f-1a2b3c4d5e6f";

    private static JalneviaAndroidBridge bridge() {
        return AppTest.bridge(AppTest.webView(AppTest.launch().get()));
    }

    @Test
    public void pageDrivesOneSignal() {
        JalneviaAndroidBridge bridge = bridge();
        assertTrue(bridge.onesignalInitialize(APP_ID));
        assertTrue(OneSignal.isInitialized());

        assertTrue(bridge.onesignalLogin("customer-42"));
        assertEquals("customer-42", OneSignal.getUser().getExternalId());
        assertTrue(bridge.onesignalLogout());
        // Logout leaves the external id as an empty string, not null.
        assertEquals("", OneSignal.getUser().getExternalId());

        assertTrue(bridge.onesignalOptIn());
        // Its result is not asserted.
        bridge.onesignalIsOptedIn();
        // No push token without OneSignal's and Firebase's servers: not subscribed.
        assertEquals("", bridge.onesignalGetToken());
        assertEquals("", bridge.onesignalGetSubscriptionId());
        assertFalse(bridge.onesignalIsSubscribed());
    }

    @Test
    public void blankIdsAreRefusedAndInitialisationHappensOnce() {
        JalneviaAndroidBridge bridge = bridge();
        assertFalse(bridge.onesignalInitialize(null));
        assertFalse(bridge.onesignalInitialize("  "));
        assertTrue(bridge.onesignalInitialize(APP_ID));
        // A second initialise with the same id still returns true.
        assertTrue(bridge.onesignalInitialize(APP_ID));
        assertTrue(OneSignal.isInitialized());
        assertFalse(bridge.onesignalLogin(null));
        // Login, like initialise, refuses null and whitespace-only ids.
        assertFalse(bridge.onesignalLogin(" "));
    }
}
