/*
 * Tracks each location fix against the route held by the RouteManager singleton, reports progress
 * to a listener, and decides when to request a new route. onLocationUpdate is the entry point for
 * every fix: it finds the stretch of route points inside the visible map bounds, snaps the fix to
 * the nearest segment, and then does one of two things. It either reports distance and time to the
 * next step, or, if the fix has stayed off the route long enough, starts a RerouteTask. The
 * routing and navigating flags decide which of these paths a fix can take. startRouteFetch and
 * cancelAllTasks are the places in this class where route requests start and where all tasks stop.
 * LaneAssistTask renders arrow images into the cache directory, and BoundingRectUpdater copies
 * rows into temporary tables of six SQLite stores. Both work on snapshots or temporary tables in
 * the background and apply the result on the main thread only when they finish without being
 * cancelled.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public final class RouteTracker {

    public final long originLat;
    public final long originLng;
    /**
     * These arrays are replaced, never edited, when a via point is dropped in onLocationUpdate. A
     * RerouteTask receives whichever arrays are current when it is built, so a task that is
     * already running keeps the ones it was given.
     */
    public long[] routeLats;
    public long[] routeLngs;
    public long[] alternateLats;
    public long[] alternateLngs;
    /**
     * These request settings are not read anywhere in this class except to be forwarded, in this
     * order, to every RerouteTask built here.
     */
    public final int tileSize;
    public final int maxDeviation;
    public final int minSegment;
    public final int maxSegment;
    public final int searchRadius;
    public final int bearingTolerance;
    public final int speedLimit;
    public final int timeoutMs;
    public final boolean avoidTolls;
    public final int mode;

    /**
     * Latitude and longitude, times 1,000,000, of the fix the latest route request was started
     * from. Both start at Integer.MAX_VALUE, a value no real coordinate reaches because latitude
     * times 1,000,000 stays within plus or minus 90,000,000. The automatic reroute check measures
     * the driver's distance from this point.
     */
    public long destLat;
    public long destLng;
    /**
     * Speed and bearing of the fix sent with the last request started by startRouteFetch. A
     * bearing of -1 marks a fix that had none.
     */
    public float currentSpeed;
    public float currentBearing;
    public boolean useAlternates;

    /**
     * Set only when onLocationUpdate starts an automatic reroute. Cleared by startRouteFetch and
     * cancelAllTasks, so it shows whether the running request came from the off-route check.
     */
    public boolean rerouteQueued;
    /**
     * True while a route request is running. onLocationUpdate stores the fix and returns at once
     * while this is set, so no progress is tracked and no second request starts during a fetch.
     */
    public boolean routing;
    /**
     * Progress tracking in onLocationUpdate only happens while this is true.
     */
    public boolean navigating;

    /**
     * Each field holds at most one task of its kind. cancelAllTasks cancels and clears all four,
     * and the lane and bounding tasks also clear their own field when they finish.
     */
    public RerouteTask routeTask;
    public BoundingRectUpdater boundingTask;
    public FileRouteLoader pendingTask;
    public LaneAssistTask laneAssistTask;

    /**
     * SystemClock.elapsedRealtime of the last fix that did not call for a reroute, or of the last
     * reroute attempt. A reroute needs more than 10,000 ms to have passed since this time.
     */
    public long lastCheckTime;
    /**
     * The newest fix. It is stored even while routing so that restartRoute can use it later.
     */
    public Location lastLocation;

    /**
     * Shared scratch buffer. Location.distanceBetween writes metres to index 0 and bearings to
     * indexes 1 and 2. The progress figures sent to onRouteUpdate are also written here, so a
     * listener that keeps them must copy the array before the next fix overwrites it.
     */
    public final float[] results = new float[5];
    /**
     * First and last route point index of the slice being matched, or -1 when none is known.
     * Filled again on every followed fix.
     */
    public final int[] startEnd = new int[2];

    /**
     * Reused for every point-to-segment distance. Its point, pointOnLine and distance fields carry
     * results from one computeDistance call to the next.
     */
    public final DistanceToLine geo = new DistanceToLine();

    /**
     * The last values sent through postStatus; these fields stay null until the first status is
     * posted.
     */
    public Integer statusCode = null;
    public Integer statusArg1 = null;
    public Integer statusArg2 = null;
    public String statusText = null;

    /**
     * Callbacks raised by the tracker for status codes, per-fix progress, and whether the route
     * display should be active.
     */
    public interface RouteListener {
        /**
         * Codes sent from this class: 1 when the route changed but there is no usable fix, 19 when
         * LaneAssistTask finishes, and 20 when BoundingRectUpdater finishes.
         */
        void onStatus(int code, int arg1, int arg2, String text);

        /**
         * fix is the position snapped onto the route and stepIndex is the step ahead. path is the
         * shared results array: [0] is metres to that step, [1] is distance to the destination,
         * [2] is time to the destination, and [3] and [4] are distance and time to the next via
         * stop, or 0 when there is none.
         */
        void onRouteUpdate(RouteManager routeManager, Location fix, int stepIndex, float[] path);

        /**
         * updateRoutingListener sends true only while navigating with no request running, and
         * false otherwise.
         */
        void onRoutingChanged(boolean state);
    }

    /**
     * Used whenever no listener is set, so every call site can invoke listener without a null
     * check.
     */
    public RouteTracker.RouteListener noOpListener = new RouteListener() {
        @Override
        public void onStatus(int code, int arg1, int arg2, String text) {
        }

        @Override
        public void onRouteUpdate(RouteManager routeManager, Location fix, int stepIndex, float[] path) {
        }

        @Override
        public void onRoutingChanged(boolean state) {
        }
    };

    public RouteTracker.RouteListener listener = this.noOpListener;

    /**
     * Starts with no slice, no fetch origin and no bearing. navigating starts true only if the
     * RouteManager singleton already holds steps, so a tracker built during a route goes straight
     * back to following it.
     */
    public RouteTracker(long originLat,
                        long originLng,
                        long[] routeLats,
                        long[] routeLngs,
                        long[] alternateLats,
                        long[] alternateLngs,
                        int tileSize,
                        int maxDeviation,
                        int minSegment,
                        int maxSegment,
                        int searchRadius,
                        int bearingTolerance,
                        int speedLimit,
                        int timeoutMs,
                        boolean avoidTolls,
                        int mode,
                        boolean useAlternates) {
        this.originLat = originLat;
        this.originLng = originLng;
        this.routeLats = routeLats;
        this.routeLngs = routeLngs;
        this.alternateLats = alternateLats;
        this.alternateLngs = alternateLngs;
        this.tileSize = tileSize;
        this.maxDeviation = maxDeviation;
        this.minSegment = minSegment;
        this.maxSegment = maxSegment;
        this.searchRadius = searchRadius;
        this.bearingTolerance = bearingTolerance;
        this.speedLimit = speedLimit;
        this.timeoutMs = timeoutMs;
        this.avoidTolls = avoidTolls;
        this.mode = mode;
        this.startEnd[1] = -1;
        this.startEnd[0] = -1;
        this.destLng = 2147483647L;
        this.destLat = 2147483647L;
        this.currentSpeed = 0.0F;
        this.currentBearing = -1.0F;
        this.useAlternates = useAlternates;
        this.rerouteQueued = false;
        this.routing = false;
        this.lastCheckTime = 0L;
        this.lastLocation = null;
        this.navigating = RouteManager.getInstance().hasSteps();
    }

    /**
     * Passing null restores the no-op listener, which keeps listener non-null at all times.
     */
    public void setListener(RouteTracker.RouteListener listener) {
        if (listener == null) {
            this.listener = this.noOpListener;
        } else {
            this.listener = listener;
        }

    }

    /**
     * Entering the routing state tells the listener false. Leaving it raises no callback, so
     * callers that need the display refreshed must do it themselves.
     */
    public final void setRouting(boolean state) {
        this.routing = state;
        if (state) {
            this.listener.onRoutingChanged(false);
        }

    }

    /**
     * Same effect as the instance setRouting, applied to the given tracker.
     */
    public static void setRouting(RouteTracker tracker, boolean state) {
        tracker.routing = state;
        if (state) {
            tracker.listener.onRoutingChanged(false);
        }

    }

    /**
     * Forwards the new state directly to the listener. Unlike updateRoutingListener, it does not
     * take the routing flag into account.
     */
    public static void setNavigating(RouteTracker tracker, boolean state) {
        tracker.navigating = state;
        if (state) {
            tracker.listener.onRoutingChanged(true);
        } else {
            tracker.listener.onRoutingChanged(false);
        }

    }

    /**
     * The values are stored before the listener is called, so a listener that reads the status
     * fields during the callback sees the new ones.
     */
    public final void postStatus(int code, int arg1, int arg2, String text) {
        this.statusCode = code;
        this.statusArg1 = arg1;
        this.statusArg2 = arg2;
        this.statusText = text;
        this.listener.onStatus(code, arg1, arg2, text);
    }

    /**
     * Needs a fix from an earlier onLocationUpdate; without one it does nothing and returns false.
     * Otherwise it cancels every task first, because cancelAllTasks clears routing and
     * startRouteFetch refuses to start while routing is set. It then drops navigation and requests
     * a one-time route from the last fix.
     */
    public boolean restartRoute() {
        boolean retval = false;
        if (this.lastLocation != null) {
            this.cancelAllTasks();
            setNavigating(this, false);
            this.startRouteFetch(this.lastLocation, true);
            retval = true;
        }

        return retval;
    }

    /**
     * true means a route is being followed and no request is pending. Any other combination sends
     * false.
     */
    public void updateRoutingListener() {
        if (!this.routing && this.navigating) {
            this.listener.onRoutingChanged(true);
        } else {
            this.listener.onRoutingChanged(false);
        }

    }

    /**
     * Both arrays must be non-null and non-empty; their lengths are not compared with each other.
     */
    public boolean hasRouteData() {
        return this.routeLats != null && this.routeLngs != null && this.routeLats.length > 0 && this.routeLngs.length > 0;
    }

    /**
     * Starts a route request from the given fix unless one is already running, and returns whether
     * it started one. Coordinates become degrees times 1,000,000, truncated toward zero: a
     * latitude of 37.4219999 gives 37421999. oneTime selects start mode 2 and otherwise 0, while
     * the automatic reroute in onLocationUpdate uses 1.
     */
    public final boolean startRouteFetch(Location location, boolean oneTime) {
        boolean retval = false;
        long latitudeE6 = (long) (1000000.0D * location.getLatitude());
        long longitudeE6 = (long) (1000000.0D * location.getLongitude());
        float speed = location.getSpeed();
        float bearing = -1.0F;
        if (location.hasBearing()) {
            bearing = location.getBearing();
        }

        if (!this.routing) {
            this.setRouting(true);
            // The previous task may still be referenced after it finished or was abandoned.
            // cancel(true) stops AsyncTask from delivering its result through onPostExecute.
            if (this.routeTask != null) {
                this.routeTask.cancel(true);
            }

            // This request was started here rather than by the off-route check, so the reroute
            // flag is cleared.
            this.rerouteQueued = false;
            this.destLat = latitudeE6;
            this.destLng = longitudeE6;
            this.currentSpeed = speed;
            this.currentBearing = bearing;
            this.routeTask = new RouteTracker.RerouteTask(this.destLat, this.destLng, this.originLat, this.originLng, this.routeLats, this.routeLngs, this.alternateLats, this.alternateLngs, this.tileSize, this.maxDeviation, this.minSegment, this.maxSegment, this.searchRadius, this.bearingTolerance, this.speedLimit, this.timeoutMs, this.avoidTolls, this.mode, this.currentSpeed, this.currentBearing, oneTime ? 2 : 0, this.useAlternates);
            this.routeTask.execute(new Void[0]);
            retval = true;
        }

        return retval;
    }

    /**
     * Stops all four background tasks and leaves the tracker not routing. AsyncTask calls
     * onCancelled instead of onPostExecute for a cancelled task, which for the lane task deletes
     * its arrow files and for the bounding task closes its database helpers.
     */
    public void cancelAllTasks() {
        if (this.routeTask != null) {
            this.routeTask.cancel(true);
            this.routeTask = null;
        }

        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        if (this.boundingTask != null) {
            this.boundingTask.cancel(true);

            try {
                // get() on a cancelled AsyncTask throws CancellationException. All three outcomes
                // are caught and printed, so cancelling never throws out of this method.
                this.boundingTask.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (CancellationException e) {
                e.printStackTrace();
            }

            this.boundingTask = null;
        }

        if (this.laneAssistTask != null) {
            this.laneAssistTask.cancel(true);

            try {
                this.laneAssistTask.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (CancellationException e) {
                e.printStackTrace();
            }

            this.laneAssistTask = null;
        }

        // This raises no listener callback. restartRoute follows it with setNavigating, which does
        // update the listener.
        this.rerouteQueued = false;
        this.setRouting(false);
    }

    /**
     * Handles one fix. If the RouteManager reports a changed route, a fetch starts from a fresh
     * fix, or status 1 is posted otherwise. In all other cases, only while navigating in follow
     * mode with the fix inside the visible bounds, the fix is matched to the route. It is then
     * either reported as progress or, when far off the route, used to start an automatic reroute.
     */
    public void onLocationUpdate(Location location, LatLngBounds bounds) {
        this.lastLocation = location;
        if (this.routing) {
            return;
        }

        RouteManager routeManager = RouteManager.getInstance();
        if (this.lastLocation != null) {
            if (routeManager.routeChanged) {
                // The freshness test is given 60. A fix that fails it posts status 1 instead of
                // sending a request from an old position.
                if (!ApplicationSmartRoute.isLocationFresh(this.lastLocation, 60)) {
                    this.postStatus(1, 0, 0, null);
                } else {
                    this.startRouteFetch(this.lastLocation, false);
                }
            } else if (this.navigating && !this.routing && ApplicationSmartRoute.followMode && bounds != null
                    && bounds.contains(new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude()))) {
                // These guard the two array slots the search below writes.
                if (this.startEnd == null) {
                    throw new IllegalArgumentException("'startend' can not be null");
                }

                if (this.startEnd.length < 2) {
                    throw new IllegalArgumentException("'startend' must be at least length of 2");
                }

                // Find the range of route points that lies inside the visible bounds
                boolean hasRoute = false;
                List<LatLng> routePoints = routeManager.routePoints;
                if (routePoints != null) {
                    int size = routePoints.size();
                    // Reset on every fix so that a search which finds nothing can be told apart
                    // from a result kept from the previous fix.
                    this.startEnd[0] = -1;
                    this.startEnd[1] = -1;
                    if (size != 0) {
                        // Scans from both ends toward the middle. Each pass tests the segment
                        // starting at start, then the segment ending at end after end is
                        // decremented. The first hit fixes one limit, and an inward scan from the
                        // other side finds the other. Example with 10 points where only points 4
                        // and 5 are inside the bounds: passes for start 0 to 2 miss. At start 3,
                        // points 3 and 4 hit, so startEnd[0] is 3. Scanning down from index 6,
                        // points 6 and 5 hit, so startEnd[1] is 6.
                        if (size > 1) {
                            int end = size;
                            int start = 0;
                            while (start < end) {
                                if (bounds.contains(routeManager.getRoutePoint(start)) || bounds.contains(routeManager.getRoutePoint(start + 1))) {
                                    // Start found from the front, scan back from the end
                                    this.startEnd[0] = start;
                                    for (int index = end - 1; index > this.startEnd[0]; --index) {
                                        if (bounds.contains(routeManager.getRoutePoint(index)) || bounds.contains(routeManager.getRoutePoint(index - 1))) {
                                            this.startEnd[1] = index;
                                            break;
                                        }
                                    }
                                    break;
                                }

                                --end;
                                if (bounds.contains(routeManager.getRoutePoint(end)) || bounds.contains(routeManager.getRoutePoint(end - 1))) {
                                    // End found from the back, scan forward from the start
                                    this.startEnd[1] = end;
                                    for (int index = start + 1; index < this.startEnd[1]; ++index) {
                                        if (bounds.contains(routeManager.getRoutePoint(index)) || bounds.contains(routeManager.getRoutePoint(index + 1))) {
                                            this.startEnd[0] = index;
                                            break;
                                        }
                                    }
                                    break;
                                }

                                ++start;
                            }

                            // Widens the slice by one point on each side, staying within 0 to
                            // size-1, so the segments just leaving the bounds are still tried. In
                            // the example the slice becomes 2 to 7. It is saved on routeManager,
                            // and the next fix falls back on the saved slice when no point is
                            // inside the bounds.
                            if (this.startEnd[0] != -1 && this.startEnd[1] != -1) {
                                if (this.startEnd[0] > 0) {
                                    --this.startEnd[0];
                                }

                                if (this.startEnd[1] < size - 1) {
                                    ++this.startEnd[1];
                                }

                                routeManager.currentIndex = this.startEnd[0];
                                routeManager.lastIndex = this.startEnd[1];
                            } else {
                                this.startEnd[0] = routeManager.currentIndex;
                                this.startEnd[1] = routeManager.lastIndex;
                            }
                        }

                        // Set for any non-empty route, including a single point. In that case
                        // startEnd stays -1 and the speed-only test below decides.
                        hasRoute = true;
                    }
                }

                if (hasRoute) {
                    boolean checkReroute;
                    if (this.startEnd[0] != -1 && this.startEnd[1] != -1) {
                        // Starts high so the first segment tried replaces it. pathDistance stays
                        // -1 when the loop never runs, for example when the slice start equals its
                        // end.
                        double distance = 1.34217727E8D;
                        double longitudeE6 = this.lastLocation.getLongitude() * 1000000.0D;
                        double latitudeE6 = this.lastLocation.getLatitude() * 1000000.0D;
                        // The loop passes geo.pointX and geo.pointY as the point to measure, so
                        // this call, with the fix given as all three points, is made first.
                        this.geo.computeDistance(longitudeE6, latitudeE6, longitudeE6, latitudeE6, longitudeE6, latitudeE6);
                        int nearestIndex = -1;
                        double nearestLatE6 = 2.147483647E9D;
                        double nearestLonE6 = 2.147483647E9D;
                        float pathDistance = -1.0F;

                        // Find the route segment closest to the fix, penalising segments heading the other way
                        for (int i = this.startEnd[0] + 1; i <= this.startEnd[1]; ++i) {
                            LatLng p0 = routeManager.getRoutePoint(i - 1);
                            LatLng p1 = routeManager.getRoutePoint(i);
                            this.geo.computeDistance(this.geo.pointX, this.geo.pointY, p0.longitude * 1000000.0D, p0.latitude * 1000000.0D, p1.longitude * 1000000.0D, p1.latitude * 1000000.0D);
                            double newDistance = this.geo.distance;
                            // Only fixes that carry a bearing are tested. bearings[1] is the
                            // segment's initial bearing, and the fix counts as forward within 45
                            // degrees either side of it. Both limits are folded into 0 to 360, so
                            // the window can wrap. For a segment bearing of 350, the max is
                            // (350+45+360)%360 = 35 and the min is 305. Since min is greater than
                            // max, a fix bearing of 10 takes the second branch and counts as
                            // forward.
                            if (this.lastLocation.hasBearing()) {
                                Location fix = this.lastLocation;
                                if (!fix.hasBearing()) {
                                    throw new IllegalArgumentException("No bearing");
                                }

                                boolean forward = false;
                                float[] bearings = new float[2];
                                Location.distanceBetween(p0.latitude, p0.longitude, p1.latitude, p1.longitude, bearings);
                                float bearingMax = (bearings[1] + 45.0F + 360.0F) % 360.0F;
                                float bearingMin = (bearings[1] - 45.0F + 360.0F) % 360.0F;
                                float bearing = fix.getBearing();
                                if (bearingMin <= bearingMax) {
                                    if (bearing >= bearingMin && bearing <= bearingMax) {
                                        forward = true;
                                    }
                                } else if (bearing >= bearingMin && bearing < 360.0F || bearing <= bearingMax && bearing >= 0.0F) {
                                    forward = true;
                                }

                                if (!forward) {
                                    // Adds 1000 in geo.distance units. A segment heading the other
                                    // way therefore wins only when every forward segment is more
                                    // than 1000 units farther away.
                                    newDistance += 1000.0D;
                                }
                            }

                            if (newDistance < distance) {
                                // computeDistance takes x as longitude and y as latitude, so
                                // pointOnLineY is the latitude here. nearestLatE6 therefore holds the
                                // latitude and nearestLonE6 the longitude, as the snapped location
                                // below relies on.
                                Location.distanceBetween(this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), this.geo.pointOnLineY / 1000000.0D, this.geo.pointOnLineX / 1000000.0D, this.results);
                                // pathDistance is metres from the fix to the snapped point on the
                                // best segment so far. nearestIndex is that segment's first point.
                                pathDistance = this.results[0];
                                nearestLatE6 = this.geo.pointOnLineY;
                                nearestLonE6 = this.geo.pointOnLineX;
                                distance = newDistance;
                                nearestIndex = i - 1;
                            }
                        }

                        if (pathDistance != -1.0F) {
                            // When the current step has direction id 12, the route has segments,
                            // and the fix comes within 152.4 metres of the step's point, that via
                            // is removed from routeInfo. routeLats and routeLngs are then reloaded
                            // from getViaCoordinates, using row 0 for latitudes and row 1 for
                            // longitudes, so any later request is built without the via. A null
                            // result clears both arrays, which makes hasRouteData return false.
                            Placemark p = routeManager.getStep(routeManager.getCurrentIndex());
                            if (p != null && p.directionId == 12 && routeManager.hasRouteSegments()) {
                                Location.distanceBetween(this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), p.point.latitude, p.point.longitude, this.results);
                                if (this.results[0] < 152.4F) {
                                    routeManager.routeInfo.removeViaAt(p.point.latitude, p.point.longitude);
                                    long[][] routelatlng = routeManager.routeInfo.getViaCoordinates();
                                    this.routeLats = routelatlng == null ? null : routelatlng[0];
                                    this.routeLngs = routelatlng == null ? null : routelatlng[1];
                                    this.updateRoutingListener();
                                }
                            }

                            // A reroute is considered only when auto-reroute is on, the fix is
                            // more than 93 metres from the snapped point, and its speed is over
                            // 4.4704 m/s, so a slow or stopped fix never triggers one. It is also
                            // suppressed within 152.4 metres of a current step whose distToDest is
                            // 0.
                            if (ApplicationSmartRoute.isAutoReroute() && pathDistance > 93.0F && this.lastLocation.getSpeed() > 4.4704F) {
                                checkReroute = true;
                                if (p != null && p.distToDest == 0) {
                                    Location.distanceBetween(this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), p.point.latitude, p.point.longitude, this.results);
                                    if (this.results[0] < 152.4F) {
                                        checkReroute = false;
                                    }
                                }
                            } else {
                                checkReroute = false;
                            }

                            if (!checkReroute) {
                                // Snap the fix onto the route and report progress to the next step
                                Location snappedLocation = ApplicationSmartRoute.copyLocation(this.lastLocation);
                                snappedLocation.setLatitude(nearestLatE6 / 1000000.0D);
                                snappedLocation.setLongitude(nearestLonE6 / 1000000.0D);
                                // Guards the five slots of results that the progress figures fill.
                                float[] result = this.results;
                                if (result == null) {
                                    throw new IllegalArgumentException("'result' can not be null");
                                }

                                if (result.length < 5) {
                                    throw new IllegalArgumentException("'result' must be at least length of 5");
                                }

                                // Stays -1, so no update is sent, when there are no steps, no
                                // segment distances, or the matched segment lies behind
                                // stepCounter.
                                int index = -1;
                                List<Placemark> steps = routeManager.steps;
                                if (steps != null && steps.size() != 0) {
                                    List<Float> segmentDistances = routeManager.routeDistances;
                                    // Progress is reported only when the matched segment is at or
                                    // past the furthest one reached so far, which stepCounter
                                    // records. A fix that snaps to an earlier stretch of the route
                                    // therefore sends no update.
                                    if (segmentDistances != null && segmentDistances.size() != 0 && routeManager.stepCounter <= nearestIndex) {
                                        routeManager.stepCounter = nearestIndex;
                                        int nextPoint = nearestIndex + 1;
                                        if (nextPoint < routeManager.routePoints.size()) {
                                            Location.distanceBetween(snappedLocation.getLatitude(), snappedLocation.getLongitude(), routeManager.routePoints.get(nextPoint).latitude, routeManager.routePoints.get(nextPoint).longitude, result);
                                            // result[0] already holds metres from the snapped
                                            // point to the next route point, and the other slots
                                            // are cleared before they are summed or filled.
                                            result[1] = 0.0F;
                                            result[2] = 0.0F;
                                            result[3] = 0.0F;
                                            result[4] = 0.0F;
                                            int stepCount = routeManager.getStepCount();
                                            // Skips steps whose arrayIndex is before nextPoint and
                                            // stops at the first step at or after it. result[0]
                                            // then grows by each routeDistances entry from
                                            // nextPoint up to that step's point. Example:
                                            // nearestIndex 4 gives nextPoint 5, and a step at
                                            // arrayIndex 7 adds entries 5 and 6 to the distance to
                                            // point 5.
                                            for (int stepIndex = routeManager.getCurrentIndex(); stepIndex < stepCount; ++stepIndex) {
                                                Placemark step = routeManager.steps.get(stepIndex);
                                                int stepPoint = step.arrayIndex;
                                                if (stepPoint < nextPoint) {
                                                    continue;
                                                }

                                                routeManager.nearestIndex = stepIndex;
                                                for (; nextPoint < stepPoint; ++nextPoint) {
                                                    result[0] = routeManager.routeDistances.get(nextPoint).floatValue() + result[0];
                                                }

                                                result[1] = result[0] + step.distToDest;
                                                result[2] = step.timeToDest;
                                                // Speed is floored at 2.2352 m/s so a stopped fix
                                                // neither divides by zero nor produces an endless
                                                // time. Example: 1341.12 metres left at the floor
                                                // speed gives 1341.12 / 2.2352 = 600 seconds, so 10
                                                // minutes are added.
                                                float speed = snappedLocation.getSpeed() > 2.2352F ? snappedLocation.getSpeed() : 2.2352F;
                                                float minutes = result[0] / speed / 60.0F;
                                                result[2] += minutes;
                                                // When a via stop lies ahead, slots [3] and [4] hold
                                                // distance and time to it. Each is the step's
                                                // remaining figure minus the stop's, plus what is
                                                // left to reach the step.
                                                Placemark nextStop = routeManager.getViaStep();
                                                if (nextStop != null) {
                                                    result[3] = result[0] + (step.distToDest - nextStop.distToDest);
                                                    result[4] = step.timeToDest - nextStop.timeToDest + minutes;
                                                }
                                                break;
                                            }

                                            // Holds whatever routeManager.nearestIndex contains
                                            // once the loop ends.
                                            index = routeManager.nearestIndex;
                                        }
                                    }
                                }

                                if (index != -1) {
                                    this.listener.onRouteUpdate(routeManager, snappedLocation, index, this.results);
                                }
                            }
                        } else {
                            checkReroute = false;
                        }
                    } else if (this.lastLocation.getSpeed() > 4.4704F) {
                        checkReroute = true;
                    } else {
                        checkReroute = false;
                    }

                    if (checkReroute && ApplicationSmartRoute.isAutoReroute()) {
                        // Because every fix that does not call for a reroute resets lastCheckTime,
                        // a reroute starts only after checkReroute has held on every fix for more
                        // than 10,000 ms. The fix must also be more than 182 metres from where the
                        // last request started.
                        if (SystemClock.elapsedRealtime() - this.lastCheckTime > 10000L) {
                            Location.distanceBetween(this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), (double) this.destLat / 1000000.0D, (double) this.destLng / 1000000.0D, this.results);
                            if (this.results[0] > 182.0F) {
                                // Restarts the 10,000 ms wait, so a refused or finished attempt
                                // cannot be retried on the very next fix.
                                this.lastCheckTime = SystemClock.elapsedRealtime();
                                if (!this.routing && this.lastLocation != null) {
                                    this.setRouting(true);
                                    if (this.routeTask != null) {
                                        this.routeTask.cancel(true);
                                    }

                                    // Marks this request as automatic, moves the fetch origin to
                                    // the current fix, and uses start mode 1. Unlike
                                    // startRouteFetch, speed and bearing come directly from the
                                    // fix rather than from the stored fields.
                                    this.rerouteQueued = true;
                                    this.destLat = (long) (1000000.0D * this.lastLocation.getLatitude());
                                    this.destLng = (long) (1000000.0D * this.lastLocation.getLongitude());
                                    this.routeTask = new RouteTracker.RerouteTask(this.destLat, this.destLng, this.originLat, this.originLng, this.routeLats, this.routeLngs, this.alternateLats, this.alternateLngs, this.tileSize, this.maxDeviation, this.minSegment, this.maxSegment, this.searchRadius, this.bearingTolerance, this.speedLimit, this.timeoutMs, this.avoidTolls, this.mode, this.lastLocation.getSpeed(), this.lastLocation.hasBearing() ? this.lastLocation.getBearing() : -1.0F, 1, this.useAlternates);
                                    this.routeTask.execute(new Void[0]);
                                }
                            }
                        }
                    } else {
                        // Any fix that does not call for a reroute restarts the off-route timer.
                        this.lastCheckTime = SystemClock.elapsedRealtime();
                    }
                }
            }
        } else if (routeManager.routeChanged) {
            // A null fix with a changed route posts status 1, the same as a stale fix.
            this.postStatus(1, 0, 0, null);
        }

    }

    /**
     * Renders a lane strip and a turn arrow for each step into PNG files under the cache
     * directory, and records their paths on new Placemark objects. onPreExecute snapshots the step
     * and point lists on the main thread, doInBackground edits only the snapshots, and
     * onPostExecute makes them the live lists. If the task is cancelled, the files are deleted
     * instead.
     */
    public class LaneAssistTask extends AsyncTask<Void, Object, Object> {
        @Override
        public void onPreExecute() {
            RouteManager routeManager = RouteManager.getInstance();
            if (routeManager.steps != null && routeManager.steps.size() != 0 && routeManager.routePoints != null && routeManager.routePoints.size() != 0) {
                // new ArrayList copies only the list, so its elements are still the live Placemark
                // objects. doInBackground therefore builds a new Placemark from each one before
                // changing it.
                routeManager.stepPointsAlt = new ArrayList<>(routeManager.steps);
                routeManager.stepPoints = new ArrayList<>(routeManager.routePoints);
            }
        }

        @Override
        public Object doInBackground(Void... args) {
            RouteManager routeManager = RouteManager.getInstance();
            // Empty or missing snapshots mean there is nothing to render. onPostExecute then
            // clears them rather than swapping them in.
            if (routeManager.stepPointsAlt != null && routeManager.stepPointsAlt.size() != 0 && routeManager.stepPoints != null && routeManager.stepPoints.size() != 0) {
                final Context appContext = ApplicationSmartRoute.appContext;
                Resources resources = appContext.getResources();
                // Display density is stored on each arrow as turnArrowDensity.
                float scaleXY = resources.getDisplayMetrics().density;
                int dimension = resources.getDimensionPixelSize(R.dimen.nav_panel_laneassist);
                // Cancellation is checked between the slow decoding stages so that a cancel takes
                // effect quickly.
                if (this.isCancelled()) {
                    return null;
                } else {
                    // Each array holds three images at index 0, 1 and 2. arrowBitmaps are drawn
                    // opaque, and offArrowBitmaps are drawn with the paint at alpha 184 of 255.
                    Bitmap[] arrowBitmaps = new Bitmap[]{routeManager.decodeScaledBitmap(resources, R.drawable.lane_assist_left_yes, dimension, dimension), routeManager.decodeScaledBitmap(resources, R.drawable.lane_assist_continue_yes, dimension, dimension), routeManager.decodeScaledBitmap(resources, R.drawable.lane_assist_right_yes, dimension, dimension)};
                    if (this.isCancelled()) {
                        return null;
                    } else {
                        Bitmap[] offArrowBitmaps = new Bitmap[]{routeManager.decodeScaledBitmap(resources, R.drawable.lane_assist_left_no, dimension, dimension), routeManager.decodeScaledBitmap(resources, R.drawable.lane_assist_continue_no, dimension, dimension), routeManager.decodeScaledBitmap(resources, R.drawable.lane_assist_right_no, dimension, dimension)};
                        if (this.isCancelled()) {
                            return null;
                        } else {
                            File tmpFolder = new File(appContext.getCacheDir().getPath() + File.separator + "tmpbmp");
                            // mkdirs returns false when the folder already exists, so isDirectory
                            // is checked as well. A null folder means no images are made, but each
                            // step is still copied back.
                            if (!tmpFolder.mkdirs() && !tmpFolder.isDirectory()) {
                                tmpFolder = null;
                            }

                            if (this.isCancelled()) {
                                return null;
                            } else {
                                Bitmap[] arrowHeadBitmaps = new Bitmap[]{BitmapFactory.decodeResource(resources, R.drawable.mapview_marker_arrow_head), BitmapFactory.decodeResource(resources, R.drawable.mapview_marker_arrow_head_outline)};
                                Bitmap[] arrowTailBitmaps = new Bitmap[]{BitmapFactory.decodeResource(resources, R.drawable.mapview_marker_arrow_tail), BitmapFactory.decodeResource(resources, R.drawable.mapview_marker_arrow_tail_outline)};
                                float[] bearings = new float[3];
                                float[] bearings2 = new float[2];
                                int stepcounter = routeManager.getStepCount();

                                for (int i = 0; i < stepcounter && !this.isCancelled(); ++i) {
                                    Placemark p = new Placemark(routeManager.stepPointsAlt.get(i));
                                    int pos = p.arrayIndex;
                                    // Steps with direction id 12 get neither image.
                                    if (p.directionId != 12) {
                                        // laneAssistInfo needs exactly three values. [0] is the
                                        // lane count and the strip's width in arrows. Lanes [1]
                                        // through [2], counted from 1, come from arrowBitmaps and
                                        // the rest from offArrowBitmaps. No strip is made when [1]
                                        // is 1 and [2] equals [0].
                                        if (tmpFolder != null && p.laneAssistInfo != null && p.laneAssistInfo.length == 3 && (p.laneAssistInfo[1] != 1 || p.laneAssistInfo[2] != p.laneAssistInfo[0])) {
                                            Bitmap bitmapLaneAssist = Bitmap.createBitmap(arrowBitmaps[1].getWidth() * p.laneAssistInfo[0], arrowBitmaps[1].getHeight(), Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(bitmapLaneAssist);
                                            Paint paint = new Paint();
                                            paint.setAlpha(184);
                                            float left = 0.0F;
                                            int i_arrow;
                                            // Three layouts. If [1] is 1, lanes 1 to [2] use image
                                            // 0 and the rest use off image 1. If [2] equals [0],
                                            // the leading lanes use off image 1 and lanes [1] to
                                            // [2] use image 2. Otherwise the leading lanes use off
                                            // image 0, the chosen lanes image 1, and the trailing
                                            // lanes off image 2. Example: {4,2,3} draws off 0,
                                            // image 1, image 1, off 2.
                                            if (p.laneAssistInfo[1] == 1) {
                                                for (i_arrow = 1; i_arrow <= p.laneAssistInfo[2]; ++i_arrow) {
                                                    canvas.drawBitmap(arrowBitmaps[0], left, 0.0F, null);
                                                    left += (float) arrowBitmaps[0].getWidth();
                                                }

                                                for (i_arrow = p.laneAssistInfo[2] + 1; i_arrow <= p.laneAssistInfo[0]; ++i_arrow) {
                                                    canvas.drawBitmap(offArrowBitmaps[1], left, 0.0F, paint);
                                                    left += (float) offArrowBitmaps[1].getWidth();
                                                }
                                            } else if (p.laneAssistInfo[2] == p.laneAssistInfo[0]) {
                                                for (i_arrow = 1; i_arrow < p.laneAssistInfo[1]; ++i_arrow) {
                                                    canvas.drawBitmap(offArrowBitmaps[1], left, 0.0F, paint);
                                                    left += (float) offArrowBitmaps[1].getWidth();
                                                }

                                                for (i_arrow = p.laneAssistInfo[1]; i_arrow <= p.laneAssistInfo[2]; ++i_arrow) {
                                                    canvas.drawBitmap(arrowBitmaps[2], left, 0.0F, null);
                                                    left += (float) arrowBitmaps[2].getWidth();
                                                }
                                            } else {
                                                for (i_arrow = 1; i_arrow < p.laneAssistInfo[1]; ++i_arrow) {
                                                    canvas.drawBitmap(offArrowBitmaps[0], left, 0.0F, paint);
                                                    left += (float) offArrowBitmaps[0].getWidth();
                                                }

                                                for (i_arrow = p.laneAssistInfo[1]; i_arrow <= p.laneAssistInfo[2]; ++i_arrow) {
                                                    canvas.drawBitmap(arrowBitmaps[1], left, 0.0F, null);
                                                    left += (float) arrowBitmaps[1].getWidth();
                                                }

                                                for (i_arrow = p.laneAssistInfo[2] + 1; i_arrow <= p.laneAssistInfo[0]; ++i_arrow) {
                                                    canvas.drawBitmap(offArrowBitmaps[2], left, 0.0F, paint);
                                                    left += (float) offArrowBitmaps[2].getWidth();
                                                }
                                            }

                                            try {
                                                // createTempFile gives every image a unique name in
                                                // the folder. The path is recorded on the step only
                                                // when compress reports success.
                                                File f = File.createTempFile("laneassist", ".png", tmpFolder);
                                                String path = f.getPath();
                                                FileOutputStream fOut = new FileOutputStream(path);
                                                if (bitmapLaneAssist.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
                                                    p.laneAssistArrows = path;
                                                }
                                                fOut.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                            // Freed right after saving; only the file path is
                                            // kept.
                                            bitmapLaneAssist.recycle();
                                        }

                                        if (this.isCancelled()) {
                                            break;
                                        }

                                        int prevPos = pos - 1;
                                        int nextPos = pos + 1;
                                        // A turn arrow needs a point on both sides, so pos must be
                                        // at least 1 and below the last index.
                                        if (prevPos >= 0 && nextPos < routeManager.stepPoints.size()) {
                                            LatLng stepPoint = routeManager.stepPoints.get(pos);
                                            double stepLat = stepPoint.latitude;
                                            double stepLng = stepPoint.longitude;
                                            if (this.isCancelled()) {
                                                break;
                                            }

                                            LatLng fromPoint = routeManager.stepPoints.get(prevPos);
                                            Location.distanceBetween(fromPoint.latitude, fromPoint.longitude, stepLat, stepLng, bearings);
                                            if (this.isCancelled()) {
                                                break;
                                            }

                                            LatLng toPoint = routeManager.stepPoints.get(nextPos);
                                            Location.distanceBetween(stepLat, stepLng, toPoint.latitude, toPoint.longitude, bearings2);
                                            if (this.isCancelled()) {
                                                break;
                                            }

                                            // bearings[2] is the final bearing on arrival at the
                                            // step from the previous point. bearings2[1] is the
                                            // initial bearing leaving it toward the next point.
                                            // The tail is rotated by the first and the head by the
                                            // second.
                                            float fromBearing = bearings[2];
                                            float newBearing = bearings2[1];
                                            // Cleared first, so a step whose arrow cannot be made
                                            // ends up with none.
                                            p.turnArrow = null;
                                            if (p.iconId != R.drawable.direction_continue && tmpFolder != null) {
                                                p.turnArrowDensity = scaleXY;
                                                Matrix matrix = new Matrix();
                                                // Rotation is about the image centre, so the layers
                                                // can be centred on each other afterwards.
                                                matrix.setRotate(fromBearing, (float) arrowTailBitmaps[0].getWidth() * 0.5F, (float) arrowTailBitmaps[0].getHeight() * 0.5F);
                                                Bitmap tailBitmap = Bitmap.createBitmap(arrowTailBitmaps[0], 0, 0, arrowTailBitmaps[0].getWidth(), arrowTailBitmaps[0].getHeight(), matrix, true);
                                                // Bitmap.createBitmap may return the source itself
                                                // when the transform leaves it unchanged. Recycling
                                                // that below would destroy a source still needed for
                                                // later steps, so the image is copied first.
                                                if (tailBitmap == arrowTailBitmaps[0]) {
                                                    tailBitmap = tailBitmap.copy(tailBitmap.getConfig(), tailBitmap.isMutable());
                                                }

                                                Bitmap tailOutlineBitmap = Bitmap.createBitmap(arrowTailBitmaps[1], 0, 0, arrowTailBitmaps[1].getWidth(), arrowTailBitmaps[1].getHeight(), matrix, true);
                                                if (tailOutlineBitmap == arrowTailBitmaps[1]) {
                                                    tailOutlineBitmap = tailOutlineBitmap.copy(tailOutlineBitmap.getConfig(), tailOutlineBitmap.isMutable());
                                                }

                                                matrix.reset();
                                                matrix.setRotate(newBearing, (float) arrowHeadBitmaps[0].getWidth() * 0.5F, (float) arrowHeadBitmaps[0].getHeight() * 0.5F);
                                                Bitmap headBitmap = Bitmap.createBitmap(arrowHeadBitmaps[0], 0, 0, arrowHeadBitmaps[0].getWidth(), arrowHeadBitmaps[0].getHeight(), matrix, true);
                                                if (headBitmap == arrowHeadBitmaps[0]) {
                                                    headBitmap = headBitmap.copy(headBitmap.getConfig(), headBitmap.isMutable());
                                                }

                                                Bitmap headOutlineBitmap = Bitmap.createBitmap(arrowHeadBitmaps[1], 0, 0, arrowHeadBitmaps[1].getWidth(), arrowHeadBitmaps[1].getHeight(), matrix, true);
                                                if (headOutlineBitmap == arrowHeadBitmaps[1]) {
                                                    headOutlineBitmap = headOutlineBitmap.copy(headOutlineBitmap.getConfig(), headOutlineBitmap.isMutable());
                                                }

                                                // The canvas takes the largest width and height
                                                // among the four unrotated sources. Each layer is
                                                // centred by an offset of half the difference
                                                // between the canvas size and the layer size.
                                                p.turnArrowSize[0] = Math.max(Math.max(arrowHeadBitmaps[0].getWidth(), arrowTailBitmaps[0].getWidth()), Math.max(arrowHeadBitmaps[1].getWidth(), arrowTailBitmaps[1].getWidth()));
                                                p.turnArrowSize[1] = Math.max(Math.max(arrowHeadBitmaps[0].getHeight(), arrowTailBitmaps[0].getHeight()), Math.max(arrowHeadBitmaps[1].getHeight(), arrowTailBitmaps[1].getHeight()));
                                                Bitmap bitmapArrow = Bitmap.createBitmap(p.turnArrowSize[0], p.turnArrowSize[1], Bitmap.Config.ARGB_8888);
                                                Canvas canvas = new Canvas(bitmapArrow);
                                                // Both outlines are drawn before both fills, so the
                                                // fills sit on top of them.
                                                canvas.drawBitmap(tailOutlineBitmap, 0.5F * (float) (p.turnArrowSize[0] - tailOutlineBitmap.getWidth()), 0.5F * (float) (p.turnArrowSize[1] - tailOutlineBitmap.getHeight()), null);
                                                canvas.drawBitmap(headOutlineBitmap, 0.5F * (float) (p.turnArrowSize[0] - headOutlineBitmap.getWidth()), 0.5F * (float) (p.turnArrowSize[1] - headOutlineBitmap.getHeight()), null);
                                                canvas.drawBitmap(tailBitmap, 0.5F * (float) (p.turnArrowSize[0] - tailBitmap.getWidth()), 0.5F * (float) (p.turnArrowSize[1] - tailBitmap.getHeight()), null);
                                                canvas.drawBitmap(headBitmap, 0.5F * (float) (p.turnArrowSize[0] - headBitmap.getWidth()), 0.5F * (float) (p.turnArrowSize[1] - headBitmap.getHeight()), null);

                                                try {
                                                    File f = File.createTempFile("turnarrow", ".png", tmpFolder);
                                                    String path = f.getPath();
                                                    FileOutputStream fOut = new FileOutputStream(path);
                                                    if (bitmapArrow.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
                                                        p.turnArrow = path;
                                                    }
                                                    fOut.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                                bitmapArrow.recycle();
                                                headBitmap.recycle();
                                                tailBitmap.recycle();
                                                headOutlineBitmap.recycle();
                                                tailOutlineBitmap.recycle();
                                                // A garbage collection is requested after each
                                                // arrow, while the loop may still make many more.
                                                System.gc();
                                            }
                                        }
                                    }

                                    // A step finished after cancellation is not stored back into
                                    // the snapshot.
                                    if (this.isCancelled()) {
                                        break;
                                    }

                                    // Replaces the snapshot entry with the new Placemark that
                                    // carries the image paths.
                                    routeManager.stepPointsAlt.set(i, p);
                                }

                                // Reached whether the loop ends normally or breaks on
                                // cancellation, so the source images are freed either way.
                                arrowBitmaps[0].recycle();
                                arrowBitmaps[0] = null;
                                arrowBitmaps[1].recycle();
                                arrowBitmaps[1] = null;
                                arrowBitmaps[2].recycle();
                                arrowBitmaps[2] = null;
                                offArrowBitmaps[0].recycle();
                                offArrowBitmaps[0] = null;
                                offArrowBitmaps[1].recycle();
                                offArrowBitmaps[1] = null;
                                offArrowBitmaps[2].recycle();
                                offArrowBitmaps[2] = null;
                                arrowHeadBitmaps[0].recycle();
                                arrowHeadBitmaps[0] = null;
                                arrowHeadBitmaps[1].recycle();
                                arrowHeadBitmaps[1] = null;
                                arrowTailBitmaps[0].recycle();
                                arrowTailBitmaps[0] = null;
                                arrowTailBitmaps[1].recycle();
                                arrowTailBitmaps[1] = null;
                                System.gc();
                                return null;
                            }
                        }
                    }
                }
            } else {
                return null;
            }
        }

        @Override
        public void onPostExecute(Object result) {
            RouteManager routeManager = RouteManager.getInstance();
            if (routeManager.steps != null && routeManager.steps.size() != 0 && routeManager.routePoints != null && routeManager.routePoints.size() != 0 && routeManager.stepPointsAlt != null && routeManager.stepPointsAlt.size() != 0 && routeManager.stepPoints != null && routeManager.stepPoints.size() != 0) {
                // The copies that carry image paths become the live lists, and the old lists are
                // dropped.
                routeManager.steps = routeManager.stepPointsAlt;
                routeManager.routePoints = routeManager.stepPoints;
            } else {
                if (routeManager.stepPointsAlt != null) {
                    Iterator<Placemark> iterator = routeManager.stepPointsAlt.iterator();
                    while (iterator.hasNext()) {
                        Placemark step = iterator.next();
                        step.deleteArrowFiles();
                    }

                    routeManager.stepPointsAlt.clear();
                }

                if (routeManager.stepPoints != null) {
                    routeManager.stepPoints.clear();
                    routeManager.stepPoints = null;
                }
            }

            routeManager.stepPointsAlt = null;
            routeManager.stepPoints = null;
            RouteTracker.this.laneAssistTask = null;
            RouteTracker.this.postStatus(19, 0, 0, null);
        }

        @Override
        public void onCancelled() {
            RouteManager routeManager = RouteManager.getInstance();
            if (routeManager.stepPointsAlt != null) {
                Iterator<Placemark> iterator = routeManager.stepPointsAlt.iterator();
                while (iterator.hasNext()) {
                    Placemark step = iterator.next();
                    step.deleteArrowFiles();
                }

                routeManager.stepPointsAlt.clear();
            }

            if (routeManager.stepPoints != null) {
                routeManager.stepPoints.clear();
                routeManager.stepPoints = null;
            }

            routeManager.stepPointsAlt = null;
            routeManager.stepPoints = null;
        }
    }

    /**
     * Refreshes the *_boundingrects table of six SQLite stores with the rows inside the boxes that
     * RouteManager.buildBoundsList returns. doInBackground fills each store's *_boundingrects_temp
     * table, and onPostExecute swaps temp and live by renaming them. The helpers are opened in the
     * constructor and closed by releaseHelpers, whether the task finishes or is cancelled.
     */
    public class BoundingRectUpdater extends AsyncTask<Void, Object, Object> {
        public PoiStore poiHelper;
        public TruckStopQuery truckStopHelper;
        public WeighStationCache weighStationHelper;
        public RestStopQuery catScaleHelper;
        public MileMarkerDatabase mileMarkerHelper;
        public GasStationCache gasStationHelper;

        /**
         * Opens one helper per store. They stay open until releaseHelpers runs.
         */
        public BoundingRectUpdater(Context context) {
            this.poiHelper = new PoiStore(context);
            this.truckStopHelper = new TruckStopQuery(context);
            this.weighStationHelper = new WeighStationCache(context);
            this.catScaleHelper = new RestStopQuery(context);
            this.mileMarkerHelper = new MileMarkerDatabase(context);
            this.gasStationHelper = new GasStationCache(context);
        }

        /**
         * Each helper is closed once and then set to null, so a second call does nothing.
         */
        public final void releaseHelpers() {
            if (this.poiHelper != null) {
                this.poiHelper.close();
                this.poiHelper = null;
            }

            if (this.truckStopHelper != null) {
                this.truckStopHelper.close();
                this.truckStopHelper = null;
            }

            if (this.weighStationHelper != null) {
                this.weighStationHelper.close();
                this.weighStationHelper = null;
            }

            if (this.catScaleHelper != null) {
                this.catScaleHelper.close();
                this.catScaleHelper = null;
            }

            if (this.mileMarkerHelper != null) {
                this.mileMarkerHelper.close();
                this.mileMarkerHelper = null;
            }

            if (this.gasStationHelper != null) {
                this.gasStationHelper.close();
                this.gasStationHelper = null;
            }

        }

        @Override
        public void onPreExecute() {
            this.poiHelper.resetBoundingRects();
            this.truckStopHelper.recreateTables();
            this.weighStationHelper.rebuildBoundingRects();
            this.catScaleHelper.recreateTables();
            this.mileMarkerHelper.recreateTables();
            this.gasStationHelper.rebuildTables();
        }

        @Override
        public Object doInBackground(Void... args) {
            if (this.isCancelled()) {
                return null;
            } else {
                RouteManager routeManager = RouteManager.getInstance();
                if (this.isCancelled()) {
                    return null;
                } else {
                    // Two passes are made. Boxes built with 16093.4 feed the poi, truckstops,
                    // weighstations and catscales stores, and boxes built with 1609.34 feed
                    // milemarker and gasstation. Each box is copied into each store in its own
                    // transaction.
                    List<LatLngBounds> boundsList = routeManager.buildBoundsList(16093.4F);
                    if (boundsList != null) {
                        Iterator<LatLngBounds> iterator = boundsList.iterator();
                        while (iterator.hasNext()) {
                            LatLngBounds bounds = iterator.next();
                            if (this.isCancelled()) {
                                return null;
                            }

                            // Copy the rows inside the bounds into each temporary bounding-rect table
                            PoiStore.PoiDbHelper poiOpenHelper = this.poiHelper.mPoiDbHelper;
                            SQLiteDatabase poiDb = poiOpenHelper.getWritableDatabase();
                            Cursor poiCursor = null;
                            try {
                                poiDb.beginTransaction();
                                // The order is south-west longitude, north-east longitude,
                                // north-east latitude, then south-west latitude. It must match the
                                // placeholders in PoiStore.boundsSelection. The helper's array is
                                // reused and overwritten for every box.
                                poiOpenHelper.queryArgs4[0] = Double.toString(bounds.southwest.longitude);
                                poiOpenHelper.queryArgs4[1] = Double.toString(bounds.northeast.longitude);
                                poiOpenHelper.queryArgs4[2] = Double.toString(bounds.northeast.latitude);
                                poiOpenHelper.queryArgs4[3] = Double.toString(bounds.southwest.latitude);
                                poiCursor = poiDb.query("poi", PoiStore.PoiDbHelper.poiBoundsColumns, PoiStore.boundsSelection, poiOpenHelper.queryArgs4, null, null, null);
                                // INSERT OR IGNORE skips any row that breaks a table constraint
                                // instead of aborting the transaction. A row returned by more than
                                // one box therefore cannot stop the copy when the table keys it.
                                SQLiteStatement statement = poiDb.compileStatement(String.format("INSERT OR IGNORE INTO `%s` VALUES (?, ?, ?, ?);", "poi_boundingrects_temp"));
                                while (poiCursor.moveToNext()) {
                                    statement.clearBindings();
                                    // poi rows carry four values (an id, an int and two doubles),
                                    // while the other stores copy three (an id and two doubles).
                                    statement.bindLong(1, poiCursor.getLong(0));
                                    statement.bindLong(2, poiCursor.getInt(1));
                                    statement.bindDouble(3, poiCursor.getDouble(2));
                                    statement.bindDouble(4, poiCursor.getDouble(3));
                                    statement.executeInsert();
                                }

                                // Marking success before endTransaction commits this box's rows.
                                // An exception skips the mark and rolls them back, and the finally
                                // block still closes the cursor.
                                poiDb.setTransactionSuccessful();
                            } finally {
                                poiDb.endTransaction();
                                if (poiCursor != null) {
                                    poiCursor.close();
                                }
                            }

                            // Cancellation is checked between stores, so a cancel may leave some
                            // temp tables filled for the current box and others not.
                            if (this.isCancelled()) {
                                return null;
                            }

                            TruckStopQuery.DatabaseHelper truckStopOpenHelper = this.truckStopHelper.helper;
                            SQLiteDatabase truckStopDb = truckStopOpenHelper.getWritableDatabase();
                            Cursor truckStopCursor = null;
                            try {
                                truckStopDb.beginTransaction();
                                truckStopOpenHelper.unusedArgs[0] = Double.toString(bounds.southwest.longitude);
                                truckStopOpenHelper.unusedArgs[1] = Double.toString(bounds.northeast.longitude);
                                truckStopOpenHelper.unusedArgs[2] = Double.toString(bounds.northeast.latitude);
                                truckStopOpenHelper.unusedArgs[3] = Double.toString(bounds.southwest.latitude);
                                truckStopCursor = truckStopDb.query("truckstops", PoiStore.boundsColumns, PoiStore.boundsSelection, truckStopOpenHelper.unusedArgs, null, null, null);
                                SQLiteStatement statement = truckStopDb.compileStatement(String.format("INSERT OR IGNORE INTO `%s` VALUES (?, ?, ?);", "truckstops_boundingrects_temp"));
                                while (truckStopCursor.moveToNext()) {
                                    statement.clearBindings();
                                    statement.bindLong(1, truckStopCursor.getLong(0));
                                    statement.bindDouble(2, truckStopCursor.getDouble(1));
                                    statement.bindDouble(3, truckStopCursor.getDouble(2));
                                    statement.executeInsert();
                                }

                                truckStopDb.setTransactionSuccessful();
                            } finally {
                                truckStopDb.endTransaction();
                                if (truckStopCursor != null) {
                                    truckStopCursor.close();
                                }
                            }

                            if (this.isCancelled()) {
                                return null;
                            }

                            WeighStationCache.WeighStationDbHelper weighStationOpenHelper = this.weighStationHelper.helper;
                            SQLiteDatabase weighStationDb = weighStationOpenHelper.getWritableDatabase();
                            Cursor weighStationCursor = null;
                            try {
                                weighStationDb.beginTransaction();
                                weighStationOpenHelper.extraArgs[0] = Double.toString(bounds.southwest.longitude);
                                weighStationOpenHelper.extraArgs[1] = Double.toString(bounds.northeast.longitude);
                                weighStationOpenHelper.extraArgs[2] = Double.toString(bounds.northeast.latitude);
                                weighStationOpenHelper.extraArgs[3] = Double.toString(bounds.southwest.latitude);
                                weighStationCursor = weighStationDb.query("weighstations", PoiStore.boundsColumns, PoiStore.boundsSelection, weighStationOpenHelper.extraArgs, null, null, null);
                                SQLiteStatement statement = weighStationDb.compileStatement(String.format("INSERT OR IGNORE INTO `%s` VALUES (?, ?, ?);", "weighstations_boundingrects_temp"));
                                while (weighStationCursor.moveToNext()) {
                                    statement.clearBindings();
                                    statement.bindLong(1, weighStationCursor.getLong(0));
                                    statement.bindDouble(2, weighStationCursor.getDouble(1));
                                    statement.bindDouble(3, weighStationCursor.getDouble(2));
                                    statement.executeInsert();
                                }

                                weighStationDb.setTransactionSuccessful();
                            } finally {
                                weighStationDb.endTransaction();
                                if (weighStationCursor != null) {
                                    weighStationCursor.close();
                                }
                            }

                            if (this.isCancelled()) {
                                return null;
                            }

                            RestStopQuery.PoiDatabaseHelper catScaleOpenHelper = this.catScaleHelper.helper;
                            SQLiteDatabase catScaleDb = catScaleOpenHelper.getWritableDatabase();
                            Cursor catScaleCursor = null;
                            try {
                                catScaleDb.beginTransaction();
                                catScaleOpenHelper.mSpareArgs[0] = Double.toString(bounds.southwest.longitude);
                                catScaleOpenHelper.mSpareArgs[1] = Double.toString(bounds.northeast.longitude);
                                catScaleOpenHelper.mSpareArgs[2] = Double.toString(bounds.northeast.latitude);
                                catScaleOpenHelper.mSpareArgs[3] = Double.toString(bounds.southwest.latitude);
                                catScaleCursor = catScaleDb.query("catscales", PoiStore.boundsColumns, PoiStore.boundsSelection, catScaleOpenHelper.mSpareArgs, null, null, null);
                                SQLiteStatement statement = catScaleDb.compileStatement(String.format("INSERT OR IGNORE INTO `%s` VALUES (?, ?, ?);", "catscales_boundingrects_temp"));
                                while (catScaleCursor.moveToNext()) {
                                    statement.clearBindings();
                                    statement.bindLong(1, catScaleCursor.getLong(0));
                                    statement.bindDouble(2, catScaleCursor.getDouble(1));
                                    statement.bindDouble(3, catScaleCursor.getDouble(2));
                                    statement.executeInsert();
                                }

                                catScaleDb.setTransactionSuccessful();
                            } finally {
                                catScaleDb.endTransaction();
                                if (catScaleCursor != null) {
                                    catScaleCursor.close();
                                }
                            }
                        }

                        // Emptied once its boxes are copied, before the list is replaced by the
                        // second pass.
                        boundsList.clear();
                    }

                    if (this.isCancelled()) {
                        return null;
                    } else {
                        boundsList = routeManager.buildBoundsList(1609.34F);
                        if (boundsList != null) {
                            Iterator<LatLngBounds> iterator = boundsList.iterator();

                            while (iterator.hasNext()) {
                                LatLngBounds bounds = iterator.next();
                                if (this.isCancelled()) {
                                    return null;
                                }

                                MileMarkerDatabase.MileMarkerOpenHelper mileMarkerOpenHelper = this.mileMarkerHelper.helper;
                                SQLiteDatabase mileMarkerDb = mileMarkerOpenHelper.getWritableDatabase();
                                Cursor mileMarkerCursor = null;
                                try {
                                    mileMarkerDb.beginTransaction();
                                    mileMarkerOpenHelper.boundsBuffer[0] = Double.toString(bounds.southwest.longitude);
                                    mileMarkerOpenHelper.boundsBuffer[1] = Double.toString(bounds.northeast.longitude);
                                    mileMarkerOpenHelper.boundsBuffer[2] = Double.toString(bounds.northeast.latitude);
                                    mileMarkerOpenHelper.boundsBuffer[3] = Double.toString(bounds.southwest.latitude);
                                    mileMarkerCursor = mileMarkerDb.query("milemarker", PoiStore.boundsColumns, PoiStore.boundsSelection, mileMarkerOpenHelper.boundsBuffer, null, null, null);
                                    SQLiteStatement statement = mileMarkerDb.compileStatement(String.format("INSERT OR IGNORE INTO `%s` VALUES (?, ?, ?);", "milemarker_boundingrects_temp"));
                                    while (mileMarkerCursor.moveToNext()) {
                                        statement.clearBindings();
                                        statement.bindLong(1, mileMarkerCursor.getLong(0));
                                        statement.bindDouble(2, mileMarkerCursor.getDouble(1));
                                        statement.bindDouble(3, mileMarkerCursor.getDouble(2));
                                        statement.executeInsert();
                                    }

                                    mileMarkerDb.setTransactionSuccessful();
                                } finally {
                                    mileMarkerDb.endTransaction();
                                    if (mileMarkerCursor != null) {
                                        mileMarkerCursor.close();
                                    }
                                }

                                if (this.isCancelled()) {
                                    return null;
                                }

                                GasStationCache.GasStationDbHelper gasStationOpenHelper = this.gasStationHelper.helper;
                                SQLiteDatabase gasStationDb = gasStationOpenHelper.getWritableDatabase();
                                Cursor gasStationCursor = null;
                                try {
                                    gasStationDb.beginTransaction();
                                    gasStationOpenHelper.spareBoundsArgs[0] = Double.toString(bounds.southwest.longitude);
                                    gasStationOpenHelper.spareBoundsArgs[1] = Double.toString(bounds.northeast.longitude);
                                    gasStationOpenHelper.spareBoundsArgs[2] = Double.toString(bounds.northeast.latitude);
                                    gasStationOpenHelper.spareBoundsArgs[3] = Double.toString(bounds.southwest.latitude);
                                    gasStationCursor = gasStationDb.query("gasstation", PoiStore.boundsColumns, PoiStore.boundsSelection, gasStationOpenHelper.spareBoundsArgs, null, null, null);
                                    SQLiteStatement statement = gasStationDb.compileStatement(String.format("INSERT OR IGNORE INTO `%s` VALUES (?, ?, ?);", "gasstation_boundingrects_temp"));
                                    while (gasStationCursor.moveToNext()) {
                                        statement.clearBindings();
                                        statement.bindLong(1, gasStationCursor.getLong(0));
                                        statement.bindDouble(2, gasStationCursor.getDouble(1));
                                        statement.bindDouble(3, gasStationCursor.getDouble(2));
                                        statement.executeInsert();
                                    }

                                    gasStationDb.setTransactionSuccessful();
                                } finally {
                                    gasStationDb.endTransaction();
                                    if (gasStationCursor != null) {
                                        gasStationCursor.close();
                                    }
                                }
                            }
                        }

                        // Always returns null; the result is carried entirely by the temp tables.
                        return null;
                    }
                }
            }
        }

        @Override
        public void onPostExecute(Object result) {
            SQLiteDatabase db = this.poiHelper.mPoiDbHelper.getWritableDatabase();

            try {
                db.beginTransaction();
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "poi_boundingrects", "foo"));
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "poi_boundingrects_temp", "poi_boundingrects"));
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "foo", "poi_boundingrects_temp"));
                db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", "idxpoi_boundingrectsLongitudeLatitude", "poi_boundingrects", "Longitude", "Latitude"));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            db = this.truckStopHelper.helper.getWritableDatabase();

            try {
                db.beginTransaction();
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "truckstops_boundingrects", "foo"));
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "truckstops_boundingrects_temp", "truckstops_boundingrects"));
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "foo", "truckstops_boundingrects_temp"));
                db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", "idxtruckstops_boundingrectsLongitudeLatitude", "truckstops_boundingrects", "Longitude", "Latitude"));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            db = this.weighStationHelper.helper.getWritableDatabase();

            try {
                db.beginTransaction();
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "weighstations_boundingrects", "foo"));
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "weighstations_boundingrects_temp", "weighstations_boundingrects"));
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "foo", "weighstations_boundingrects_temp"));
                db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", "idxweighstations_boundingrectsLongitudeLatitude", "weighstations_boundingrects", "Longitude", "Latitude"));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            db = this.catScaleHelper.helper.getWritableDatabase();

            try {
                db.beginTransaction();
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "catscales_boundingrects", "foo"));
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "catscales_boundingrects_temp", "catscales_boundingrects"));
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "foo", "catscales_boundingrects_temp"));
                db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", "idxcatscales_boundingrectsLongitudeLatitude", "catscales_boundingrects", "Longitude", "Latitude"));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            db = this.mileMarkerHelper.helper.getWritableDatabase();

            try {
                db.beginTransaction();
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "milemarker_boundingrects", "foo"));
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "milemarker_boundingrects_temp", "milemarker_boundingrects"));
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "foo", "milemarker_boundingrects_temp"));
                db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", "idxmilemarker_boundingrectsLongitudeLatitude", "milemarker_boundingrects", "Longitude", "Latitude"));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            db = this.gasStationHelper.helper.getWritableDatabase();

            try {
                db.beginTransaction();
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "gasstation_boundingrects", "foo"));
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "gasstation_boundingrects_temp", "gasstation_boundingrects"));
                db.execSQL(String.format("ALTER TABLE %s RENAME TO %s", "foo", "gasstation_boundingrects_temp"));
                db.execSQL(String.format("CREATE INDEX IF NOT EXISTS `%s` ON `%s` (`%s` ASC, `%s` DESC)", "idxgasstation_boundingrectsLongitudeLatitude", "gasstation_boundingrects", "Longitude", "Latitude"));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Cleared before the helpers close, so a cancelAllTasks that runs afterwards finds no
            // task to cancel.
            RouteTracker.this.boundingTask = null;
            this.releaseHelpers();
            RouteTracker.this.postStatus(20, 0, 0, null);
        }

        @Override
        public void onCancelled() {
            this.releaseHelpers();
        }
    }

    /**
     * A RouteParseTask reading a route from a stream that is already open, using the application
     * context. tracker holds the outer instance so that code working only with the task can reach
     * it.
     */
    public class FileRouteLoader extends RouteParseTask {
        public final boolean cached;
        public final RouteTracker tracker = RouteTracker.this;

        public FileRouteLoader(FileInputStream inputStream, boolean cached) {
            super(ApplicationSmartRoute.appContext, inputStream);
            this.cached = cached;
        }
    }

    /**
     * A RouteRequestTask that records how it was started. rerouteMode is true only for start mode
     * 2, which startRouteFetch uses when oneTime is set. The automatic reroute (1) and a plain
     * fetch (0) both leave it false.
     */
    public class RerouteTask extends RouteRequestTask {
        public final boolean rerouteMode;

        public RerouteTask(long destinationLat,
                           long destinationLng,
                           long originLat,
                           long originLng,
                           long[] routeLats,
                           long[] routeLngs,
                           long[] alternateLats,
                           long[] alternateLngs,
                           int tileSize,
                           int maxDeviation,
                           int minSegment,
                           int maxSegment,
                           int searchRadius,
                           int bearingTolerance,
                           int speedLimit,
                           int timeoutMs,
                           boolean avoidTolls,
                           int mode,
                           float currentSpeed,
                           float currentBearing,
                           int startMode,
                           boolean useAlternates) {
            super(ApplicationSmartRoute.appContext, destinationLat, destinationLng, originLat, originLng, routeLats, routeLngs, alternateLats, alternateLngs, tileSize, maxDeviation, minSegment, maxSegment, searchRadius, bearingTolerance, speedLimit, timeoutMs, avoidTolls, mode, currentSpeed, currentBearing, startMode, useAlternates);
            this.rerouteMode = startMode == 2;
        }

        @Override
        protected RouteTracker getTracker() {
            return RouteTracker.this;
        }
    }
}
