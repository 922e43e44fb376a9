package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ZoomControls;
import app.connection.TrackerConnector;
import app.prefs.GeocoderClient;
import app.ui.Address2;
import app.ui.DestinationStore;
import app.ui.Placemark;
import app.ui.PrefsWriter;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.TruckRoute;
import app.ui.Vehicle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

/**
 * Route view: map, menu and route-instruction controls.
 */
public class ActivityRouteViewProSupport extends d implements LocationListener,View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener,
        TTSupportMapFragment.TouchStateListener, RecognitionListener, RouteTracker.RouteListener {

    public ImageView brightnessToggle;
    public ImageView reportToggle;
    public ImageView navToggle;
    public DestinationStore routeEditor;
    public FrameLayout mapContainer;
    public FrameLayout alertFrame;
    public LinearLayout bottomPanel2;
    public LinearLayout bottomPanel;
    public Integer brightnessMode;
    public GoogleMap map;
    public Marker currentMarker;
    public Timer gpsTimer;
    public Marker destinationMarker;
    public Marker endMarker;
    public Marker startMarker;
    public Marker selectionMarker;
    public TrackerConnector bitmapHelper;
    public Marker[] markers;
    public Marker[] viaMarkers;
    public Circle accuracyCircle;
    public String afterNextSignText;
    public SmartRouteService routeService;
    public ZoomControls zoomControls;
    public FrameLayout overlayFrame;
    public String afterNextSignSubtext;
    public View overlayView;
    public LinearLayout topPanel;
    public AlphaAnimation fadeAnimation;
    public String nextSignText;
    public ImageView moreLeftButton;
    public String nextSignSubtext;
    public ImageView moreRightButton;
    public String instructionText;
    public ImageView satelliteToggle;
    public String distanceText;
    public ImageView trafficToggle;
    public SpeechRecognizer speechRecognizer;
    public String timeText;
    public ImageView micButton;
    public RouteTracker routeController;
    public Float afterNextSignDistance;
    public final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
    public String pendingQuery = "";
    /**
     * Panel modes range from 0 to 9. The tap handlers below cycle through them and skip modes that
     * have nothing to show.
     */
    public int rightPanelMode = 2;
    public int leftPanelMode = 0;
    public boolean arrowMode = true;
    public boolean autoCenter = true;
    public boolean followLocation = false;
    public boolean showVoiceTips = true;

    /**
     * Runs once a camera animation finishes. It redraws the location markers and notifies the
     * route controller using the projection of the final camera position. The last location may be
     * null and is passed on unchanged.
     */
    public class CameraFinishCallback implements GoogleMap.CancelableCallback {
        private CameraFinishCallback() { }

        @Override
        public void onFinish() {
            Location location = ApplicationSmartRoute.getLastLocation();
            Projection projection = map.getProjection();
            updateLocationMarkers(location, projection);
            final RouteTracker controller = routeController;
            if (controller != null) {
                controller.onLocationUpdate(location, projection.getVisibleRegion().latLngBounds);
            }
        }

        /**
         * A cancelled camera move updates nothing. The markers keep their previous state until the
         * next update.
         */
        @Override
        public void onCancel() {
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
        case R.id.ActionBarMoreLeft:
            hideTipPanel(false);

            if (moreRightButton != null) {
                moreRightButton.setVisibility(View.VISIBLE);
            }
            if (moreLeftButton != null) {
                moreLeftButton.setVisibility(View.GONE);
            }

            // The mic is hidden whenever this read returns true. The stored value itself is not
            // examined. Otherwise the mic is shown only if a speech recognizer was created.
            if (GeocoderClient.readPreference(this, "VOICECOMMANDHIDE", new PrefsWriter())) {
                micButton.setVisibility(View.GONE);
            } else if (speechRecognizer != null) {
                micButton.setVisibility(View.VISIBLE);
            }

            if (brightnessToggle != null) {
                brightnessToggle.setVisibility(View.VISIBLE);
            }
            if (reportToggle != null) {
                reportToggle.setVisibility(View.VISIBLE);
            }
            if (navToggle != null) {
                navToggle.setVisibility(View.VISIBLE);
            }
            if (trafficToggle != null) {
                trafficToggle.setVisibility(View.VISIBLE);
            }
            if (satelliteToggle != null) {
                satelliteToggle.setVisibility(View.VISIBLE);
            }

            // Schedules a recenter 3500 ms from now. The other map toggles use the same delay.
            scheduleRecenter(3500L);
            break;
        case R.id.ActionBarMoreRight:
            toggleMenu();
            break;
        case R.id.BrightnessMode:
            scheduleRecenter(3500L);

            if (brightnessMode == null) {
                brightnessMode = 1;
            } else if ((brightnessMode = ((brightnessMode + 1) % 5)) == 3) {
                brightnessMode = 4;
            }

            applyBrightnessMode(brightnessMode);
            break;
        case R.id.MenuClearVia:
            hideTipPanel(true);
            hideInfoPanel(true);

        // MenuClearVia has no break, so it falls through to here after hiding the panels. DelVia,
        // or a route with exactly one via, asks for confirmation to delete the first via.
        // MenuClearVia with two or more vias opens the via editor instead. Nothing happens when
        // there are no steps or no vias.
        case R.id.DelVia:
            if (RouteManager.getInstance().hasSteps()) {
                final TruckRoute route = RouteManager.getInstance().routeInfo;

                if (route.getViaCount() > 0) {
                    if (view.getId() == R.id.DelVia || route.getViaCount() == 1) {
                        final Address2 via = route.getVia(0);

                        if (via != null) {
                            final String message = getString(R.string.routeview_clearvia, via.getDisplayLabel());
                            ApplicationSmartRoute.createAlertDialogBuilder(this, true).
                                    setTitle(R.string.routeview_deletevia_title).setMessage(message).
                                    setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            final RouteManager manager = RouteManager.getInstance();

                                            // The dialog runs later than the tap, so the route is
                                            // checked again here. The route may have been cleared
                                            // while the dialog was open.
                                            if (manager.hasSteps()) {
                                                final TruckRoute current = manager.routeInfo;
                                                current.removeVia(0);
                                                // The route is set to null and then set back to the
                                                // same edited object. The new-route cases below use
                                                // the same clear-then-set order.
                                                manager.setRouteInfo(null);
                                                manager.setRouteInfo(current);

                                                updateLocation(ActivityRouteViewProSupport.this,
                                                        ApplicationSmartRoute.getLastLocation());

                                                if (routeController != null) {
                                                    // The bottom panel fades out only if it is currently
                                                    // visible.
                                                    if (bottomPanel2.getVisibility() == View.VISIBLE) {
                                                        playAnimation(bottomPanel2, fadeAnimation);
                                                    }
                                                    mapContainer.setVisibility(View.GONE);
                                                    alertFrame.setVisibility(View.GONE);
                                                    alertFrame.clearAnimation();
                                                }
                                            }
                                        }
                                    }).show();
                        }
                    } else {
                        if (bottomPanel2.getVisibility() == View.VISIBLE) {
                            playAnimation(bottomPanel2, fadeAnimation);
                        }

                        // Each screen started for a result uses its own request code: 61440,
                        // 61441, 61443, 61445, 61447 and 61448. Both report paths share 61447.
                        // Keep the codes distinct from one another.
                        this.startActivityForResult(new Intent(this, ActivityEditVia.class), 61448);
                    }
                }
            }
            break;
        case R.id.MenuAddFavoriteAddress:
            hideTipPanel(true);
            hideInfoPanel(true);

            final LatLng latLng7 = destinationMarker.getPosition();
            final LatLng position6 = roundLatLng(latLng7, 6);
            final String snippet7 = destinationMarker.getSnippet();
            final String label7 = destinationMarker.getTitle();

            // Converts the rounded position to whole millionths of a degree for the favorite
            // screen. For example, 40.7127753 is rounded to 40.712775 and sent as 40712775.
            final long lat5 = Math.round(position6.latitude * 1E6);
            final long lng5 = Math.round(position6.longitude * 1E6);

            this.startActivity(new Intent(this, ActivityFavorite.class).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", label7).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", snippet7).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLAT", lat5).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLON", lng5));
            break;
        case R.id.MenuAddFavoritePoi:
            hideTipPanel(true);
            hideInfoPanel(true);

            final LatLng latLng6 = endMarker.getPosition();
            final LatLng position5 = roundLatLng(latLng6, 6);
            final String snippet6 = endMarker.getSnippet();
            final String label6 = endMarker.getTitle();

            final long lat4 = Math.round(position5.latitude * 1E6);
            final long lng4 = Math.round(position5.longitude * 1E6);

            this.startActivity(new Intent(this, ActivityFavorite.class).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", label6).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", snippet6).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLAT", lat4).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLON", lng4));
            break;
        case R.id.MenuCancelRouteToLookHere:
        // Both cancel items only close the panels.
        case R.id.MenuCancelRouteToPoi:
            hideTipPanel(true);
            hideInfoPanel(true);
            break;
        case R.id.MenuClearRoute:
            hideTipPanel(true);
            hideInfoPanel(true);

            ApplicationSmartRoute.createAlertDialogBuilder(this, true).
                    setTitle(R.string.routeview_clearroute).setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            clearRoute(ActivityRouteViewProSupport.this);
                        }
                    }).show();
            break;
        case R.id.MenuHelp:
            hideTipPanel(false);
            hideInfoPanel(false);

            final Uri uri = new Uri.Builder().scheme("http").authority("www.navapp.example").
                    path("/Android-FAQ.htm").build();
            this.startActivity(new Intent(this, ActivityInterWeb.class).
                    putExtra("com.albetia.smarttruckroute.extra.URI", uri.toString()));
            break;
        case R.id.MenuNewRoute:
            hideTipPanel(false);
            hideInfoPanel(false);

            // With a route controller, the new-route screen opens for a result and this view stays
            // open. Without one, the new-route screen replaces this activity.
            if (routeController != null) {
                this.startActivityForResult(new Intent(this, ActivityRouteNew.class).
                        putExtra("com.albetia.smarttruckroute.extra.FROMMAP", true).
                        putExtra("com.albetia.smarttruckroute.extra.FROMSETTINGS", 0), 61441);
            } else {
                this.startActivity(new Intent(getApplicationContext(), ActivityRouteNew.class).
                        putExtra("com.albetia.smarttruckroute.extra.FROMSETTINGS", 0));
                this.finish();
            }
            break;
        case R.id.MenuReportIncidentLookHere:
            hideTipPanel(true);
            hideInfoPanel(true);

            final LatLng latLng10 = this.destinationMarker.getPosition();
            final LatLng latLng11 = roundLatLng(latLng10, 6);
            final String title = destinationMarker.getTitle();
            final String address = destinationMarker.getSnippet();

            ApplicationSmartRoute.createAlertDialogBuilder(this, true).setTitle(R.string.report_map).setItems(R.array.report_types, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final CameraPosition cameraPosition = map.getCameraPosition();
                            Intent intent = new Intent(ActivityRouteViewProSupport.this, ActivityReportView.class);
                            intent.putExtra("lat", latLng11.latitude);
                            intent.putExtra("lng", latLng11.longitude);
                            intent.putExtra("zoom", cameraPosition.zoom);
                            intent.putExtra("maptype", map.getMapType());
                            // `which` indexes the same array that supplied the dialog items, so it
                            // is always in range.
                            intent.putExtra("reporttype", getResources().getStringArray(R.array.report_types)[which]);
                            intent.putExtra("label", title);
                            intent.putExtra("address", address);
                            intent.putExtra("showdialog", true);
                            startActivityForResult(intent, 61447);
                        }
                    }).show();
            break;
        case R.id.MenuRouteAvoidToLookHere:
            hideTipPanel(true);
            hideInfoPanel(true);

            final LatLng latLng14 = this.destinationMarker.getPosition();
            final LatLng point2 = roundLatLng(latLng14, 6);
            final String label10 = this.destinationMarker.getTitle();
            final String snippet10 = this.destinationMarker.getSnippet();

            // The long-press position is added as an avoid point. It is rounded to six decimals
            // first, like every other marker position in this method.
            addAvoidPoint(point2.latitude, point2.longitude, label10, snippet10);
            break;
        case R.id.MenuRouteDetails:
            hideTipPanel(false);
            hideInfoPanel(false);

            if (RouteManager.getInstance().hasSteps()) {
                this.startActivityForResult(new Intent(this, ActivityRouteDetails.class), 61440);
            }
            break;
        case R.id.MenuRouteToLookHere:
            hideTipPanel(true);
            hideInfoPanel(true);

            final LatLng latLng5 = destinationMarker.getPosition();
            final LatLng position4 = roundLatLng(latLng5, 6);
            final String label5 = destinationMarker.getTitle();
            final String snippet5 = destinationMarker.getSnippet();

            final PrefsWriter reader9 = new PrefsWriter();
            GeocoderClient.readPreference(ApplicationSmartRoute.appContext, "ROUTETYPE", reader9);
            final PrefsWriter reader10 = new PrefsWriter();
            GeocoderClient.readPreference(ApplicationSmartRoute.appContext, "ROUTECONFIG", reader10);

            // Note the argument order: the marker snippet is passed before its title.
            final Address2 address6 = new Address2(position4.latitude, position4.longitude, snippet5, label5);
            routeEditor.addRecent(address6.label, address6.address, address6.latitudeE6, address6.longitudeE6);

            boolean simplified4;
            final PrefsWriter reader11 = new PrefsWriter();
            // Simplified instructions default to off when the preference is absent.
            if (GeocoderClient.readPreference(this, "SIMPLIFIEDINSTR", reader11)) {
                simplified4 = reader11.getBool();
            } else {
                simplified4 = false;
            }

            final RouteManager manager4 = RouteManager.getInstance();
            manager4.setRouteInfo(null);
            // Each new route takes the stored route type, route config and simplified flag, plus a
            // vehicle built with the current metric setting.
            manager4.setRouteInfo(new TruckRoute(address6, reader9.getInt(), reader10.getInt(), simplified4,
                    new Vehicle(this, true, ApplicationSmartRoute.isUseMetric())));

            updateForLocation(ApplicationSmartRoute.getLastLocation());

            // These panels are only touched while a route controller exists.
            if (routeController != null) {
                if (bottomPanel2.getVisibility() == View.VISIBLE) {
                    playAnimation(bottomPanel2, fadeAnimation);
                }
                this.mapContainer.setVisibility(View.GONE);
                this.alertFrame.setVisibility(View.GONE);
                this.alertFrame.clearAnimation();
            }
            break;
        case R.id.MenuRouteToPoi:
            hideTipPanel(true);
            hideInfoPanel(true);

            final LatLng latLng2 = endMarker.getPosition();
            final LatLng position1 = roundLatLng(latLng2, 6);
            final String label2 = endMarker.getTitle();
            final String snippet2 = endMarker.getSnippet();

            final PrefsWriter reader5 = new PrefsWriter();
            GeocoderClient.readPreference(ApplicationSmartRoute.appContext, "ROUTETYPE", reader5);
            final PrefsWriter reader6 = new PrefsWriter();
            GeocoderClient.readPreference(ApplicationSmartRoute.appContext, "ROUTECONFIG", reader6);

            final Address2 address3 = new Address2(position1.latitude, position1.longitude, snippet2, label2);
            routeEditor.addRecent(address3.label, address3.address, address3.latitudeE6, address3.longitudeE6);

            boolean simplified3;
            final PrefsWriter reader7 = new PrefsWriter();
            if (GeocoderClient.readPreference(this, "SIMPLIFIEDINSTR", reader7)) {
                simplified3 = reader7.getBool();
            } else {
                simplified3 = false;
            }

            final RouteManager manager2 = RouteManager.getInstance();
            manager2.setRouteInfo(null);
            manager2.setRouteInfo(new TruckRoute(address3, reader5.getInt(), reader6.getInt(), simplified3,
                    new Vehicle(this, true, ApplicationSmartRoute.isUseMetric())));

            updateForLocation(ApplicationSmartRoute.getLastLocation());

            if (routeController != null) {
                if (bottomPanel2.getVisibility() == View.VISIBLE) {
                    playAnimation(bottomPanel2, fadeAnimation);
                }
                this.mapContainer.setVisibility(View.GONE);
                this.alertFrame.setVisibility(View.GONE);
                this.alertFrame.clearAnimation();
            }
            break;
        case R.id.MenuRouteViaToLookHere:
            hideTipPanel(true);
            hideInfoPanel(true);

            final LatLng latLng4 = destinationMarker.getPosition();
            final LatLng position3 = roundLatLng(latLng4, 6);
            final String label4 = destinationMarker.getTitle();
            final String snippet4 = destinationMarker.getSnippet();

            addViaPoint(position3.latitude, position3.longitude, label4, snippet4);
            break;
        case R.id.MenuRouteViaToPoi:
            hideTipPanel(true);
            hideInfoPanel(true);

            final LatLng latLng3 = endMarker.getPosition();
            final LatLng position2 = roundLatLng(latLng3, 6);
            final String label3 = endMarker.getTitle();
            final String snippet3 = endMarker.getSnippet();

            addViaPoint(position2.latitude, position2.longitude, label3, snippet3);
            break;
        case R.id.MenuSearchPoi:
            hideTipPanel(false);
            hideInfoPanel(false);

            // The search is centered on the middle of the visible map, not on the device location.
            final LatLng latLng1 = map.getCameraPosition().target;
            this.startActivityForResult(new Intent(this, ActivitySearch.class).
                    putExtra("com.albetia.smarttruckroute.extra.STARTPAGE", 1).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLAT", latLng1.latitude).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLON", latLng1.longitude), 61445);
            break;
        case R.id.MenuSettings:
            hideTipPanel(false);
            hideInfoPanel(false);

            this.startActivityForResult(new Intent(this, ActivitySettings.class), 61443);
            break;
        case R.id.MenuShareLookHere:
        case R.id.MenuSharePoi:
            final LatLng latLng9 = destinationMarker.getPosition();
            final LatLng position8 = roundLatLng(latLng9, 6);

            // Locale.US keeps a point as the decimal separator. A locale that uses commas would
            // break the latitude,longitude pair in the query. Six decimals match the rounding
            // above.
            final String content5 = String.format(Locale.US, "Shared position:\n" +
                                                             "https://maps.google.com/?q=%.6f,%.6f\n" +
                                                             "Note:", position8.latitude, position8.longitude);

            this.startActivity(Intent.createChooser(new Intent().setAction(Intent.ACTION_SEND).
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_location_subject)).
                    putExtra(Intent.EXTRA_TEXT, content5).setType("text/plain"),
                    getString(R.string.share_location_title)));
            break;
        case R.id.MenuToggle:
            toggleMenu();
            showRouteControls(false);
            break;
        case R.id.MicToggle:
            // The first tap shows the tips list. Item 0 opens the voice-command help page. Item 1
            // turns the tips off, stores that choice, and then clicks the mic again from the OK
            // button.
            if (showVoiceTips) {
                ApplicationSmartRoute.createAlertDialogBuilder(this, true).
                        setTitle(R.string.voice_commands_first_title).setItems(R.array.microphone_actions,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                if (which == 0) {
                                    startActivity(new Intent(ActivityRouteViewProSupport.this,
                                            ActivityInterWeb.class).putExtra("com.albetia.smarttruckroute.extra.URI",
                                            new Uri.Builder().scheme("http").authority("navapp.example").
                                                    path("/voice-commands.htm").build().toString()));
                                } else if (which == 1) {
                                    // This must be cleared before performClick below. Otherwise
                                    // the click would reach this branch again and reopen the tips
                                    // instead of listening.
                                    showVoiceTips = false;
                                    GeocoderClient.writePreference(ActivityRouteViewProSupport.this,
                                            "FIRSTSPEECHRECOGNITION", new PrefsWriter(false));
                                    ApplicationSmartRoute.createAlertDialogBuilder(ActivityRouteViewProSupport.this, false).
                                            setTitle(R.string.showtips_didyouknow).setMessage(
                                            R.string.voice_commands_start).setCancelable(false).
                                            setPositiveButton(android.R.string.ok,
                                                    new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    micButton.performClick();
                                                }
                                            }).show();
                                }
                            }
                        }).show();
            } else {
                cancelRecenter();

                // A disabled view receives no clicks, so a second tap cannot start another
                // listening session while this one runs.
                micButton.setEnabled(false);
                micButton.setImageResource(R.drawable.ic_button_mic_disabled);

                // Only one recognition result is requested.
                speechRecognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).
                        putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName()).
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH).
                        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1));
            }
            break;
        case R.id.NavToggle:
            hideTipPanel(true);
            ApplicationSmartRoute.navigationEnabled = true;

            // navigationEnabled is set whether or not a panel was hidden. The camera only moves,
            // and follow mode only turns on, when hideInfoPanel returns false.
            if (!hideInfoPanel(true)) {
                final Location location = ApplicationSmartRoute.getLastLocation();
                if (location != null) {
                    // Tilts to 60 degrees only when the fix has a bearing. Without one, getBearing
                    // returns 0, so the map faces north and lies flat.
                    moveCameraTo(location.getLatitude(), location.getLongitude(), -1.0f,
                            location.hasBearing() ? 60.0f : 0.0f, location.getBearing(), true,
                            new CameraFinishCallback());
                }
                // Follow mode is turned on even when there is no last location to move to.
                setFollowMode(true);
            }
            break;
        case R.id.ReportToggle:
            toggleMenu();

            ApplicationSmartRoute.createAlertDialogBuilder(this, true).
                    setTitle(R.string.report_map).setItems(R.array.report_types, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final CameraPosition cameraPosition = map.getCameraPosition();
                            Intent intent = new Intent(ActivityRouteViewProSupport.this, ActivityReportView.class);
                            intent.putExtra("lat", cameraPosition.target.latitude);
                            intent.putExtra("lng", cameraPosition.target.longitude);
                            intent.putExtra("zoom", cameraPosition.zoom);
                            intent.putExtra("maptype", map.getMapType());
                            intent.putExtra("reporttype", getResources().getStringArray(R.array.report_types)[which]);
                            startActivityForResult(intent, 61447);
                        }
                    }).show();
            break;
        case R.id.Reroute:
            // Rerouting needs the network. The method returns here and shows a toast instead of
            // calling the controller.
            if (!ApplicationSmartRoute.isNetworkAvailable()) {
                ApplicationSmartRoute.showToast(this, R.string.generic_networkoffline, 1, 17);
                return;
            }

            if (routeController != null) {
                routeController.reroute();
            }
            break;
        case R.id.RouteInstructionDestDist:
            // The mode only changes while no route calculation is running or queued. The
            // instruction panel is still redrawn either way.
            if (routeController != null && !routeController.routing && !routeController.rerouteQueued) {
                // Skip the modes that have nothing to show for the current route.
                do {
                    // Advances the left panel through modes 0 to 9 and wraps after 9. Modes 1, 3
                    // and 5 are skipped when the route has no segments, and mode 9 is skipped when
                    // there is no add-on provider. Modes 0, 2, 4, 6, 7 and 8 are never skipped, so
                    // the loop always ends. For example, from 0 with no segments, 1 is skipped and
                    // the result is 2. From 8 with no provider, 9 is skipped and the result wraps
                    // to 0.
                    leftPanelMode = (leftPanelMode + 1) % 10;
                } while (((leftPanelMode == 1 || leftPanelMode == 3 || leftPanelMode == 5) ?
                        !RouteManager.getInstance().hasRouteSegments() : (leftPanelMode == 9 &&
                                                                          !routeService.hasAddonProvider())));
                refreshLocation(ApplicationSmartRoute.getLastLocation(), true);
            }

            updateInstructionPanel();
            break;
        case R.id.RouteInstructionDestTime:
            if (routeController != null && !routeController.routing && !routeController.rerouteQueued) {
                do {
                    // Same cycle and skip rules as the left panel. This panel starts at mode 2.
                    rightPanelMode = (rightPanelMode + 1) % 10;
                } while (((rightPanelMode == 1 || rightPanelMode == 3 || rightPanelMode == 5) ?
                        !RouteManager.getInstance().hasRouteSegments() : (rightPanelMode == 9 &&
                                                                          !routeService.hasAddonProvider())));
                refreshLocation(ApplicationSmartRoute.getLastLocation(), false);
            }

            updateInstructionPanel();
            break;
        case R.id.RouteInstructionDist:
        case R.id.RouteInstructionImage:
        case R.id.RouteInstructionPanel:
        case R.id.RouteInstructionText:
            /*
             * Reset the announce flags for the current direction.
             */
            if (routeController != null) {
                final RouteManager manager = RouteManager.getInstance();
                final List<Placemark> steps = manager.steps;

                // A nearestIndex of -1 means there is no current step. In that case only the touch
                // time and the location update below are applied.
                if (steps != null && manager.nearestIndex != -1) {
                    final Placemark direction = steps.get(manager.nearestIndex);
                    // Clearing every announced flag lets the current instruction be announced
                    // again from the beginning.
                    direction.announcedTurnApproaching = false;
                    direction.announcedTurnArrival = false;
                    direction.announcedTurnArrivalReminder = false;
                    direction.announcedTurnNow = false;
                    direction.announcedTurnInitial = false;
                    direction.setDirectionId(direction.directionId);
                }

                // Uses elapsedRealtime so the touch time is not affected by changes to the wall
                // clock.
                routeController.lastInstructionTouch = SystemClock.elapsedRealtime();

                final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
                // Pushes an update right away with the current visible bounds, so the controller
                // reacts to the reset flags without waiting for the next fix.
                routeController.onLocationUpdate(ApplicationSmartRoute.getLastLocation(), bounds);
            }
            break;
        case R.id.SatelliteToggle:
            scheduleRecenter(3500L);

            // Only the normal map switches to hybrid. Any other map type goes back to normal, and
            // the stored satellite preference is removed.
            if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                GeocoderClient.writePreference(this, "SHOWSATELLITE", new PrefsWriter(true));
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                GeocoderClient.removePreference(this, "SHOWSATELLITE");
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
            break;
        case R.id.SearchingForGPS:
            this.startActivity(new Intent(getApplicationContext(), ActivityInterWeb.class).
                    putExtra("com.albetia.smarttruckroute.extra.URI", new Uri.Builder().scheme("http").
                            authority("www.navapp.example").appendEncodedPath("/Android-FAQ.htm#collapse42").
                            build().toString()));
            break;
        case R.id.TrafficToggle:
            scheduleRecenter(3500L);
            // Both lines read the traffic state before it changes. The stored preference therefore
            // equals the new state.
            GeocoderClient.writePreference(this, "SHOWTRAFFIC", new PrefsWriter(!map.isTrafficEnabled()));
            map.setTrafficEnabled(!map.isTrafficEnabled());
            // The route is redrawn after the traffic layer changes.
            drawRoute();
            break;
        default:
            break;
        }
    }

}
