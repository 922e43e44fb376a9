/*
 * Exercises the settings screen as the map opens it and checks that the map applies each change
 * when it resumes: traffic, satellite view (with a voice command in between), hidden POI types,
 * and the registration request. Each test starts a ReplacementServer, puts its address in the
 * app.server property and resets the app's static fields through freshApp before and after.
 * openMap, openSettings and backToMap are called in that order. The map is built from the intent
 * the launcher starts, is paused and stopped while Settings is on top, then gets Settings' result
 * and restarts. ActivityWearTest reuses these helpers.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.widget.CheckBox;
import android.widget.ListView;

import app.server.ReplacementServer;
import app.ui.PoiStore;
import app.ui.RouteManager;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from the map's menu, and what the map does with them. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {
    /**
     * Started fresh for each test; its requests list records the paths it received, which the
     * registration test checks.
     */
    ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = new ReplacementServer();
        // start() returns the address the app is pointed at through the app.server property; it is
        // set before any activity is built, so the app's requests reach this server.
        System.setProperty("app.server", server.start());
        freshApp();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("app.server");
        freshApp();   // nor leave ours to later tests
    }

    /** Forgets the app's static state that earlier tests in this JVM left (a device starts each run afresh). */
    static void freshApp() {
        // Each field goes back to its unset value: -1 for the cached settings (for
        // useMetricSetting, -1 makes isUseMetric read the stored key again, as
        // ApplicationSmartRouteTest shows), and null or 0 for the shared singletons and the POI
        // database helper with its reference count.
        ApplicationSmartRoute.lastLocation = null;
        RouteManager.instance = null;
        ApplicationSmartRoute.useMetricSetting = -1;
        ApplicationSmartRoute.notifyBorderCrossingSetting = -1;
        Arrays.fill(ApplicationSmartRoute.truckServiceSettings, -1);
        PoiStore.sSharedPoiDbHelper = null;
        PoiStore.sSharedRefCount = 0;
    }

    /**
     * Builds a GPS fix with 5 m accuracy whose wall time and elapsed realtime both step in whole
     * seconds. For example, second 2 gives time 1700000002000 ms and 2000000000 ns elapsed.
     * Callers pass rising seconds, so each fix is newer than the one before.
     */
    static Location gps(double lat, double lon, int second) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(1700000000000L + second * 1000L);
        l.setElapsedRealtimeNanos(second * 1000000000L);
        return l;
    }

    /** The launcher opens the map for a destination; the GPS service runs as on a device. */
    static ActivityController<ActivityRouteViewProSupport> openMap() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created by hand and its binder registered for its component, so binds to
        // SmartRouteService from the launcher and the map reach this one instance.
        SmartRouteService service = Robolectric.buildService(SmartRouteService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SmartRouteService.class), service.onBind(null));
        ActivityRouteNew launcher = Robolectric.buildActivity(ActivityRouteNew.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Runs what the launcher queued; the loop after it drains every activity the launcher
        // started, so the next started activity read below is the map.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(launcher).getNextStartedActivity() != null) ;
        // Hands the launcher a result for request code 61441 with destination extras of the kind
        // the search screen returns; in response the launcher starts the map, which is built from
        // that intent.
        launcher.onActivityResult(61441, Activity.RESULT_OK, new Intent()
                .putExtra("com.albetia.smarttruckroute.extra.DESTLAT", 41.524844)
                .putExtra("com.albetia.smarttruckroute.extra.DESTLON", -88.078727)
                .putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", "50 E Jefferson St\nJoliet, IL")
                .putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", "Joliet"));
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<ActivityRouteViewProSupport> map = Robolectric.buildActivity(
                ActivityRouteViewProSupport.class, shadowOf(launcher).getNextStartedActivity()).setup();
        // Drains what the map starts on launch, so later getNextStartedActivity calls in tests see
        // only what they trigger.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(map.get()).getNextStartedActivity() != null) ;
        return map;
    }

    /** Map menu → Settings; the map is paused while Settings is on top. */
    static ActivityController<ActivitySettings> openSettings(ActivityController<ActivityRouteViewProSupport> map) {
        // Takes the settings intent the menu click started for a result; pause and stop put the
        // map in the covered state that backToMap undoes with restart and resume.
        map.get().findViewById(R.id.MenuSettings).performClick();
        Intent intent = shadowOf(map.get()).getNextStartedActivityForResult().intent;
        map.pause().stop();
        return Robolectric.buildActivity(ActivitySettings.class, intent).setup();
    }

    /** Settings closes (Back or a row that finishes it); its result reaches the map, which resumes. */
    static void backToMap(ActivityController<ActivityRouteViewProSupport> map, ActivityController<ActivitySettings> settings) {
        // A row that finishes Settings itself is not followed by a Back press. Either way, the
        // result code and intent are read from the shadow and delivered to the map before it
        // restarts and resumes.
        if (!settings.get().isFinishing()) settings.get().onBackPressed();
        shadowOf(map.get()).receiveResult(new Intent(map.get(), ActivitySettings.class),
                shadowOf(settings.get()).getResultCode(), shadowOf(settings.get()).getResultIntent());
        settings.pause().stop().destroy();
        // Restart, resume and the idle let the map apply the returned settings before the caller
        // asserts.
        map.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trafficTurnedOnInSettingsIsShownByTheMap() {
        ActivityController<ActivityRouteViewProSupport> map = openMap();
        // Traffic starts off, so the true asserted at the end comes from the setting.
        assertFalse(map.get().map.isTrafficEnabled());

        ActivityController<ActivitySettings> settings = openSettings(map);
        settings.get().findViewById(R.id.Traffic).performClick();
        assertEquals("This setting uses more mobile data", ShadowToast.getTextOfLatestToast());
        backToMap(map, settings);

        assertTrue(map.get().map.isTrafficEnabled());
    }

    @Test
    public void satelliteTurnedOffByVoiceStaysOffThroughSettings() {
        ActivityController<ActivityRouteViewProSupport> map = openMap();
        ActivityController<ActivitySettings> settings = openSettings(map);
        settings.get().findViewById(R.id.Satellite).performClick();
        backToMap(map, settings);
        // Satellite turned on in Settings shows as the hybrid map type once the map resumes.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.get().map.getMapType());

        // the recognizer's answer to the map's microphone
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList("satellite off")));
        // onResults is the recognizer callback; the phrase "satellite off" sets the normal map
        // type at once, without going through Settings.
        map.get().onResults(results);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.get().map.getMapType());

        settings = openSettings(map);
        // The voice change is stored as well: Settings opens with the satellite box unchecked, and
        // resuming the map keeps the normal type.
        assertFalse(((CheckBox) settings.get().findViewById(R.id.SatelliteToggle)).isChecked());
        backToMap(map, settings);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.get().map.getMapType());
    }

    @Test
    public void truckStopsHiddenInDisplayPoiStayHiddenOnTheMap() {
        ActivityController<ActivityRouteViewProSupport> map = openMap();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(gps(41.60, -87.391, 1));   // next to the Gary truck stop
        shadowOf(Looper.getMainLooper()).idle();
        // groupsByType maps a POI type to its marker group; one 9522 marker is drawn before the
        // setting changes.
        assertEquals(1, map.get().groupsByType.get(9522).markerCount());

        ActivityController<ActivitySettings> settings = openSettings(map);
        settings.get().findViewById(R.id.DisplayPOI).performClick();
        ActivityController<ActivityPoiShow> poiShow = Robolectric.buildActivity(ActivityPoiShow.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup();
        // Scans the list's cursor for the row whose column 1 holds 9522 and taps that row with the
        // adapter's id for it; the count of 0 after returning shows that the tap hid the type.
        Cursor rows = poiShow.get().poiAdapter.getCursor();
        int truckStops = -1;
        for (int i = 0; rows.moveToPosition(i); i++)
            if (rows.getInt(1) == 9522) truckStops = i;
        ((ListView) poiShow.get().findViewById(R.id.PoiShow)).performItemClick(null, truckStops, poiShow.get().poiAdapter.getItemId(truckStops));
        // Back closes the POI list first; only then does Settings' result go to the map.
        poiShow.get().onBackPressed();
        poiShow.pause().stop().destroy();
        backToMap(map, settings);
        assertEquals(0, map.get().groupsByType.get(9522).markerCount());

        // A later fix makes the map draw its POIs again: type 9522 stays at 0 while another type
        // at the same spot keeps its marker, so hiding applies per type.
        shadowOf(lm).simulateLocation(gps(41.60, -87.390, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, map.get().groupsByType.get(9522).markerCount());
        assertEquals(1, map.get().groupsByType.get(10000002).markerCount());   // the CAT scale there is still shown
    }

    @Test
    public void registrationShowsTheServersRefusal() {
        // AsyncTasks run inline on the calling thread, so the registration request completes
        // inside performClick.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class)).setup().get();
        settings.findViewById(R.id.Register).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one request, to the subscriptions script, reached the server; the refusal is
        // shown as a toast and registering is false again afterwards.
        assertEquals(Arrays.asList("/scripts/subscriptions_android.php"), server.requests);
        assertEquals("This device has no subscription.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.registering);
    }
}
