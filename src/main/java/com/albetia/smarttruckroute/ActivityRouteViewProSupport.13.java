package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ZoomControls;
import app.connection.TrackerConnector;
import app.ui.Address2;
import app.ui.MapMarker;
import app.ui.MarkerRegistry;
import app.ui.Placemark;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.TruckRoute;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

/**
 * Map screen for a truck route. It draws the route line, progress line, via, stop and avoid
 * markers, and the current location, and it receives location, map, click, layout, speech
 * recognition and route tracker callbacks.
 */
public class ActivityRouteViewProSupport extends d implements LocationListener,
        View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener,
        GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, 
        GoogleMap.OnMarkerClickListener, TTSupportMapFragment.MapFragmentListener,
        RecognitionListener, RouteTracker.RouteListener
{
    public static final int HALF_SIZE_DP = Math.round(50.0f);    
    public static final int overlaySizeLarge = Math.round(80.0f);    

    public ImageView arrowImage;
    public RouteTracker routeController;
    
    public MarkerRegistry clusterIndex = null;

    public GoogleMap map;
    public ZoomControls zoomControls;

    public Circle accuracyCircle = null;
    public Marker destinationMarker = null;
    public Marker bearingMarker = null;
    public Marker currentMarker = null;
    public Marker startMarker = null;
    public Marker endMarker2 = null;
    public Marker[] markers;
    public Circle[] alertCircles;
    public Marker[] viaMarkers;
    public Marker[] stopMarkers;
    public Polyline progressPolyline = null;
    public Polyline routeLine = null;

    public final List<GroundOverlay> groundOverlays = new ArrayList<>();

    public final Handler uiHandler2 = new Handler();
    /**
     * One-element output buffer for distanceAtOffset, reused by every call instead of allocating a
     * new array.
     */
    public final float[] distanceResult = new float[1];

    public long lastLocationTime = 0;
    public String lastRoadName = "";

    public AlphaAnimation compassFadeIn = null;
    public AlphaAnimation compassFadeOut = null;
    public TrackerConnector bitmapHelper = null;

    public boolean cameraBusy = false;
    public boolean followLocation = false;
    public Location lastLocation = null;
    public float density = 1.0f;
    /**
     * Despite its name, this holds the zoom at which the marker size was last measured. It starts
     * at -1.0 so the first call measures at any real zoom.
     */
    public float lastBearing = -1.0f;

    public boolean arrowMode = true;
    public boolean autoFollow = true;
    public boolean autoCenter = true;
    public boolean autoZoomHigher = false;
    public boolean cameraMoving;
    public boolean optionFlag = false;

    /**
     * -1 means no progress line is drawn, so the next non-null step always draws one.
     */
    public int lastRouteIndex = -1;
    public String distRemainingLabel, distanceText2, distanceText3, distanceText4, addressText3;
    
    public final void updateZoomControls(float zoom) {
        // Zoom in is disabled at the maximum zoom and zoom out at the minimum. If both limits are
        // equal, both buttons end up disabled.
        if (zoom >= map.getMaxZoomLevel()) {
            zoomControls.setIsZoomInEnabled(false);
        } else {
            zoomControls.setIsZoomInEnabled(true);
        }
        if (zoom <= map.getMinZoomLevel()) {
            zoomControls.setIsZoomOutEnabled(false);
        } else {
            zoomControls.setIsZoomOutEnabled(true);
        }
    }

    public final void playAnimation(View view, Animation anim) {
        int visibility = view.getVisibility();
        // 0 is View.VISIBLE. A hidden view is shown first; a visible view has its running
        // animation cleared. The animation is then cancelled and reset, so it always restarts from
        // the beginning.
        if (visibility != 0) {
            view.setVisibility(0);
        } else {
            view.clearAnimation();
        }
        anim.cancel();
        anim.reset();
        view.startAnimation(anim);
    }
    
    public final void updateLocationMarkers(Location location, Projection projection) {
        // All four map objects must exist; otherwise the call does nothing. arrowImage is used
        // without a null check.
        if (location != null && destinationMarker != null && bearingMarker != null && accuracyCircle != null) {
            // Positions are compared after rounding to 6 decimals, so small jitter does not move
            // the map objects. If any one differs, all three move together.
            LatLng p = roundLatLng(new LatLng(location.getLatitude(), location.getLongitude()), 6);
            if (!p.equals(roundLatLng(destinationMarker.getPosition(), 6))
                    || !p.equals(roundLatLng(bearingMarker.getPosition(), 6))
                    || !p.equals(roundLatLng(accuracyCircle.getCenter(), 6))) {
                destinationMarker.setPosition(p);
                bearingMarker.setPosition(p);
                accuracyCircle.setCenter(p);
            }
            if (bearingMarker.getRotation() != location.getBearing()) {
                bearingMarker.setRotation(location.getBearing());
            }
            float acc = location.getAccuracy();
            if (accuracyCircle.getRadius() != acc) {
                accuracyCircle.setRadius(acc);
            }
            float newZoom = map.getCameraPosition().zoom;
            // Measures again only when the zoom has changed. Otherwise the previous followLocation
            // value is kept.
            if (lastBearing != newZoom) {
                followLocation = distanceAtOffset(projection, p, 24, 0, density, distanceResult);
                // Hide the location markers while the marker size cannot be measured.
                if (!followLocation || distanceResult[0] == 0.0f) {
                    if (destinationMarker.isVisible()) {
                        destinationMarker.setVisible(false);
                    }
                    if (bearingMarker.isVisible()) {
                        bearingMarker.setVisible(false);
                    }
                    if (arrowImage.getVisibility() == 0) {
                        arrowImage.setVisibility(View.GONE);
                    }
                    // Returns before lastBearing is stored, so the next call measures again. The
                    // accuracy circle stays visible here.
                    return;
                }
                lastBearing = map.getCameraPosition().zoom;
            }
            
            if (followLocation) {
                // With a bearing, the plain marker is hidden. The arrow image is used if it is
                // enabled and arrowMode is set; otherwise the rotated bearing marker is shown.
                // Without a bearing, only the plain marker shows.
                if (location.hasBearing()) {
                    if (destinationMarker.isVisible()) {
                        destinationMarker.setVisible(false);
                    }
                    if (ApplicationSmartRoute.defaultEnabled) {
                        if (arrowMode) {
                            if (arrowImage.getVisibility() != 0) {
                                playAnimation(arrowImage, compassFadeIn);
                            }
                        } else {
                            if (arrowImage.getVisibility() == 0) {
                                playAnimation(arrowImage, compassFadeOut);
                            }
                            if (!bearingMarker.isVisible()) {
                                bearingMarker.setVisible(true);
                            }
                        }
                    } else if (!bearingMarker.isVisible()) {
                        bearingMarker.setVisible(true);
                    }
                } else {
                    if (bearingMarker.isVisible()) {
                        bearingMarker.setVisible(false);
                    }
                    if (arrowImage.getVisibility() == 0) {
                        playAnimation(arrowImage, compassFadeOut);
                    }
                    if (!destinationMarker.isVisible()) {
                        destinationMarker.setVisible(true);
                    }
                }
            }
        }
    }
    
    public final void drawRoute() {
        RouteManager routeManager = RouteManager.getInstance();
        List<LatLng> coords = routeManager.getRoutePoints();
        // With no route points nothing is redrawn, and whatever is on the map stays as it is.
        if (coords != null && coords.size() > 0) {
            clearRouteLines();
            // Width is 10 dp, 16 with traffic, plus 2 while a via step is set, then scaled to
            // pixels: 12 dp at density 2.0 gives 24 px.
            float thickness = map.isTrafficEnabled() ? 16.0f : 10.0f;
            if (routeManager.getViaStep() != null)
                thickness += 2.0f;

            routeLine = map.addPolyline(new PolylineOptions().
                    color((routeManager.getViaStep() == null ? -1680666 : -16776961)).
                    width(thickness * density).geodesic(true).addAll(coords));

            TruckRoute routeInfo = routeManager.routeInfo;
            if (endMarker2 != null) {
                if (routeInfo.destination.hasPosition()) {
                    endMarker2.setPosition(new LatLng(routeInfo.destination.getPositionLatitude(),
                        routeInfo.destination.getPositionLongitude()));
                } else {
                    // Origin coordinates are kept in millionths of a degree.
                    endMarker2.setPosition(new LatLng(
                        routeController.originLat / 1e6, routeController.originLng / 1e6));
                }
                // The label marker is rebuilt on every draw, because its icon is a bitmap of the
                // current destination title. Anchor (0.5, 0) hangs the label below the point.
                if (currentMarker != null) {
                    currentMarker.remove();
                }
                currentMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 0.0f).draggable(false).
                        icon(BitmapDescriptorFactory.fromBitmap(
                            ApplicationSmartRoute.createTextBitmap(this, routeInfo.destination.getTitle()))).
                        position(endMarker2.getPosition()));
                currentMarker.setVisible(true);
                endMarker2.setVisible(true);
            }
            if (viaMarkers != null) {
                int count = routeInfo.getViaCount();
                // Slots beyond the via count are hidden. A null via leaves its slot as the last
                // draw left it.
                for (int i = 0; i < viaMarkers.length; i++) {
                    if (i < count) {
                        Address2 via = routeInfo.getVia(i);
                        if (via != null) {
                            String text = via.getTitle();
                            double lat = via.getLatitude();
                            double lng = via.getLongitude();
                            MapMarker mapMarker = new MapMarker(text, lat, lng,
                                    R.drawable.mapview_marker_via, viaMarkers[i]);
                            mapMarker.sortKey = -1L;
                            clusterIndex.addMarker(mapMarker);

                            viaMarkers[i].setPosition(new LatLng(via.getLatitude(), via.getLongitude()));
                            viaMarkers[i].setVisible(true);

                            if (stopMarkers != null && i < stopMarkers.length) {
                                // The negative anchor puts the label below the point. The offset
                                // fraction shrinks with line count: 1 line gives -0.8, 2 lines
                                // give -0.4.
                                int lines = text.split("\n").length;
                                stopMarkers[i].setAnchor(0.5f, -0.8f / lines);
                                stopMarkers[i].setPosition(viaMarkers[i].getPosition());
                                stopMarkers[i].setIcon(BitmapDescriptorFactory.fromBitmap(
                                        ApplicationSmartRoute.createTextBitmap(this, text)));
                                stopMarkers[i].setVisible(true);
                            }
                        }
                    } else {
                        viaMarkers[i].setVisible(false);
                        if (stopMarkers != null && i < stopMarkers.length) {
                            stopMarkers[i].setVisible(false);
                        }
                    }
                }
            }
            
            drawProgress(routeManager.getViaStep());
            
            // markers and alertCircles are indexed together, so alertCircles must be at least as
            // long as markers.
            if (markers != null && alertCircles != null) {
                int count2 = routeInfo.getAvoidCount();
                for (int j = 0; j < markers.length; j++) {
                    if (j < count2) {
                        Address2 avoid = routeInfo.getAvoid(j);
                        if (avoid != null) {
                            double lat2 = avoid.getLatitude();
                            double lng2 = avoid.getLongitude();
                            LatLng pos = new LatLng(lat2, lng2);
                            markers[j].setPosition(pos);
                            alertCircles[j].setCenter(pos);
                            markers[j].setVisible(true);
                            alertCircles[j].setVisible(true);
                        }
                    } else {
                        markers[j].setVisible(false);
                        alertCircles[j].setVisible(false);
                    }
                }
            }
            
            refreshOverlays();
        }
    }
    
    public final void drawProgress(Placemark step) {
        if (step != null) {
            // The same step index is not redrawn.
            if (lastRouteIndex == step.arrayIndex) return;
            RouteManager routeManager = RouteManager.getInstance();
            List<LatLng> pathPoints = routeManager.getRoutePoints();
            if (pathPoints == null || pathPoints.size() <= 0) {
                if (progressPolyline != null) {
                    progressPolyline.remove();
                    progressPolyline = null;
                    this.lastRouteIndex = -1;
                    return;
                }
                return;
            }
            float thickness = map.isTrafficEnabled() ? 16.0f : 10.0f;
            List<LatLng> progressPoints = new ArrayList<>();
            int lastInstructionIndex = 0;
            // Stored before drawing, so a later call with the same step is skipped.
            lastRouteIndex = step.arrayIndex;
            int stepCount = routeManager.getStepCount();
            // The line starts at the last type-12 step that comes before the given step.
            for (int i = 0; i < stepCount; i++) {
                Placemark instruction = routeManager.getStep(i);
                if (instruction != null) {
                    // If the given step is not in the list, the line starts at the last type-12
                    // step overall. If there is none, it starts at point 0.
                    if (instruction.directionId == 12) {
                        if (step.equals(instruction)) {
                            break;
                        } else {
                            lastInstructionIndex = instruction.arrayIndex;
                        }
                    }
                }
            }
            // Inclusive on both ends. step.arrayIndex must be less than the number of route
            // points.
            for (int i = lastInstructionIndex; i <= lastRouteIndex; i++) {
                progressPoints.add(pathPoints.get(i));
            }
            if (progressPolyline != null) {
                progressPolyline.remove();
            }
            progressPolyline = map.addPolyline(new PolylineOptions().
                    color(-1680666).width(thickness * density).geodesic(true).addAll(progressPoints));
        } else {
            // Clearing the step happens only if a progress line exists. The full route line is
            // then redrawn in the same color as the progress line and the no-via route line.
            if (progressPolyline != null) {
                progressPolyline.remove();
                progressPolyline = null;
                lastRouteIndex = -1;
                if (routeLine != null) {
                    routeLine.remove();
                    routeLine = null;
                    List<LatLng> routePoints = RouteManager.getInstance().getRoutePoints();
                    if (routePoints != null && routePoints.size() > 0) {
                        float thickness = map.isTrafficEnabled() ? 16.0f : 10.0f;
                        routeLine = map.addPolyline(new PolylineOptions().color(-1680666).
                                width(thickness * density).geodesic(true).addAll(routePoints));
                    }
                }
            }
        }
    }

    public final void updateGroundOverlays(Projection projection) {
        if (groundOverlays.size() > 0) {
            if (map != null) {
                float zoom = map.getCameraPosition().zoom;
                // Overlays show only above zoom 15; at or below it, every overlay is hidden.
                if (zoom > 15.0f) {
                    int size;
                    if (map.isTrafficEnabled()) {
                        // Target size is 80 with traffic and 50 without, handed to
                        // distanceAtOffset as the on-screen offset.
                        size = overlaySizeLarge;
                    } else {
                        size = HALF_SIZE_DP;
                    }
                    LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
                    for (GroundOverlay overlay : groundOverlays) {
                        // Only overlays inside the visible region are resized and shown; the rest
                        // are hidden. The width passed to setDimensions, which is in meters, is
                        // recomputed on every call, so it follows the current zoom.
                        if (bounds.contains(overlay.getPosition())) {
                            distanceAtOffset(projection, overlay.getPosition(), size, 0, density, distanceResult);
                            float scale = distanceResult[0];
                            overlay.setDimensions(scale);
                            if (!overlay.isVisible()) {
                                overlay.setVisible(true);
                            }
                        } else if (overlay.isVisible()) {
                            overlay.setVisible(false);
                        }
                    }
                } else {
                    for (GroundOverlay overlay : groundOverlays) {
                        if (overlay.isVisible()) {
                            overlay.setVisible(false);
                        }
                    }
                }
            }
        }
    }

}
