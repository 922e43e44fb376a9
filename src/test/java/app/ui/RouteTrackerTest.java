/*
 * Drives the route tracker end to end under Robolectric. setUp points the app's HTTP fetcher at a
 * local server through a system property, resets the route manager singleton and builds a tracker
 * with a recording listener. One test shows a plain route request being refused. loadRoute then
 * pushes the KML route through the reader and completes the reroute task by hand, waiting on each
 * background future and idling the main looper so posted results land before any assertion. The
 * remaining tests check the loaded steps and geometry, and how fixes move along the route and
 * start a reroute when off it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import app.server.ReplacementServer;

import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The route engine: the request against the replacement server, a route as the server would send
 * it through the app's reader and loader, and following that route.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTrackerTest {

    /** Start, a right turn, the destination: 4 route points, 3 segments, 3 steps. */
    static final String KML = "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:tt=\"urn:tt\"><Document>"
            + "<Placemark><name>Route</name><MultiGeometry><LineString><coordinates>"
            + "-88.0,41.5,0 -88.0,41.51,0 -87.99,41.51,0 -87.98,41.51,0</coordinates></LineString></MultiGeometry>"
            + "<tt:SegmentData><tt:distances>1112 833 833</tt:distances></tt:SegmentData>"
            + "<tt:ShapeData><tt:speedsigns>55 55 35 35</tt:speedsigns></tt:ShapeData></Placemark>"
            + "<Placemark><name>Head north on Main St</name><tt:targetName>Main St</tt:targetName>"
            + "<tt:direction>8</tt:direction><tt:laneInfo>2,1,2</tt:laneInfo><tt:distToDest>2778</tt:distToDest>"
            + "<tt:timeToDest>3.5</tt:timeToDest><Point><coordinates>-88.0,41.5,0</coordinates></Point></Placemark>"
            + "<Placemark><name>Turn right onto Oak Ave</name><tt:targetName>Oak Ave</tt:targetName>"
            + "<tt:direction>3</tt:direction><tt:laneInfo>3,3,3</tt:laneInfo><tt:distToDest>1666</tt:distToDest>"
            + "<tt:timeToDest>2.1</tt:timeToDest><Point><coordinates>-88.0,41.51,0</coordinates></Point></Placemark>"
            + "<Placemark><name>Arrive at Dock 4</name><tt:direction>9</tt:direction><tt:distToDest>0</tt:distToDest>"
            + "<tt:timeToDest>0</tt:timeToDest><Point><coordinates>-87.98,41.51,0</coordinates></Point></Placemark>"
            + "</Document></kml>";

    /**
     * The local server that answers the app's requests; it is started in setUp and stopped in
     * tearDown.
     */
    ReplacementServer server;
    RouteTracker tracker;
    /**
     * The field is final, but JUnit creates a new test instance for each test, so every test
     * starts with an empty recorder.
     */
    final Recorder recorder = new Recorder();

    /**
     * Keeps the code and first argument of each onStatus call, plus the distance to the next step
     * (path[0]) and the step index of each onRouteUpdate call; routing changes are ignored.
     */
    static class Recorder implements RouteTracker.RouteListener {
        final List<int[]> statuses = new ArrayList<int[]>();
        final List<Float> toNextStep = new ArrayList<Float>();
        final List<Integer> stepIndexes = new ArrayList<Integer>();

        @Override
        public void onStatus(int code, int arg1, int arg2, String text) {
            statuses.add(new int[] {code, arg1});
        }

        @Override
        public void onRouteUpdate(RouteManager routeManager, Location fix, int stepIndex, float[] path) {
            toNextStep.add(path[0]);
            stepIndexes.add(stepIndex);
        }

        @Override
        public void onRoutingChanged(boolean state) {
        }

        /**
         * Returns the latest status as {code, arg1}, and throws if no status has been reported.
         */
        int[] last() {
            return statuses.get(statuses.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new ReplacementServer();
        // start returns the server's base address, which HttpFetcher reads from this property.
        System.setProperty(HttpFetcher.SERVER, server.start());
        // Makes the platform's SAX lookup return AndroidSaxParserFactory, which the KML reader
        // then parses with.
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
        // Clearing the singleton makes getInstance build a new manager, so no steps or route from
        // another test remain.
        RouteManager.instance = null;
        // The destination is 41.51, -87.98 in microdegrees, which is the last point of the KML
        // route.
        RouteManager.getInstance().setRouteInfo(new TruckRoute(new Address2(41510000L, -87980000L, "Oak Ave", "Dock 4"), 2, 0, false, null));
        // Auto reroute is turned on for every test, including the one that expects an off-route
        // fix to start a reroute.
        ApplicationSmartRoute.setAutoReroute(true);
        // destination E6, no via or avoid, car route
        tracker = new RouteTracker(41510000L, -87980000L, null, null, null, null, 2, 0, 0, 0, 0, 0, 0, 0, false, 0, false);
        tracker.setListener(recorder);
    }

    @After
    public void tearDown() {
        // Clearing both properties keeps the next test from reaching a stopped server or
        // inheriting the parser setting.
        System.clearProperty(HttpFetcher.SERVER);
        System.clearProperty("javax.xml.parsers.SAXParserFactory");
        server.stop();
    }

    /**
     * Builds a GPS fix heading north (bearing 0) at the given speed. Its elapsed-realtime stamp
     * comes from Robolectric's SystemClock, which idleFor advances, so a fix made after idleFor
     * carries the later time.
     */
    static Location fix(double lat, double lon, float speed) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setSpeed(speed);
        l.setBearing(0f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /**
     * Runs everything queued on the main looper, which is where the tracker's background tasks
     * deliver their results and listener calls.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void routeRequestIsAnsweredNoSubscription() throws Exception {
        // startRouteFetch returns true once it has launched the request, and routing stays true
        // until the reply has been handled.
        assertTrue(tracker.startRouteFetch(fix(41.5, -88.0, 0f), false));
        assertTrue(tracker.routing);
        // Blocks until the background request ends; idle() then lets its result reach the listener
        // on the main looper.
        tracker.routeTask.get(20, TimeUnit.SECONDS);
        idle();

        // The server records each request path, and the first one is the route request.
        assertEquals("/truckroutes2/request.php", server.requests.get(0));
        assertEquals(5, recorder.last()[0]);
        assertEquals(-3, recorder.last()[1]);
        // Once the refusal has been handled, routing falls back to false.
        assertFalse(tracker.routing);
    }

    /**
     * The request from the start is refused; behind that check, the route is handed to the app's
     * reader as the server would send it ("0", one separator byte, gzip of the KML) and loaded.
     */
    void loadRoute() throws Exception {
        // Saves the route info so it can be put back after the refused fetch below.
        TruckRoute route = RouteManager.getInstance().routeInfo;
        tracker.startRouteFetch(fix(41.5, -88.0, 0f), false);
        tracker.routeTask.get(20, TimeUnit.SECONDS);
        idle();
        // Restores the saved route info before loading, so the load works from the destination set
        // in setUp.
        RouteManager.getInstance().setRouteInfo(route);

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("0\n".getBytes(StandardCharsets.US_ASCII));
        GZIPOutputStream gzip = new GZIPOutputStream(body);
        gzip.write(KML.getBytes(StandardCharsets.UTF_8));
        // Closing the gzip stream writes its trailer; without it the reader would meet a truncated
        // stream.
        gzip.close();
        // The task is given the start and destination in microdegrees plus the same route settings
        // the tracker was built with in setUp.
        RouteTracker.RerouteTask task = tracker.new RerouteTask(41500000L, -88000000L, 41510000L, -87980000L,
                null, null, null, null, 2, 0, 0, 0, 0, 0, 0, 0, false, 0, 0f, -1f, 0, false);
        // read parses the status line and stores it on the task, which the next line checks before
        // the route is used.
        new RouteXmlLoadCallback(task).read(new ByteArrayInputStream(body.toByteArray()));
        assertEquals("0", task.response);
        // onPostExecute is called directly on the test thread with result 0, after which the
        // tracker has a pending task to wait on.
        task.onPostExecute(0);
        tracker.pendingTask.get(20, TimeUnit.SECONDS);
        idle();
        // Lane-assist and bounding work may not start for every route, so each is awaited only if
        // present; the bounding task gets the longer wait.
        if (tracker.laneAssistTask != null)
            tracker.laneAssistTask.get(20, TimeUnit.SECONDS);
        if (tracker.boundingTask != null)
            tracker.boundingTask.get(60, TimeUnit.SECONDS);
        // A final idle delivers whatever those tasks posted to the main looper.
        idle();
    }

    @Test
    public void serverRouteGivesStepsPolylineAndDistances() throws Exception {
        loadRoute();

        RouteManager manager = RouteManager.getInstance();
        // The three step placemarks give three steps; the placemark carrying the line geometry is
        // not counted as a step.
        assertEquals(3, manager.getStepCount());
        assertEquals("Head north on Main St", manager.getStep(0).name);
        assertEquals("Turn right onto Oak Ave", manager.getStep(1).name);
        assertEquals(Integer.valueOf(3), manager.getStep(1).directionId);
        // 1666 = 833 + 833, the two eastward segments left after the turn.
        assertEquals(1666, manager.getStep(1).distToDest);
        // arrayIndex is the route point where a step lies: the turn sits on point 1 (-88.0, 41.51)
        // and the arrival on point 3, the last point.
        assertEquals(1, manager.getStep(1).arrayIndex);
        assertEquals(3, manager.getStep(2).arrayIndex);
        assertEquals(4, manager.getRoutePoints().size());
        // Point 2 is the third coordinate, written lon,lat in the KML and stored as LatLng(lat,
        // lon).
        assertEquals(new LatLng(41.51, -87.99), manager.getRoutePoint(2));
        assertEquals(3, manager.routeDistances.size());
        // Segment distances are taken from the SegmentData list as given, one entry per segment.
        assertEquals(833f, manager.routeDistances.get(1), 0f);
        // After a load, the tracker is navigating and the manager reports no pending route change.
        assertTrue(tracker.navigating);
        assertFalse(manager.routeChanged);
    }

    @Test
    public void fixesAdvanceAndOffRouteAsksForReroute() throws Exception {
        loadRoute();
        LatLngBounds bounds = new LatLngBounds(new LatLng(41.4, -88.1), new LatLng(41.6, -87.9));

        // along the first leg, heading north towards the turn
        tracker.onLocationUpdate(fix(41.503, -88.0, 10f), bounds);
        tracker.onLocationUpdate(fix(41.507, -88.0, 10f), bounds);
        // Each fix produced exactly one route update.
        assertEquals(2, recorder.toNextStep.size());
        // Index 1 is the turn, which is the next step while on the first leg.
        assertEquals(Integer.valueOf(1), recorder.stepIndexes.get(1));
        // Worked numbers: the turn is at latitude 41.51, so from 41.503 the remaining 0.007
        // degrees north is about 0.007 × 111 195 m ≈ 778 m, and from 41.507 it is about 334 m; the
        // 5 m tolerance absorbs the distance formula used.
        assertEquals(778f, recorder.toNextStep.get(0), 5f);
        assertEquals(334f, recorder.toNextStep.get(1), 5f);

        // 830 m west of the road at 10 m/s: not yet past the time limit
        tracker.onLocationUpdate(fix(41.505, -88.01, 10f), bounds);
        // A single off-route fix does not start a reroute yet.
        assertFalse(tracker.routing);

        // Advances the main looper's clock by 11 s and runs anything scheduled within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        tracker.onLocationUpdate(fix(41.505, -88.01, 10f), bounds);
        // The same off-route position, seen after the delay, starts a reroute request.
        assertTrue(tracker.routing);
        // The reroute request is marked with type r, and status 17 is reported as it starts.
        assertEquals("r", tracker.routeTask.requestType);
        assertEquals(17, recorder.last()[0]);

        // the reroute request is refused by the server like any other
        tracker.routeTask.get(20, TimeUnit.SECONDS);
        idle();
        // When the refusal comes back, status 18 is reported with the same -3 argument as the
        // plain request.
        assertEquals(18, recorder.last()[0]);
        assertEquals(-3, recorder.last()[1]);
    }
}
