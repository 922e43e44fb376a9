package com.albetia.smarttruckroute;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import app.ui.WeatherLoadTask;
import app.ui.ClosuresDatabase;
import app.ui.DestinationStore;
import app.ui.GasStationCache;
import app.lib.route.GeocodeTask;
import app.ui.MarkerManager;
import app.ui.MarkerRegistry;
import app.ui.MileMarkerDatabase;
import app.lib.route.PoiDatabase;
import app.ui.PoiStore;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.TruckRoute;
import app.ui.TruckStopStore;
import app.ui.WeatherDatabase;
import app.ui.WeighStationCache;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class ActivityRouteViewProSupport extends FragmentActivity
        implements LocationListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, TTSupportMapFragment.TouchStateListener, RecognitionListener, RouteTracker.RouteListener
{
    /**
     * This adapter returns one shared view for every marker. GoogleMap asks getInfoWindow first,
     * and only when that returns null does it ask getInfoContents.
     */
    public class EmptyInfoWindowAdapter
            implements GoogleMap.InfoWindowAdapter
    {
        public Context context;
        public View emptyInfoView;

        public EmptyInfoWindowAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public View getInfoContents(Marker marker)
        {
            // This is null until getInfoWindow has inflated the view.
            return emptyInfoView;
        }

        @Override
        public View getInfoWindow(Marker marker)
        {
            if (emptyInfoView == null)
            {
                // Inflated once and reused. The throwaway parent with attachToRoot false lets the
                // layout parameters resolve without attaching the view. The context must be an
                // Activity for this cast.
                emptyInfoView = ((Activity) context).getLayoutInflater().inflate(R.layout.empty_infowindow, new LinearLayout(context), false);
            }
            return emptyInfoView;
        }
    }

    public static final int HALF_SIZE_DP = Math.round(50.0f);
    public static final int overlaySizeLarge = Math.round(80.0f);
    public ImageView compassIcon;
    public TruckRoute route;
    public String arrivedMessage;
    public ImageView satelliteToggle;
    public TTLegendView legendView;
    public String estimatedTimeOfArrival;
    public ImageView compassIcon2;
    public TruckStopStore truckStopStore;
    public String speedLimitWarning;
    public ImageView directionIcon;
    public MarkerManager truckStopMarkers;
    public String odometerLabel;
    public LinearLayout menuRow;
    public ClosuresDatabase closuresDatabase;
    public String destLabel;
    public TextView infoText;
    public MarkerManager weighStationMarkers;
    public float tripDistance;
    public FrameLayout mapContainer;
    public WeighStationCache weighStationCache;
    public float tripEta;
    public FrameLayout alertFrame;
    public MarkerManager poiMarkers;
    public ProgressBar progressBar;
    public DestinationStore destinationStore;
    public Spanned afterNextSignText;
    public LinearLayout bottomPanel2;
    public PoiDatabase poiDatabase;
    public ImageView laneAssistImage;
    public GasStationCache gasStationCache;
    public float mapRotation;
    public TextView distanceText;
    public WeatherDatabase weatherDatabase;
    public TextView positiveActionText;
    public MileMarkerDatabase mileMarkerDatabase;
    public TextView negativeActionText;
    public PoiStore poiStore;
    public TTMarqueeTextView instructionText;
    public MarkerRegistry markerRegistry;
    public ImageView arrowImage;
    public SparseArray<MarkerManager> markerManagers;
    public LinearLayout actionBar;
    public LinearLayout menuRow2;
    public Button shareButton;
    public View popupView;
    public LinearLayout bottomPanel3;
    public TextView infoText2;
    public LinearLayout infoPanel;
    public Timer gpsTimer;
    public Button routeButton;
    public Button detourButton;
    public GeocodeTask geocodeTask;
    public Button stopButton;
    public Integer pendingRequestCode;
    public Timer compassTimer;
    public Button resumeButton;
    public Button cancelButton;
    public LinearLayout amenityPopup;
    public Timer routeTimer;
    public boolean satelliteMode;
    public GoogleMap map;
    public LinearLayout bottomPanel;
    public Marker startMarker;
    public ImageView turnIcon;
    public Timer alertTimer;
    public Marker currentMarker;
    public TextView gpsSatsText;
    public TextView speedText;
    public Timer uiTimer;
    public Marker bearingMarker;
    public ProgressBar gpsProgress;
    public Marker amenityMarker;
    public TextView etaText;
    public Timer animationTimer;
    public Marker destinationMarker;
    public TextView etaLabel;
    public boolean nightMode;
    public Marker tapMarker;
    public TextView speedLimitText;
    public WeatherLoadTask weatherLoadTask;
    public Marker[] viaMarkers;
    public LinearLayout speedPanel;
    public long lastFixTime;
    public Marker[] stopMarkers;
    public TextView distanceText2;
    public Location lastLocation;
    public Marker[] alertMarkers;
    public TextView viaNumberText;
    public Circle[] alertCircles;
    public Button confirmButton;
    public String currentCountry;
    public Circle accuracyCircle;
    public LinearLayout reroutePanel;
    public String currentSubdivision;
    public LatLng pendingLatLng;
    public Polyline routeLine;
    public Button retryButton;
    public String lastQuery;
    public String[] destinationLabels;
    public Polyline progressPolyline;
    public ProgressBar autoRerouteProgress;
    public String streetName;
    public long lastZoomTime;
    public LinearLayout welcomePanel;
    public AlphaAnimation menuBarShowAnimation;
    public String cityName;
    public SmartRouteService routeService;
    public ZoomControls zoomControls;
    public AlphaAnimation menuBarHideAnimation;
    public String roadName;
    public FrameLayout overlayFrame;
    public AlphaAnimation compassFadeIn;
    public String nextSignLabel;
    public ProSupportRefreshTask refreshTask;
    public View crosshairView;
    public AlphaAnimation compassFadeOut;
    public Float nextSignDistance;
    public LinearLayout zoomPanel;
    public AlphaAnimation fadeAnimation;
    public String exitLabel;
    public ImageView actionBarMoreLeft;
    public AlphaAnimation infoFadeIn;
    public String highwayLabel;
    public ImageView actionBarMoreRight;
    public AlphaAnimation infoFadeOut;
    public String directionLabel;
    public ImageView compassIcon3;
    public AlphaAnimation alertFadeAnimation;
    public String turnLabel;
    public ImageView brightnessToggle;
    public SpeechRecognizer speechRecognizer;
    public String afterNextSignLabel;
    public ImageView micButton;
    public RouteTracker routeController;
    public Float afterNextSignDistance;
    public final List<GroundOverlay> groundOverlays = new ArrayList<>();
    public List<String> recognizedPhrases = new ArrayList<>();
    public boolean voiceInputActive = false;
    public final Handler gpsHandler = new Handler();
    public final Handler compassHandler = new Handler();
    public final Handler routeHandler = new Handler();
    public final Handler alertHandler = new Handler();
    public final Handler uiHandler = new Handler();
    public final Handler animationHandler = new Handler();
    public String statusText = "";
    /**
     * Two slots, filled through getTripEta when the service connects.
     */
    public String[] etaLabels = new String[2];
    public final String[] signLines = new String[4];
    /**
     * Both points start at (-1, -1).
     */
    public final Point crosshairScreenPoint = new Point(-1, -1);
    public final Point anchorScreenPoint = new Point(-1, -1);
    public final float[] distanceResult = new float[1];
    public final double[] startCoords = new double[2];
    public final double[] endCoords = new double[2];
    public final double[] projectedCoords = new double[2];
    public boolean hasRoute = false;
    public long lastSpeedWarningTime = 0L;
    public long lastCrossingWarningTime = 0L;
    public float speedScale = 1.0f;
    public float lastBearing = -1.0f;
    public int routeState = 0;
    public int mapType = 2;
    public int uiMode = 0;
    public long lastRerouteTime = 0L;
    public boolean autoFollow = true;
    public boolean followLocation = true;
    public boolean autoCenter = true;
    public boolean flasherMode = false;
    public boolean cameraBusy = false;
    public boolean infoShown = false;
    public boolean helpShown = false;
    public boolean showVoiceTips = true;
    public boolean showSpeedLimit = true;
    public boolean convoyMode = false;
    public boolean mapShouldMove = true;
    public ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast holds only for a binder returned by SmartRouteService in the same process.
            SmartRouteService.LocalBinder localBinder = (SmartRouteService.LocalBinder) binder;
            SmartRouteService service = localBinder.getService();
            routeService = service;
            if (service.providerClient != null)
            {
                // A failed provider insert is only logged. The trip values and the location
                // listener below are still set up.
                try
                {
                    ContentValues values = new ContentValues();
                    values.put("connect", true);
                    service.providerClient.insert(service.providerUri, values);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            tripDistance = routeService.tripDistance;
            // getTripEta receives the two-element etaLabels array. The trip distance and ETA are
            // copied once, at connect time.
            tripEta = routeService.getTripEta(etaLabels);
            // This replaces any listener already on the service. Region alerts and location
            // handling for this activity run through it.
            routeService.locationUpdateListener = new SmartRouteService.LocationUpdateListener()
            {
                @Override
                public void onLocationUpdate(Location location, int satelliteCount, String countryCode, String subdivisionCode)
                {
                    ActivityRouteViewProSupport activity = ActivityRouteViewProSupport.this;
                    // A count of -1 leaves the previous satellite text on screen.
                    if (satelliteCount != -1)
                    {
                        activity.gpsSatsText.setText(String.format(Locale.US, "%d\nsats", Integer.valueOf(satelliteCount)));
                    }
                    if (ApplicationSmartRoute.isBorderCrossingAlertEnabled() && countryCode != null && subdivisionCode != null
                            && (!subdivisionCode.equals(activity.currentSubdivision) || !countryCode.equals(activity.currentCountry)))
                    {
                        // Announce only a change, not the first known region
                        if (activity.currentCountry != null && activity.currentSubdivision != null)
                        {
                            Context context = ApplicationSmartRoute.appContext;
                            // A null application context throws here, inside the location
                            // callback, instead of skipping the announcement.
                            if (context == null)
                            {
                                throw new IllegalArgumentException();
                            }
                            int abbreviationsId;
                            int fullNamesId;
                            // Only US and CA have subdivision tables. For any other country the
                            // name stays null, so nothing is announced, but the codes are still
                            // stored below.
                            switch (countryCode)
                            {
                                case "US":
                                    abbreviationsId = R.array.unitedstatesabbrv_s;
                                    fullNamesId = R.array.unitedstatesfull_s;
                                    break;
                                case "CA":
                                    abbreviationsId = R.array.canadaabbrv_s;
                                    fullNamesId = R.array.canadafull_s;
                                    break;
                                default:
                                    abbreviationsId = -1;
                                    fullNamesId = -1;
                                    break;
                            }
                            String subdivisionName = null;
                            if (abbreviationsId != -1)
                            {
                                Resources resources = context.getResources();
                                String[] abbreviations = resources.getStringArray(abbreviationsId);
                                String[] fullNames = resources.getStringArray(fullNamesId);
                                // The abbreviation and full-name arrays are read as parallel
                                // lists: the name at an index belongs to the code at the same
                                // index. Both resources must keep the same order and length, or a
                                // lookup returns the wrong name or runs past the end of the
                                // shorter array.
                                for (int index = 0; index < abbreviations.length; index++)
                                {
                                    if (subdivisionCode.equals(abbreviations[index]))
                                    {
                                        subdivisionName = fullNames[index];
                                        break;
                                    }
                                }
                            }
                            if (subdivisionName != null)
                            {
                                String message;
                                if (!countryCode.equals(activity.currentCountry))
                                {
                                    Context countryContext = ApplicationSmartRoute.appContext;
                                    if (countryContext == null)
                                    {
                                        throw new IllegalArgumentException();
                                    }
                                    Resources resources = countryContext.getResources();
                                    String[] countryAbbreviations = resources.getStringArray(R.array.countryabbrv_s);
                                    String[] countryNames = resources.getStringArray(R.array.countryfull_s);
                                    String countryName = null;
                                    for (int index = 0; index < countryAbbreviations.length; index++)
                                    {
                                        if (countryCode.equals(countryAbbreviations[index]))
                                        {
                                            countryName = countryNames[index];
                                            break;
                                        }
                                    }
                                    // A country missing from the country table falls back to the
                                    // subdivision-only message rather than dropping the
                                    // announcement.
                                    if (countryName == null)
                                    {
                                        message = activity.getString(R.string.routeview_entering_newsubdivsion, subdivisionName);
                                    }
                                    else
                                    {
                                        message = activity.getString(R.string.routeview_entering_newcountry, subdivisionName, countryName);
                                    }
                                }
                                else
                                {
                                    message = activity.getString(R.string.routeview_entering_newsubdivsion, subdivisionName);
                                }
                                ApplicationSmartRoute.showToast(activity, message, Toast.LENGTH_LONG, Gravity.CENTER);
                                ApplicationSmartRoute.speakAbbreviated(message, false);
                                if (activity.routeService != null && ApplicationSmartRoute.isRemoteSpeechEnabled())
                                {
                                    activity.routeService.sendRemoteSpeech("", message);
                                }
                            }
                        }
                        // The region is stored even when no name was found or no message was
                        // shown, so later fixes in the same region fail the change test. The
                        // stored pair is only updated while the alert is enabled and both codes
                        // are known.
                        activity.currentCountry = countryCode;
                        activity.currentSubdivision = subdivisionCode;
                    }
                    // Every update reaches onLocationChanged after the region check, whether or
                    // not an alert was raised.
                    activity.onLocationChanged(location);
                }
            };
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Code that uses the service checks this field for null after a disconnect.
            routeService = null;
        }
    };
    public int lastRouteIndex = -1;

    static
    {
        TimeUnit.MINUTES.toMillis(30L);
    }

    /**
     * These static methods forward to the instance method of the same name on the given activity.
     */
    public static void refreshForZoom(ActivityRouteViewProSupport support, float zoom, Projection projection)
    {
        support.refreshForZoom(zoom, projection);
    }

    public static void zoomOut(ActivityRouteViewProSupport support)
    {
        support.zoomOut();
    }

    public static void clearRoute(ActivityRouteViewProSupport support)
    {
        support.clearRoute();
    }

    public static void hideActionIcons(ActivityRouteViewProSupport support)
    {
        support.hideActionIcons();
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is nulled and the next
     * schedule creates a new Timer.
     */
    public final void cancelAnimationTimer()
    {
        if (animationTimer != null)
        {
            animationTimer.cancel();
            animationTimer.purge();
            animationTimer = null;
        }
    }

    /**
     * Clears all route state: the spoken queue, overlays, sign labels, the route controller and
     * the shared route info. It then resets the stores and redraws markers for the current zoom.
     */
    public final void clearRoute()
    {
        ApplicationSmartRoute.speakAbbreviated(" ", true);
        clearOverlays();
        nextSignLabel = null;
        nextSignDistance = null;
        afterNextSignLabel = null;
        afterNextSignDistance = null;
        if (routeController != null)
        {
            // Tasks are cancelled and the listener detached before the reference is dropped.
            routeController.cancelAllTasks();
            routeController.setListener(null);
            routeController = null;
        }
        RouteManager.getInstance().setRouteInfo((TruckRoute) null);
        if (bottomPanel2 != null)
        {
            // Only a visible panel is faded out.
            if (bottomPanel2.getVisibility() == View.VISIBLE)
            {
                playAnimation(bottomPanel2, fadeAnimation);
            }
        }
        if (mapContainer != null)
        {
            mapContainer.setVisibility(View.GONE);
        }
        if (alertFrame != null)
        {
            alertFrame.setVisibility(View.GONE);
            alertFrame.clearAnimation();
        }
        if (poiStore != null)
        {
            poiStore.createTables();
        }
        if (destinationStore != null)
        {
            destinationStore.recreateTables();
        }
        if (poiDatabase != null)
        {
            poiDatabase.recreateTables();
        }
        if (weighStationCache != null)
        {
            weighStationCache.rebuildBoundingRects();
        }
        if (mileMarkerDatabase != null)
        {
            mileMarkerDatabase.recreateTables();
        }
        if (gasStationCache != null)
        {
            gasStationCache.rebuildTables();
        }
        if (map != null)
        {
            // Uses the live camera zoom. No projection is passed.
            refreshForZoom(map.getCameraPosition().zoom, null);
        }
    }

    @Override
    public void finish()
    {
        cameraBusy = true;

        // stopService only ends the service once no client remains bound to it.
        Intent intent = new Intent(this, SmartRouteService.class);
        stopService(intent);
        super.finish();
    }

    /**
     * Leaves only the left "more" indicator showing, hides the other action icons, and cancels any
     * pending recenter.
     */
    public final void hideActionIcons()
    {
        if (actionBarMoreLeft != null)
        {
            actionBarMoreLeft.setVisibility(View.VISIBLE);
        }
        if (actionBarMoreRight != null)
        {
            actionBarMoreRight.setVisibility(View.GONE);
        }
        if (micButton != null)
        {
            micButton.setVisibility(View.GONE);
        }
        if (compassIcon != null)
        {
            compassIcon.setVisibility(View.GONE);
        }
        if (satelliteToggle != null)
        {
            satelliteToggle.setVisibility(View.GONE);
        }
        if (compassIcon2 != null)
        {
            compassIcon2.setVisibility(View.GONE);
        }
        if (brightnessToggle != null)
        {
            brightnessToggle.setVisibility(View.GONE);
        }
        if (compassIcon3 != null)
        {
            compassIcon3.setVisibility(View.GONE);
        }
        cancelRecenter();
    }

    /**
     * Falls back when the cached zoom is outside the map's range, e.g. max 21 with a cached value
     * of 25 gives 16. The map must already be set.
     */
    public final float clampedZoom()
    {
        float f = ApplicationSmartRoute.cachedFloat;
        if (f < map.getMinZoomLevel() || f > map.getMaxZoomLevel())
        {
            f = map.getMaxZoomLevel() - 5.0f;
        }
        return f;
    }

    /**
     * Returns false and shows a toast while the map is still unavailable. A later call tries
     * again.
     */
    public final boolean ensureMap()
    {
        // Verifies that the GoogleMap indeed has been loaded.
        if (map == null)
        {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.RouteViewProSupportMapFragment);
            map = mapFragment.getMap();
            if (map == null)
            {
                // Google Play Services unavailable.
                ApplicationSmartRoute.showToast(null, R.string.generic_missinggoogleplayservices, Toast.LENGTH_LONG, Gravity.CENTER);
                return false;
            }
            else
            {
                View mapView = mapFragment.getView();
                if (mapView != null)
                {
                    ViewTreeObserver vto = mapView.getViewTreeObserver();
                    // The layout listener is added only on the call that first obtains the map, so
                    // it is registered once per map.
                    vto.addOnGlobalLayoutListener(this);
                }
            }
        }
        return true;
    }

    /**
     * The route lines and the tap marker are removed and nulled. Destination, via, stop and alert
     * markers and alert circles are only hidden, so their arrays still hold them.
     */
    public final void clearOverlays()
    {
        if (routeLine != null)
        {
            routeLine.remove();
            routeLine = null;
        }
        if (progressPolyline != null)
        {
            progressPolyline.remove();
            // Resetting the index together with the progress line makes the next progress drawing
            // start from scratch.
            lastRouteIndex = -1;
            progressPolyline = null;
        }
        if (destinationMarker != null)
        {
            destinationMarker.setVisible(false);
        }
        if (tapMarker != null)
        {
            tapMarker.remove();
            tapMarker = null;
        }
        if (viaMarkers != null)
        {
            for (Marker marker : viaMarkers)
            {
                // Via and stop markers are also dropped from the registry by id. Alert markers are
                // not registered there.
                if (markerRegistry != null)
                {
                    markerRegistry.remove(marker.getId());
                }
                marker.setVisible(false);
            }
        }
        if (stopMarkers != null)
        {
            for (Marker marker : stopMarkers)
            {
                if (markerRegistry != null)
                {
                    markerRegistry.remove(marker.getId());
                }
                marker.setVisible(false);
            }
        }
        if (alertMarkers != null)
        {
            for (Marker marker : alertMarkers)
            {
                marker.setVisible(false);
            }
        }
        if (alertCircles != null)
        {
            for (Circle circle : alertCircles)
            {
                circle.setVisible(false);
            }
        }
        removeGroundOverlays();
    }

    public final void removeGroundOverlays()
    {
        if (groundOverlays.size() > 0)
        {
            for (GroundOverlay overlay : groundOverlays)
            {
                overlay.remove();
            }
            // Clearing the list keeps already-removed overlays from being removed again.
            groundOverlays.clear();
        }
    }

    // Performs the pending prompt's automatic choice after 10 seconds
    public final void scheduleAutoSelect()
    {
        // Cancelling first keeps at most one automatic choice pending.
        cancelAnimationTimer();
        animationTimer = new Timer();
        animationTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // TimerTask.run executes on the timer's own thread. Posting to the handler moves
                // the clicks onto the thread that created the activity's handlers.
                animationHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The two checks are independent. Each true result clicks its own action
                        // text.
                        if (ApplicationSmartRoute.shouldAutoSelect(true))
                        {
                            positiveActionText.performClick();
                        }
                        if (ApplicationSmartRoute.shouldAutoSelect(false))
                        {
                            negativeActionText.performClick();
                        }
                    }
                });
            }
        }, 10000L);
    }

    public final void zoomIn()
    {
        CameraPosition cameraPosition = map.getCameraPosition();
        // Each call steps one zoom level, e.g. 15.3 becomes 16.3. applyZoom receives the new level
        // before the camera moves.
        float zoom = cameraPosition.zoom + 1.0f;
        applyZoom(zoom);
        float tilt;
        // Tilt snaps to 60 for any tilted view and to 0 otherwise, so the result is always one of
        // those two values.
        if (cameraPosition.tilt > 0.0f)
        {
            tilt = 60.0f;
        }
        else
        {
            tilt = 0.0f;
        }
        // While following in tilted view, zoom around the anchor point instead of the map center
        if (ApplicationSmartRoute.trackingEnabled && autoFollow && !isMapPanned() && tilt > 0.0f && followLocation)
        {
            // A copy of the anchor is passed, so the shared point is not handed to the projection.
            Point anchor = new Point(anchorScreenPoint.x, anchorScreenPoint.y);
            LatLng latLng = map.getProjection().fromScreenLocation(anchor);
            animateCameraTo(latLng.latitude, latLng.longitude, zoom, tilt, cameraPosition.bearing, false, null);
            return;
        }
        LatLng target = cameraPosition.target;
        animateCameraTo(target.latitude, target.longitude, zoom, tilt, cameraPosition.bearing, true, null);
    }

    public final void zoomOut()
    {
        CameraPosition cameraPosition = map.getCameraPosition();
        float zoom = cameraPosition.zoom - 1.0f;
        applyZoom(zoom);
        float tilt;
        if (cameraPosition.tilt > 0.0f)
        {
            tilt = 60.0f;
        }
        else
        {
            tilt = 0.0f;
        }
        // With tracking enabled, zooming out always keeps the current target and passes false.
        // Unlike zoomIn, it never zooms around the anchor.
        if (ApplicationSmartRoute.trackingEnabled)
        {
            LatLng target = cameraPosition.target;
            animateCameraTo(target.latitude, target.longitude, zoom, tilt, cameraPosition.bearing, false, null);
            return;
        }
        LatLng target = cameraPosition.target;
        animateCameraTo(target.latitude, target.longitude, zoom, tilt, cameraPosition.bearing, true, null);
    }
}
