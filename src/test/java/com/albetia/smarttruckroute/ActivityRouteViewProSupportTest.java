/*
 * Robolectric tests for the truck map screen, driving it as a user would. Each test gets a fresh
 * replacement server and resets the app's static navigation state, then opens the map, feeds it
 * GPS positions and taps its views. The server refuses every route request with -3. Some tests
 * check how the map reacts to that refusal or to other statuses posted directly. Others take the
 * refused request and answer it with a KML route passed through the app's own reader and its
 * status-0 path. Later positions along that route then exercise instructions, speech, rerouting,
 * vias, POI layers, the menu and voice commands.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ZoomControls;

import app.addon.RegionProvider;
import app.prefs.GeocoderClient;
import app.server.ReplacementServer;
import app.ui.Address2;
import app.ui.AndroidSaxParserFactory;
import app.ui.MapMarker;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.RouteXmlLoadCallback;
import app.ui.TruckRoute;
import app.ui.Variant;
import app.ui.Vehicle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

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
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/**
 * The map screen, opened as the New Route screen opens it for a chosen destination, with the
 * replacement server refusing every route (-3). What lies behind that check starts from a route
 * handed to the app's reader as the server would send it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRouteViewProSupportTest {

    /** Chicago: head north, turn right onto E Lake St, arrive. 5 route points, 3 steps. */
    static final String KML = "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:tt=\"urn:tt\"><Document>"
            + "<Placemark><name>Route</name><MultiGeometry><LineString><coordinates>"
            + "-87.63,41.88 -87.63,41.882 -87.63,41.884 -87.627,41.884 -87.624,41.884</coordinates></LineString></MultiGeometry>"
            + "<tt:SegmentData><tt:distances>222.4 222.4 248.7 248.7</tt:distances></tt:SegmentData>"
            + "<tt:ShapeData><tt:speedsigns>30 30 25 25 25</tt:speedsigns></tt:ShapeData></Placemark>"
            + "<Placemark><name>Head north on S State St</name><tt:targetName>S State St</tt:targetName>"
            + "<tt:direction>8</tt:direction><tt:distToDest>942</tt:distToDest><tt:timeToDest>2.5</tt:timeToDest>"
            + "<Point><coordinates>-87.63,41.88,0</coordinates></Point></Placemark>"
            + "<Placemark><name>Turn right onto E Lake St</name><tt:targetName>E Lake St</tt:targetName>"
            + "<tt:direction>3</tt:direction><tt:laneInfo>3,3,3</tt:laneInfo><tt:distToDest>497</tt:distToDest>"
            + "<tt:timeToDest>1.5</tt:timeToDest><Point><coordinates>-87.63,41.884,0</coordinates></Point></Placemark>"
            + "<Placemark><name>End: 0.3 mi</name><tt:direction>9</tt:direction><tt:distToDest>0</tt:distToDest>"
            + "<tt:timeToDest>0</tt:timeToDest><Point><coordinates>-87.624,41.884,0</coordinates></Point></Placemark>"
            + "</Document></kml>";

    /** I-80 at Joliet, past the weigh stations: start, a via, a left exit with lane assist, arrive. */
    static final String KML_VIA = "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:tt=\"urn:tt\"><Document>"
            + "<Placemark><name>Route</name><MultiGeometry><LineString><coordinates>"
            + "-88.13,41.5 -88.12,41.5 -88.11,41.5 -88.1,41.5 -88.09,41.5 -88.09,41.51</coordinates></LineString></MultiGeometry>"
            + "<tt:SegmentData><tt:distances>833.8 833.8 833.8 833.8 1113.2</tt:distances></tt:SegmentData>"
            + "<tt:ShapeData><tt:speedsigns>55 55 55 45 45 45</tt:speedsigns></tt:ShapeData></Placemark>"
            + "<Placemark><name>Head east on I-80</name><tt:targetName>I-80</tt:targetName>"
            + "<tt:direction>8</tt:direction><tt:distToDest>4448</tt:distToDest><tt:timeToDest>4</tt:timeToDest>"
            + "<Point><coordinates>-88.13,41.5,0</coordinates></Point></Placemark>"
            + "<Placemark><name>Via: Depot</name><tt:direction>12</tt:direction><tt:distToDest>2781</tt:distToDest>"
            + "<tt:timeToDest>2.5</tt:timeToDest><Point><coordinates>-88.11,41.5,0</coordinates></Point></Placemark>"
            + "<Placemark><name>Take exit 130 left</name><tt:targetName>Larkin Ave</tt:targetName>"
            + "<tt:direction>32</tt:direction><tt:laneInfo>3,1,1</tt:laneInfo><tt:distToDest>1113</tt:distToDest>"
            + "<tt:timeToDest>1</tt:timeToDest><Point><coordinates>-88.09,41.5,0</coordinates></Point></Placemark>"
            + "<Placemark><name>End: 0.7 mi</name><tt:direction>9</tt:direction><tt:distToDest>0</tt:distToDest>"
            + "<tt:timeToDest>0</tt:timeToDest><Point><coordinates>-88.09,41.51,0</coordinates></Point></Placemark>"
            + "</Document></kml>";

    /**
     * Started fresh in each setUp and stopped in tearDown; it records the request paths that
     * routeRequests counts.
     */
    ReplacementServer server;
    Application app;
    /**
     * The shadowed location service; drive pushes simulated positions through it.
     */
    LocationManager locations;

    @Before
    public void setUp() throws Exception {
        // The system property is set to whatever start() returns; the app reads it to pick its
        // server.
        server = new ReplacementServer();
        System.setProperty("app.server", server.start());
        // The JAXP lookup reads this system property, so SAXParserFactory.newInstance() yields the
        // app's Android-backed factory for the KML reader.
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
        // a fresh process
        RouteManager.instance = null;
        // These statics survive between tests in one JVM, so each is reset to the value a new
        // process would start with; -1 appears to mean the setting has not been read yet.
        ApplicationSmartRoute.lastLocation = null;
        ApplicationSmartRoute.followMode = true;
        ApplicationSmartRoute.textToSpeech = null;
        ApplicationSmartRoute.ttsState = 0;
        ApplicationSmartRoute.autoRerouteSetting = -1;
        ApplicationSmartRoute.announceBorderCrossingSetting = -1;
        ApplicationSmartRoute.speedLimitSetting = -1;
        ApplicationSmartRoute.warnExceedingSpeedLimitSetting = -1;
        ApplicationSmartRoute.useMetricSetting = -1;
        // Every truck-service setting is reset the same way as the single settings above.
        Arrays.fill(ApplicationSmartRoute.truckServiceSettings, -1);
        app = RuntimeEnvironment.getApplication();
        // the New Route screen, which comes first, has stored its route type and toll choice
        GeocoderClient.writePref(app, "ROUTETYPE", new Variant(app.getResources().getIntArray(R.array.routetypes_i)[0]));
        GeocoderClient.writePref(app, "ROUTECONFIG", new Variant(0));
        locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // the device as the map finds it: the odometer add-on installed, the app's GPS service
        // bound, a speech recognizer present
        Robolectric.setupContentProvider(RegionProvider.class, RegionProvider.AUTHORITY);
        // The real service is built and its binder registered for its component, so the map's
        // bindService call connects to it.
        SmartRouteService service = Robolectric.setupService(SmartRouteService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SmartRouteService.class), service.onBind(null));
        // A resolvable entry for the recognition service interface lets a lookup for speech
        // recognition services find one, so the voice-command path is available.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.example.speech";
        recognizer.serviceInfo.name = "com.example.speech.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
    }

    @After
    public void tearDown() {
        // leave no navigation behind for the next test
        ApplicationSmartRoute.followMode = true;
        ApplicationSmartRoute.lastLocation = null;
        RouteManager.instance = null;
        server.stop();
        // Both system properties are cleared so later test classes use the normal server and
        // parser.
        System.clearProperty("app.server");
        System.clearProperty("javax.xml.parsers.SAXParserFactory");
    }

    /**
     * Runs every task already due on the paused main looper without advancing its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls the condition every 20 ms for up to 20000 ms, idling the main looper on each pass, so
     * background work and the UI posts it triggers can both finish. For example, a condition that
     * is still false after about a thousand passes fails the test with "timed out".
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            Thread.sleep(20);
        }
    }

    /** The route as ActivityRouteNew.finishWithRoute leaves it in the session before opening the map. */
    TruckRoute route(double lat, double lon, String label, String address) {
        // The destination takes the label and address as given; the vehicle is built from the app
        // context.
        TruckRoute route = new TruckRoute(new Address2(lat, lon, address, label), 8, 0, false, new Vehicle(app, true, false));
        // The session route is set to null and then to the new route, the same pair of calls the
        // New Route screen leaves behind.
        RouteManager.getInstance().setRouteInfo(null);
        RouteManager.getInstance().setRouteInfo(route);
        return route;
    }

    /** The map as the New Route screen starts it; the device's speech engine then finishes starting. */
    ActivityController<ActivityRouteViewProSupport> openMap() {
        // setup() runs create, start and resume, and the following idle lets posted startup work
        // run.
        ActivityController<ActivityRouteViewProSupport> controller = Robolectric.buildActivity(
                ActivityRouteViewProSupport.class, new Intent(app, ActivityRouteViewProSupport.class)).setup();
        idle();
        // The shadow engine does not start by itself, so its init listener is called with SUCCESS
        // here; spoken() reads this same static engine.
        shadowOf(ApplicationSmartRoute.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return controller;
    }

    /** A GPS fix from the device, a second after the one before. */
    void drive(double lat, double lon, float bearing, float speed) {
        // Advancing the main looper by one second moves the shadow clock forward, so each
        // position's elapsed-realtime stamp is a second after the previous one, and any timers
        // that fall due in that second run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setBearing(bearing);
        fix.setSpeed(speed);
        // A 5 m accuracy keeps each position precise enough for the map to use.
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        // Both wall time and elapsed realtime are stamped, the latter from the clock just
        // advanced.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The position goes out through the shadow location manager to every registered listener,
        // and the idle afterwards runs what those listeners posted.
        shadowOf(locations).simulateLocation(fix);
        idle();
    }

    /** The server's reply for a route: "0", one separator byte, then the gzipped KML. */
    static byte[] serverReply(String kml) throws Exception {
        // The status "0" and the newline separator are written as plain ASCII before the
        // compressed part, so the reader sees them before the gzip stream.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("0\n".getBytes(StandardCharsets.US_ASCII));
        // The gzip stream writes into the same buffer after those two bytes; close() flushes it
        // and writes the gzip trailer, which toByteArray needs to return a complete stream.
        GZIPOutputStream gzip = new GZIPOutputStream(body);
        gzip.write(kml.getBytes(StandardCharsets.UTF_8));
        gzip.close();
        return body.toByteArray();
    }

    /**
     * The first fix's route request was refused (-3); behind that check, the same request is
     * answered with the route, through the app's reader and its status-0 path.
     */
    void routeBehindTheCheck(ActivityRouteViewProSupport map, String kml) throws Exception {
        // The map's tracker holds the refused request, its status fields and the follow-up tasks
        // awaited below.
        final RouteTracker tracker = map.routeController;
        // Status 5 with argument -3 is how the tracker reports the refusal; the request object
        // must exist before it is reused.
        waitFor(() -> tracker.statusCode == 5 && tracker.statusArg1 == -3);
        RouteTracker.RerouteTask request = tracker.routeTask;
        // The refused request is handed to the app's reader with the reply bytes, as if they came
        // from the network; the reader stores the leading "0" as the response.
        new RouteXmlLoadCallback(request).read(new ByteArrayInputStream(serverReply(kml)));
        assertEquals("0", request.response);
        // Calling onPostExecute with 0 runs the success path on the test thread, which starts the
        // tracker's pending work.
        request.onPostExecute(0);
        // The pending task must finish before the lane-assist and bounding tasks it may start can
        // be awaited.
        tracker.pendingTask.get(20, TimeUnit.SECONDS);
        idle();
        // Each follow-up task is waited for only if it was started, with a longer limit for the
        // bounding task, and the looper is idled afterwards so their results reach the views.
        if (tracker.laneAssistTask != null) tracker.laneAssistTask.get(20, TimeUnit.SECONDS);
        if (tracker.boundingTask != null) tracker.boundingTask.get(60, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Counts route requests by path suffix over a snapshot copy of the server's list, so the
     * server can keep appending while the count is taken.
     */
    int routeRequests() {
        int count = 0;
        for (String path : new ArrayList<String>(server.requests))
            if (path.endsWith("/request.php")) count++;
        return count;
    }

    /**
     * Every phrase the shadow speech engine has been asked to speak, oldest first; tests match
     * exact strings, including trailing spaces.
     */
    static List<String> spoken() {
        return shadowOf(ApplicationSmartRoute.textToSpeech).getSpokenTextList();
    }

    /**
     * The most recent dialog shown anywhere; callers cast it because the app's dialogs here are
     * AlertDialogs.
     */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static CharSequence message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage();
    }

    /**
     * Only visible markers with a title count, so POI markers hidden by zoom or filters drop out.
     */
    static List<String> visibleTitles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.markers)
            if (marker.isVisible() && marker.getTitle() != null) titles.add(marker.getTitle());
        return titles;
    }

    void moveCamera(ActivityRouteViewProSupport map, double lat, double lon, float zoom) {
        // The camera is moved through the map object with tilt and bearing 0, then idled so
        // camera-change listeners can refresh the POI layers.
        map.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lon), zoom, 0f, 0f)));
        idle();
    }

    // the route request meets the server's subscription check

    @Test
    public void chosenDestinationIsRefusedAndTheRouteIsAskedAgainAfterTheSubscriptionScreen() throws Exception {
        // The New Route screen is launched as from the home screen; the loop that follows drains
        // whatever it started at launch, so the next started activity read is the map.
        ActivityRouteNew launcher = Robolectric.buildActivity(ActivityRouteNew.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        while (shadowOf(launcher).getNextStartedActivity() != null) ;
        // the search screen returns a place to route to
        launcher.onActivityResult(61441, Activity.RESULT_OK, new Intent()
                .putExtra("com.albetia.smarttruckroute.extra.DESTLAT", 41.524844)
                .putExtra("com.albetia.smarttruckroute.extra.DESTLON", -88.078727)
                .putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", "50 E Jefferson St\nJoliet, IL")
                .putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", "Jefferson St"));
        // The search result with request code 61441 carries the destination, and the screen
        // answers by starting the map.
        idle();
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityRouteViewProSupport.class.getName(), open.getComponent().getClassName());

        // The map is opened with the exact intent the New Route screen produced.
        ActivityController<ActivityRouteViewProSupport> controller = Robolectric.buildActivity(ActivityRouteViewProSupport.class, open).setup();
        final ActivityRouteViewProSupport map = controller.get();
        idle();
        // A standing position near Chicago triggers the first route request, which the server
        // refuses.
        drive(41.8805, -87.63, 0f, 0f);
        // The refusal opens the subscription screen for a result; the wait lasts until that start
        // has been recorded.
        waitFor(() -> shadowOf(map).peekNextStartedActivityForResult() != null);
        assertEquals(1, routeRequests());
        // Taking this entry from the queue also makes it the one receiveResult answers below.
        ShadowActivity.IntentForResult subscription = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(ActivityManageSubscription.class.getName(), subscription.intent.getComponent().getClassName());
        assertEquals(61444, subscription.requestCode);

        // back from the subscription screen: the route is asked for again, and refused again
        controller.pause().stop();
        controller.restart().start();
        shadowOf(map).receiveResult(subscription.intent, Activity.RESULT_CANCELED, null);
        controller.resume();
        // Both a second request and routing having ended are needed, so the dialog below belongs
        // to the second refusal.
        waitFor(() -> routeRequests() == 2 && !map.routeController.routing);
        assertEquals(app.getString(R.string.generic_subscriptionnew), message(latestDialog()).toString());
    }

    @Test
    public void routeErrorOffersTheReportMail() throws Exception {
        // Every test that routes uses a destination matching the end of the KML it later answers
        // with.
        route(41.884, -87.624, "Lake St", "Lake St\nChicago, IL");
        ActivityRouteViewProSupport map = openMap().get();
        drive(41.8805, -87.63, 0f, 0f);
        // The first request's refusal must arrive before another status is posted, or it could
        // override the one below.
        waitFor(() -> map.routeController.statusArg1 == -3);
        // the server's "2,11": no route for the vehicle
        map.routeController.postStatus(5, 2, 11, null);
        // The dialog text comes from the string resource for error 11.
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.generic_routeerror11), message(dialog).toString());
        // The positive button opens a chooser that wraps the mail intent in EXTRA_INTENT.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(map).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.settings_about_mail_to), mail.getData().getSchemeSpecificPart());
        assertEquals("Route Error #11", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body carries the position in millionths of a degree: 41.8805 becomes 41880500 and
        // -87.63 becomes -87630000.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("A: 41880500, -87630000"));
    }

    @Test
    public void unreachableServerEndsTheRouteRequestWithAnError() throws Exception {
        // With the server stopped before the map opens, the first request cannot connect.
        server.stop();
        route(41.884, -87.624, "Lake St", "Lake St\nChicago, IL");
        ActivityRouteViewProSupport map = openMap().get();
        drive(41.8805, -87.63, 0f, 0f);
        // the request gives up and says so, instead of asking again and again
        waitFor(() -> Integer.valueOf(-2).equals(map.routeController.statusArg1) && latestDialog() != null);
        assertFalse(map.routeController.routing);
        assertEquals(app.getString(R.string.generic_deviceerrortitle), shadowOf(latestDialog()).getTitle().toString());
    }

    @Test
    public void expiredSubscriptionAsksBeforeOpeningTheSubscriptionScreen() throws Exception {
        route(41.884, -87.624, "Lake St", "Lake St\nChicago, IL");
        ActivityRouteViewProSupport map = openMap().get();
        drive(41.8805, -87.63, 0f, 0f);
        waitFor(() -> map.routeController.statusArg1 == -3);
        // This consumes the subscription screen that the -3 refusal opened, so the screen checked
        // below comes only from the dialog.
        shadowOf(map).getNextStartedActivityForResult();
        // the server's "-4"
        map.routeController.postStatus(5, -4, 0, null);
        AlertDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.generic_subscriptionexpired), message(dialog).toString());
        // The positive button leads to the subscription screen with the same request code as after
        // a refusal.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult subscription = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(ActivityManageSubscription.class.getName(), subscription.intent.getComponent().getClassName());
        assertEquals(61444, subscription.requestCode);
        // The map keeps the pending route information while the subscription screen is open.
        assertNotNull(map.pendingInfo);
    }

    // behind the check, a route and the drive along it

    @Test
    public void routeShowsItsFirstInstructionAndAFixAlongItAdvancesIt() throws Exception {
        route(41.884, -87.624, "Lake St", "Lake St\nChicago, IL");
        ActivityRouteViewProSupport map = openMap().get();
        // The speed is non-zero here, unlike the refusal tests.
        drive(41.8805, -87.63, 0f, 10f);
        routeBehindTheCheck(map, KML);

        // The five route points become the five points of the drawn line, and the end marker sits
        // on the last one, -87.624, 41.884.
        assertEquals(5, map.routeLine.points.size());
        assertTrue(map.endMarker2.isVisible());
        assertEquals(new LatLng(41.884, -87.624), map.endMarker2.getPosition());

        // At 41.881 the truck is past the start point at 41.88 heading north, so the current
        // instruction becomes the right turn onto E Lake St. Its distance to destination, 497,
        // matches the last two segments: 248.7 + 248.7 = 497.4.
        drive(41.881, -87.63, 0f, 10f);
        assertEquals("E Lake St", map.instructionText2.getText().toString());
        assertEquals(R.drawable.direction_turn_right, shadowOf(map.directionIcon.getDrawable()).getCreatedFromResId());
        // The turn's placemark has lane info, so the lane-assist image is shown.
        assertEquals(View.VISIBLE, map.laneAssistImage.getVisibility());
        // The check is on the latest phrase, so it must be the one spoken for this turn.
        assertTrue(spoken().toString(), spoken().get(spoken().size() - 1).contains("turn right onto east lake street"));

        // After the turn, heading east on Lake St, the next and last placemark, whose name starts
        // with "End: ", becomes current.
        drive(41.884, -87.6285, 90f, 10f);
        assertTrue(map.instructionText2.getText().toString().startsWith("End: "));
        assertEquals(R.drawable.direction_info_end, shadowOf(map.directionIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void offRouteWhileMovingAsksForARerouteThatMeetsTheSameCheck() throws Exception {
        route(41.884, -87.624, "Lake St", "Lake St\nChicago, IL");
        ActivityRouteViewProSupport map = openMap().get();
        drive(41.8805, -87.63, 0f, 10f);
        routeBehindTheCheck(map, KML);
        // This settles the truck on the route at 15 m/s before it goes off it.
        drive(41.881, -87.63, 0f, 15f);

        // 400 m east of the road at 15 m/s, for more than 10 s
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            drive(41.881, -87.6252, 90f, 15f);
        }
        RouteTracker tracker = map.routeController;
        // Request type "r" marks the new request as a reroute rather than the first route.
        assertEquals("r", tracker.routeTask.requestType);
        assertEquals(app.getString(R.string.routeview_panel_rerouting), map.instructionText2.getText().toString());
        // Status 18 carries the reroute's outcome, here the same -3 refusal.
        waitFor(() -> tracker.statusCode == 18);
        assertEquals(-3, (int) tracker.statusArg1);
        // Two requests: the first route, then the reroute.
        assertEquals(2, routeRequests());
        // the refused reroute keeps the route on the map
        assertEquals(3, RouteManager.getInstance().getStepCount());
    }

    @Test
    public void viaIsDroppedOnArrivalAndTheExitShowsItsLanes() throws Exception {
        TruckRoute route = route(41.51, -88.09, "Yard", "Yard\nJoliet, IL");
        // The via matches the KML's "Via: Depot" placemark at -88.11, 41.5. Its distance to
        // destination, 2781, is the sum of the later segments: 833.8 + 833.8 + 1113.2 = 2780.8.
        route.addVia(new Address2(41.5, -88.11, "Depot", "Depot"), null);
        ActivityRouteViewProSupport map = openMap().get();
        drive(41.5, -88.128, 90f, 10f);
        routeBehindTheCheck(map, KML_VIA);
        // Index 0 holds the single via's marker.
        assertTrue(map.viaMarkers[0].isVisible());

        // Eighteen positions from -88.127 to -88.110 at 6 s apart; the bound sits half a step
        // beyond the last value so accumulated floating-point error neither adds nor drops a pass.
        for (double lon = -88.127; lon < -88.1095; lon += 0.001) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            drive(41.5, lon, 90f, 10f);
        }
        // Passing the via removes it from the session route, leaving zero.
        assertEquals(0, RouteManager.getInstance().routeInfo.getViaCount());
        // spoken with the app's pronunciation of "via"
        assertTrue(spoken().toString(), spoken().contains("you have reached a vie ah point "));

        // Fifteen more positions run from -88.109 to -88.095, again with a half-step bound,
        // bringing the truck near the exit placemark at -88.09.
        for (double lon = -88.109; lon < -88.0945; lon += 0.001) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            drive(41.5, lon, 90f, 10f);
        }
        assertEquals("Larkin Ave", map.instructionText2.getText().toString());
        // The exit placemark's direction and lane info produce the left-exit icon and a visible
        // lane image.
        assertEquals(R.drawable.direction_exit_left, shadowOf(map.directionIcon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, map.laneAssistImage.getVisibility());
        // A single ground overlay is on the map at this point.
        assertEquals(1, map.map.groundOverlays.size());
    }

    @Test
    public void speedSignAndWeighStationAreAnnounced() throws Exception {
        // No via is added here, so the KML's via placemark is the only via-related data.
        route(41.51, -88.09, "Yard", "Yard\nJoliet, IL");
        ActivityRouteViewProSupport map = openMap().get();
        drive(41.5, -88.128, 90f, 10f);
        routeBehindTheCheck(map, KML_VIA);

        // 30 m/s under a 55 mph sign, a mile short of the I-80 weigh stations
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        // Eight positions from -88.127 to -88.120 at 30 m/s, about 67 mph (30 × 2.237), which is
        // over the route's 55 mph signs.
        for (double lon = -88.127; lon < -88.1195; lon += 0.001)
            drive(41.5, lon, 90f, 30f);
        assertTrue(spoken().toString(), spoken().contains("check your speed "));
        assertTrue(spoken().toString(), spoken().contains("weigh station ahead "));
        assertEquals(View.VISIBLE, map.weighStationAlert.getVisibility());
        // The status text shows the distance in miles and kilometres, miles first.
        assertEquals("1.0 mi  (1.7 km)", map.statusText.getText().toString());
    }

    @Test
    public void maxVehicleSpeedIsAnnounced() throws Exception {
        // A 60 mph limit is about 26.8 m/s.
        GeocoderClient.writePref(app, "VEHICLEMAXSPEEDINMPH", new Variant(60));
        openMap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        // At 25 m/s, about 55.9 mph, the truck is under the limit and nothing is said.
        drive(41.6, -87.56, 90f, 25f);
        assertFalse(spoken().contains("you are above your maximum speed "));
        // At 30 m/s, about 67.1 mph, the truck is over the limit, so the warning is spoken.
        drive(41.6, -87.55, 90f, 30f);
        assertTrue(spoken().toString(), spoken().contains("you are above your maximum speed "));
    }

    @Test
    public void borderCrossingIsAnnounced() throws Exception {
        // No route is set: region detection works from positions alone.
        ActivityRouteViewProSupport map = openMap().get();
        drive(41.6, -87.52, 90f, 25f);
        // Two positions on the Illinois side set the current subdivision without an announcement.
        drive(41.6, -87.51, 90f, 25f);
        assertEquals("IL", map.currentSubdivision);
        assertFalse(spoken().contains("entering indiana "));
        // A position further east moves the current subdivision to IN, which brings both a toast
        // and speech.
        drive(41.6, -87.49, 90f, 25f);
        assertEquals("IN", map.currentSubdivision);
        assertEquals("Entering Indiana", ShadowToast.getTextOfLatestToast());
        assertTrue(spoken().contains("entering indiana "));
    }

    // the map's own controls

    @Test
    public void followModeIsHeadUpTiltedAndAutoZoomedAndADragLeavesIt() throws Exception {
        ActivityRouteViewProSupport map = openMap().get();
        // The clock is moved 11 s ahead before the first position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // A 90° bearing at speed lets follow mode set camera bearing, tilt and zoom from that one
        // position.
        drive(41.6, -87.6, 90f, 30f);
        CameraPosition camera = map.map.getCameraPosition();
        assertEquals(60f, camera.tilt, 0f);
        assertEquals(90f, camera.bearing, 0f);
        assertEquals(15f, camera.zoom, 0f);     // 30 m/s: six levels below the closest
        ((ZoomControls) map.findViewById(R.id.GMapZoomControls)).getChildAt(1).performClick();
        idle();
        assertEquals(16f, map.map.getCameraPosition().zoom, 0f);

        // a drag on the map leaves follow mode: flat, north up, the scale legend and Follow shown
        View touches = ((TTSupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.RouteViewProSupportMapFragment)).touchLayout;
        // Down at (100,100), a move to (100,160), then up: a 60-pixel vertical drag.
        touches.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        touches.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 100, 160, 0));
        touches.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 100, 160, 0));
        idle();
        assertFalse(ApplicationSmartRoute.followMode);
        assertEquals(0f, map.map.getCameraPosition().tilt, 0f);
        assertEquals(View.VISIBLE, map.legendView.getVisibility());
        assertEquals(View.VISIBLE, map.overlayFrame.getVisibility());

        // Follow brings it back onto the truck
        map.overlayFrame.performClick();
        idle();
        assertTrue(ApplicationSmartRoute.followMode);
        assertEquals(60f, map.map.getCameraPosition().tilt, 0f);
    }

    @Test
    public void actionBarSwitchesSatelliteTrafficAndBrightness() throws Exception {
        ActivityRouteViewProSupport map = openMap().get();
        // The satellite toggle sits in the action bar's extra row, which this button reveals.
        map.findViewById(R.id.ActionBarMoreLeft).performClick();
        assertEquals(View.VISIBLE, map.satelliteToggle.getVisibility());

        map.satelliteToggle.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.map.getMapType());
        map.findViewById(R.id.TrafficToggle).performClick();
        assertTrue(map.map.isTrafficEnabled());
        Variant stored = new Variant();
        // The traffic choice is saved to preferences as a boolean, so a new Variant read back must
        // be true.
        assertTrue(GeocoderClient.readPref(app, "SHOWTRAFFIC", stored) && stored.getBool());

        // auto, then max, min with the night tint, the user's own, and auto again
        map.brightnessToggle.performClick();
        // Each tap moves through the cycle in the comment above: 1 is full brightness, 0.1 is the
        // dimmest with the tint shown, and -1 hands control back to the system.
        assertEquals(1f, map.getWindow().getAttributes().screenBrightness, 0f);
        map.brightnessToggle.performClick();
        assertEquals(0.1f, map.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(View.VISIBLE, map.findViewById(R.id.NightTint).getVisibility());
        map.brightnessToggle.performClick();
        assertEquals(View.GONE, map.findViewById(R.id.NightTint).getVisibility());
        map.brightnessToggle.performClick();
        assertEquals(-1f, map.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void infoFieldTapsCycleTheModesThatHaveSomethingToShow() throws Exception {
        route(41.884, -87.624, "Lake St", "Lake St\nChicago, IL");
        ActivityRouteViewProSupport map = openMap().get();
        drive(41.8805, -87.63, 0f, 10f);
        routeBehindTheCheck(map, KML);
        // A position on the route lets every panel mode have data to show.
        drive(41.881, -87.63, 0f, 10f);

        // no vias: the "to next via" modes 1, 3 and 5 are skipped; the add-on gives mode 9
        List<Integer> modes = new ArrayList<Integer>();
        // Seven taps starting from mode 0 visit 2, 4, 6, 7, 8, 9 and come back to 0, so without
        // vias the cycle has seven modes.
        for (int i = 0; i < 7; i++) {
            map.distanceText2.performClick();
            modes.add(map.leftPanelMode);
        }
        assertEquals(Arrays.asList(2, 4, 6, 7, 8, 9, 0), modes);
        // Mode 0, where the cycle ends, shows the remaining distance.
        assertTrue(map.distanceText2.getText().toString().startsWith(app.getString(R.string.routeview_panel_distrem)));
        // One tap on the right panel moves it to mode 4, which shows the ETA.
        map.etaText.performClick();
        assertEquals(4, map.rightPanelMode);
        assertTrue(map.etaText.getText().toString().startsWith(app.getString(R.string.routeview_panel_eta)));
    }

    // POI layers

    @Test
    public void poiLayerShowsTheShippedTruckStopsFromItsZoom() throws Exception {
        ActivityRouteViewProSupport map = openMap().get();
        // At zoom 6 the truck stop is hidden, and at zoom 9 it shows, so its layer's minimum zoom
        // is above 6 and at most 9.
        moveCamera(map, 41.52, -88.07, 6f);
        assertFalse(visibleTitles(map.map).contains("Joliet Fuel Plaza"));
        moveCamera(map, 41.52, -88.07, 9f);
        assertTrue(visibleTitles(map.map).toString(), visibleTitles(map.map).contains("Joliet Fuel Plaza"));

        // its tap menu: name, address, phone (dials), route / via / favorite / share
        for (Marker marker : map.map.markers)
            if ("Joliet Fuel Plaza".equals(marker.getTitle())) map.map.onMarkerClickListener.onMarkerClick(marker);
        idle();
        // The POI menu row and its label and address fields are filled from that marker.
        assertEquals(View.VISIBLE, map.menuRow4.getVisibility());
        assertEquals("Joliet Fuel Plaza", map.poiLabelText.getText().toString());
        assertEquals("900 Larkin Ave\nJoliet, IL 60436", map.poiAddressText.getText().toString());
        // Tapping the phone number starts a dial intent with a tel: URI.
        map.phoneText.performClick();
        assertEquals("tel:8155550150", shadowOf(map).getNextStartedActivity().getDataString());
    }

    @Test
    public void belowTheirZoomOnlyThePoisAlongTheRouteShow() throws Exception {
        // 70 km north-east across Joliet, a point every 0.025 degrees
        StringBuilder points = new StringBuilder(), distances = new StringBuilder(), signs = new StringBuilder("55");
        // Twenty-one points from -88.400, 41.300 to -87.900, 41.800, with twenty 3440 m segments
        // adding up to the 68800 given as distance to destination, and one 55 speed sign per
        // point.
        for (int i = 0; i <= 20; i++) {
            // Locale.US keeps a dot as the decimal separator whatever the default locale is.
            points.append(i == 0 ? "" : " ").append(String.format(java.util.Locale.US, "%.3f,%.3f", -88.4 + 0.025 * i, 41.3 + 0.025 * i));
            if (i > 0) {
                distances.append(i == 1 ? "" : " ").append("3440");
                signs.append(" 55");
            }
        }
        String kml = "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:tt=\"urn:tt\"><Document>"
                + "<Placemark><name>Route</name><MultiGeometry><LineString><coordinates>" + points + "</coordinates></LineString></MultiGeometry>"
                + "<tt:SegmentData><tt:distances>" + distances + "</tt:distances></tt:SegmentData>"
                + "<tt:ShapeData><tt:speedsigns>" + signs + "</tt:speedsigns></tt:ShapeData></Placemark>"
                + "<Placemark><name>Head northeast</name><tt:direction>8</tt:direction><tt:distToDest>68800</tt:distToDest>"
                + "<tt:timeToDest>50</tt:timeToDest><Point><coordinates>-88.400,41.300,0</coordinates></Point></Placemark>"
                + "<Placemark><name>End: 1 mi</name><tt:direction>9</tt:direction><tt:distToDest>0</tt:distToDest>"
                + "<tt:timeToDest>0</tt:timeToDest><Point><coordinates>-87.900,41.800,0</coordinates></Point></Placemark>"
                + "</Document></kml>";
        // The destination is the route's last point, -87.9, 41.8.
        route(41.8, -87.9, "Yard", "Yard\nChicago, IL");
        ActivityRouteViewProSupport map = openMap().get();
        // The start position is on the first route point, heading northeast.
        drive(41.3, -88.4, 45f, 10f);
        routeBehindTheCheck(map, kml);
        // Follow mode is turned off so later positions or timers do not move the camera away from
        // where the tests place it.
        ApplicationSmartRoute.followMode = false;

        // zoom 8: under the truck stops' zoom plus three, so only those along the route
        moveCamera(map, 41.5, -88.1, 8f);
        moveCamera(map, 41.5, -88.1, 8f);   // and they stay on the next pass
        List<String> shown = visibleTitles(map.map);
        assertTrue(shown.toString(), shown.contains("Joliet Fuel Plaza"));
        assertFalse(shown.contains("Gary Travel Center"));
        assertFalse(shown.contains("Ottawa Truck Stop"));
    }

    @Test
    public void truckStopFilterHidesStopsWithoutTheAmenity() throws Exception {
        // the POI settings' first truck-stop filter (showers) is on
        GeocoderClient.writePref(app, "SHOWTRUCKSHOWERS", new Variant(true));
        ActivityRouteViewProSupport map = openMap().get();
        // At zoom 9 both stops would pass the zoom check, so the filter alone decides which one
        // shows.
        moveCamera(map, 41.56, -87.73, 9f);
        assertTrue(visibleTitles(map.map).toString(), visibleTitles(map.map).contains("Gary Travel Center"));
        assertFalse(visibleTitles(map.map).contains("Joliet Fuel Plaza"));
    }

    @Test
    public void markersAtOneSpotOfferAChooser() throws Exception {
        ActivityRouteViewProSupport map = openMap().get();
        // At zoom 12 both markers at this spot are visible, and tapping one opens a chooser
        // instead of the POI menu.
        moveCamera(map, 41.60, -87.39, 12f);
        for (Marker marker : map.map.markers)
            if ("CAT Scale at Gary Travel Center".equals(marker.getTitle())) map.map.onMarkerClickListener.onMarkerClick(marker);
        idle();
        AlertDialog chooser = latestDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        String first = ((MapMarker) chooser.getListView().getAdapter().getItem(0)).title;
        String second = ((MapMarker) chooser.getListView().getAdapter().getItem(1)).title;
        // The two items are compared as a set, because the test does not rely on their order.
        assertEquals(new java.util.HashSet<String>(Arrays.asList("Gary Travel Center", "CAT Scale at Gary Travel Center")),
                new java.util.HashSet<String>(Arrays.asList(first, second)));
        // The item picked in the chooser becomes the POI shown in the menu.
        shadowOf(chooser).clickOnItem(1);
        idle();
        assertEquals(second, map.poiLabelText.getText().toString());
    }

    // long press, "look here"

    @Test
    public void lookHereShowsTheAddressSharesItAndRoutesThere() throws Exception {
        ActivityRouteViewProSupport map = openMap().get();
        // A known position lets the panel give a distance from the user.
        drive(41.52, -88.08, 0f, 0f);
        // The long press is delivered through the map's listener, and the address is filled in
        // once reverse geocoding has finished.
        map.map.onMapLongClickListener.onMapLongClick(new LatLng(41.53, -88.05));
        waitFor(() -> map.addressText.getText().toString().contains("Jefferson"));
        assertEquals(View.VISIBLE, map.markerPanel.getVisibility());
        assertTrue(map.addressText.getText().toString(), map.addressText.getText().toString().endsWith("mi from your position"));
        // no route yet: no via or avoid
        assertEquals(View.GONE, map.viaHereButton.getVisibility());

        map.findViewById(R.id.MenuShareLookHere).performClick();
        Intent share = shadowOf(map).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text includes the place with six decimals of latitude and longitude.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://maps.google.com/?q=41.530000,-88.050000"));

        // A second long press on the same place brings the panel back for the route action.
        map.map.onMapLongClickListener.onMapLongClick(new LatLng(41.53, -88.05));
        waitFor(() -> map.addressText.getText().toString().contains("Jefferson"));
        map.routeToButton.performClick();
        // The new destination is stored in millionths of a degree: 41.53 becomes 41530000.
        assertEquals(41530000L, RouteManager.getInstance().routeInfo.destination.latitudeE6);
        // The new route request is refused like any other and counts as the first.
        waitFor(() -> map.routeController.statusArg1 == -3);
        assertEquals(1, routeRequests());
    }

    // the menu

    @Test
    public void menuOpensDetailsViasSearchSettingsHelpAndClearsTheRoute() throws Exception {
        TruckRoute route = route(41.51, -88.09, "Yard", "Yard\nJoliet, IL");
        route.addVia(new Address2(41.5, -88.11, "Depot", "Depot"), null);
        route.addVia(new Address2(41.5, -88.1, "Scale", "Scale"), null);
        ActivityRouteViewProSupport map = openMap().get();
        // The route includes two vias, but the KML only has a placemark for the first.
        drive(41.5, -88.128, 90f, 10f);
        routeBehindTheCheck(map, KML_VIA);
        // This clears the subscription screen the refusal opened, so the next started-for-result
        // entry is the details screen.
        shadowOf(map).getNextStartedActivityForResult();

        map.findViewById(R.id.MenuToggle).performClick();
        assertEquals(View.VISIBLE, map.menuRow1.getVisibility());
        map.findViewById(R.id.MenuRouteDetails).performClick();
        ShadowActivity.IntentForResult details = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(ActivityRouteDetails.class.getName(), details.intent.getComponent().getClassName());
        // "show on map" for the exit step
        shadowOf(map).receiveResult(details.intent, Activity.RESULT_OK, new Intent().putExtra("com.albetia.smarttruckroute.extra.PLACEMARK", 2));
        idle();
        assertEquals(new LatLng(41.5, -88.09), map.map.getCameraPosition().target);

        map.findViewById(R.id.MenuToggle).performClick();
        // Clearing vias opens an activity for a result with request code 61448.
        map.findViewById(R.id.MenuClearVia).performClick();
        assertEquals(61448, shadowOf(map).getNextStartedActivityForResult().requestCode);

        map.findViewById(R.id.MenuToggle).performClick();
        map.findViewById(R.id.MenuSearchPoi).performClick();
        ShadowActivity.IntentForResult search = shadowOf(map).getNextStartedActivityForResult();
        assertEquals(ActivitySearch.class.getName(), search.intent.getComponent().getClassName());
        // The search opens on page 1, centred on the current camera target.
        assertEquals(1, search.intent.getIntExtra("com.albetia.smarttruckroute.extra.STARTPAGE", 0));
        assertEquals(map.map.getCameraPosition().target.latitude, search.intent.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0), 1e-9);

        map.findViewById(R.id.MenuToggle).performClick();
        map.findViewById(R.id.MenuSettings).performClick();
        assertEquals(ActivitySettings.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        map.findViewById(R.id.MenuToggle).performClick();
        map.findViewById(R.id.MenuHelp).performClick();
        // The help entry opens the FAQ page by passing its address in the URI extra.
        assertEquals("http://www.navapp.example/Android-FAQ.htm", shadowOf(map).getNextStartedActivity().getStringExtra("com.albetia.smarttruckroute.extra.URI"));

        map.findViewById(R.id.MenuToggle).performClick();
        // Clearing the route asks for confirmation first; confirming empties the session route and
        // removes the drawn line.
        map.findViewById(R.id.MenuClearRoute).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(RouteManager.getInstance().routeInfo);
        assertNull(map.routeLine);
    }

    // voice commands

    @Test
    public void voiceCommandsZoomInAndShowSpeed() throws Exception {
        route(41.884, -87.624, "Lake St", "Lake St\nChicago, IL");
        ActivityRouteViewProSupport map = openMap().get();
        drive(41.8805, -87.63, 0f, 10f);
        routeBehindTheCheck(map, KML);
        drive(41.881, -87.63, 0f, 10f);

        // first use: the tips, then "start listening"
        map.findViewById(R.id.ActionBarMoreLeft).performClick();
        map.micButton.performClick();
        // On first use, a list dialog appears; item 1 leads to a second dialog whose positive
        // button starts listening.
        shadowOf(latestDialog()).clickOnItem(1);
        idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        float zoom = map.map.getCameraPosition().zoom;
        // Results are delivered through the shadow recognizer, and "zoom in" raises the zoom by
        // exactly one level.
        shadowOf(recognizer).triggerOnResults(results("zoom in"));
        idle();
        assertEquals(zoom + 1f, map.map.getCameraPosition().zoom, 0f);

        // Each command needs a new tap on the mic, and the same recognizer then delivers the next
        // result.
        map.micButton.performClick();
        shadowOf(recognizer).triggerOnResults(results("show speed"));
        idle();
        // "show speed" switches the right panel to mode 6 and shows a toast with the phrase heard.
        assertEquals(6, map.rightPanelMode);
        assertTrue(map.etaText.getText().toString().startsWith(app.getString(R.string.routeview_panel_speed)));
        assertEquals("Heard: show speed", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Wraps a single phrase the way a recognizer reports its results, as a string list under
     * RESULTS_RECOGNITION.
     */
    static Bundle results(String phrase) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(phrase)));
        return results;
    }
}
