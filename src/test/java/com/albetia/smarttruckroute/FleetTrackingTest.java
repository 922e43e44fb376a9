/*
 * Runs fleet tracking end to end against a local ReplacementServer. With the tracking preference
 * on and the GPS service bound, building the map screen must send a login line. A fix passed to
 * onLocationChanged must then send a position line. Each line is read back from trackingLines and
 * checked for its format and checksum.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.prefs.GeocoderClient;
import app.server.ReplacementServer;
import app.ui.HttpFetcher;
import app.ui.Variant;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fleet tracking from the map screen: the login and position lines as the code builds them. */
@RunWith(RobolectricTestRunner.class)
public class FleetTrackingTest {

    final ReplacementServer server = new ReplacementServer();

    @After
    public void tearDown() {
        // Clearing the property before stopping keeps a later test from reaching a server that is
        // no longer running.
        System.clearProperty(HttpFetcher.SERVER);
        server.stop();
    }

    /** The two hex digits after '*' are the XOR of the characters between '$' and '*'. */
    static void assertChecksum(String line) {
        // substring(1, star) skips index 0, so the line must start with '$'. lastIndexOf takes the
        // final '*'.
        int star = line.lastIndexOf('*');
        int xor = 0;
        for (char c : line.substring(1, star).toCharArray())
            xor ^= c;
        // %02x gives two lowercase digits, zero-padded, so an XOR of 10 must appear as "0a".
        assertEquals(String.format(Locale.US, "%02x", xor), line.substring(star + 1));
    }

    static void waitForLines(List<String> lines, int count) throws InterruptedException {
        // This runs at most 200 rounds of about 25 ms, roughly five seconds. It returns quietly on
        // timeout, and the get() that follows then fails.
        for (int i = 0; i < 200 && lines.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    @Test
    public void loginAndPositionLinesCarryFormatAndChecksum() throws Exception {
        System.setProperty(HttpFetcher.SERVER, server.start());
        Context app = RuntimeEnvironment.getApplication();
        // Written before the activity is built, so the setting is already on when the map screen
        // starts.
        GeocoderClient.writePref(app, "TRACKING", new Variant(true));
        // the device binds the app's own GPS service
        SmartRouteService service = Robolectric.setupService(SmartRouteService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, SmartRouteService.class), service.onBind(null));
        ActivityRouteViewProSupport map = Robolectric.buildActivity(ActivityRouteViewProSupport.class,
                new Intent(app, ActivityRouteViewProSupport.class)).setup().get();
        waitForLines(server.trackingLines, 1);

        String login = server.trackingLines.get(0);
        // Only the part before '*' is compared exactly; the digits after it are left to
        // assertChecksum.
        assertEquals("$PGID," + ApplicationSmartRoute.deviceIdHashDecimal, login.substring(0, login.indexOf('*')));
        assertChecksum(login);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.5);
        fix.setLongitude(-88.0);
        fix.setSpeed(10f);
        fix.setBearing(180f);
        fix.setAltitude(190.5);
        fix.setAccuracy(5f);
        fix.setTime(1704110400000L); // 2024-01-01 12:00:00 UTC
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ApplicationSmartRoute.lastLocation = null; // the first fix since start (static state of earlier tests)
        map.onLocationChanged(fix);
        waitForLines(server.trackingLines, 2);

        String position = server.trackingLines.get(1);
        // Speed 10 m/s appears as 19.44, which is 10 × 3600 / 1852, the speed in knots. The line
        // itself is passed as the failure message.
        assertTrue(position, position.startsWith("$TRCCR,20240101120000.000,A,41.500000,-88.000000,19.44,180.00,190.50,0,*"));
        assertChecksum(position);
    }
}
