package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.connection.TrackerConnector;
import app.ui.Address2;
import app.ui.MapMarker;
import app.ui.MarkerManager;
import app.ui.PoiMarker;
import app.ui.RestAreaItem;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.ServiceMarker;
import app.ui.TruckRoute;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityRouteViewProSupport extends d implements LocationListener, View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, TTSupportMapFragment.TouchStateListener, RecognitionListener, RouteTracker.RouteListener {

    public final List<GroundOverlay> groundOverlays = new ArrayList<>();

    public Button actionButton;

    public AlphaAnimation fadeAnimation;

    public FrameLayout mapContainer;

    public LinearLayout bottomPanel2;

    public GoogleMap map;

    public TextView poiAddressText;

    public SparseArray<MarkerManager> groupsByType;

    public RouteTracker routeController;

    public String pendingQuery = "";

    public float lastBearing = -1f;

    public TrackerConnector bitmapHelper;

    public boolean autoFollow = true;

    public boolean autoCenter = true;

    public boolean autoZoomHigher = false;

    public boolean cameraBusy = false;

    public boolean infoShown = false;

    public boolean followLocation = false;

    public boolean cameraMoved = false;

    public long lastLocationTime;

    public MarkerManager distancePanel;

    public final Handler uiHandler2 = new Handler();
    public FrameLayout alertFrame;
    public LinearLayout containerLayout;
    public ProgressBar loadingBar;
    public String distRemainingLabel;
    public String lastRoadName;
    public String etaLabel;
    public String addressText3;
    public String destLabel;
    public String distanceText4;
    public MarkerManager closuresLayer;
    public LinearLayout detailsLayout;
    public TextView phoneText;
    public Marker startMarker;
    public Marker endMarker1;
    public Marker endMarker2;
    public Marker[] viaMarkers;
    public Marker[] stopMarkers;
    public Marker currentMarker;
    public Marker[] markers;
    public TextView poiLabelText;
    public LinearLayout amenityPanel;
    public TextView addressText2;
    public TextView extraText;

    /**
     * Holds a single element, reused as the output buffer for Location.distanceBetween.
     */
    public final float[] distanceResult = new float[1];

    /**
     * Handles a marker tap. Route markers are ignored, via, stop and avoid markers offer a removal
     * dialog, and POI markers from the distance, closure or group layers fill the info panel and
     * centre the camera. Always returns true.
     */
    public boolean handlePoiMarkerClick(final Marker marker) {
        // Hide the loading indicator
        loadingBar.setVisibility(View.GONE);
        // Taps on the route's own markers are consumed without further action
        if (marker.equals(startMarker)
                || marker.equals(endMarker1)
                || marker.equals(endMarker2)
                || marker.equals(currentMarker)) {
            return true;
        }

        // Check if user tapped a via/stop marker
        for (int viaIdx = 0; viaIdx < viaMarkers.length; viaIdx++) {
            // stopMarkers is read with the via index, so it must be at least as long as
            // viaMarkers.
            if (marker.equals(viaMarkers[viaIdx]) || marker.equals(stopMarkers[viaIdx])) {
                final RouteManager rm2 = RouteManager.getInstance();
                final TruckRoute navRoute = rm2.routeInfo;
                if (navRoute != null) {
                    Address2 viaAddr = navRoute.getVia(viaIdx);
                    if (viaAddr != null) {
                        final int removeIdx = viaIdx;
                        ApplicationSmartRoute.createAlertDialogBuilder(
                                ActivityRouteViewProSupport.this, true)
                                .setTitle(R.string.routeview_deletevia_title)
                                .setMessage(getString(R.string.routeview_removevia,
                                        viaAddr.getDisplayLabel()))
                                .setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface d, int w) {
                                                final RouteManager rm3 = RouteManager.getInstance();
                                                // The route is fetched again when the user confirms,
                                                // not captured when the dialog opens. It may have
                                                // been cleared or replaced meanwhile, so only the
                                                // index is carried into the dialog.
                                                if (rm3.hasSteps()) {
                                                    final TruckRoute ri = rm3.routeInfo;
                                                    ri.removeVia(removeIdx);
                                                    // ri is the object the manager already holds, edited
                                                    // in place. Clearing it to null first means the next
                                                    // call never receives the reference the manager
                                                    // already has. Keep both calls in this order.
                                                    rm3.setRouteInfo(null);
                                                    rm3.setRouteInfo(ri);

                                                    applyLocation(ActivityRouteViewProSupport.this,
                                                            ApplicationSmartRoute.getLastLocation());
                                                    if (routeController != null) {
                                                        if (bottomPanel2.getVisibility() == View.VISIBLE)
                                                            playAnimation(bottomPanel2, fadeAnimation);
                                                        mapContainer.setVisibility(View.GONE);
                                                        alertFrame.setVisibility(View.GONE);
                                                        alertFrame.clearAnimation();
                                                    }
                                                }
                                            }
                                        }).show();
                    }
                }
                // Leaving the loop does not leave the method. A tapped via or stop marker still
                // runs through the layer lookups below.
                break;
            }
        }

        // Check if user tapped an avoid marker
        for (int avoidIdx = 0; avoidIdx < markers.length; avoidIdx++) {
            if (marker.equals(markers[avoidIdx])) {
                final RouteManager rm2 = RouteManager.getInstance();
                final TruckRoute navRoute = rm2.routeInfo;
                if (navRoute != null) {
                    final int removeIdx = avoidIdx;
                    ApplicationSmartRoute.createAlertDialogBuilder(
                            ActivityRouteViewProSupport.this, true)
                            .setTitle(getString(R.string.routeview_removeavoid))
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int w) {
                                            final RouteManager rm3 = RouteManager.getInstance();
                                            if (rm3.hasSteps()) {
                                                final TruckRoute ri = rm3.routeInfo;
                                                try {
                                                    // The avoid list can shrink between opening the
                                                    // dialog and confirming. A stale index is only
                                                    // logged, and the avoids and route are refreshed
                                                    // either way.
                                                    ri.avoids.remove(removeIdx);
                                                } catch (IndexOutOfBoundsException e1) {
                                                    e1.printStackTrace();
                                                }
                                                ri.updateAvoids();
                                                rm3.setRouteInfo(null);
                                                rm3.setRouteInfo(ri);

                                                applyLocation(ActivityRouteViewProSupport.this,
                                                        ApplicationSmartRoute.getLastLocation());
                                                if (routeController != null) {
                                                    if (bottomPanel2.getVisibility() == View.VISIBLE)
                                                        playAnimation(bottomPanel2, fadeAnimation);
                                                    mapContainer.setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }).show();
                }
                break;
            }
        }

        final String markerId = marker.getId();
        // -1 means "not found", so an entry whose sortKey is -1 would be treated as absent.
        long distKey = -1;
        Long resolvedKey;

        // Look the marker up in the distance layer
        final int distCount = distancePanel.markerCount();
        if (distCount > 0) {
            for (int i = 0; i < distCount; i++) {
                if (distancePanel.getEntry(i).marker.getId().equals(markerId)) {
                    distKey = distancePanel.getEntry(i).sortKey;
                    break;
                }
            }
        }

        // The amenity and extra text from the previously tapped POI are cleared before the new
        // lookup fills them.
        amenityPanel.setVisibility(View.GONE);
        addressText2.setText("");
        extraText.setText("");

        ServiceMarker service = null;
        RestAreaItem restArea = null;
        MapMarker mapMarker = null;

        // Lookup order is the distance layer, then closures, then the POI groups, and the first
        // match wins. Each branch sets its own visibility for the action button and the details
        // panel.
        if (distKey != -1) {
            actionButton.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.VISIBLE);
            resolvedKey = distKey;
            mapMarker = distancePanel.getMarker(resolvedKey);
        } else {
            // Look the marker up in the closures layer
            long closureKey = -1;
            final int closureCount = closuresLayer.markerCount();
            if (closureCount > 0) {
                for (int i = 0; i < closureCount; i++) {
                    if (closuresLayer.getEntry(i).marker.getId().equals(markerId)) {
                        closureKey = closuresLayer.getEntry(i).sortKey;
                        break;
                    }
                }
            }

            if (closureKey != -1) {
                actionButton.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.GONE);
                resolvedKey = closureKey;
                mapMarker = closuresLayer.getMarker(resolvedKey);
            } else {
                // Look the marker up in the POI groups, keyed by group type
                actionButton.setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.VISIBLE);
                final int groupCount = groupsByType.size();
                long[] resolved = null;

                for (int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
                    MarkerManager manager = groupsByType.valueAt(groupIdx);
                    final int gc = manager.markerCount();
                    Long groupKey = null;
                    if (gc > 0) {
                        for (int i = 0; i < gc; i++) {
                            if (manager.markers.nodeAt(i).entry.marker.getId().equals(markerId)) {
                                groupKey = manager.markers.keyAt(i);
                                break;
                            }
                        }
                    }
                    if (groupKey != null) {
                        // The pair holds {marker key, group type}. The group type is the int
                        // SparseArray key widened to long and narrowed back when read.
                        resolved = new long[]{groupKey, groupsByType.keyAt(groupIdx)};
                        break;
                    }
                }

                if (resolved != null) {
                    final int groupType = (int) resolved[1];
                    // Looking the group up by type returns the same manager that valueAt gave in
                    // the loop.
                    mapMarker = groupsByType.get(groupType).getMarker(resolved[0]);

                    switch (groupType) {
                        case 9522:
                            // Service POIs show their amenity status
                            service = (ServiceMarker) mapMarker;
                            // Without a status, the amenity panel stays hidden.
                            if (service.status != null) {
                                amenityPanel.setVisibility(View.VISIBLE);
                                addressText2.setVisibility(View.GONE);
                                extraText.setVisibility(View.GONE);
                                TextView.class.cast(findViewById(R.id.MenuPoiAmenityShowers)).setText(service.statusSymbol(ServiceMarker.ServiceType.SHOWERS));
                                TextView.class.cast(findViewById(R.id.MenuPoiAmenityElectricfication)).setText(service.statusSymbol(ServiceMarker.ServiceType.IRS));
                                TextView.class.cast(findViewById(R.id.MenuPoiAmenityWiFi)).setText(service.statusSymbol(ServiceMarker.ServiceType.WIFI));
                                TextView.class.cast(findViewById(R.id.MenuPoiAmenityService)).setText(service.statusSymbol(ServiceMarker.ServiceType.SERVICE));
                                TextView.class.cast(findViewById(R.id.MenuPoiAmenityScale)).setText(service.statusSymbol(ServiceMarker.ServiceType.SCALE));
                                TextView.class.cast(findViewById(R.id.MenuPoiAmenityWash)).setText(service.statusSymbol(ServiceMarker.ServiceType.WASH));
                                findViewById(R.id.MenuPoiAmenities1)
                                        .setVisibility(View.VISIBLE);
                                findViewById(R.id.MenuPoiAmenities2)
                                        .setVisibility(View.VISIBLE);
                            }
                            break;
                        case 5540:
                            restArea = (RestAreaItem) mapMarker;
                            amenityPanel.setVisibility(View.GONE);
                            if (restArea == null) {
                                throw null;
                            }
                            loadingBar.setVisibility(View.VISIBLE);
                            break;
                        case 10000000:
                            // Weather: temperature is given in Kelvin, time in epoch seconds
                            actionButton.setVisibility(View.GONE);
                            detailsLayout.setVisibility(View.GONE);
                            PoiMarker.MarkerInfo wxInfo = ((PoiMarker) mapMarker).info;
                            String tempStr;
                            // Kelvin is converted with an offset of 273. For example, 300 K shows
                            // as "27°C", or as 80.6 rounded to "81°F".
                            if (ApplicationSmartRoute.isUseMetric())
                                tempStr = String.format(Locale.getDefault(),
                                        "%.0f\u00B0C", wxInfo.tempKelvin - 273D);
                            else
                                tempStr = String.format(Locale.getDefault(),
                                        "%.0f\u00B0F", (wxInfo.tempKelvin - 273D) * 1.8D + 32D);
                            // Epoch seconds become milliseconds. The long literal keeps the
                            // multiply in long arithmetic.
                            Date dt = new Date(wxInfo.timeSeconds * 1000L);
                            // The time zone is the default format's zone. inDaylightTime(dt) picks
                            // the summer or winter short name that fits the forecast date, not
                            // today's.
                            TimeZone tz = SimpleDateFormat.getInstance().getTimeZone();
                            String weekday = new SimpleDateFormat("EEEE", Locale.getDefault()).format(dt),
                                    dateStr = DateFormat.getDateInstance(DateFormat.LONG).format(dt),
                                    timeStr = DateFormat.getTimeInstance(DateFormat.SHORT).format(dt),
                                    tzName = tz.getDisplayName(tz.inDaylightTime(dt), TimeZone.SHORT),
                                    label   = getString(R.string.routeview_asof);
                            // With no description, the quoted first line is dropped and the rest
                            // keeps the same layout.
                            if (wxInfo.description != null && !wxInfo.description.isEmpty())
                                poiAddressText.setText(String.format("\"%s\"\n%s\n%s %s, %s\n%s %s",
                                        wxInfo.description, tempStr, label, weekday, dateStr, timeStr, tzName));
                            else
                                poiAddressText.setText(String.format("%s\n%s %s, %s\n%s %s",
                                        tempStr, label, weekday, dateStr, timeStr, tzName));
                            break;
                        default:
                            break;
                    }
                } else
                    mapMarker = null;
            }
        }
        if (mapMarker != null) {
            startMarker.setVisible(false);

            // The same rounded position feeds the marker, the distance and the camera target, so
            // all three agree.
            LatLng roundedPos = roundLatLng(marker.getPosition(), 6);
            endMarker1.setPosition(roundedPos);
            endMarker1.setVisible(true);
            // Resetting the bearing to -1 restores its initial value along with turning follow
            // mode off.
            if (ApplicationSmartRoute.defaultEnabled) {
                lastBearing = -1f;
                setFollowMode(false);
            }

            poiLabelText.setText(marker.getTitle());
            endMarker1.setTitle(marker.getTitle());
            phoneText.setVisibility(View.GONE);
            // The previous POI's dial listener is removed, so a POI without a phone cannot dial an
            // old number.
            phoneText.setOnClickListener(null);

            MapMarker.MarkerDetails details = mapMarker.details;
            if (details != null) {
                String distanceInfo = "";
                Location loc = ApplicationSmartRoute.getLastLocation();
                if (loc != null) {
                    // The result array is reused across taps, and index 0 receives the distance in
                    // meters. The distance line is shown only when a last location is known.
                    Location.distanceBetween(
                            loc.getLatitude(), loc.getLongitude(),
                            roundedPos.latitude, roundedPos.longitude,
                            distanceResult);
                    distanceInfo = "\n"
                            + getString(R.string.distance_from,
                            RouteManager.formatDistance(distanceResult[0]));
                }
                String addr = details.formatAddress();
                poiAddressText.setText(String.format("%s%s", addr, distanceInfo));
                endMarker1.setSnippet(addr);
                if (details.hasPhone()) {
                    phoneText.setText(String.format(" %s  ", details.formatPhone()));
                    // The number is copied into a final local so the click listener can capture
                    // it.
                    final String phone = details.phone;
                    phoneText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            dismissInfoPanel(ActivityRouteViewProSupport.this, false);
                            try {
                                startActivity(new Intent("android.intent.action.DIAL")
                                        .setData(Uri.parse("tel:" + phone)));
                            } catch (ActivityNotFoundException e1) {
                                e1.printStackTrace();
                            }
                        }
                    });
                    phoneText.setVisibility(View.VISIBLE);
                }
            }

            // The camera keeps its current zoom and bearing and only changes the target.
            CameraPosition camPos = map.getCameraPosition();
            moveCameraTo(roundedPos.latitude, roundedPos.longitude,
                    camPos.zoom, 0.0f,
                    camPos.bearing, true,
                    new GoogleMap.CancelableCallback() {
                        @Override
                        public void onCancel() {
                            // The marker is checked for null because this callback runs later,
                            // when the animation is cancelled.
                            if (endMarker1 != null) endMarker1.setVisible(false);
                        }
                        @Override
                        public void onFinish() {
                            toggleTip(ActivityRouteViewProSupport.this, true);
                            showRouteControls(true);
                        }
                    });
            // This is needed because returning true stops the map from opening the info window
            // itself.
            marker.showInfoWindow();
        }

        // Returning true consumes every tap, even when no layer matched. This suppresses the map's
        // own camera move and info window, which is why both are done by hand above.
        return true;
    }

}
