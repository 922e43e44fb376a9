/*
 * Checks that a state border crossing during a drive reaches the wear add-on, and that once the
 * Wear screen's border toggle is switched off a crossing only shows a toast. Setup mirrors
 * ActivitySettingsTest: a ReplacementServer on the app.server property and freshApp, plus both
 * add-on content providers registered and the recorded directions cleared. The map, settings and
 * GPS helpers come from ActivitySettingsTest.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import app.addon.RegionProvider;
import app.addon.WearBridgeProvider;
import app.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Settings → Wear: which events the map sends to the wear add-on. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWearTest {
    ReplacementServer server;

    @Before
    public void start() throws Exception {
        server = new ReplacementServer();
        System.setProperty("app.server", server.start());
        ActivitySettingsTest.freshApp();
        // both add-ons installed
        Robolectric.setupContentProvider(RegionProvider.class, RegionProvider.AUTHORITY);
        Robolectric.setupContentProvider(WearBridgeProvider.class, WearBridgeProvider.AUTHORITY);
        // directions is static, so entries left by earlier tests would throw off the size checks
        // below.
        WearBridgeProvider.directions.clear();
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("app.server");
        ActivitySettingsTest.freshApp();   // nor leave ours to later tests
    }

    @Test
    public void borderCrossingsGoToTheWatchUntilSwitchedOff() {
        ActivityController<ActivityRouteViewProSupport> map = ActivitySettingsTest.openMap();
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Three fixes one second apart move east along latitude 41.60; a count of 1 after them
        // means the crossing is sent once, not once per fix.
        double[] drive = { -87.60, -87.55, -87.45 };   // Illinois into Indiana
        for (int i = 0; i < drive.length; i++) {
            shadowOf(gps).simulateLocation(ActivitySettingsTest.gps(41.60, drive[i], i + 1));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, WearBridgeProvider.directions.size());
        assertEquals("Entering Indiana", WearBridgeProvider.directions.get(0).getAsString("content"));

        ActivityController<ActivitySettings> settings = ActivitySettingsTest.openSettings(map);
        settings.get().findViewById(R.id.Wear).performClick();
        ActivityWear wear = Robolectric.buildActivity(ActivityWear.class, shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, wear.findViewById(R.id.NotifyBorderToggle).getVisibility());
        // The click switches border notifications off, which isNotifyBorderCrossing reports as
        // false at the end.
        wear.findViewById(R.id.NotifyBorderToggle).performClick();
        wear.onBackPressed();
        ActivitySettingsTest.backToMap(map, settings);

        // Second 10 keeps this fix later than the drive's last one at second 3.
        shadowOf(gps).simulateLocation(ActivitySettingsTest.gps(41.60, -87.55, 10));   // back into Illinois
        shadowOf(Looper.getMainLooper()).idle();
        // The crossing still shows a toast, but the directions list keeps only its one earlier
        // entry.
        assertEquals("Entering Illinois", ShadowToast.getTextOfLatestToast());
        assertEquals(1, WearBridgeProvider.directions.size());
        assertFalse(ApplicationSmartRoute.isNotifyBorderCrossing());
    }
}
