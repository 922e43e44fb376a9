/*
 * Exercises the app's network jobs against a ReplacementServer started fresh for each test: the
 * closures list and a tap from it onto the map, an incident report sent while the server is down,
 * fleet tracking switched on in Settings, and the weather layer. startServer resets static
 * singletons and shared database helpers and binds the GPS service, so each test starts as a new
 * process would. The helpers idle, waitForLines and inSettings pump the main looper and replay the
 * activity lifecycle, so background replies and activity results reach the screens under test.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.server.ReplacementServer;
import app.ui.ClosuresDatabase;
import app.ui.ClosuresFragment;
import app.ui.DestinationStore;
import app.ui.MapMarker;
import app.ui.MarkerManager;
import app.ui.RouteManager;
import app.ui.WeatherDatabase;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the replacement server: closures, incident report, fleet tracking, weather. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    ReplacementServer server;
    Context app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ReplacementServer();
        // The value start() returns goes in the "app.server" property; stopServer clears it again.
        System.setProperty("app.server", server.start());
        // a fresh process: no route, no open databases
        RouteManager.instance = null;
        DestinationStore.instance = null;
        DestinationStore.refCount = 0;
        ClosuresDatabase.sharedHelper = null;
        WeatherDatabase.sharedHelper = null;
        // the device binds the app's own GPS service
        SmartRouteService service = Robolectric.setupService(SmartRouteService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, SmartRouteService.class), service.onBind(null));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("app.server");
    }

    static void idle(int turns) throws InterruptedException {
        for (int i = 0; i < turns; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads time to finish between looper passes, so idle(5)
            // waits at least 100 ms.
            Thread.sleep(20);
        }
    }

    static void waitForLines(List<String> lines, int count) throws InterruptedException {
        // This runs up to 200 turns of 20 ms, about four seconds. A timeout is not itself a
        // failure; the caller's assertions catch it.
        for (int i = 0; i < 200 && lines.size() < count; i++)
            idle(1);
    }

    /** The map as the launcher's map button opens it. */
    ActivityController<ActivityRouteViewProSupport> openMap() throws Exception {
        ActivityController<ActivityRouteViewProSupport> controller = Robolectric.buildActivity(ActivityRouteViewProSupport.class,
                new Intent(app, ActivityRouteViewProSupport.class)).setup();
        // Lets work the map posts during setup run before the test drives it.
        idle(5);
        return controller;
    }

    /**
     * A functional interface of its own, so the lambda passed to inSettings may throw checked
     * exceptions.
     */
    interface SettingsClicks { void on(ActivitySettings settings) throws Exception; }

    /** Map menu → Settings (started for its result) → the clicks → back to the map. */
    static void inSettings(ActivityController<ActivityRouteViewProSupport> map, SettingsClicks clicks) throws Exception {
        map.get().findViewById(R.id.MenuSettings).performClick();
        ShadowActivity.IntentForResult started = shadowOf(map.get()).getNextStartedActivityForResult();
        map.pause();
        ActivityController<ActivitySettings> settings = Robolectric.buildActivity(ActivitySettings.class, started.intent).setup();
        clicks.on(settings.get());
        idle(1);
        // Back is pressed before the result code and intent are read, so whatever Settings sets on
        // leaving reaches the map.
        settings.get().onBackPressed();
        map.stop();
        settings.pause().stop().destroy();
        // The result is delivered while the map is stopped, before restart and resume, as a
        // returning activity receives onActivityResult before onResume.
        shadowOf(map.get()).receiveResult(started.intent, shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        map.restart().start().resume();
        idle(5);
    }

    static Location fix(double lat, long seconds) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-88.0);
        l.setSpeed(10f);
        l.setBearing(0f);
        l.setAccuracy(5f);
        // Both clocks move together: seconds = 10 puts the wall time 10000 ms and the elapsed time
        // 10000000000 ns past the base fix.
        l.setTime(1704110400000L + seconds * 1000);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + seconds * 1000000000L);
        return l;
    }

    @Test
    public void closuresTabListsTheServersAlertsAndATapShowsOneOnTheMap() throws Exception {
        ActivityRouteNew routeNew = new ActivityRouteNewTest().start(ActivityRouteNewTest.launcher());
        idle(20);
        // The closures tab must have fetched its alerts from this path on the server.
        assertTrue(server.requests.contains("/truckroutes2/services/getTravelAlertsGooglePlay.php"));
        ListView list = (ListView) ActivityRouteNewTest.page(routeNew, ClosuresFragment.class).getView().findViewById(R.id.Closures);
        assertEquals(3, list.getAdapter().getCount());
        // Position 2 is the third of the server's three alerts.
        android.view.View row = list.getAdapter().getView(2, null, list);
        assertEquals("US-41", ((TextView) row.findViewById(R.id.ClosuresLabel)).getText().toString());
        assertEquals("Road closed for a street festival", ((TextView) row.findViewById(R.id.ClosuresDesc)).getText().toString());
        assertEquals("IL, US", ((TextView) row.findViewById(R.id.ClosuresLocale)).getText().toString());

        while (shadowOf(routeNew).getNextStartedActivity() != null) ;
        list.performItemClick(row, 2, 2);
        Intent shown = shadowOf(routeNew).getNextStartedActivity();
        assertEquals(ActivityRouteViewProSupport.class.getName(), shown.getComponent().getClassName());
        ActivityRouteViewProSupport map = Robolectric.buildActivity(ActivityRouteViewProSupport.class, shown).setup().get();
        idle(20);
        // All three closures are on the map, and the camera is centred on the tapped one.
        assertEquals(3, map.closuresLayer.markerCount());
        assertEquals(new LatLng(41.878113, -87.629798), map.map.getCameraPosition().target);
        assertEquals("US-41", map.poiLabelText.getText().toString());
        assertTrue(map.poiAddressText.getText().toString().startsWith("Road closed for a street festival\n"));
    }

    @Test
    public void reportFromLookHereKeepsTheScreenWhenTheServerIsDown() throws Exception {
        ActivityRouteViewProSupport map = openMap().get();
        map.onMapLongClick(new LatLng(41.52519, -88.0834));
        idle(20);
        map.findViewById(R.id.MenuReportIncidentLookHere).performClick();
        // Item 0 of the dialog starts the report screen for a result, whose intent is read next.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent started = shadowOf(map).getNextStartedActivityForResult().intent;
        // Stopping the server after the intent is captured and before the report screen is built
        // makes the send fail.
        server.stop();
        ActivityReportView report = Robolectric.buildActivity(ActivityReportView.class, started).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        for (int i = 0; i < 100 && report.sendTask != null; i++) {   // the send runs on a background thread
            Thread.sleep(50);
            idle(1);
        }

        // After the failed send, the report stays open, shows the error toast and puts back its
        // description text.
        assertFalse(report.isFinishing());
        assertEquals(report.getString(R.string.report_map_sending_error), ShadowToast.getTextOfLatestToast());
        assertEquals(report.getString(R.string.report_map_desc), report.infoText.getText().toString());
    }

    @Test
    public void trackingOnInSettingsSendsFarFixesAndLogsInAgainAfterADrop() throws Exception {
        ActivityController<ActivityRouteViewProSupport> controller = openMap();
        inSettings(controller, settings -> {
            settings.findViewById(R.id.Tracking).performClick();
            AlertDialog pin = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) shadowOf(pin).getView()).setText("02108");
            pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(1);
            settings.findViewById(R.id.Tracking).performClick();
        });
        ActivityRouteViewProSupport map = controller.get();
        waitForLines(server.trackingLines, 1);
        // split takes a regex, so '*' is escaped; the part before it must be the login line.
        assertEquals("$PGID," + ApplicationSmartRoute.deviceIdHashDecimal, server.trackingLines.get(0).split("\\*")[0]);

        ApplicationSmartRoute.lastLocation = null;   // the first fix since start (static state of earlier tests)
        map.onLocationChanged(fix(41.5, 0));
        waitForLines(server.trackingLines, 2);
        map.onLocationChanged(fix(41.501, 5));   // 111 m on: under a quarter mile, same heading
        // Idling here gives a wrongly sent line time to arrive, so the exact count below shows the
        // 111 m fix sent nothing.
        idle(20);
        map.onLocationChanged(fix(41.51, 10));   // 1.1 km on
        waitForLines(server.trackingLines, 3);
        assertEquals(3, server.trackingLines.size());
        // The third line belongs to the fix ten seconds on, at 41.51, not to the skipped one.
        assertTrue(server.trackingLines.get(2), server.trackingLines.get(2).startsWith("$TRCCR,20240101120010.000,A,41.510000,"));

        map.trackerConnector.connection.socket.close();   // the connection drops
        map.onLocationChanged(fix(41.52, 20));
        idle(5);
        // Advances the looper's clock by ten seconds, so callbacks posted with a delay of up to
        // that long run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitForLines(server.trackingLines, 4);
        // The fourth line repeats the first, so the app logged in again after the drop.
        assertEquals(server.trackingLines.get(0), server.trackingLines.get(3));
    }

    @Test
    public void weatherLayerShowsTheServersConditions() throws Exception {
        ActivityController<ActivityRouteViewProSupport> controller = openMap();
        inSettings(controller, settings -> settings.findViewById(R.id.Weather).performClick());
        ActivityRouteViewProSupport map = controller.get();
        // The camera position decides which cities fall in view; the count below relies on this
        // point and zoom 9.
        map.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(41.6, -88.2), 9f, 0f, 0f)));
        // First wait for the weather request to reach the server, then for weatherTask to clear,
        // each for up to 200 turns.
        for (int i = 0; i < 200 && !server.requests.contains("/data/2.5/group"); i++)
            idle(1);
        for (int i = 0; i < 200 && map.weatherTask != null; i++)
            idle(1);

        MarkerManager weather = map.groupsByType.get(10000000);
        assertEquals(1, weather.markerCount());   // Joliet; Chicago and Ottawa lie outside the view
        MapMarker joliet = weather.getMarkerAt(0);
        assertEquals("Joliet", joliet.title);
        map.onMarkerClick(joliet.marker);
        idle(1);
        assertTrue(map.poiAddressText.getText().toString(),
                map.poiAddressText.getText().toString().startsWith("\"broken clouds\"\n56\u00B0F\n"));
    }
}
