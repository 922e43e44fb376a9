package com.albetia.smarttruckroute;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import app.connection.ConnectTask;
import app.connection.TrackerConnection;
import app.connection.TrackerConnector;
import app.prefs.GeocoderClient;
import app.ui.Address2;
import app.ui.ClosuresDatabase;
import app.ui.DestinationStore;
import app.ui.GasStationCache;
import app.ui.HideImageTask;
import app.ui.MapMarker;
import app.ui.MarkerManager;
import app.ui.MarkerRegistry;
import app.ui.MileMarkerDatabase;
import app.ui.Placemark;
import app.ui.PoiMarker;
import app.ui.PoiStore;
import app.ui.ProSupportRefreshTask;
import app.ui.ProSupportRefreshTask2;
import app.ui.RestAreaItem;
import app.ui.RestStopQuery;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.SearchTask;
import app.ui.TruckRoute;
import app.ui.TruckStopItem;
import app.ui.TruckStopQuery;
import app.ui.Variant;
import app.ui.Vehicle;
import app.ui.VoiceCommandPatterns;
import app.ui.WeatherDatabase;
import app.ui.WeatherLoadTask;
import app.ui.WeighStationCache;
import app.util.BooleanSettingWriter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Map screen for route viewing. It handles touch, camera, location and route callbacks and
 * switches between follow mode (camera tracks the device) and free browsing.
 */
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

	/**
	 * Touch states reported to onStateChanged by the map fragment's TouchStateListener.
	 */
	static final int TOUCH_STATE_RESET = 0;
	static final int TOUCH_STATE_MOVE = 1;
	static final int TOUCH_STATE_FINISH = 2;

	/**
	 * Tilt curve used by moveCameraTo. Below zoom 10 tilt is capped at 30. From 10 to 14 the cap
	 * is 3.75*z-7.5, giving 30 to 45. From 14 to 15.5 it is 15*z-165, giving 45 to 67.5. Above
	 * that it is 67.5. The segments meet, so the cap never jumps.
	 */
	private static final float DEFAULT_MIN_ZOOM = 10.0f;
	private static final float DEFAULT_TILT_ZOOM_15 = 67.5f;
	private static final float DEFAULT_TILT_ZOOM_14 = 15.0f;
	private static final float DEFAULT_TILT_ZOOM_10 = 3.75f;

    public ImageView reportToggle;
    public ImageView satelliteToggle;
    public TTLegendView legendView;
    public ImageView trafficToggle;
    public ImageView directionIcon;
    public String odometerLabel;
	/**
	 * Both trip values are taken as metres: modes 8 and 9 multiply by 0.001 for km or 0.000621371
	 * for miles.
	 */
	public float tripDistance;
	public float tripEta;
    public FrameLayout rerouteFrame;
    public WeighStationCache weighStationCache;
    public FrameLayout delViaFrame;
    public ProgressBar progressBar;
    public TruckStopQuery truckStopQuery;
    public String afterNextSignText;
    public LinearLayout bottomPanel2;
    public RestStopQuery restStopQuery;
    public ImageView laneAssistImage;
    public GasStationCache gasStationCache;
    public TextView distanceText;
    public WeatherDatabase weatherDatabase;
    public MileMarkerDatabase mileMarkerDatabase;
    public PoiStore poiStore;
    public TextView instructionText;
	/** Clustered POI markers. */
	public MarkerRegistry clusterIndex;
    public ImageView arrowImage;
    public SparseArray<MarkerManager> groupsByType;
    public LinearLayout actionBar;
    public LinearLayout menuRow2;
    public LinearLayout bottomPanel3;
    public LinearLayout infoPanel;
	/**
	 * Hides the location indicator two seconds after each report.
	 */
	public Timer gpsTimer;
	/**
	 * Cancelled by a new long press and on pause.
	 */
	public GeocodeTask routeTask;
    public Button viaPoiButton;
	/** Google Map object. */
	public GoogleMap map;
    public LinearLayout bottomPanel;
	/** Marker placed by a long press on the map. */
	public Marker startMarker;
    public Timer alertTimer;
    public Marker currentMarker;
    public TextView gpsSatsText;
    public Marker bearingMarker;
    public TextView etaText;
    public Timer animationTimer;
    public Marker destinationMarker;
    public String etaLabel;
    /**
     * While this is non-null, reloadMapMarkers starts no further weather load.
     */
    public WeatherLoadTask weatherTask;
    public Marker[] viaMarkers;
    public Marker[] stopMarkers;
    public TextView distanceText2;
	/** Location most recently reported to the tracker. */
	public Location lastLocation;
    public Marker[] markers;
    public Circle[] alertCircles;
    public String currentCountry;
    public Circle accuracyCircle;
    public String currentSubdivision;
    public LatLng pendingLatLng;
    public Polyline routeLine;
    public String lastQuery;
	/** Address title and details for the long-pressed location. */
	public String[] destinationLabels;
    public Polyline progressPolyline;
    public ProgressBar autoRerouteProgress;
    public SmartRouteService routeService;
    public ZoomControls zoomControls;
    public FrameLayout overlayFrame;
    public AlphaAnimation compassFadeIn;
    public String distanceText4;
    public AlphaAnimation compassFadeOut;
    public Float lastSpeedValue;
    public AlphaAnimation fadeAnimation;
    public ImageView actionBarMoreLeft;
    public AlphaAnimation infoFadeIn;
    public ImageView actionBarMoreRight;
    public ImageView navToggle;
    public ImageView brightnessToggle;
    public SpeechRecognizer speechRecognizer;
    public String afterNextSignSubtext;
    public ImageView micButton;
    public RouteTracker routeController;
    public Float afterNextSignDistance;
    public TrackerConnector trackerConnector;
    public final List<GroundOverlay> groundOverlays = new ArrayList<>();
    public final Handler uiHandler = new Handler();
    public final Handler animationHandler = new Handler();
    public final Handler handler = new Handler();
    public TextView statusText;
	/**
	 * Mode 9 needs both slots non-null; it shows them in the title in reverse order, as (index 1,
	 * index 0).
	 */
	public String[] routeSignParts = new String[2];
	/**
	 * Fixed four slots; updateInfoPanel reads only index 2, as the fallback when the mode 0/1 text
	 * doesn't split into exactly two words.
	 */
	public final String[] signParts = new String[4];
    /**
     * Both points stay at (-1, -1) until the first layout in which the arrow and the map have been
     * measured.
     */
	public final Point locationPoint = new Point(-1, -1);
    public final Point navArrow = new Point(-1, -1);
	/**
	 * Output buffers reused on every camera move for distanceBetween and computeDestination.
	 */
	public final float[] distanceResult = new float[1];
	public final double[] offsetResult = new double[2];
	public final double[] weighStationBoxA = new double[2];
	public final double[] weighStationBoxB = new double[2];
    public boolean hasRoute = false;
    public long lastSpeedWarningTime = 0L;
	public long lastMaxSpeedWarningTime = 0L;
    /**
     * Despite its name, this holds the zoom at which the marker size was last measured. It starts
     * at -1.0 so the first call measures at any real zoom.
     */
    public float previousZoom = -1.0f;
    public boolean autoFollow = true;
    public boolean markerSizeMeasured = false;
	/**
	 * Switched by the auto-zoom voice commands and saved as AUTOZOOM.
	 */
	public boolean autoZoom = true;
	public boolean autoCenter2 = true;
    public boolean autoZoomHigher = false;
    public boolean cameraBusy = false;
	public boolean cameraMoved = false;
	/**
	 * Whether the legend is wanted, saved as SHOWSCALE.
	 */
	public boolean showScale = false;
    public boolean showVoiceTips = true;
	public boolean arrowMode = true;
    public boolean recreated;
    public boolean isPortrait;
    public boolean isHdRez = false;
	public float density = 1.0f;
	public float speedLimit;
	public String speedLimitLabel;
	public Marker endMarker2;
	public Marker endMarker;
    /**
     * Starts empty rather than null; state 2 fills it and state 17 empties it again.
     */
    public String pendingQuery = "";
	/**
	 * 0 until onActivityResult records a request code to act on.
	 */
	public int pendingAction = 0;
	/** Text view that shows the address of the long-pressed location. */
	public TextView addressText;
	public LinearLayout hiddenUiLayout;
	/**
	 * elapsedRealtime of the last zoom change. Pure pans do not update it.
	 */
	public long lastCameraChangeTime = 0;
	public DestinationStore routeEditor;
	/** Most recent user-selected brightness mode, or null if untouched. */
	public Integer brightnessMode;
    /**
     * Panel modes range from 0 to 9. The tap handlers below cycle through them and skip modes that
     * have nothing to show.
     * Initial panel modes: the right panel starts in mode 2 and the left panel in mode 0. Modes 8
     * and 9 enable the odometer long press.
     */
    public int rightPanelMode = 2;
    public int leftPanelMode = 0;
    public String speedLabel;
    public String headingLabel;
    public MarkerManager favoritesLayer;
    public String odometerOffLabel;
    public ClosuresDatabase closuresQuery;
    public MarkerManager closuresLayer;
    public MarkerManager alertIdSet;
    public Spanned blankText;
    public TTMarqueeTextView instructionText2;
    public LinearLayout menuRow1;
    public Button clearViaButton;
    public View weighStationAlert;
    public LinearLayout markerPanel;
    public Button addFavoriteAddressButton;
    public Button avoidHereButton;
    public Button routeToButton;
    public Button viaHereButton;
    public Button reportIncidentButton;
    public LinearLayout menuRow4;
	/** Image shown briefly whenever a location is reported to the tracker. */
	public ImageView gpsIndicatorView;
    public TextView poiLabelText;
    public TextView poiAddressText;
    public TextView phoneText;
    public LinearLayout amenityPanel;
    public TextView addressText2;
    public TextView extraText;
    public Button addFavoritePoiButton;
    public LinearLayout detailsLayout;
    public String distRemainingLabel;
    public ProgressBar loadingBar;
    public String timRemainingLabel;
    public long pendingPoiId;
    public AlphaAnimation hideAnimation;
    public AlphaAnimation showAnimation;
    public View contentView;
    public AlphaAnimation panelFadeIn;
    public String distRemainingViaLabel;
    public String timRemainingViaLabel;
    public AlphaAnimation hideMenuBarAnimation;
    public String etaViaLabel;
    public ImageView menuToggle2;
	public Timer infoTimer;
	public Timer recenterTimer;
	public Timer tipTimer;
	/**
	 * Compared with an elapsed System.nanoTime difference, so it is in nanoseconds.
	 */
	public long trackingIntervalNanos;
    public TruckRoute pendingInfo;
    public String lastLabel1;
    public String lastLabel2;
    /**
     * True until the first subscription failure has opened the subscription screen directly.
     */
    public boolean firstSubscriptionPrompt = true;
    public List<String> pendingIds = new ArrayList<>();
    public ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast holds only for a binder returned by SmartRouteService in the same process.
            SmartRouteService.LocalBinder localBinder = (SmartRouteService.LocalBinder) binder;
            SmartRouteService service = localBinder.getService();
            routeService = service;
            if (service.addon2Provider != null)
            {
                // A failed provider insert is only logged. The trip values and the location
                // listener below are still set up.
                try
                {
                    ContentValues values = new ContentValues();
                    values.put("connect", true);
                    service.addon2Provider.insert(service.wearUri, values);
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
            }
            tripDistance = routeService.odometerTotal;
            // getTripEta receives the two-element etaLabels array. The trip distance and ETA are
            // copied once, at connect time.
            tripEta = routeService.fillRegionAndGetDistance(routeSignParts);
            // This replaces any listener already on the service. Region alerts and location
            // handling for this activity run through it.
            routeService.listener = new SmartRouteService.RouteListener()
            {
                @Override
                public void onRouteUpdate(Location location, int satelliteCount, String countryCode, String subdivisionCode)
                {
                    ActivityRouteViewProSupport activity = ActivityRouteViewProSupport.this;
                    // A count of -1 leaves the previous satellite text on screen.
                    if (satelliteCount != -1)
                    {
                        activity.gpsSatsText.setText(String.format(Locale.US, "%d\nsats", Integer.valueOf(satelliteCount)));
                    }
                    if (ApplicationSmartRoute.isAnnounceBorderCrossing() && countryCode != null && subdivisionCode != null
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
                                ApplicationSmartRoute.showToastText(activity, message, Toast.LENGTH_LONG, Gravity.CENTER);
                                ApplicationSmartRoute.speakAbbreviated(message, false);
                                if (activity.routeService != null && ApplicationSmartRoute.isNotifyBorderCrossing())
                                {
                                    activity.routeService.updateWearEntry("", message);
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
    /**
     * -1 means no progress line is drawn, so the next non-null step always draws one.
     */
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
        support.reloadMapMarkers(zoom, projection);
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
        distanceText4 = null;
        lastSpeedValue = null;
        afterNextSignSubtext = null;
        afterNextSignDistance = null;
        if (routeController != null)
        {
            // Tasks are cancelled and the listener detached before the reference is dropped.
            routeController.cancelAllTasks();
            routeController.setListener(null);
            routeController = null;
        }
        RouteManager.getInstance().setRouteInfo(null);
        if (bottomPanel2 != null)
        {
            // Only a visible panel is faded out.
            if (bottomPanel2.getVisibility() == View.VISIBLE)
            {
                playAnimation(bottomPanel2, fadeAnimation);
            }
        }
        if (rerouteFrame != null)
        {
            rerouteFrame.setVisibility(View.GONE);
        }
        if (delViaFrame != null)
        {
            delViaFrame.setVisibility(View.GONE);
            delViaFrame.clearAnimation();
        }
        if (poiStore != null)
        {
            poiStore.resetBoundingRects();
        }
        if (truckStopQuery != null)
        {
            truckStopQuery.recreateTables();
        }
        if (restStopQuery != null)
        {
            restStopQuery.recreateTables();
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
            reloadMapMarkers(map.getCameraPosition().zoom, null);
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
        if (reportToggle != null)
        {
            reportToggle.setVisibility(View.GONE);
        }
        if (satelliteToggle != null)
        {
            satelliteToggle.setVisibility(View.GONE);
        }
        if (trafficToggle != null)
        {
            trafficToggle.setVisibility(View.GONE);
        }
        if (brightnessToggle != null)
        {
            brightnessToggle.setVisibility(View.GONE);
        }
        if (navToggle != null)
        {
            navToggle.setVisibility(View.GONE);
        }
        cancelRecenter();
    }

    /**
     * Falls back when the cached zoom is outside the map's range, e.g. max 21 with a cached value
     * of 25 gives 16. The map must already be set.
     */
    public final float currentZoom()
    {
        float zoom = ApplicationSmartRoute.savedZoom;
        if (zoom < map.getMinZoomLevel() || zoom > map.getMaxZoomLevel())
        {
            zoom = map.getMaxZoomLevel() - 5.0f;
        }
        return zoom;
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
        if (endMarker2 != null)
        {
            endMarker2.setVisible(false);
        }
        if (currentMarker != null)
        {
            currentMarker.remove();
            currentMarker = null;
        }
        if (viaMarkers != null)
        {
            for (Marker marker : viaMarkers)
            {
                // Via and stop markers are also dropped from the registry by id. Alert markers are
                // not registered there.
                if (clusterIndex != null)
                {
                    clusterIndex.removeMarkerById(marker.getId());
                }
                marker.setVisible(false);
            }
        }
        if (stopMarkers != null)
        {
            for (Marker marker : stopMarkers)
            {
                if (clusterIndex != null)
                {
                    clusterIndex.removeMarkerById(marker.getId());
                }
                marker.setVisible(false);
            }
        }
        if (markers != null)
        {
            for (Marker marker : markers)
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
                        if (ApplicationSmartRoute.getCycleNavPanel(true))
                        {
                            distanceText2.performClick();
                        }
                        if (ApplicationSmartRoute.getCycleNavPanel(false))
                        {
                            etaText.performClick();
                        }
                    }
                });
            }
        }, 10000L);
    }

    public final void zoomIn()
    {
        CameraPosition cameraPosition = map.getCameraPosition();
        // Each call steps one zoom level, e.g. 15.3 becomes 16.3. updateZoomControls receives the new level
        // before the camera moves.
        float zoom = cameraPosition.zoom + 1.0f;
        updateZoomControls(zoom);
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
        if (ApplicationSmartRoute.followMode && autoFollow && !isMarkerSelected() && tilt > 0.0f && arrowMode)
        {
            // A copy of the anchor is passed, so the shared point is not handed to the projection.
            Point anchor = new Point(navArrow.x, navArrow.y);
            LatLng latLng = map.getProjection().fromScreenLocation(anchor);
            moveCameraTo(latLng.latitude, latLng.longitude, zoom, tilt, cameraPosition.bearing, false, null);
            return;
        }
        LatLng target = cameraPosition.target;
        moveCameraTo(target.latitude, target.longitude, zoom, tilt, cameraPosition.bearing, true, null);
    }

    public final void zoomOut()
    {
        CameraPosition cameraPosition = map.getCameraPosition();
        float zoom = cameraPosition.zoom - 1.0f;
        updateZoomControls(zoom);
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
        if (ApplicationSmartRoute.followMode)
        {
            LatLng target = cameraPosition.target;
            moveCameraTo(target.latitude, target.longitude, zoom, tilt, cameraPosition.bearing, false, null);
            return;
        }
        LatLng target = cameraPosition.target;
        moveCameraTo(target.latitude, target.longitude, zoom, tilt, cameraPosition.bearing, true, null);
    }

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 61443: {
				switch (resultCode) {
					case R.id.VehicleAvatar:
					case R.id.RoutingStatus:
					case R.id.SyncFavoritesToggle:
					case R.id.TotalOdo: {
						if (this.routeController != null) {
							startActivityForResult(
									new Intent(getApplicationContext(), ActivityRouteNew.class)
											.putExtra("com.albetia.smarttruckroute.extra.FROMMAP", true)
											.putExtra("com.albetia.smarttruckroute.extra.FROMSETTINGS", resultCode),
									61441);
							break;
						} else {
							startActivity(
									new Intent(getApplicationContext(), ActivityRouteNew.class).putExtra(
											"com.albetia.smarttruckroute.extra.FROMSETTINGS", resultCode));
							finish();
						}
					}
				}
				// Every result of this request ends here, including the branch that already called
				// finish(), so pendingAction is always 61443 afterwards.
				pendingAction = requestCode;
				break;
			}
			case 61441: {
				switch (resultCode) {
					case 2: {
						if (data != null) {
							// pendingAction is set before the POI lookup, so every branch below is
							// marked.
							pendingAction = 61442;
							final long poiId = data.getLongExtra("com.albetia.smarttruckroute.extra.POIID", -1L);
							// -1 means no POI id was returned. If LOCLATLON is also absent,
							// pendingLatLng keeps its earlier value, while the labels are always
							// replaced.
							if (poiId == -1L) {
								final double[] latLon =
										data.getDoubleArrayExtra("com.albetia.smarttruckroute.extra.LOCLATLON");
								if (latLon != null) {
									pendingLatLng = new LatLng(latLon[0], latLon[1]);
								}
								destinationLabels = data.getStringArrayExtra("com.albetia.smarttruckroute.extra.LOCLABEL");
								break;
							}
							// A POI already shown on the map is selected directly, without moving
							// the camera.
							final MapMarker point = this.findPoint(poiId);
							if (point != null) {
								this.onMarkerClick(point.marker);
								break;
							}
							final double[] latLon =
									data.getDoubleArrayExtra("com.albetia.smarttruckroute.extra.LOCLATLON");
							// Follow mode is switched off before the camera moves. Otherwise
							// onCameraChange would see followMode and snap the view back to
							// the current location.
							ApplicationSmartRoute.followMode = false;
							setFollowMode(false);
							final float zoom = this.zoomForRoadSegment(poiId);
							this.moveCameraTo(latLon[0], latLon[1], zoom, 0.0f, 0.0f, true,
									new GoogleMap.CancelableCallback() {
										@Override
										public void onCancel() {
										}

										@Override
										public void onFinish() {
											refreshForZoom(ActivityRouteViewProSupport.this, zoom, null);
											// The lookup is repeated after the camera settles,
											// because the marker may only exist once markers are
											// reloaded for the new view.
											final MapMarker point = findPoint(poiId);
											if (point != null) {
												onMarkerClick(point.marker);
											}
										}
									});
							break;
						}
						break;
					}
					case RESULT_OK: {
						pendingAction = requestCode;
						break;
					}
				}
				break;
			}
			case 61445: {
				if (data == null) {
					break;
				}

				// The building coordinates are used only when both BLDGLAT and BLDGLON are
				// present. Missing DESTLAT or DESTLON read as 0.0.
				final Address2 address2 = (data.hasExtra("com.albetia.smarttruckroute.extra.BLDGLAT") && data
						.hasExtra("com.albetia.smarttruckroute.extra.BLDGLON")) ?
						new Address2(
								data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0.0),
								data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLON", 0.0),
								data.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL"),
								data.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL2"),
								data.getDoubleExtra("com.albetia.smarttruckroute.extra.BLDGLAT", 0.0),
								data.getDoubleExtra("com.albetia.smarttruckroute.extra.BLDGLON", 0.0)) :
						new Address2(
								data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0.0),
								data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLON", 0.0),
								data.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL"),
								data.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL2"));
				switch (resultCode) {
					case 1: {
						final Variant routeTypeBuffer = new Variant();
						GeocoderClient.readPref(this, "ROUTETYPE", routeTypeBuffer);
						final Variant routeConfigBuffer = new Variant();
						GeocoderClient.readPref(this, "ROUTECONFIG", routeConfigBuffer);

						this.routeEditor.addRecent(address2.label, address2.address,
								address2.latitudeE6, address2.longitudeE6);

						final Variant buffer = new Variant();
						// Simplified instructions stay off when the preference is absent.
						boolean routeViewSimpleInstruction = false;
						if (GeocoderClient.readPref(this, "SIMPLIFIEDINSTR", buffer)) {
							routeViewSimpleInstruction = buffer.getBool();
						}

						final RouteManager mgr = RouteManager.getInstance();
						// Going through null first means the new route is never assigned over a
						// live previous route.
						mgr.setRouteInfo(
								null);
						mgr.setRouteInfo(new TruckRoute(address2,
								routeTypeBuffer.getInt(), routeConfigBuffer.getInt(), routeViewSimpleInstruction,
								new Vehicle(this, true, ApplicationSmartRoute.isUseMetric())));

						startRouteController(ApplicationSmartRoute.getLastLocation());

						if (this.routeController != null) {
							// The bottom panel fades only when it is shown.
							if (this.bottomPanel2.getVisibility() == View.VISIBLE) {
								playAnimation(this.bottomPanel2, this.fadeAnimation);
							}
							this.rerouteFrame.setVisibility(View.GONE);
							this.delViaFrame.setVisibility(View.GONE);
							// The animation is cleared so that an animation still running on the
							// alert frame does not bring it back into view.
							this.delViaFrame.clearAnimation();
						}
						break;
					}
					case 3: {
						this.startActivityForResult(
								new Intent(this, ActivityFavorite.class)
										.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", address2.label)
										.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", address2.address)
										.putExtra("com.albetia.smarttruckroute.extra.DESTLAT", address2.latitudeE6)
										.putExtra("com.albetia.smarttruckroute.extra.DESTLON", address2.longitudeE6),
								61446);
						break;
					}
					case 4: {
						this.addViaPoint(address2.getLatitude(), address2.getLongitude(), address2
								.label, address2.address);
						break;
					}
					case -1:
					// A cancelled result and result 2 are handled the same way.
					case 2: {
						final long poiId = data.getLongExtra("com.albetia.smarttruckroute.extra.POIID", -1L);
						if (poiId == -1L) {
							final double destLat =
									data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0.0);
							final double destLon =
									data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLON", 0.0);
							final String destLabel =
									data.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL");
							ApplicationSmartRoute.followMode = false;
							setFollowMode(false);
							this.moveCameraTo(destLat, destLon,
									this.currentZoom(), 0.0f, 0.0f, true,
									new GoogleMap.CancelableCallback() {
										@Override
										public void onCancel() {
											// On cancel the marker's position was never updated,
											// so it is hidden instead of being left at a stale
											// spot.
											startMarker.setVisible(false);
										}

										@Override
										public void onFinish() {
											addressText.setText(destLabel);
											progressBar.setVisibility(View.GONE);
											startMarker.setPosition(new LatLng(destLat, destLon));
											startMarker.setSnippet(destLabel);
											startMarker.setVisible(true);
											showRouteControls(true);
										}
									});
							break;
						}
						final MapMarker point = this.findPoint(poiId);
						if (point != null) {
							this.onMarkerClick(point.marker);
							break;
						}
						final double destLat =
								data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0.0);
						final double destLon =
								data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLON", 0.0);
						ApplicationSmartRoute.followMode = false;
						this.setFollowMode(false);
						final float zoom = this.zoomForRoadSegment(poiId);
						this.moveCameraTo(destLat, destLon, zoom, 0.0f, 0.0f, true,
								new GoogleMap.CancelableCallback() {
									@Override
									public void onCancel() {
									}

									@Override
									public void onFinish() {
										refreshForZoom(ActivityRouteViewProSupport.this, zoom, null);
										final MapMarker point = findPoint(poiId);
										if (point != null) {
											onMarkerClick(point.marker);
										}
									}
								});
						break;
					}
				}
				break;
			}
			case 61446: {
				if (resultCode == RESULT_OK) {
					ApplicationSmartRoute.showToast(this, R.string.routeview_favorite_saved, Toast.LENGTH_LONG, Gravity.BOTTOM);
					break;
				}
				break;
			}
			case 61447: {
				if (resultCode == RESULT_OK) {
					ApplicationSmartRoute.showToast(this, R.string.report_map_thanks, Toast.LENGTH_LONG, Gravity.BOTTOM);
				}
				break;
			}
			case 61448: {
				if (resultCode == RESULT_OK) {
					final RouteManager routeManager = RouteManager.getInstance();
					if (routeManager.hasSteps()) {
						final TruckRoute route = routeManager.routeInfo;
						// Setting the same route object again, after a null, rebuilds state from
						// the unchanged route after the settings screen returns OK.
						routeManager.setRouteInfo(null);
						routeManager.setRouteInfo(route);

						this.startRouteController(ApplicationSmartRoute.getLastLocation());

						if (this.routeController != null) {
							if (this.bottomPanel2.getVisibility() == View.VISIBLE) {
								playAnimation(this.bottomPanel2, this.fadeAnimation);
							}
							this.rerouteFrame.setVisibility(View.GONE);
							this.delViaFrame.setVisibility(View.GONE);
							this.delViaFrame.clearAnimation();
						}
					}
					break;
				}
				break;
			}
			case 61444: {
				pendingAction = requestCode;
				break;
			}
			case 61440: {
				if (resultCode == RESULT_OK) {
					// PLACEMARK takes precedence over AVOID. When both are -1, nothing happens.
					final int placemarkIndex = data.getIntExtra("com.albetia.smarttruckroute.extra.PLACEMARK", -1);
					if (placemarkIndex != -1) {
						ApplicationSmartRoute.followMode = false;
						setFollowMode(false);
						final Placemark step = RouteManager.getInstance().getStep(placemarkIndex);
						// getStep can return null, and then the camera stays where it is.
						if (step != null) {
							final LatLng point = step.point;
							this.moveCameraTo(point.latitude, point.longitude, this.currentZoom(), 0.0f, 0.0f, true,
									null);
						}
					} else {
						final int avoidIndex = data.getIntExtra("com.albetia.smarttruckroute.extra.AVOID", -1);
						if (avoidIndex != -1) {
							final Placemark step = RouteManager.getInstance().getStep(avoidIndex);
							if (step != null) {
								final LatLng point = step.point;
								addAvoidPoint(point.latitude, point.longitude, step.name, step.targetName);
							}
						}
					}
					break;
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back presses are handled in order: the info panel, then the tip panel, then the
		// action-bar overflow, then leaving navigation. A later stage runs only when none of the
		// earlier ones was open.
		if (!this.hideInfoPanel(true)) {
			final LinearLayout hiddenUiLayout = this.hiddenUiLayout;
			if (hiddenUiLayout == null || hiddenUiLayout.getVisibility() != View.VISIBLE) {
				final ImageView actionBarMoreRight = this.actionBarMoreRight;
				if (actionBarMoreRight == null || actionBarMoreRight.getVisibility() != View.VISIBLE) {

					// An active route with steps asks for confirmation before navigation stops.
					if (this.routeController != null
							&& RouteManager.getInstance().hasSteps()) {
						ApplicationSmartRoute
								.createAlertDialogBuilder(this, true)
								.setTitle(R.string.routeview_exitnav)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										clearRoute(ActivityRouteViewProSupport.this);
										finish();
									}
								}).setNeutralButton(R.string.routeview_newroute, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								findViewById(R.id.MenuNewRoute).performClick();
							}
						}).show();
					} else {
						// prepareExit runs before the new-route screen starts. super.onBackPressed
						// then finishes this activity.
						this.clearRoute();
						this.startActivity(
								new Intent(getApplicationContext(), ActivityRouteNew.class).putExtra(
										"com.albetia.smarttruckroute.extra.FROMSETTINGS", 0));
						super.onBackPressed();
					}
				} else {
					this.hideActionIcons();
				}
			} else {
				this.hideTipPanel(true);
			}
		}
	}

	@Override
	public void onCameraChange(final CameraPosition cameraPosition) {
		// previousZoom holds the zoom of the previous callback. Its initial -1 never
		// equals a map zoom, so the first callback always counts as a zoom change. Pans and
		// rotations alone leave lastCameraChangeTime untouched.
		if (cameraPosition.zoom != previousZoom) {
			lastCameraChangeTime = SystemClock.elapsedRealtime();
		}

		final Projection projection = map.getProjection();

		if (cameraPosition.zoom != this.previousZoom) {
			// The legend is redrawn for the new zoom only while it is actually shown.
			if (showScale && legendView.getVisibility() == View.VISIBLE) {
				legendView.invalidate();
			}
			updateZoomControls(cameraPosition.zoom);

			previousZoom = cameraPosition.zoom;

			this.updateGroundOverlays(projection);

			// Follow mode re-centres on the last fix unless a marker is selected. The view is
			// tilted to 60 when the fix has a bearing, otherwise flat.
			if (ApplicationSmartRoute.followMode && !isMarkerSelected()) {
				final Location location = ApplicationSmartRoute.getLastLocation();
				if (location != null) {
					if (location.getLatitude() != cameraPosition.target.latitude
							&& location.getLongitude() != cameraPosition.target.longitude) {
						this.moveCameraTo(location.getLatitude(), location.getLongitude(),
								cameraPosition.zoom, location.hasBearing() ? 60.0f : 0.0f,
								location.getBearing(), true, null);

					}
				}
			}
		}

		// When zoomed in close, size the ground overlays entering the view and hide those leaving it
		if (this.groundOverlays.size() > 0 && this.map != null && this.map.getCameraPosition().zoom > 15.0f) {
			// Pixel size of each overlay: 80 with traffic shown, 50 without. The distance computed
			// into distanceResult[0] becomes the overlay width.
			final int n = this.map.isTrafficEnabled() ? ActivityRouteViewProSupport.overlaySizeLarge
					: HALF_SIZE_DP;
			final LatLngBounds latLngBounds = projection.getVisibleRegion().latLngBounds;

			for (final GroundOverlay groundOverlay : this.groundOverlays) {
				if (latLngBounds.contains(groundOverlay.getPosition())) {
					// Only overlays that are becoming visible get resized. Overlays that are
					// already shown keep their size until they leave the view and come back.
					if (!groundOverlay.isVisible()) {
						distanceAtOffset(projection, groundOverlay.getPosition(), n, 0, density, this.distanceResult);
						groundOverlay.setDimensions(this.distanceResult[0]);
						groundOverlay.setVisible(true);
					}
				} else if (groundOverlay.isVisible()) {
					groundOverlay.setVisible(false);
				}
			}
		}

		// Outside follow mode, tilt is always flattened to 0. While autoCenter2 is still set, the
		// bearing is also reset to north. The flag is cleared here, so the reset to north happens
		// only once.
		if (!ApplicationSmartRoute.followMode
				&& (cameraPosition.bearing != 0.0f || cameraPosition.tilt != 0.0f)) {
			final LatLng target = cameraPosition.target;
			float bearing;
			if (this.autoCenter2) {
				bearing = 0.0f;
			} else {
				bearing = cameraPosition.bearing;
			}
			if (!this.autoCenter2) {
				reloadMapMarkers(cameraPosition.zoom, projection);
			}
			this.autoCenter2 = false;
			this.moveCameraTo(target.latitude, target.longitude, cameraPosition.zoom,
					0.0F, bearing, true,
					null);
		} else {
			// Marker reload happens here for untilted, north-up views and for every change in
			// follow mode.
			if (!ApplicationSmartRoute.followMode) {
				this.autoCenter2 = false;
			}
			reloadMapMarkers(cameraPosition.zoom, projection);
		}
	}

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

            if (actionBarMoreRight != null) {
                actionBarMoreRight.setVisibility(View.VISIBLE);
            }
            if (actionBarMoreLeft != null) {
                actionBarMoreLeft.setVisibility(View.GONE);
            }

            // The mic is hidden whenever this read returns true. The stored value itself is not
            // examined. Otherwise the mic is shown only if a speech recognizer was created.
            if (GeocoderClient.readPref(this, "VOICECOMMANDHIDE", new Variant())) {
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
            hideActionIcons();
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
                                                    rerouteFrame.setVisibility(View.GONE);
                                                    delViaFrame.setVisibility(View.GONE);
                                                    delViaFrame.clearAnimation();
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

            final LatLng favoriteLookPos = roundLatLng(startMarker.getPosition(), 6);
            final String favoriteLookSnippet = startMarker.getSnippet();
            final String favoriteLookTitle = startMarker.getTitle();

            // Converts the rounded position to whole millionths of a degree for the favorite
            // screen. For example, 40.7127753 is rounded to 40.712775 and sent as 40712775.
            final long favoriteLookLatE6 = Math.round(favoriteLookPos.latitude * 1E6);
            final long favoriteLookLngE6 = Math.round(favoriteLookPos.longitude * 1E6);

            this.startActivity(new Intent(this, ActivityFavorite.class).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", favoriteLookTitle).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", favoriteLookSnippet).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLAT", favoriteLookLatE6).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLON", favoriteLookLngE6));
            break;
        case R.id.MenuAddFavoritePoi:
            hideTipPanel(true);
            hideInfoPanel(true);

            final LatLng favoritePoiPos = roundLatLng(endMarker.getPosition(), 6);
            final String favoritePoiSnippet = endMarker.getSnippet();
            final String favoritePoiTitle = endMarker.getTitle();

            final long favoritePoiLatE6 = Math.round(favoritePoiPos.latitude * 1E6);
            final long favoritePoiLngE6 = Math.round(favoritePoiPos.longitude * 1E6);

            this.startActivity(new Intent(this, ActivityFavorite.class).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", favoritePoiTitle).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", favoritePoiSnippet).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLAT", favoritePoiLatE6).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLON", favoritePoiLngE6));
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

            final LatLng reportPos = roundLatLng(this.startMarker.getPosition(), 6);
            final String title = startMarker.getTitle();
            final String address = startMarker.getSnippet();

            ApplicationSmartRoute.createAlertDialogBuilder(this, true).setTitle(R.string.report_map).setItems(R.array.report_types, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            final CameraPosition cameraPosition = map.getCameraPosition();
                            Intent intent = new Intent(ActivityRouteViewProSupport.this, ActivityReportView.class);
                            intent.putExtra("lat", reportPos.latitude);
                            intent.putExtra("lng", reportPos.longitude);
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

            final LatLng avoidPos = roundLatLng(this.startMarker.getPosition(), 6);
            final String avoidTitle = this.startMarker.getTitle();
            final String avoidSnippet = this.startMarker.getSnippet();

            // The long-press position is added as an avoid point. It is rounded to six decimals
            // first, like every other marker position in this method.
            addAvoidPoint(avoidPos.latitude, avoidPos.longitude, avoidTitle, avoidSnippet);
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

            final LatLng routeLookPos = roundLatLng(startMarker.getPosition(), 6);
            final String routeLookTitle = startMarker.getTitle();
            final String routeLookSnippet = startMarker.getSnippet();

            final Variant routeLookType = new Variant();
            GeocoderClient.readPref(ApplicationSmartRoute.appContext, "ROUTETYPE", routeLookType);
            final Variant routeLookConfig = new Variant();
            GeocoderClient.readPref(ApplicationSmartRoute.appContext, "ROUTECONFIG", routeLookConfig);

            // Note the argument order: the marker snippet is passed before its title.
            final Address2 routeLookDest = new Address2(routeLookPos.latitude, routeLookPos.longitude, routeLookSnippet, routeLookTitle);
            routeEditor.addRecent(routeLookDest.label, routeLookDest.address, routeLookDest.latitudeE6, routeLookDest.longitudeE6);

            boolean routeLookSimplified;
            final Variant routeLookSimplifiedPref = new Variant();
            // Simplified instructions default to off when the preference is absent.
            if (GeocoderClient.readPref(this, "SIMPLIFIEDINSTR", routeLookSimplifiedPref)) {
                routeLookSimplified = routeLookSimplifiedPref.getBool();
            } else {
                routeLookSimplified = false;
            }

            final RouteManager routeLookManager = RouteManager.getInstance();
            routeLookManager.setRouteInfo(null);
            // Each new route takes the stored route type, route config and simplified flag, plus a
            // vehicle built with the current metric setting.
            routeLookManager.setRouteInfo(new TruckRoute(routeLookDest, routeLookType.getInt(), routeLookConfig.getInt(), routeLookSimplified,
                    new Vehicle(this, true, ApplicationSmartRoute.isUseMetric())));

            startRouteController(ApplicationSmartRoute.getLastLocation());

            // These panels are only touched while a route controller exists.
            if (routeController != null) {
                if (bottomPanel2.getVisibility() == View.VISIBLE) {
                    playAnimation(bottomPanel2, fadeAnimation);
                }
                this.rerouteFrame.setVisibility(View.GONE);
                this.delViaFrame.setVisibility(View.GONE);
                this.delViaFrame.clearAnimation();
            }
            break;
        case R.id.MenuRouteToPoi:
            hideTipPanel(true);
            hideInfoPanel(true);

            final LatLng routePoiPos = roundLatLng(endMarker.getPosition(), 6);
            final String routePoiTitle = endMarker.getTitle();
            final String routePoiSnippet = endMarker.getSnippet();

            final Variant routePoiType = new Variant();
            GeocoderClient.readPref(ApplicationSmartRoute.appContext, "ROUTETYPE", routePoiType);
            final Variant routePoiConfig = new Variant();
            GeocoderClient.readPref(ApplicationSmartRoute.appContext, "ROUTECONFIG", routePoiConfig);

            final Address2 routePoiDest = new Address2(routePoiPos.latitude, routePoiPos.longitude, routePoiSnippet, routePoiTitle);
            routeEditor.addRecent(routePoiDest.label, routePoiDest.address, routePoiDest.latitudeE6, routePoiDest.longitudeE6);

            boolean routePoiSimplified;
            final Variant routePoiSimplifiedPref = new Variant();
            if (GeocoderClient.readPref(this, "SIMPLIFIEDINSTR", routePoiSimplifiedPref)) {
                routePoiSimplified = routePoiSimplifiedPref.getBool();
            } else {
                routePoiSimplified = false;
            }

            final RouteManager routePoiManager = RouteManager.getInstance();
            routePoiManager.setRouteInfo(null);
            routePoiManager.setRouteInfo(new TruckRoute(routePoiDest, routePoiType.getInt(), routePoiConfig.getInt(), routePoiSimplified,
                    new Vehicle(this, true, ApplicationSmartRoute.isUseMetric())));

            startRouteController(ApplicationSmartRoute.getLastLocation());

            if (routeController != null) {
                if (bottomPanel2.getVisibility() == View.VISIBLE) {
                    playAnimation(bottomPanel2, fadeAnimation);
                }
                this.rerouteFrame.setVisibility(View.GONE);
                this.delViaFrame.setVisibility(View.GONE);
                this.delViaFrame.clearAnimation();
            }
            break;
        case R.id.MenuRouteViaToLookHere:
            hideTipPanel(true);
            hideInfoPanel(true);

            final LatLng viaLookPos = roundLatLng(startMarker.getPosition(), 6);
            final String viaLookTitle = startMarker.getTitle();
            final String viaLookSnippet = startMarker.getSnippet();

            addViaPoint(viaLookPos.latitude, viaLookPos.longitude, viaLookTitle, viaLookSnippet);
            break;
        case R.id.MenuRouteViaToPoi:
            hideTipPanel(true);
            hideInfoPanel(true);

            final LatLng viaPoiPos = roundLatLng(endMarker.getPosition(), 6);
            final String viaPoiTitle = endMarker.getTitle();
            final String viaPoiSnippet = endMarker.getSnippet();

            addViaPoint(viaPoiPos.latitude, viaPoiPos.longitude, viaPoiTitle, viaPoiSnippet);
            break;
        case R.id.MenuSearchPoi:
            hideTipPanel(false);
            hideInfoPanel(false);

            // The search is centered on the middle of the visible map, not on the device location.
            final LatLng mapCenter = map.getCameraPosition().target;
            this.startActivityForResult(new Intent(this, ActivitySearch.class).
                    putExtra("com.albetia.smarttruckroute.extra.STARTPAGE", 1).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLAT", mapCenter.latitude).
                    putExtra("com.albetia.smarttruckroute.extra.DESTLON", mapCenter.longitude), 61445);
            break;
        case R.id.MenuSettings:
            hideTipPanel(false);
            hideInfoPanel(false);

            this.startActivityForResult(new Intent(this, ActivitySettings.class), 61443);
            break;
        case R.id.MenuShareLookHere:
        case R.id.MenuSharePoi:
            final LatLng sharePos = roundLatLng((view.getId() == R.id.MenuSharePoi ? endMarker : startMarker).getPosition(), 6);

            // Locale.US keeps a point as the decimal separator. A locale that uses commas would
            // break the latitude,longitude pair in the query. Six decimals match the rounding
            // above.
            final String shareText = String.format(Locale.US, "Shared position:\n" +
                                                             "https://maps.google.com/?q=%.6f,%.6f\n" +
                                                             "Note:", sharePos.latitude, sharePos.longitude);

            this.startActivity(Intent.createChooser(new Intent().setAction(Intent.ACTION_SEND).
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_location_subject)).
                    putExtra(Intent.EXTRA_TEXT, shareText).setType("text/plain"),
                    getString(R.string.share_location_title)));
            break;
        case R.id.MenuToggle:
            hideActionIcons();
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
                                    GeocoderClient.writePref(ActivityRouteViewProSupport.this,
                                            "FIRSTSPEECHRECOGNITION", new Variant(false));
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
            ApplicationSmartRoute.followMode = true;

            // followMode is set whether or not a panel was hidden. The camera only moves,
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
            hideActionIcons();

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
            if (!ApplicationSmartRoute.isNetworkConnected()) {
                ApplicationSmartRoute.showToast(this, R.string.generic_networkoffline, Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }

            if (routeController != null) {
                routeController.restartRoute();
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
                updateInfoPanel(ApplicationSmartRoute.getLastLocation(), true);
            }

            scheduleAutoSelect();
            break;
        case R.id.RouteInstructionDestTime:
            if (routeController != null && !routeController.routing && !routeController.rerouteQueued) {
                do {
                    // Same cycle and skip rules as the left panel. This panel starts at mode 2.
                    rightPanelMode = (rightPanelMode + 1) % 10;
                } while (((rightPanelMode == 1 || rightPanelMode == 3 || rightPanelMode == 5) ?
                        !RouteManager.getInstance().hasRouteSegments() : (rightPanelMode == 9 &&
                                                                          !routeService.hasAddonProvider())));
                updateInfoPanel(ApplicationSmartRoute.getLastLocation(), false);
            }

            scheduleAutoSelect();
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
                GeocoderClient.writePref(this, "SHOWSATELLITE", new Variant(true));
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            } else {
                GeocoderClient.removePref(this, "SHOWSATELLITE");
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
            GeocoderClient.writePref(this, "SHOWTRAFFIC", new Variant(!map.isTrafficEnabled()));
            map.setTrafficEnabled(!map.isTrafficEnabled());
            // The route is redrawn after the traffic layer changes.
            drawRoute();
            break;
        default:
            break;
        }
    }

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.routeviewprosupport);

		blankText = Html.fromHtml("<small>---</small>");
		
		// One Variant is reused for both settings. Each result is copied out before the next read
		// overwrites it.
		final Variant setting = new Variant();
		// When this call returns false, auto-centre defaults to on.
		if (!GeocoderClient.readPref(this, "AUTOZOOM", setting))
        {
        	setting.setBool(true);
        }
		autoZoom = setting.getBool();

        // When this call returns false, the higher auto-zoom defaults to off.
        if (!GeocoderClient.readPref(this, "AUTOZOOMHIGHER", setting))
        {
        	setting.setBool(false);
        }
		autoZoomHigher = setting.getBool();
		
		clusterIndex = new MarkerRegistry();
		routeEditor = new DestinationStore(ApplicationSmartRoute.appContext);
		favoritesLayer = new MarkerManager(clusterIndex);
		closuresQuery = new ClosuresDatabase(ApplicationSmartRoute.appContext);
		closuresLayer = new MarkerManager(clusterIndex);
		weighStationCache = new WeighStationCache(ApplicationSmartRoute.appContext);
		alertIdSet = new MarkerManager();
		truckStopQuery = new TruckStopQuery(ApplicationSmartRoute.appContext);
		restStopQuery = new RestStopQuery(ApplicationSmartRoute.appContext);
		gasStationCache = new GasStationCache(ApplicationSmartRoute.appContext);
		weatherDatabase = new WeatherDatabase(ApplicationSmartRoute.appContext);
		mileMarkerDatabase = new MileMarkerDatabase(ApplicationSmartRoute.appContext);
		poiStore = new PoiStore(ApplicationSmartRoute.appContext);
		groupsByType = new SparseArray<MarkerManager>();
		// One marker group is created per category id from column 1. A repeated id replaces the
		// earlier group. The cursor is closed even when reading throws.
		Cursor cursor = poiStore.queryCategories(2);
		try {
			while (cursor.moveToNext()) {
				groupsByType.put(cursor.getInt(1), new MarkerManager(clusterIndex));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		density = getResources().getDisplayMetrics().density;
		
		distRemainingLabel = getString(R.string.routeview_panel_distrem);
		timRemainingLabel = getString(R.string.routeview_panel_timerem);
		etaLabel= getString(R.string.routeview_panel_eta);
		distRemainingViaLabel= getString(R.string.routeview_panel_distrem_via);
		timRemainingViaLabel= getString(R.string.routeview_panel_timerem_via);
		etaViaLabel= getString(R.string.routeview_panel_eta_via);
		speedLabel =getString(R.string.routeview_panel_speed);
		headingLabel= getString(R.string.routeview_panel_heading);
		odometerLabel= getString(R.string.routeview_panel_odometer);
		odometerOffLabel= getString(R.string.routeview_panel_odometer_off);
		
		contentView = findViewById(R.id.NightTint);
        
        SupportMapFragment fragment = 
        		(SupportMapFragment) getSupportFragmentManager().findFragmentById(
        				R.id.RouteViewProSupportMapFragment);
        
        if (savedInstanceState == null) {
    		Intent intent = getIntent();
    		// -1 is used when the intent carries no POI id.
    		pendingPoiId = intent.getLongExtra("com.albetia.smarttruckroute.extra.POIID", -1L);
    		double[] latLon = intent.getDoubleArrayExtra("com.albetia.smarttruckroute.extra.LOCLATLON");
    		if (latLon != null) {
    			// The extra must hold at least two values, latitude first and longitude second.
    			// When it is absent, pendingLatLng stays null.
    			pendingLatLng = new LatLng(latLon[0], latLon[1]);
    		}
    		destinationLabels = intent.getStringArrayExtra("com.albetia.smarttruckroute.extra.LOCLABEL");
        	
        	// Keeps the map fragment alive across configuration changes, so the recreated branch
        	// below can reuse its map.
        	fragment.setRetainInstance(true);
            
            recreated = false;
            startService(new Intent(this, SmartRouteService.class));
        } else {
            // Recreated after a configuration change. pendingPoiId is reset to -1, the same
            // value used when no POI id extra is present, so the id from the first launch is not
            // applied again.
            pendingPoiId = -1;
            recreated = true;
            map = fragment.getMap();
            // Take over the route tracker kept across the configuration change
            RouteManager routeManager = RouteManager.getInstance();
            RouteTracker tracker = routeManager.parkedTracker;
            routeManager.parkedTracker = null;
            routeController = tracker;
        	if (map != null) {
        		// The retained map still holds markers added by the previous activity instance, so
        		// they are removed before this instance draws its own.
        		map.clear();        		
            
	            View mapView = fragment.getView();
	            if (mapView != null) {
	            	// This activity's onGlobalLayout runs once the retained map view is laid out
	            	// again.
	            	mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	            }
        	}
		}

        // When prerequisites fail, the activity leaves before any view below is looked up, so
        // every view field stays null.
        if (!ensureMap()) {
        	onBackPressed();
        	return;
        }
        hiddenUiLayout = (LinearLayout) findViewById(R.id.RouteViewHiddenUi);
        hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        hideAnimation.setDuration(500);
        // An alpha animation alone does not change visibility, so the view is set to GONE when the
        // fade ends. Otherwise the hidden views would still take touches.
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				hiddenUiLayout.setVisibility(View.GONE);
			}
		});
        showAnimation = new AlphaAnimation(0.0f, 1.0f);
        showAnimation.setDuration(500);
        showAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Zoom buttons are refreshed as the controls start fading in, so they match the
				// current zoom level when they appear.
				updateZoomControls(map.getCameraPosition().zoom);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// NOP
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// NOP
			}});
        menuToggle2 = ((ImageView)findViewById(R.id.MenuToggle));
        menuToggle2.setOnClickListener(this);
        brightnessToggle = ((ImageView)findViewById(R.id.BrightnessMode));
        brightnessToggle.setOnClickListener(this);
        zoomControls = (ZoomControls)findViewById(R.id.GMapZoomControls);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityRouteViewProSupport.zoomIn(ActivityRouteViewProSupport.this);
				// Each zoom tap shows the tip panel for 3500 ms.
				showTipPanel(3500L);
			}});
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActivityRouteViewProSupport.zoomOut(ActivityRouteViewProSupport.this);
				showTipPanel(3500L);
			}});
        overlayFrame = (FrameLayout) findViewById(R.id.NavToggle);
        overlayFrame.setOnClickListener(this);
        
        actionBar = (LinearLayout) findViewById(R.id.ActionBar);
        
        final LayoutTransition trans = new LayoutTransition();
        // LayoutTransition.CHANGING can only be enabled from API 16, so older devices get the
        // default transition types.
        if (Build.VERSION.SDK_INT > 15) {
        	trans.enableTransitionType(LayoutTransition.CHANGING);
        }
        trans.setDuration(300);

        actionBar.setLayoutTransition(trans);
        actionBarMoreLeft = (ImageView) findViewById(R.id.ActionBarMoreLeft);
        actionBarMoreLeft.setOnClickListener(this);
        actionBarMoreRight = (ImageView) findViewById(R.id.ActionBarMoreRight);
        actionBarMoreRight.setOnClickListener(this);
        micButton = (ImageView) findViewById(R.id.MicToggle);
        micButton.setOnClickListener(this);
        reportToggle = (ImageView) findViewById(R.id.ReportToggle);
        reportToggle.setOnClickListener(this);
        satelliteToggle = (ImageView) findViewById(R.id.SatelliteToggle);
        satelliteToggle.setOnClickListener(this);
        trafficToggle = (ImageView) findViewById(R.id.TrafficToggle);
        trafficToggle.setOnClickListener(this);
        arrowImage = (ImageView) findViewById(R.id.NavHeading);
        // Runs once: each layout pass is ignored until both the arrow and the map view have a
        // nonzero size, and only then is the listener removed. Before API 16 the removal method
        // has the older name, so both calls are kept.
        arrowImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				if (arrowImage.getVisibility() == View.VISIBLE && arrowImage.getWidth() > 0 && arrowImage.getHeight() > 0) {
					View mapView = getSupportFragmentManager().findFragmentById(
		        				R.id.RouteViewProSupportMapFragment).getView();
					if (mapView != null && mapView.getHeight() > 0 && mapView.getWidth() > 0) {
						if (Build.VERSION.SDK_INT < 16) {
							arrowImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							arrowImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
						// Map centre in pixels, using halving by shift. For a 720x1000 map, loc is
						// (360, 500).
						locationPoint.x = mapView.getWidth() >> 1;
						locationPoint.y = mapView.getHeight() >> 1;
						// The heading arrow sits centred horizontally, near the bottom of the map
						navArrow.x = mapView.getWidth() >> 1;
						// Puts the arrow 83.3% of the way down the map. For a 1000 px tall map, y
						// = 833.
						navArrow.y = Math.round(mapView.getHeight() * 0.833f);
						RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) arrowImage.getLayoutParams();
						// Margins are set so the arrow image is centred on navArrow. For a 48x48
						// image at (360, 833), the margins are left 336 and top 809.
						layoutParams.leftMargin = navArrow.x - (arrowImage.getWidth() >> 1);
						layoutParams.topMargin = navArrow.y - (arrowImage.getHeight() >> 1);
						arrowImage.setLayoutParams(layoutParams);
						// Recentres only when the default mode is enabled, arrow mode is on and no
						// marker is selected, so an open marker is not pulled off screen.
						if (ApplicationSmartRoute.followMode && arrowMode && !isMarkerSelected()) {
							final Location loc = ApplicationSmartRoute.getLastLocation();
							if (loc != null) {
								// Tilt is 60 when the fix has a bearing and 0 otherwise. The same
								// camera move is repeated where the compass fade-in ends and where
								// the menu bar hide ends.
								moveCameraTo(loc.getLatitude(), loc.getLongitude(), -1, loc.hasBearing() ? 60 : 0, loc.getBearing(), true, new CameraFinishCallback());
							}
						}
					}
				}
			}});
        compassFadeOut = new AlphaAnimation(1.0f, 0.0f);
        compassFadeOut.setDuration(500);
        compassFadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// NOP
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				arrowImage.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// NOP
			}});
        compassFadeIn = new AlphaAnimation(0.0f, 1.0f);
        compassFadeIn.setDuration(1500);
        compassFadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// NOP
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the fade-in ends, the bearing marker is hidden and the camera recentres on
				// the last fix, if there is one.
				if (bearingMarker != null && bearingMarker.isVisible()) {
					bearingMarker.setVisible(false);
				}
				final Location loc = ApplicationSmartRoute.getLastLocation();
				if (loc != null) {
					moveCameraTo(loc.getLatitude(), loc.getLongitude(), -1, loc.hasBearing() ? 60 : 0, loc.getBearing(), true, new CameraFinishCallback());
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// NOP
			}});
        
        weighStationAlert = findViewById(R.id.WeighStationAlert);
        weighStationAlert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The alert timer is cancelled before the alert is cleared, so a pending tick
				// cannot refill the text after dismissal.
				if (alertTimer != null) {
					alertTimer.cancel();
					alertTimer = null;
				}
				if (statusText != null) {
					statusText.setText(null);
				}
				if (weighStationAlert != null) {
					weighStationAlert.setVisibility(View.INVISIBLE);
				}
			}});
        statusText = (TextView) findViewById(R.id.WeighStationDist);
        bottomPanel = (LinearLayout) findViewById(R.id.RoutingStatus);
        distanceText = (TextView) findViewById(R.id.RoutingStatusText);
        rerouteFrame = (FrameLayout)findViewById(R.id.Reroute);
        rerouteFrame.setOnClickListener(this);
        delViaFrame = (FrameLayout)findViewById(R.id.DelVia);
        delViaFrame.setOnClickListener(this);
        autoRerouteProgress = (ProgressBar) findViewById(R.id.AutoRerouteStatus);
        legendView = (TTLegendView) findViewById(R.id.LegendView);
        legendView.setGravity(Gravity.TOP);
        legendView.setWidthPercentage(0.33f);
        bottomPanel2 = (LinearLayout) findViewById(R.id.RouteInstruction);
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(500);
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// NOP
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomPanel2.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// NOP
			}});
        panelFadeIn = new AlphaAnimation(0.0f, 1.0f);
        panelFadeIn.setDuration(500);
        panelFadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// NOP
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// NOP
			}});
        directionIcon = (ImageView) findViewById(R.id.RouteInstructionImage);
        directionIcon.setOnClickListener(this);
        directionIcon.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				findViewById(R.id.MenuRouteDetails).performClick();
				return true;
			}});
        instructionText = (TextView) findViewById(R.id.RouteInstructionDist);
        instructionText.setOnClickListener(this);
        instructionText.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				findViewById(R.id.MenuRouteDetails).performClick();
				return true;
			}});
        distanceText2 = (TextView) findViewById(R.id.RouteInstructionDestDist);
        distanceText2.setOnClickListener(this);
        distanceText2.setOnLongClickListener(new View.OnLongClickListener() {

			// Long press applies only while the left panel shows mode 8 (odometer) or mode 9
			// (state odometer). The dialog title asks to enable when that odometer is off and to
			// reset when it is on. It returns true in every case, so the press is always consumed.
			@Override
			public boolean onLongClick(View arg0) {
        		if (routeService != null) {
               		if (leftPanelMode == 8 || leftPanelMode == 9) {
                   		int stringId = R.string.routeview_reset_odo;
                   		if (leftPanelMode == 8 && !routeService.odometerOn) {
                   			stringId = R.string.routeview_enable_odo;
                   		}
                   		if (leftPanelMode == 9 && !routeService.stateOdometerOn) {
                   			stringId = R.string.routeview_enable_odo;
                   		}
                       	ApplicationSmartRoute.createAlertDialogBuilder(ActivityRouteViewProSupport.this, true)
           						.setTitle(stringId)
           						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
           							@Override
           							public void onClick(DialogInterface dialog, int whichButton) {
										// The mode is checked again at confirm time. If the panel
										// mode changed while the dialog was open, the action
										// follows the new mode, or nothing happens if it is no
										// longer 8 or 9.
										if (leftPanelMode == 8) {
											if (!routeService.odometerOn) {
												routeService.setOdometerOn(true);
											} else {
												routeService.resetDistances();
											}
										} else if (leftPanelMode == 9) {
											if (!routeService.stateOdometerOn) {
												routeService.setStateOdometerOn(true);
											} else {
												routeService.commitTrip();
											}
										}
										// Both panels are redrawn, since either side may show the
										// odometer that just changed.
										final Location loc = ApplicationSmartRoute.getLastLocation();
										updateInfoPanel(loc, true);
										updateInfoPanel(loc, false);
           							}
           						}).show();
                   	}
               	}
				return true;
			}});
        etaText = (TextView) findViewById(R.id.RouteInstructionDestTime);
        etaText.setOnClickListener(this);
        etaText.setOnLongClickListener(new View.OnLongClickListener() {

			// Same as the left panel's long press, but driven by rightPanelMode.
			@Override
			public boolean onLongClick(View arg0) {
        		if (routeService != null) {
               		if (rightPanelMode == 8 || rightPanelMode == 9) {
                   		int stringId = R.string.routeview_reset_odo;
                   		if (rightPanelMode == 8 && !routeService.odometerOn) {
                   			stringId = R.string.routeview_enable_odo;
                   		}
                   		if (rightPanelMode == 9 && !routeService.stateOdometerOn) {
                   			stringId = R.string.routeview_enable_odo;
                   		}
                       	ApplicationSmartRoute.createAlertDialogBuilder(ActivityRouteViewProSupport.this, true)
           						.setTitle(stringId)
           						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
           							@Override
           							public void onClick(DialogInterface dialog, int whichButton) {
										if (rightPanelMode == 8) {
											if (!routeService.odometerOn) {
												routeService.setOdometerOn(true);
											} else {
												routeService.resetDistances();
											}
										} else if (rightPanelMode == 9) {
											if (!routeService.stateOdometerOn) {
												routeService.setStateOdometerOn(true);
											} else {
												routeService.commitTrip();
											}
										}
										final Location loc = ApplicationSmartRoute.getLastLocation();
										updateInfoPanel(loc, true);
										updateInfoPanel(loc, false);
           							}
           						}).show();
                   	}
               	}
				return true;
			}});
        final View view = findViewById(R.id.RouteInstructionPanel);
        view.setOnClickListener(this);
        view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				findViewById(R.id.MenuRouteDetails).performClick();
				return true;
			}});
        instructionText2 = (TTMarqueeTextView) findViewById(R.id.RouteInstructionText);
        instructionText2.setOnClickListener(this);
        instructionText2.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				findViewById(R.id.MenuRouteDetails).performClick();
				return true;
			}});
        laneAssistImage = (ImageView) findViewById(R.id.RouteInstructionLaneAssist);
        bottomPanel3 = (LinearLayout) findViewById(R.id.SearchingForGPS);
        bottomPanel3.setOnClickListener(this);
        gpsSatsText = (TextView) findViewById(R.id.GPSNumSats);
        // The satellite count starts at zero until the first GPS status arrives.
        gpsSatsText.setText("0\nsats");
        gpsIndicatorView = (ImageView) findViewById(R.id.TrackingIndicator);
        infoPanel = (LinearLayout) findViewById(R.id.MenuBarRouteView);
        hideMenuBarAnimation = new AlphaAnimation(1.0f, 0.0f);
        hideMenuBarAnimation.setDuration(500);
        hideMenuBarAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				infoPanel.setVisibility(View.GONE);
				// The start and end markers are hidden only while a marker is selected. Follow
				// mode resumes only when the default mode is enabled.
				if (isMarkerSelected()) {
					startMarker.setVisible(false);
					endMarker.setVisible(false);
				}
				if (ApplicationSmartRoute.followMode) {
					hideTipPanel(true);
					final Location loc = ApplicationSmartRoute.getLastLocation();
					if (loc != null) {
						moveCameraTo(loc.getLatitude(), loc.getLongitude(), -1, loc.hasBearing() ? 60 : 0, loc.getBearing(), true, new CameraFinishCallback());
					}
					setFollowMode(true);
				}
			}
		});
        infoFadeIn = new AlphaAnimation(0.0f, 1.0f);
        infoFadeIn.setDuration(500);
        infoFadeIn.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
        menuRow1 = (LinearLayout) findViewById(R.id.MenuRouteViewRow1);
        findViewById(R.id.MenuRouteDetails).setOnClickListener(this);
        clearViaButton = (Button) findViewById(R.id.MenuClearVia);
        clearViaButton.setOnClickListener(this);
        findViewById(R.id.MenuClearRoute).setOnClickListener(this);
        menuRow2 = (LinearLayout) findViewById(R.id.MenuRouteViewRow2);
        findViewById(R.id.MenuNewRoute).setOnClickListener(this);
        findViewById(R.id.MenuSearchPoi).setOnClickListener(this);
        findViewById(R.id.MenuSettings).setOnClickListener(this);
        findViewById(R.id.MenuHelp).setOnClickListener(this);
        markerPanel = (LinearLayout) findViewById(R.id.MenuRouteViewRow3);
        progressBar = (ProgressBar) findViewById(R.id.MenuProgressLookHere);
        addressText = (TextView) findViewById(R.id.MenuAddressLookHere);
        findViewById(R.id.MenuCancelRouteToLookHere).setOnClickListener(this);
        findViewById(R.id.MenuShareLookHere).setOnClickListener(this);
        findViewById(R.id.MenuSharePoi).setOnClickListener(this);
        addFavoriteAddressButton = (Button) findViewById(R.id.MenuAddFavoriteAddress);
        addFavoriteAddressButton.setOnClickListener(this);
        avoidHereButton = (Button) findViewById(R.id.MenuRouteAvoidToLookHere);
        avoidHereButton.setOnClickListener(this);
        routeToButton = (Button) findViewById(R.id.MenuRouteToLookHere);
        routeToButton.setOnClickListener(this);
        viaHereButton = (Button) findViewById(R.id.MenuRouteViaToLookHere);
        viaHereButton.setOnClickListener(this);
        reportIncidentButton = (Button) findViewById(R.id.MenuReportIncidentLookHere);
        reportIncidentButton.setOnClickListener(this);
        menuRow4 = (LinearLayout) findViewById(R.id.MenuRouteViewRow4);
        poiLabelText = (TextView) findViewById(R.id.MenuPoiLabel);
        poiAddressText = ((TextView)findViewById(R.id.MenuPoiAddress));
        phoneText = ((TextView)findViewById(R.id.MenuPoiPhone));
        amenityPanel = (LinearLayout) findViewById(R.id.MenuPoiDetailsRight); 
        addressText2 = ((TextView)findViewById(R.id.MenuPoiDetails));
        extraText = ((TextView)findViewById(R.id.MenuPoiMoreDetails));
        loadingBar = (ProgressBar) findViewById(R.id.MenuPoiDetailsProgress);
        findViewById(R.id.MenuCancelRouteToPoi).setOnClickListener(this);
        addFavoritePoiButton =  (Button) findViewById(R.id.MenuAddFavoritePoi);
        addFavoritePoiButton.setOnClickListener(this);
        findViewById(R.id.MenuRouteToPoi).setOnClickListener(this);
        detailsLayout = (LinearLayout) findViewById(R.id.MenuRouteToPoiContainer);
        viaPoiButton =  (Button) findViewById(R.id.MenuRouteViaToPoi);
        viaPoiButton.setOnClickListener(this);
        
        // On a fresh start recreated is false and no tracker has been taken over, so the initial
        // location handling runs only in that case, never after recreation.
        if (!recreated && routeController == null) {
        	startRouteController(null);
        }
	}

	@Override
	public void onDestroy() {
		try{
			// cancel(true) also interrupts the task if it is running.
			if (this.weatherTask != null) {
				this.weatherTask.cancel(true);
				this.weatherTask = null;
			}
			
			if (this.routeEditor != null) {
				this.routeEditor.close();
				this.routeEditor = null;
			}
			if (this.favoritesLayer != null) {
				this.favoritesLayer.clear();
				this.favoritesLayer = null;
			}
			if (this.closuresQuery != null) {
				final ClosuresDatabase closures = this.closuresQuery;
				// Cancel only when a query is pending.
				if (closures.query != null) {
					ClosuresDatabase.cancelQuery();
					closures.query = null;
				}
				this.closuresQuery = null;
			}
			if (this.closuresLayer != null) {
				this.closuresLayer.clear();
				this.closuresLayer = null;
			}
			if (this.truckStopQuery != null) {
				this.truckStopQuery.close();
				this.truckStopQuery = null;
			}
			if (this.restStopQuery != null) {
				this.restStopQuery.close();
				this.restStopQuery = null;
			}
			if (this.weighStationCache != null) {
				this.weighStationCache.close();
				this.weighStationCache = null;
			}
			if (this.alertIdSet != null) {
				this.alertIdSet.clear();
				this.alertIdSet = null;
			}
			if (this.gasStationCache != null) {
				this.gasStationCache.close();
				this.gasStationCache = null;
			}
			if (this.weatherDatabase != null) {
				this.weatherDatabase.release();
				this.weatherDatabase = null;
			}
			if (this.mileMarkerDatabase != null) {
				this.mileMarkerDatabase.close();
				this.mileMarkerDatabase = null;
			}
			if (this.poiStore != null) {
				this.poiStore.close();
				this.poiStore = null;
			}
	
			// Clear both lookup maps of the index before dropping it.
			if (this.clusterIndex != null) {
				this.clusterIndex.markersById.clear();
				this.clusterIndex.markersByPosition.clear();
				this.clusterIndex = null;
			}
	
			if (this.groupsByType != null) {
				// Clear each group before the array itself.
				for (int i = 0, size = this.groupsByType.size(); i < size; i++) {
					MarkerManager group = this.groupsByType.valueAt(i);
					group.clear();
				}
				this.groupsByType.clear();
				this.groupsByType = null;
			}
	
			// controllers and listeners
			if (this.routeController != null) {
				// Detach first in both branches, so a controller that outlives this activity never
				// calls back into it.
				this.routeController.setListener(null);
			}
			
			// When cameraBusy is set, every map object is removed and the controller's tasks are
			// cancelled. Otherwise the controller is parked in RouteManager.parkedTracker so the
			// next instance can pick it up.
			if (cameraBusy) {
				if (this.routeController != null) {
					this.routeController.cancelAllTasks();
				}
				
				// Only in the teardown branch is the map fragment released from retention.
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.RouteViewProSupportMapFragment);
				if (mapFragment != null) {
					mapFragment.setRetainInstance(false);
				}
				
				if (destinationMarker != null) {
					destinationMarker.remove();
				}
				if (bearingMarker != null) {
					bearingMarker.remove();
				}
				if (startMarker != null) {
					startMarker.remove();
				}
				if (endMarker != null) {
					endMarker.remove();
				}
				if (this.endMarker2 != null) {
					this.endMarker2.remove();
					this.endMarker2 = null;
				}
	
				if (this.currentMarker != null) {
					this.currentMarker.remove();
					this.currentMarker = null;
				}
	
				if (this.viaMarkers != null) {
					for (int i = 0; i < this.viaMarkers.length; i++) {
						this.viaMarkers[i].remove();
						this.viaMarkers[i] = null;
					}
					this.viaMarkers = null;
				}
	
				if (this.stopMarkers != null) {
					for (int i = 0; i < this.stopMarkers.length; i++) {
						this.stopMarkers[i].remove();
						this.stopMarkers[i] = null;
					}
					this.stopMarkers = null;
				}
	
				if (this.markers != null) {
					for (int i = 0; i < this.markers.length; i++) {
						this.markers[i].remove();
						this.markers[i] = null;
					}
					this.markers = null;
				}
	
				if (this.alertCircles != null) {
					for (int i = 0; i < this.alertCircles.length; i++) {
						this.alertCircles[i].remove();
						this.alertCircles[i] = null;
					}
					this.alertCircles = null;
				}
	
				if (this.accuracyCircle != null) {
					this.accuracyCircle.remove();
				}
	
				removeGroundOverlays();
				
				RouteManager.getInstance().parkedTracker = null;
				
				if (this.map != null) {
					this.map.setInfoWindowAdapter(null);
					this.map.clear();
				}
			} else {
				// keep the controller alive for the next instance
				RouteManager.getInstance().parkedTracker = this.routeController;
			}

			if (this.speechRecognizer != null) {
				this.speechRecognizer.cancel();
				this.speechRecognizer.destroy();
				this.speechRecognizer = null;
			}

			// Drop the references in both branches. A later onGlobalLayout sees nulls and rebuilds
			// the markers.
			this.destinationMarker = null;
			this.bearingMarker = null;
			this.startMarker = null;
			this.endMarker = null;
			this.endMarker2 = null;
			this.currentMarker = null;
			this.viaMarkers = null;
			this.stopMarkers = null;
			this.markers = null;
			this.alertCircles = null;
			this.accuracyCircle = null;
			this.routeLine = null;
			this.progressPolyline = null;
			this.routeController = null;
			this.map = null;

			// Detach the listeners before cancelling, so cancelling the fades triggers no
			// callbacks into this activity.
			this.compassFadeIn.setAnimationListener(null);
			this.compassFadeOut.setAnimationListener(null);
			this.arrowImage.clearAnimation();
			this.compassFadeIn.cancel();
			this.compassFadeOut.cancel();

		}catch(Exception e) {
			e.printStackTrace();
		}
		
		super.onDestroy();
	}

	@Override
	public void onEndOfSpeech() {
		// Show the busy icon while results are pending after speech ends.
		micButton.setImageResource(R.drawable.ic_button_mic_busy);
	}

	@Override
	public void onError(int error) {
		micButton.setImageResource(R.drawable.ic_button_mic);
		micButton.setEnabled(true);
		// On any recognition error, re-enable the mic and recentre after 3500 ms.
		scheduleRecenter(3500);
	}

	@Override
	@SuppressLint("NewApi")
	public void onGlobalLayout() {
		final Fragment mapFragment = getSupportFragmentManager().findFragmentById(R.id.RouteViewProSupportMapFragment);
		final View mapView = mapFragment.getView();
		if (mapView == null) {
			return;
		}

		// removeOnGlobalLayoutListener exists only from API 16. Older releases need the deprecated
		// name. Removing it makes this setup run once per registration.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}else {
			mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}

		// Rebuilding only happens when any map object is missing. Each one is still created only
		// if its own field is null, so surviving objects are kept.
		if (this.destinationMarker == null || this.bearingMarker == null || this.startMarker == null || this.endMarker == null || this.endMarker2 == null || this.viaMarkers == null || this.stopMarkers == null || this.markers == null || this.alertCircles == null || this.accuracyCircle == null) {
			final Location mapLocation = ApplicationSmartRoute.getLastLocation();

			map.setInfoWindowAdapter(new EmptyInfoWindowAdapter(this));

			final LatLng mapCenterCurrent;
			final float mapBearing;
			final float mapAccuracy;
			if (mapLocation != null) {
				mapCenterCurrent = new LatLng(mapLocation.getLatitude(), mapLocation.getLongitude());
				mapBearing = mapLocation.getBearing();
				mapAccuracy = mapLocation.getAccuracy();
			}else {
				// With no fix, fall back to the current camera target, with bearing 0 and a
				// zero-radius accuracy circle.
				final CameraPosition position = map.getCameraPosition();
				mapCenterCurrent = position.target;
				mapBearing = 0;
				mapAccuracy = 0;
			}

			final Projection projection = map.getProjection();
			this.markerSizeMeasured = distanceAtOffset(projection, mapCenterCurrent, 24, 0, this.density, this.distanceResult);

			// create a marker for a location without heading
			if (this.destinationMarker == null) {
				this.destinationMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).draggable(false).flat(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.mapview_marker_noheading)).position(mapCenterCurrent));
				this.destinationMarker.setVisible(false);
			}

			// create a marker to represent the bearing
			distanceAtOffset(projection, mapCenterCurrent, 48, 0, this.density, this.distanceResult);
			if (this.bearingMarker == null) {
				this.bearingMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).draggable(false).flat(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.tt_button_navigate)).position(mapCenterCurrent));
				this.bearingMarker.setVisible(false);
			}

			if (this.startMarker == null) {
				this.startMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.mapview_marker_look)).position(mapCenterCurrent));
				this.startMarker.setVisible(false);
			}

			if (this.endMarker == null) {
				// The icon is scaled to 64 dp, e.g. 128 px at density 2.0.
				final int iconSize = Math.round(64f * getResources().getDisplayMetrics().density);
				final Bitmap decodedResource = BitmapFactory.decodeResource(getResources(), R.drawable.mapview_marker_poi);
				final Bitmap resizedMarker = Bitmap.createScaledBitmap(decodedResource, iconSize, iconSize, true);
				// createScaledBitmap can return the source itself when no scaling is needed.
				// Recycling it then would free the icon in use.
				if (resizedMarker != decodedResource) {
					decodedResource.recycle();
				}
				this.endMarker = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).draggable(false).icon(BitmapDescriptorFactory.fromBitmap(resizedMarker)).position(mapCenterCurrent));
				this.endMarker.setVisible(false);
			}

			if (this.endMarker2 == null) {
				// Anchor (0.5, 1.0) puts the bottom centre of the icon on the position.
				this.endMarker2 = map.addMarker(new MarkerOptions().anchor(0.5f, 1.0f).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.mapview_marker_end)).position(mapCenterCurrent));
				this.endMarker2.setVisible(false);
			}

			// These are fixed pools created hidden at the current centre: 10 via, 10 stop and 5
			// avoid markers, plus 5 alert circles. Later code moves and shows them.
			if (this.viaMarkers == null) {
				this.viaMarkers = new Marker[10];
				for (int i = 0; i < this.viaMarkers.length; i++) {
					this.viaMarkers[i] = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.mapview_marker_via)).position(mapCenterCurrent));
					this.viaMarkers[i].setVisible(false);
				}
			}

			if (this.stopMarkers == null) {
				this.stopMarkers = new Marker[10];
				for (int i = 0; i < this.stopMarkers.length; i++) {
					// Anchor y 0 hangs the icon below the point, unlike the centred via markers.
					this.stopMarkers[i] = map.addMarker(new MarkerOptions().anchor(0.5f, 0f).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.mapview_marker_via)).position(mapCenterCurrent));
					this.stopMarkers[i].setVisible(false);
				}
			}

			if (this.markers == null) {
				this.markers = new Marker[5];
				for (int i = 0; i < this.markers.length; i++) {
					this.markers[i] = map.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.mapview_marker_avoid)).position(mapCenterCurrent));
					this.markers[i].setVisible(false);
				}
			}

			float distance;
			final float[] distanceArray = new float[1];
			// The alert radius is a fixed distance: (0,0) to (0.01°,0.01°) is about 1570 m. It
			// does not depend on the user's position.
			Location.distanceBetween(0d, 0d, 0.01d, 0.01d, distanceArray);
			distance = distanceArray[0];
			if (this.alertCircles == null) {
				this.alertCircles = new Circle[5];
				for (int i = 0; i < this.alertCircles.length; i++) {
					// Colours are ARGB: a fill at alpha 0x20 and a stroke at 0x80, with zIndex 9.
					this.alertCircles[i] = map.addCircle(new CircleOptions().center(mapCenterCurrent).radius(distance).fillColor(0x20F00000).strokeColor(0x80C00000).strokeWidth(2f).zIndex(9f));
					this.alertCircles[i].setVisible(false);
				}
			}
			if (this.accuracyCircle == null) {
				// The radius is the fix accuracy in metres, or 0 without a fix.
				this.accuracyCircle = map.addCircle(new CircleOptions().center(mapCenterCurrent).radius(mapAccuracy).fillColor(0x200000C0).strokeColor(0x800000C0).strokeWidth(2f).zIndex(9f));
				this.accuracyCircle.setVisible(true);
			}

			// -1 means no bearing has been drawn yet, so the next location update redraws the
			// heading.
			this.previousZoom = -1f;
			if (mapLocation != null) {
				updateLocationMarkers(mapLocation, projection);
				if (ApplicationSmartRoute.followMode) {
					// Tilt 60° only when the fix carries a bearing.
					moveCameraTo(mapLocation.getLatitude(), mapLocation.getLongitude(), currentZoom(), mapLocation.hasBearing() ? 60f : 0f, mapLocation.getBearing(), false, null);
					setFollowMode(true);
				}else {
					moveCameraTo(mapCenterCurrent.latitude, mapCenterCurrent.longitude, currentZoom(), 0f, mapBearing, false, null);
					setFollowMode(false);
				}
			}else {
				moveCameraTo(mapCenterCurrent.latitude, mapCenterCurrent.longitude, currentZoom(), 0f, mapBearing, false, null);
			}
		}

		// only draw the information if the controller is not null
		if (this.routeController != null) {
			// The controller may have been handed over from an earlier instance, so its state is
			// replayed here.
			final Projection projection = map.getProjection();
			if (this.recreated) {
				// we are following a route, re-show it
				final RouteTracker routeTracker = routeController;

				// re-attach this activity as the listener
				routeTracker.listener = this;
				// onDestroy cleared the listener. It is re-attached just above so the status
				// replay below reaches this activity.
				if (routeTracker.routing) {
					// we are actively routing
					if (routeTracker.rerouteQueued) {
						// we are actively finding a route
						onStatus(17, 0, 0, null);
					}

					RouteTracker currentTracker = routeController;
					// statusCode null means no status has been reported yet, so there is nothing
					// to replay.
					if (currentTracker.statusCode != null) {
						// replay the last status reported by the controller
						currentTracker.listener.onStatus(currentTracker.statusCode.intValue(), currentTracker.statusArg1.intValue(), currentTracker.statusArg2.intValue(), currentTracker.statusText);
					}
				}else {
					// not routing: redraw the known steps, if any
					if (RouteManager.getInstance().hasSteps()) {
						routeController.updateRoutingListener();
						drawRoute();
						routeController.onLocationUpdate(ApplicationSmartRoute.getLastLocation(), projection.getVisibleRegion().latLngBounds);
					}else {
						startRouteController(ApplicationSmartRoute.getLastLocation());
					}
				}
			} else {
				// we have a tracker, but only for location updates since we aren't following a route
				routeController.onLocationUpdate(ApplicationSmartRoute.getLastLocation(), projection.getVisibleRegion().latLngBounds);
			}
		}

		// pendingLatLng is handled once and then cleared below. Following is turned off so the
		// camera stays on the requested point.
		if (this.pendingLatLng != null) {
			ApplicationSmartRoute.followMode = false;
			setFollowMode(false);
			// pendingPoiId is the id of the point to show, with -1 meaning none.
			if (this.pendingPoiId != -1) {
				// open the point's window if the point is already known
				final MapMarker point = findPoint(pendingPoiId);
				// The point is already loaded, so open its window at once.
				if (point != null) {
					onMarkerClick(point.marker);
					this.pendingPoiId = -1;
				}else {
					// go to the point then show the window once loaded
					final float zoom = zoomForRoadSegment(this.pendingPoiId);
					// The point is not loaded yet. Move there, then look it up again once the
					// camera arrives. Both callbacks reset the id to -1 so the request is not
					// retried.
					moveCameraTo(this.pendingLatLng.latitude, this.pendingLatLng.longitude, zoom, 0f, 0f, true, new GoogleMap.CancelableCallback() {
						@Override
						public void onCancel() {
							pendingPoiId = -1;
						}

						@Override
						@SuppressWarnings("synthetic-access")
						public void onFinish() {
							ActivityRouteViewProSupport.refreshForZoom(ActivityRouteViewProSupport.this, zoom, null);
							// show the window
							final MapMarker point = findPoint(pendingPoiId);
							if (point != null) {
								onMarkerClick(point.marker);
							}
							pendingPoiId = -1;
						}
					});
				}
			}else {
				// no point to open: handle the position as a long click
				onMapLongClick(this.pendingLatLng);
			}

			this.pendingLatLng = null;
			destinationLabels = null;
		}
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_MENU) {
			// hideInfoPanel(true) must return false before the tip panel and route controls are
			// hidden. The key is always consumed.
			if (!hideInfoPanel(true)) {
				// --hide the tip panel
				hideTipPanel(true);
				// --hide the standard layout
				this.showRouteControls(false);
			}
			return true;
		}
		return super.onKeyUp(keyCode,event);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location == null) {
			// Show the bottom panel and pad the map for it while there is no location.
			if (bottomPanel3.getVisibility() != View.VISIBLE) {
				bottomPanel3.setVisibility(View.VISIBLE);
				// The panel height is zero until layout has run, so the map padding is applied in
				// the next layout pass. The listener then removes itself so this happens only
				// once.
				bottomPanel3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		        {
		            @SuppressLint("NewApi")
		            @Override
		            public void onGlobalLayout() {
		            	if (map != null) {
		            		map.setPadding(0, 0, 0, bottomPanel3.getHeight());
		            	}

		            	// removeOnGlobalLayoutListener exists from API 16. Older releases only
		            	// have the deprecated removeGlobalOnLayoutListener.
		            	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		                    bottomPanel3.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		                } else {
		                	bottomPanel3.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		                }
		            }
		        });
			}

			return;
		}

		// A fix at exactly 0,0 is dropped before it can change the panel, the tracker report or
		// the map.
		if (location.getLatitude() == 0 && location.getLongitude() == 0) {
			return;
		}

		if (!ApplicationSmartRoute.updateLocation(location)) {
			return;
		}

		// Remove the bottom padding of the map when GPS location updates arrive.
		if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(location.getProvider())
				&& bottomPanel3.getVisibility() == View.VISIBLE) {
			bottomPanel3.setVisibility(View.GONE);
			bottomPanel3.requestLayout();

			if (map != null) {
				map.setPadding(0, 0, 0, 0);
			}
		}

		TrackerConnector connector = trackerConnector;
		if (connector != null) {
			// Report to the tracker only when the device has moved or turned significantly,
			// or when the last report is stale.
			boolean isMovingSignificantly;
			Location lastReport = lastLocation;
			if (lastReport != null) {
				Bundle extras = lastReport.getExtras();
				// A stop, with the speed now zero after a positive speed, makes this false and
				// forces a report at once.
				boolean recentlyReported = (extras == null
						|| System.nanoTime() - extras.getLong("elapsedLastReported") <= trackingIntervalNanos)
						&& (location.getSpeed() != 0 || !(lastReport.getSpeed() > 0));
				if (recentlyReported) {
					float distance = lastReport.distanceTo(location);

					// A one-mile limit at high speed, a quarter mile otherwise.
					isMovingSignificantly = location.getSpeed() >= 20.8333
							? distance >= 1609.34
							: distance >= 402.336;

					// Also report if the direction of travel has changed significantly.
					float directionChange = 30;
					if (!isMovingSignificantly && lastReport.hasBearing() && location.hasBearing()) {
						float prevBearing = lastReport.getBearing() + 360;
						float newBearing = location.getBearing() + 360;
						// Both bearings are shifted by 360 and compared against a 30 degree
						// window. For example, 90 then 125 gives 450 and 485; 485 is above 480, so
						// a report is sent.
						isMovingSignificantly = newBearing < prevBearing - directionChange
								|| newBearing > prevBearing + directionChange ;
					}
				} else {
					isMovingSignificantly = true;
				}
			} else {
				isMovingSignificantly = true;
			}

			// The indicator is hidden and any pending hide is cancelled before it is shown again.
			// Each report therefore restarts the two-second display, and only one timer is live at
			// a time.
			if (isMovingSignificantly) {
				if (gpsIndicatorView != null) {
					gpsIndicatorView.setVisibility(View.GONE);
				}
				if (gpsTimer != null) {
					gpsTimer.cancel();
					gpsTimer = null;
				}

				if (gpsIndicatorView != null) {
					gpsIndicatorView.setVisibility(View.VISIBLE);
					gpsTimer = new Timer();
					gpsTimer.schedule(new HideImageTask(this), 2000);
				}

				lastLocation = ApplicationSmartRoute.copyLocation(location);
				Bundle extras = new Bundle();
				extras.putLong("elapsedLastReported", System.nanoTime());
				lastLocation.setExtras(extras);

				Location currentLocation = lastLocation;

				StringBuilder b = new StringBuilder();
				b.append("$TRCCR,");
				// Locale.ENGLISH keeps '.' as the decimal mark. A locale that uses ',' would add
				// extra fields to this comma-separated line.
				Formatter formatter = new Formatter(b, Locale.ENGLISH);

				// Output the timestamp.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
				calendar.setTimeInMillis(currentLocation.getTime());
				// Four-digit year, then two-digit month, day, hour, minute and second, a dot and
				// milliseconds, all in UTC.
				String DATE_FORMAT = "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.%1$tL";
				formatter.format(DATE_FORMAT + ",A,", calendar);

			    // Latitude / longitude.
			    formatter.format("%.6f,%.6f,", currentLocation.getLatitude(), currentLocation.getLongitude());

			    // Format speed knots
			    formatter.format("%.2f,%.2f,", currentLocation.getSpeed() * 1.943844, currentLocation.getBearing());

			    // Altitude.
				formatter.format("%.2f,", currentLocation.getAltitude());
				formatter.format("%.0f,", 0.0);

				// Translate string to bytes so that we can run through the checksum.
				String line = b.substring(1);
				byte bytes[] = line.getBytes();
				byte checksum = 0;
				for (byte value : bytes) {
					checksum ^= value;
				}
				// The line holds only ASCII, so the XOR stays within 0 to 7f and prints as exactly
				// two hex digits. For example, "AB" gives 0x41 ^ 0x42 = 0x03, printed as "*03".
				formatter.format("*%02x\r\n", (int) checksum);
				// Closing the formatter leaves the builder readable, because StringBuilder is not
				// Closeable.
				formatter.close();

				String sentence = b.toString();

				connector.queue.offer(sentence);
				// Attempt to send item in queue immediately.
				TrackerConnection connection = connector.connection;
				// Nothing is sent while the connection is closed or busy; the line waits in the
				// queue. When it is idle, the head of the queue is sent, which may be an older
				// line than this one.
				if (!connection.closed && !connection.sending) {
					sentence = connector.queue.poll();
					connection.send(sentence);
				}
			}
		}

		// This runs for every accepted location, whether or not it was reported to the tracker.
		updateForLocation(location);
 	}

	@Override
	public void onMapClick(LatLng location) {
		// A click that does not close the info panel shows the tip panel for 3500 ms instead.
		if (!hideInfoPanel(true)) {
			showTipPanel(3500);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onMapLongClick(final LatLng ll) {
		endMarker.setVisible(false);
		startMarker.setPosition(ll);
		startMarker.setVisible(true);
		// Any route task still running from an earlier long press is cancelled before the marker
		// moves.
		if (routeTask != null) {
			routeTask.cancel(true);
		}

		if (ApplicationSmartRoute.followMode) {
			previousZoom = -1;
			setFollowMode(false);
		}

		final CameraPosition cameraPos = map.getCameraPosition();

		if (destinationLabels == null) {
			startMarker.setSnippet(String.format(Locale.US, "%.6f , %.6f", ll.latitude, ll.longitude));
			routeTask = new GeocodeTask(ApplicationSmartRoute.appContext, ll.latitude, ll.longitude);
			// The camera animates here, and the tip and route controls appear only when the move
			// finishes. A cancelled move also cancels the task and hides the marker.
			moveCameraTo(ll.latitude, ll.longitude, cameraPos.zoom, 0F, 0F, true, new GoogleMap.CancelableCallback() {

				/** {@inheritDoc} */
				@Override
				public void onFinish() {
					dismissTipPanel(ActivityRouteViewProSupport.this, true);
					showRouteControls(true);
				}

				/** {@inheritDoc} */
				@Override
				public void onCancel() {
					if (routeTask != null) {
						routeTask.cancel(true);
					}

					if (startMarker != null) {
						startMarker.setVisible(false);
					}
				}
			});
		} else {
			Location currentLoc = ApplicationSmartRoute.getLastLocation();
			String distanceString = "";
			if (currentLoc != null) {
				// The result buffer is reused; index 0 receives the distance in meters.
				Location.distanceBetween(currentLoc.getLatitude(), currentLoc.getLongitude(),
						ll.latitude, ll.longitude, distanceResult);
				StringBuilder sb = new StringBuilder("\n");
				sb.append(getString(R.string.distance_from, RouteManager.formatDistance(distanceResult[0])));
				distanceString = sb.toString();
			}

			progressBar.setVisibility(View.GONE);
			startMarker.setTitle(destinationLabels[0]);
			startMarker.setSnippet(destinationLabels[1]);

			// Put the title above the details when there is a title.
			String title = destinationLabels[0];
			String details = destinationLabels[1];
			// With a title only, it becomes the details. With both, the title goes on the line
			// above the details.
			if (title != null && title.length() > 0) {
				if (details == null) {
					details = title;
				} else {
					details = String.format("%s\n%s", title, details);
				}
			}
			addressText.setText(String.format("%s%s", details, distanceString));
			moveCameraTo(ll.latitude, ll.longitude, cameraPos.zoom, 0F, 0F, false, null);
			hideTipPanel(true);
			showRouteControls(true);
		}
	}

	/** {@inheritDoc} Supports clustered POI markers. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		MarkerRegistry registry = clusterIndex;
		String id = marker.getId();
		MapMarker markerData = registry.markersById.get(id);
		List<MapMarker> cluster = null;
		if (markerData != null) {
			List<MapMarker> markersAtPosition = registry.markersByPosition.get(
					MarkerRegistry.coordinateKey(markerData.latitude, markerData.longitude));
			if (markersAtPosition != null) {
				cluster = Collections.unmodifiableList(markersAtPosition);
			}
		}
		// A chooser appears only when more than one marker shares this marker's position key. A
		// lone marker is handled directly.
		if (cluster != null && cluster.size() > 1) {
			// Provide a modal cluster list view that includes all POI markers in the selected POI marker's position.
			final ArrayAdapter<MapMarker> adapter = new ArrayAdapter<MapMarker>(
					this, R.layout.poicluster_item) {

				/** {@inheritDoc} */
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View itemView;
					// Rows are built once and reused through convertView. The cast below relies on
					// every row being the LinearLayout created here.
					if (convertView == null) {
						Context context = getContext();
						itemView = new LinearLayout(context);
						LayoutInflater inflater = (LayoutInflater)context.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						inflater.inflate(R.layout.poicluster_item, (LinearLayout)itemView, true);
					} else {
						itemView = (LinearLayout)convertView;
					}

					// Setup POI marker logo.
					ImageView logoView = (ImageView)itemView.findViewById(R.id.PoiClusterItemLogo);
					MapMarker item = getItem(position);
					logoView.setImageResource(item.iconResId);

					return itemView;
				}
			};
			for (MapMarker item : cluster) {
				adapter.add(item);
			}

			ApplicationSmartRoute.createAlertDialogBuilder(this, true).setAdapter(adapter,
					new DialogInterface.OnClickListener() {

				/** {@inheritDoc} */
				@Override
				public void onClick(DialogInterface dialog, int itemIndex) {
					MapMarker markerData = adapter.getItem(itemIndex);
					handlePoiMarkerClick(markerData.marker);
				}
			}).setTitle(R.string.poi_cluster_select_one).show();
			// Returning true consumes the click, so the map's default info window and camera move
			// do not happen.
			return true;
		}

		handlePoiMarkerClick(marker);
		return true;
	}

	@Override
	public void onPause() {
		// Shut down the tracker connection.
		TrackerConnector helper = trackerConnector;
		if (helper != null) {
			helper.context.unregisterReceiver(helper.receiver);
			helper.connection.close();

			// A null token removes every pending callback and message on the connector's handler.
			helper.handler.removeCallbacksAndMessages(null);
			this.trackerConnector = null;
		}

		if (gpsIndicatorView != null) {
			gpsIndicatorView.setVisibility(View.GONE);
		}
		if (gpsTimer != null) {
			gpsTimer.cancel();
			gpsTimer = null;
		}

		cancelAnimationTimer();

		if (routeTask != null) {
			routeTask.cancel(true);
			routeTask = null;
		}

		// Cleanup map state.
		map.setOnCameraChangeListener(null);
		map.setOnMapClickListener(null);
		map.setOnMapLongClickListener(null);
		map.setTrafficEnabled(false);

		legendView.setVisibility(View.GONE);
		legendView.setGMap(null);

		// Stop location updates.
		LocationManager locationManager = (LocationManager)getSystemService(
				Context.LOCATION_SERVICE);

		if (locationManager != null) {
			ApplicationSmartRoute.removeLocationUpdates(locationManager, this);
		}

		// Save variable state between invocations.
		Integer mode = brightnessMode;
		if (mode != null) {
			GeocoderClient.writePref(this, "BRIGHTNESSMODE", new Variant(mode.intValue()));
		}

		GeocoderClient.writePref(this, "RIGHTPANELMODEEX", new Variant(rightPanelMode));
		GeocoderClient.writePref(this, "LEFTPANELMODEEX", new Variant(leftPanelMode));

		TTSupportMapFragment fragment = (TTSupportMapFragment)getSupportFragmentManager().findFragmentById(
				R.id.RouteViewProSupportMapFragment);
		fragment.listener = fragment.noOpListener;

		// Store most recent zoom level.
		ApplicationSmartRoute.savedZoom = map.getCameraPosition().zoom;

		// Pausing also turns voice off.
		ApplicationSmartRoute.setVoiceEnabled(false);

		Timer timer = alertTimer;
		// alertIdSet is cleared only when an alert timer was running.
		if (timer != null) {
			timer.cancel();
			alertTimer = null;
			alertIdSet.clear();
		}

		if (statusText != null) {
			statusText.setText(null);
		}

		if (weighStationAlert != null) {
			weighStationAlert.setVisibility(View.INVISIBLE);
		}

		ApplicationSmartRoute.showToast(null, 0, 0, Gravity.CENTER);

		// The superclass pause runs last, after all listeners and updates are detached.
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	public void onReadyForSpeech(Bundle params) {
		micButton.setImageResource(R.drawable.ic_button_mic_ready);
	}

	/** {@inheritDoc} */
	@Override
	public void onResults(Bundle results) {

		boolean handled = false;
		micButton.setImageResource(R.drawable.ic_button_mic);
		micButton.setEnabled(true);

		ArrayList<String> commands = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if (commands != null && commands.size() > 0) {
			// Only the first recognition result is used, lowercased with Locale.US and trimmed.
			String command = commands.get(0).toLowerCase(Locale.US).trim();

			// Patterns are tried in this fixed order, and the first one found anywhere in the
			// phrase wins. Reordering them changes which command runs when phrases overlap.
			Matcher m = VoiceCommandPatterns.repeatInstructionsPattern.matcher(command);
			if (m.find(0)) {
				if (bottomPanel2.getVisibility() == View.VISIBLE) {
					instructionText2.performClick();
				}
				handled = true;
			} else {
				m = VoiceCommandPatterns.zoomInPattern.matcher(command);
				if (m.find(0)) {
					zoomIn();
					handled = true;
				} else {
					m = VoiceCommandPatterns.zoomOutPattern.matcher(command);
					if (m.find(0)) {
						zoomOut();
						handled = true;
					} else {
						m = VoiceCommandPatterns.trafficOnPattern.matcher(command);
						if (m.find(0)) {
							if (!map.isTrafficEnabled()) {
								GeocoderClient.writePref(this, "SHOWTRAFFIC", new Variant(true));
								map.setTrafficEnabled(true);
								drawRoute();
							}
							handled = true;
						} else {
							m = VoiceCommandPatterns.trafficOffPattern.matcher(command);
							if (m.find(0)) {
								if (map.isTrafficEnabled()) {
									GeocoderClient.writePref(this, "SHOWTRAFFIC", new Variant(false));
									map.setTrafficEnabled(false);
									drawRoute();
								}
								handled = true;
							} else {
								m = VoiceCommandPatterns.satelliteOnPattern.matcher(command);
								if (m.find(0)) {
									// Turning satellite on only switches from the normal map type
									// to hybrid. Turning it off resets any other type back to
									// normal.
									if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
										GeocoderClient.writePref(this, "SHOWSATELLITE", new Variant(true));
										map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
									}
									handled = true;
								} else {
									m = VoiceCommandPatterns.satelliteOffPattern.matcher(command);
									if (m.find(0)) {
										if (map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
											GeocoderClient.writePref(this, "SHOWSATELLITE", new Variant(false));
											map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
										}
										handled = true;
									} else {
										m = VoiceCommandPatterns.stateOdometerPattern.matcher(command);
										if (m.find(0)) {
											// Panel modes 9, 2, 4, 6, 8 and 7 are state odometer, time to
											// destination, ETA, speed, odometer and heading. They
											// change only while the bottom panel is visible, and
											// each change refetches with the last location.
											if (bottomPanel2.getVisibility() == View.VISIBLE
													&& rightPanelMode != 9) {
												rightPanelMode = 9;
												updateInfoPanel(ApplicationSmartRoute.getLastLocation(), false);
											}
											handled = true;
										} else {
											m = VoiceCommandPatterns.timeToDestinationPattern.matcher(command);
											if (m.find(0)) {
												if (bottomPanel2.getVisibility() == View.VISIBLE
														&& rightPanelMode != 2) {
													rightPanelMode = 2;
													updateInfoPanel(ApplicationSmartRoute.getLastLocation(), false);
												}
												handled = true;
											} else {
												m = VoiceCommandPatterns.etaPattern.matcher(command);
												if (m.find(0)) {
													if (bottomPanel2.getVisibility() == View.VISIBLE
															&& rightPanelMode != 4) {
														rightPanelMode = 4;
														updateInfoPanel(ApplicationSmartRoute.getLastLocation(), false);
													}
													handled = true;
												} else {
													m = VoiceCommandPatterns.speedPattern.matcher(command);
													if (m.find(0)) {
														if (bottomPanel2.getVisibility() == View.VISIBLE
																&& rightPanelMode != 6) {
															rightPanelMode = 6;
															updateInfoPanel(ApplicationSmartRoute.getLastLocation(), false);
														}
														handled = true;
													} else {
														m = VoiceCommandPatterns.odometerPattern.matcher(command);
														if (m.find(0)) {
															if (bottomPanel2.getVisibility() == View.VISIBLE
																	&& rightPanelMode != 8) {
																rightPanelMode = 8;
																updateInfoPanel(ApplicationSmartRoute.getLastLocation(), false);
															}
															handled = true;
														} else {
                                                            m = VoiceCommandPatterns.headingPattern.matcher(
                                                                    command);
															if (m.find(0)) {
																if (bottomPanel2.getVisibility() == View.VISIBLE
																		&& rightPanelMode != 7) {
																	rightPanelMode = 7;
																	updateInfoPanel(ApplicationSmartRoute.getLastLocation(), false);
																}
																handled = true;
															} else {
																m = VoiceCommandPatterns.directionsPattern.matcher(command);
																if (m.find(0)) {
																	View routeSummaryItem = findViewById(R.id.MenuRouteDetails);
																	routeSummaryItem.performClick();
																	handled = true;
																} else {
																	m = VoiceCommandPatterns.reroutePattern.matcher(command);
																	if (m.find(0)) {
																		if (bottomPanel2.getVisibility() == View.VISIBLE) {
																			if (rerouteFrame.getVisibility() == View.VISIBLE) {
																				rerouteFrame.performClick();
																			}
																		}
																		handled = true;
																	} else {
																		m = VoiceCommandPatterns.clearRoutePattern.matcher(command);
																		if (m.find(0)) {
																			clearRoute();
																			handled = true;
																		} else {
																			m = VoiceCommandPatterns.endNavigationPattern.matcher(command);
																			if (m.find(0)) {
																				RouteManager routeManager2 = RouteManager.getInstance();
																				// The route info is cleared before finishing, so it
																				// is not kept after navigation ends.
																				routeManager2.setRouteInfo(null);
																				finish();
																				handled = true;
																			} else {
																				m = VoiceCommandPatterns.legendOnPattern.matcher(command);
																				if (m.find(0)) {
																					if (!showScale) {
																						showScale = true;
																						GeocoderClient.writePref(this, "SHOWSCALE", new Variant(true));
																						if (overlayFrame.getVisibility() == View.VISIBLE) {
																							legendView.setVisibility(View.VISIBLE);
																						}
																					}
																					handled = true;
																				} else {
																					m = VoiceCommandPatterns.legendOffPattern.matcher(command);
																					if (m.find(0)) {
																						if (showScale) {
																							showScale = false;
																							GeocoderClient.writePref(this, "SHOWSCALE", new Variant(false));
																							legendView.setVisibility(View.GONE);
																						}
																						handled = true;
																					} else {
																						m = VoiceCommandPatterns.autoZoomOnPattern.matcher(command);
																						if (m.find(0)) {
																							if (!autoZoom) {
																								autoZoom = true;
																								GeocoderClient.writePref(this, "AUTOZOOM", new Variant(true));
																							}
																							handled = true;
																						} else {
																							m = VoiceCommandPatterns.autoZoomOffPattern.matcher(command);
																							if (m.find(0)) {
																								if (autoZoom) {
																									autoZoom = false;
																									GeocoderClient.writePref(this, "AUTOZOOM", new Variant(false));
																								}
																								handled = true;
																							} else {
																								m = VoiceCommandPatterns.volumeUpPattern.matcher(command);
																								if (m.find(0)) {
																									AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
																									audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
																											AudioManager.ADJUST_RAISE,
																											AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
																									handled = true;
																								} else {
																									m = VoiceCommandPatterns.volumeDownPattern.matcher(command);
																									if (m.find(0)) {
																										AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
																										audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
																										AudioManager.ADJUST_LOWER,
																											AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
																										handled = true;
																									} else {
																										m = VoiceCommandPatterns.volumeMaxPattern.matcher(command);
																										if (m.find(0)) {
																											AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
																											int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
																											audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume,
																												AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
																											handled = true;
																										} else {
																											m = VoiceCommandPatterns.volumeOffPattern.matcher(command);
																											if (m.find(0)) {
																												AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
																												audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
																														AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
																												handled = true;
																											} else {
																												m = VoiceCommandPatterns.autoBrightnessPattern.matcher(command);
																												if (m.find(0)) {
																													// The null check has to come first; comparing a null
																													// Integer with 3 would unbox it and throw.
																													if (brightnessMode == null ||
																														brightnessMode != 3) {
														                                                                brightnessMode = 3;
														                                                                applyBrightnessMode(brightnessMode);
																													}
																													handled = true;
																												} else {
																													m = VoiceCommandPatterns.maxBrightnessPattern.matcher(command);
																													if (m.find(0)) {
																														if (brightnessMode == null ||
																															brightnessMode != 2) {
															                                                                brightnessMode = 2;
															                                                                applyBrightnessMode(brightnessMode);
																														}
																														handled = true;
																													} else {
																														m = VoiceCommandPatterns.minBrightnessPattern.matcher(command);
																														if (m.find(0)) {
																															if (brightnessMode == null ||
																																brightnessMode != 0) {
                                                                                                                                brightnessMode = 0;
                                                                                                                                applyBrightnessMode(brightnessMode);
																															}
																															handled = true;
																														} else {
																															m = VoiceCommandPatterns.newRoutePattern.matcher(command);
																															if (m.find(0)) {
																																View navStartItem = findViewById(R.id.MenuNewRoute);
																																navStartItem.performClick();
																																handled = true;
																															} else {
																																m = VoiceCommandPatterns.voiceOnPattern.matcher(command);
																																if (m.find(0)) {
																																	GeocoderClient.writePref(this, "VOICE", new Variant(true));
																																	ApplicationSmartRoute.setVoiceEnabled(true);
																																	handled = true;
																																} else {
																																	m = VoiceCommandPatterns.voiceOffPattern.matcher(command);
																																	if (m.find(0)) {
																																		ApplicationSmartRoute.setVoiceEnabled(false);
																																		GeocoderClient.writePref(this, "VOICE", new Variant(false));
																																		handled = true;
																																	}
																																}
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// A toast is shown only when there was a result. The recenter below is scheduled in
			// every case.
			if (handled) {
				ApplicationSmartRoute.showToastText(this, getString(R.string.voice_commands_recognized, command),
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
			} else {
				ApplicationSmartRoute.showToastText(this, getString(R.string.voice_commands_unrecognized, command),
						Toast.LENGTH_SHORT, Gravity.BOTTOM);
			}
		}

		scheduleRecenter(3500);
	}

    /**
     * Rebuilds map state on every resume: settings, markers from the databases, preferences,
     * location updates and optional tracking. It then handles any pending action and a route deep
     * link.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Nothing below can run without the map and views, so the activity backs out instead.
        if (!ensureMap()) {
            onBackPressed(); 
            return;
        }
        
        isHdRez = getResources().getBoolean(R.bool.isHDRez);
        
        lastSpeedWarningTime = 0L;
        
        legendView.setGMap(map);
        UiSettings settings = map.getUiSettings();
        settings.setCompassEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomControlsEnabled(false);

        // Every marker layer is emptied on each resume and refilled from the databases below.
        if (groupsByType != null) {
            int size = groupsByType.size();
            for (int i=0; i<size; i++)
                groupsByType.valueAt(i).clear();
        }
        
       	// One recognizer is created and reused across resumes. If recognition stops being
       	// available, the existing recognizer is cancelled and released.
       	if (SpeechRecognizer.isRecognitionAvailable(this)) {
       		micButton.setEnabled(true);
       		if (speechRecognizer == null) {
       			speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
       			speechRecognizer.setRecognitionListener(this);
       		}
       	}
       	else if (speechRecognizer != null) {
       		speechRecognizer.cancel();
       		speechRecognizer.destroy();
       		speechRecognizer = null;
       	}

        hideActionIcons();

        Cursor cursor = null;
        favoritesLayer.clear();
        try {
        	cursor =  routeEditor.searchFavorites(null);
        	while (cursor.moveToNext()) {
        		// Rows with a null icon column are skipped rather than given a default icon.
        		if (cursor.isNull(5)) continue;
        		MapMarker marker = new MapMarker(
       				map,
       				cursor.getString(1),
       				cursor.getLong(3) / 1e6,
       				cursor.getLong(4) / 1e6,
       				cursor.getInt(5)
       			);
        		marker.setDetails(cursor.getString(2), "", "", "", "");
        		marker.sortKey = cursor.getLong(0);
        		favoritesLayer.addMarker(marker.sortKey, marker);
        	}
        } finally {
        	if (cursor != null) cursor.close();
        }

        closuresLayer.clear();
        cursor = null;
        try {
            String until = getString(R.string.closures_until);
            String indefinitely = getString(R.string.closures_indefinitely);
            cursor = closuresQuery.getClosures(false);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(1);
                MapMarker marker = new MapMarker(
                    map,
                    cursor.getString(2),
                    cursor.getLong(3) / 1e6,
                    cursor.getLong(4) / 1e6,
                    R.drawable.poi_0000_0101
                );
                String description = cursor.getString(5);
                String end = ApplicationSmartRoute.formatDate(cursor.getString(8));
                // If the end is null, only the description is shown. An empty end is shown as
                // "(indefinitely)". Otherwise the end appears as "(until <end>)", on its own line.
                marker.setDetails(end != null
                        ? end.length() > 0 ? String.format("%s\n(%s %s)", description, until, end)
                        : String.format("%s\n(%s)", description, indefinitely) : description,
                        cursor.getString(6), cursor.getString(7), "", "");
                marker.sortKey = id;
                closuresLayer.addMarker(id, marker);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        cursor = null;
        try {
            // Reset first, so a null or empty cursor leaves hasRoute false and the selection
            // markers are cleared.
            hasRoute = false;
        	cursor = poiStore.queryCategory(9710);
        	if (cursor != null && cursor.moveToFirst()) hasRoute = cursor.getInt(2)!=-1;
        } finally {
            if (cursor != null) cursor.close();
        }
        if (!hasRoute) alertIdSet.clear();
        
        ApplicationSmartRoute.setVoiceEnabled(true);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ((TTSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.RouteViewProSupportMapFragment)).listener = this;

        if (!ApplicationSmartRoute.isNetworkConnected()) 
            ApplicationSmartRoute.showToast(this, R.string.generic_networkoffline, Toast.LENGTH_LONG, Gravity.CENTER);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float height = displayMetrics.heightPixels;
        float width = displayMetrics.widthPixels;
        // True for portrait or square displays.
        isPortrait = height >= width;

        Variant val = new Variant();
        if (!GeocoderClient.readPref(this, "FIRSTSPEECHRECOGNITION", val)) val.setBool(true);
        showVoiceTips = val.getBool();
        if (GeocoderClient.readPref(this, "BRIGHTNESSMODE", val)) brightnessMode = val.getInt();
        applyBrightnessMode(brightnessMode);

        if (!GeocoderClient.readPref(this, "LEFTPANELMODEEX", val)) val.setInt(0);
        leftPanelMode = val.getInt();
        if (!GeocoderClient.readPref(this, "RIGHTPANELMODEEX", val)) val.setInt(2);
        rightPanelMode = val.getInt();

        LocationManager locationManager2 = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        if (locationManager2 != null) {
            // Quick lock is on by default: network fixes every 5 s or 10 m. Any failure is only
            // logged, so the rest of the resume still runs.
            if (!GeocoderClient.readPref(this, "GPSQUICKLOCK", val)) val.setBool(true);
            if (val.getBool()) 
                try {
                    ApplicationSmartRoute.requestLocationUpdates(locationManager2, LocationManager.NETWORK_PROVIDER, 5000L, 10.0f, this);
                    ApplicationSmartRoute.updateLocation(ApplicationSmartRoute.getLastKnownLocation(locationManager2, LocationManager.NETWORK_PROVIDER));
                } catch (Exception e) { e.printStackTrace(); }

            if (locationManager2.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                findViewById(R.id.GPSEnabled).setVisibility(View.VISIBLE);
                findViewById(R.id.GPSDisabled).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.GPSEnabled).setVisibility(View.GONE);
                findViewById(R.id.GPSDisabled).setVisibility(View.VISIBLE);
                // The GPS-off indicator opens the system location settings. Devices without that
                // screen get a toast instead.
                findViewById(R.id.GPSDisabled).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                            ApplicationSmartRoute.showToast(ActivityRouteViewProSupport.this, R.string.generic_nolocationsettings, Toast.LENGTH_SHORT, Gravity.CENTER);
                        }
                    }
                });
            }
        }

        map.setOnCameraChangeListener(this);
        map.setOnMapClickListener(this);
        map.setOnMapLongClickListener(this);
        map.setOnMarkerClickListener(this);

        // Buildings default to on when no preference is stored. Traffic and satellite default to
        // off.
        if (GeocoderClient.readPref(this, "SHOWBUILDINGS", val)) map.setBuildingsEnabled(val.getBool());
        else map.setBuildingsEnabled(true);
        map.setIndoorEnabled(false);
        if (!GeocoderClient.readPref(this, "SHOWTRAFFIC", val)) val.setBool(false);
        map.setTrafficEnabled(val.getBool());
        if (!GeocoderClient.readPref(this, "SHOWSATELLITE", val)) val.setBool(false);

        if (val.getBool()) map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        else map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // The previous autozoom values are kept so the toasts below fire only when a setting
        // changed while the activity was away.
        boolean wasAutoZoom = autoZoom, autoZoomInMore = autoZoomHigher;
        if (!GeocoderClient.readPref(this, "AUTOZOOM", val)) val.setBool(true);
        autoZoom = val.getBool();
        if (!GeocoderClient.readPref(this, "AUTOZOOMHIGHER", val)) val.setBool(false);
        autoZoomHigher = val.getBool();

        // If autozoom was just switched on and "in more" also changed, only the "in more" toast
        // shows. When autozoom is off, changes to "in more" are not announced.
        if (autoZoom != wasAutoZoom) {
            if (autoZoom) {
                if (autoZoomHigher != autoZoomInMore)
                     ApplicationSmartRoute.showToastText(ApplicationSmartRoute.appContext, !autoZoomHigher ? "Autozoom In More disabled" : "Autozoom In More enabled", Toast.LENGTH_LONG, Gravity.CENTER);
                else ApplicationSmartRoute.showToastText(ApplicationSmartRoute.appContext, "Autozoom on", Toast.LENGTH_LONG, Gravity.CENTER);
            } else
                ApplicationSmartRoute.showToastText(ApplicationSmartRoute.appContext, "Autozoom off", Toast.LENGTH_LONG, Gravity.CENTER);
        } else if (autoZoom && autoZoomHigher != autoZoomInMore)
            ApplicationSmartRoute.showToastText(ApplicationSmartRoute.appContext, !autoZoomHigher ? "Autozoom In More disabled" : "Autozoom In More enabled", Toast.LENGTH_LONG, Gravity.CENTER);

        if (!GeocoderClient.readPref(this, "HEADUP", val)) val.setBool(true);
        arrowMode = val.getBool();
        if (!GeocoderClient.readPref(this, "HEADUPTILT", val)) val.setBool(true);
        autoFollow = val.getBool();
        if (arrowMode) arrowImage.setImageResource(Vehicle.getAvatarResource(this));
        else arrowImage.setImageResource(R.drawable.tt_button_navigate);

        if (!GeocoderClient.readPref(this, "SHOWSCALE", val)) val.setBool(true);
        showScale = val.getBool();

        if (!GeocoderClient.readPref(this, "DISABLESCROLLINGINSTR", val)) val.setBool(true);
        TextView instructionView = instructionText2;
        if (val.getBool()) {
            instructionView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            instructionView.setSingleLine(true);
            instructionView.setHorizontallyScrolling(true);
            instructionView.setMarqueeRepeatLimit(-1);
        }
        else {
            instructionView.setEllipsize(null);
            instructionView.setSingleLine(false);
            instructionView.setHorizontallyScrolling(false);
            instructionView.setGravity(Gravity.CENTER);
        }
        
        if (GeocoderClient.readPref(this, "TRACKING", val) && val.getBool()) {
            Context context = ApplicationSmartRoute.appContext;
            String deviceId = ApplicationSmartRoute.deviceIdHashDecimal;
            // NMEA-style sentence: the checksum is the XOR of all characters after '$'
            StringBuilder builder = new StringBuilder("$PGID,");
            // The sentence body is fixed before the checksum loop runs, so "*xx" is never part of
            // the XOR. For a device id "A", the bytes of "PGID,A" XOR to 0x77, giving
            // "$PGID,A*77\r\n".
            Formatter formatter = new Formatter(builder, Locale.ENGLISH);
            builder.append(deviceId);
            byte checksum = 0;
            for (byte b : builder.substring(1).getBytes())
                checksum ^= b;
            formatter.format("*%02x\r\n", Integer.valueOf(checksum));
            formatter.close();
        	TrackerConnector tracker = new TrackerConnector(context, "telemetry.example", 5005, builder.toString());
            trackerConnector = tracker;
            tracker.handler = new Handler();
            TrackerConnection connection = new TrackerConnection(tracker);
            tracker.connection = connection;
            new ConnectTask(connection, tracker.host, tracker.port).execute(new Void[0]);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            tracker.context.registerReceiver(tracker.receiver, filter);
        }
        if (!GeocoderClient.readPref(this, "TRACKINGINTERVAL", val)) val.setInt(60);
        // This holds an interval, not a time: the default 60 s becomes 60,000,000,000 ns.
        trackingIntervalNanos = TimeUnit.SECONDS.toNanos(val.getInt());

        if (pendingAction == 61441)
            startRouteController(null);

        bottomPanel3.setVisibility(View.VISIBLE);
        // Runs once, after bottomPanel3 is laid out, so its measured height can be used as the
        // map's bottom padding. The listener removes itself; before API 16 only the older method
        // name exists.
        bottomPanel3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // In raw GPS mode the bottom panel is hidden and the map gets no padding.
                if (ApplicationSmartRoute.isRawGps()) {
                	bottomPanel3.setVisibility(View.GONE);
                	if (map != null) map.setPadding(0, 0, 0, 0);
                    ApplicationSmartRoute.showToastText(ApplicationSmartRoute.appContext, "RAWGPS on", Toast.LENGTH_SHORT, Gravity.CENTER);
                }
                else if (map != null) map.setPadding(0, 0, 0, bottomPanel3.getHeight());

                if (Build.VERSION.SDK_INT < 16)
                	bottomPanel3.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else bottomPanel3.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        
        // In follow mode the bearing is reset to -1 so the next marker update recomputes it, and
        // tracking gets the visible bounds. Otherwise tracking gets only the fix, with null
        // bounds.
        Location loc = ApplicationSmartRoute.getLastLocation();
        if (loc != null) {
            if (markerSizeMeasured) {
                previousZoom = -1;
            	Projection projection = map.getProjection();
                updateLocationMarkers(loc, projection);
                reloadMapMarkers(currentZoom(), projection);
                if (routeController != null) routeController.onLocationUpdate(loc, projection.getVisibleRegion().latLngBounds);
            }
            else if (routeController != null) routeController.onLocationUpdate(loc, null);
        }

        boolean useMetric = ApplicationSmartRoute.isUseMetric();
        if (useMetric) {
	        String country = Locale.getDefault().getCountry();
	        if (country.equals("CA") || country.equals("AU"))
	        	;
        }

        Variant vehiclePref = new Variant();
        if (GeocoderClient.readPref(this, "VEHICLEHEIGHTININCHES", vehiclePref)) vehiclePref.getInt();
        if (GeocoderClient.readPref(this, "VEHICLELENGTHININCHES", vehiclePref)) vehiclePref.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEWIDTHININCHES", vehiclePref)) vehiclePref.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEWEIGHT", vehiclePref)) vehiclePref.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEHEIGHTINCM", vehiclePref)) vehiclePref.getInt();
        if (GeocoderClient.readPref(this, "VEHICLELENGTHINCM", vehiclePref)) vehiclePref.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEWIDTHINCM", vehiclePref)) vehiclePref.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEWEIGHTINKG", vehiclePref)) vehiclePref.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEHAZMAT", vehiclePref)) vehiclePref.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEAXLE", vehiclePref)) vehiclePref.getInt();
        if (GeocoderClient.readPref(this, "VEHICLETRAILER", vehiclePref)) vehiclePref.getInt();
        if (GeocoderClient.readPref(this, "VEHICLE5THWHEEL", vehiclePref)) vehiclePref.getBool();
        int maxSpeedMph = 0;
        if (GeocoderClient.readPref(this, "VEHICLEMAXSPEEDINMPH", vehiclePref)) maxSpeedMph = vehiclePref.getInt();
        int maxSpeedKmh = 0;
        if (GeocoderClient.readPref(this, "VEHICLEMAXSPEEDINKMH", vehiclePref)) maxSpeedKmh = vehiclePref.getInt();
        // The sign carries the unit: 65 mph is stored as 65, and 100 km/h is stored as -100.
        speedLimit = useMetric ? maxSpeedKmh : maxSpeedMph;
        if (useMetric) speedLimit *= -1;

        if (pendingAction == 61444) {
            if (pendingInfo != null) {
                RouteManager.getInstance().setRouteInfo(pendingInfo);
                pendingInfo = null;
                routeController.restartRoute();
            }
        }
        else if (routeController != null) routeController.updateRoutingListener();

        if (pendingAction == 61443 && routeController != null) {
            RouteManager routeManager = RouteManager.getInstance();
            if (routeManager.hasSteps()) {
            	TruckRoute routeInfo = routeManager.routeInfo;
                boolean routeLess = false;
                if (GeocoderClient.readPref(this, "SIMPLIFIEDINSTR", val)) routeLess = val.getBool();
                // The route is rebuilt only when the simplified-instructions preference differs
                // from the one the route was built with. Vias and avoids are copied over so only
                // that flag changes.
                boolean recalculate = routeLess != routeInfo.routeLess;
                if (recalculate) {
                    Address2 destination = routeInfo.destination;
                    int type = routeInfo.type;
                    int config = routeInfo.config;
                    Vehicle vehicle = routeInfo.getVehicle();
                    TruckRoute rebuiltRoute = new TruckRoute(destination, type, config, routeLess, vehicle);

                    // add vias back to route
                    int count = routeInfo.getViaCount();
                    for (int i=0; i<count; i++)
                        rebuiltRoute.addVia(routeInfo.getVia(i), null);
                    // add avoids back to route
                    count = routeInfo.getAvoidCount();
                    for (int i=0; i<count; i++)
                        rebuiltRoute.addAvoid(routeInfo.getAvoid(i));
                    // The current route is set to null before the new one is installed, as the
                    // deep-link path also does.
                    routeManager.setRouteInfo(null);
                    routeManager.setRouteInfo(rebuiltRoute);

                    startRouteController(null);
                }
                else drawRoute();
            }
        }

        if (pendingAction == 61442) {
            ApplicationSmartRoute.followMode = false;
            setFollowMode(false);

            // A pending long-press point is replayed once and then cleared.
            if (pendingLatLng != null) {
                onMapLongClick(pendingLatLng);
                pendingLatLng = null;
            }

            destinationLabels = null; 
        }
        else if (ApplicationSmartRoute.followMode) {
            // The camera is tilted to 60 only when the fix has a bearing; otherwise it stays flat.
            if (loc != null) moveCameraTo(loc.getLatitude(), loc.getLongitude(), currentZoom(), loc.hasBearing() ? 60 : 0, loc.getBearing(), false, null);

            setFollowMode(true);
        }
        else {
            setFollowMode(false);
        }

        if (!GeocoderClient.showHelp(this, 14) && !GeocoderClient.showHelp(this, 16))
        	GeocoderClient.showHelp(this, 17);

        // Cleared here, before link parsing, because the deep-link branch below can return early.
        // Each pending action must run on one resume only.
        pendingAction = 0;
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            // Dropping the data makes a later resume of the same intent skip the link instead of
            // building the route again.
            intent.setData(null);
            uri.toString();
            List<String> path = uri.getPathSegments();

            // Only links on the expected host are handled, with either an http scheme and "via" as
            // the first segment, or a ttrp scheme and "route". The second segment must be "car"
            // (type 1) or "truck" (type 8).
            if (path.size() >= 2) {
                String scheme = uri.getScheme();
                String host = uri.getHost();
                boolean isOldLink = "http".equals(scheme) && "via".equals(path.get(0)),
                        isNewLink = "ttrp".equals(scheme) && "route".equals(path.get(0));

                if ("links.example".equals(host) && (isOldLink || isNewLink)) {
                    int type;

                    switch (path.get(1)) {
                    case "car":
                        type = 1;
                        break;
                    case "truck":
                        type = 8;
                        break;
                    default:
                        return;
                    }

                    int config = 0;
                    // Only the first value of each query parameter counts. minimizeTolls=1 sets
                    // config 1, and verbose=1 turns off simplified instructions, which are on by
                    // default.
                    List<String> minimizeTollsValues = uri.getQueryParameters("minimizeTolls");
                    if (minimizeTollsValues.size() != 0 && "1".equals(minimizeTollsValues.get(0)))
                        config = 1;

                    boolean routeLess = true;
                    List<String> verboseValues = uri.getQueryParameters("verbose");
                    if (verboseValues.size() != 0 && "1".equals(verboseValues.get(0)))
                        routeLess = false;

                    Vehicle linkVehicle = null;
                    // Vehicle settings from the link apply only to trucks.
                    if (type != 1) {
                        List<String> vehConfigValues = uri.getQueryParameters("vehConfig");

                        if (vehConfigValues.size() != 0) {
                            String value = vehConfigValues.get(0);
                            // Accepted form is an optional unit prefix ("us" or "m"; absent means
                            // US), then height, length, width, weight, hazmat (one digit), axles
                            // (2 to 33), trailers (0 to 3) and fifth wheel (0 or 1). Example:
                            // "m,400,1800,250,36000,0,5,1,1".
                            Pattern pattern = Pattern.compile("^(?:(us|m),)?(\\d+),(\\d+),(\\d+),(\\d+),(\\d),((?:3[0-3])|(?:[1-2]\\d)|[2-9]),([0-3]),(0|1)$");
                            Matcher matcher = pattern.matcher(value);

                            if (matcher.matches()) {
                                boolean isMetric;
                                String unitPrefix = matcher.group(1);

                                if (unitPrefix == null || "us".equals(unitPrefix))
                                     isMetric = false;
                                else isMetric = true;

                                linkVehicle = new Vehicle(this, true, isMetric);
                                linkVehicle.setHeight(Integer.parseInt(matcher.group(2)));
                                linkVehicle.setLength(Integer.parseInt(matcher.group(3)));
                                linkVehicle.setWidth(Integer.parseInt(matcher.group(4)));
                                linkVehicle.setWeight(Integer.parseInt(matcher.group(5)));
                                // The pattern already limits these groups to 0-9, 2-33 and 0-3.
                                // The clamps keep the same bounds.
                                linkVehicle.hazMat = Math.min(Math.max(0, Integer.parseInt(matcher.group(6))), 9);
                                linkVehicle.axles = Math.min(Math.max(2, Integer.parseInt(matcher.group(7))), 33);
                                linkVehicle.trailers = Math.min(Math.max(0, Integer.parseInt(matcher.group(8))), 3);
                                linkVehicle.hasFifthWheel = "1".equals(matcher.group(9));
                            }

                            // A vehConfig that is present but does not match aborts the whole
                            // link. A link with no vehConfig falls through and uses a default
                            // vehicle later.
                            if (linkVehicle == null)
                                return;
                        }
                    }

                    List<String> strings = uri.getQueryParameters("daddr");
                    if (strings.size() == 0)
                        return;

                    // A destination is required. Preferences are written only after the type,
                    // vehicle and destination have all been accepted, so a rejected link changes
                    // nothing.
                    Address2 destination = parseCoordinates(strings.get(0));
                    if (destination == null)
                        return;

                    // routing values
                    GeocoderClient.writePref(this, "ROUTETYPE", new Variant(type));
                    GeocoderClient.writePref(this, "ROUTECONFIG", new Variant(config));
                    GeocoderClient.writePref(this, "SIMPLIFIEDINSTR", new Variant(routeLess));

                    Vehicle vehicle = linkVehicle;
                    if (vehicle == null) {
                        boolean isMetric = ApplicationSmartRoute.isUseMetric();
                        vehicle = new Vehicle(this, true, isMetric);
                    }
                    else {
                        // A vehicle taken from the link replaces the saved one.
                        vehicle.save(this);
                        boolean isMetric = ApplicationSmartRoute.isUseMetric();

                        if (isMetric != vehicle.isMetric) {
                            ApplicationSmartRoute.setUseMetric(vehicle.isMetric);
                            // The unit setting now follows the link's vehicle, so the speed limit
                            // is recomputed with the same sign rule: negative means km/h.
                            speedLimit = vehicle.getMaxSpeed();
                            if (vehicle.isMetric) speedLimit *= -1;
                        }
                    }

                    TruckRoute routeInfo = new TruckRoute(destination, type, config, routeLess, vehicle);
                    strings = uri.getQueryParameters("vaddr");
                    Address2 value;
                    // Via entries that fail to parse are skipped. Each accepted one is also stored
                    // as a recent place, in link order.
                    for (String string : strings) {
                        value = parseCoordinates(string);

                        if (value != null) {
                            routeEditor.addRecent(value.label, value.address, value.latitudeE6, value.longitudeE6);
                            routeInfo.addVia(value, null);
                        }
                    }

                    routeEditor.addRecent(destination.label, destination.address, destination.latitudeE6, destination.longitudeE6);
                    RouteManager routeManager = RouteManager.getInstance();
                    routeManager.setRouteInfo(null);
                    routeManager.setRouteInfo(routeInfo);
                    startRouteController(ApplicationSmartRoute.getLastLocation());

                    // Once a route is in place, the secondary panels and the alert frame are
                    // hidden.
                    if (routeController != null) {
                        if (bottomPanel2.getVisibility() == View.VISIBLE)
                            playAnimation(bottomPanel2, fadeAnimation);
                        rerouteFrame.setVisibility(View.GONE);
                        delViaFrame.setVisibility(View.GONE);
                        delViaFrame.clearAnimation();
                    }
                }
            }
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		// Paired with unbindService in onStop.
		this.bindService(new Intent(this, SmartRouteService.class), this.serviceConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		// Detach the listener and delete the provider rows before unbinding, so the service no
		// longer calls back into a stopped activity.
		if (this.routeService != null) {
			this.routeService.setRouteListener(null);
			ContentProviderClient providerClient = this.routeService.addon2Provider;
			if (providerClient != null) {
				try {
					providerClient.delete(this.routeService.wearUri, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		this.unbindService(this.serviceConnection);
		super.onStop();
	}

	public static void zoomIn(ActivityRouteViewProSupport support) {
		support.zoomIn();
	}

	public static void applyFollowMode(ActivityRouteViewProSupport support, boolean enabled) {
		support.setFollowMode(enabled);
	}

	public static boolean dismissInfoPanel(ActivityRouteViewProSupport support, boolean animate) {
		return support.hideInfoPanel(animate);
	}

	/**
	 * Only one recenter is ever pending, because a new call cancels the previous timer first.
	 */
	public final void scheduleRecenter(long delay) {
		cancelRecenter();
		this.recenterTimer = new Timer();
		this.recenterTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer tasks run on a background thread. The map may only be touched on the main
				// thread, so the work is posted to uiHandler.
				ActivityRouteViewProSupport.this.uiHandler.post(new Runnable() {
					@Override
					public void run() {
						ActivityRouteViewProSupport.hideActionIcons(ActivityRouteViewProSupport.this);
					}
				});
			}
		}, delay);
	}

	public static void dismissTipPanel(ActivityRouteViewProSupport support, boolean animate) {
		support.hideTipPanel(animate);
	}

	public final void addViaPoint(double lat, double lon, String label, String location) {
		Address2 dest = new Address2(lat, lon, location, label);
		RouteManager routeManager = RouteManager.getInstance();
		TruckRoute routeInfo = routeManager.routeInfo;
		boolean addVia = true;
		// Duplicates are detected by hashCode, and only against the destination and the last via,
		// not against earlier vias. The 10-via limit is checked only when at least one via exists
		// and the last via differs.
		if (routeInfo.destination.hashCode() == dest.hashCode()) {
			addVia = false;
			ApplicationSmartRoute.showToastText(this, getString(R.string.routeview_viaisdest, dest.getDisplayLabel()), Toast.LENGTH_LONG, Gravity.CENTER);
		} else if (routeInfo.getViaCount() > 0) {
			Address2 address = routeInfo.getVia(routeInfo.getViaCount() - 1);
			if (address != null && address.hashCode() == dest.hashCode()) {
				addVia = false;
				ApplicationSmartRoute.showToastText(this, getString(R.string.routeview_duplicatevia, dest.getDisplayLabel()), Toast.LENGTH_LONG, Gravity.CENTER);
			} else if (routeInfo.getViaCount() >= 10) {
				addVia = false;
				ApplicationSmartRoute.showToastText(this, getString(R.string.routeview_vialimit), Toast.LENGTH_LONG, Gravity.CENTER);
			}
		}
		if (addVia) {
			this.routeEditor.addRecent(dest.label, dest.address, dest.latitudeE6, dest.longitudeE6);
			routeInfo.addVia(dest, null);
			// Clearing first means the second call never receives the object that is already
			// current, even though routeInfo is the same instance.
			routeManager.setRouteInfo(null);
			routeManager.setRouteInfo(routeInfo);
			startRouteController(ApplicationSmartRoute.getLastLocation());
			if (this.routeController != null) {
				if (this.bottomPanel2.getVisibility() == View.VISIBLE) {
					playAnimation(this.bottomPanel2, this.fadeAnimation);
				}
				this.rerouteFrame.setVisibility(View.GONE);
				this.delViaFrame.setVisibility(View.GONE);
				this.delViaFrame.clearAnimation();
			}
		}
	}

	@Override
	public void onStateChanged(int state) {
		switch (state) {
			case TOUCH_STATE_RESET:
				// The first touch leaves follow mode once. followMode is cleared so later
				// touches skip this.
				hideInfoPanel(true);
				this.previousZoom = -1;
				if (this.autoCenter2) {
					this.cameraMoved = true;
				}
				if (ApplicationSmartRoute.followMode) {
					ApplicationSmartRoute.followMode = false;
					setFollowMode(false);
				}
				break;
			case TOUCH_STATE_FINISH:
				this.cameraMoved = false;
				break;
			// A drag on a rotated or tilted map flattens the tilt to 0. Bearing is kept, unless
			// cameraMoved was set by a reset while autoCenter2 was on; then the bearing returns to
			// 0 (north).
			case TOUCH_STATE_MOVE:
				final CameraPosition camera = this.map.getCameraPosition();
				if (!(camera.bearing == 0f && camera.tilt == 0f)) {
					float lastBearing = this.cameraMoved ? 0f : camera.bearing;
					this.cameraMoved = false;
					final LatLng location = camera.target;
					moveCameraTo(location.latitude, location.longitude, camera.zoom, 0f, lastBearing, true, null);
				} else {
					this.cameraMoved = false;
				}
				// Each drag restarts the 3.5 s timer, so the tip panel stays up while the user
				// keeps moving.
				showTipPanel(3500);
				break;
		}
	}

	public static void updateLocation(ActivityRouteViewProSupport support, Location location) {
		support.startRouteController(location);
	}

	/**
	 * A negative zoom keeps the current zoom; hideInfoPanel passes -1. Tilt is forced to 0 outside
	 * follow mode, when autoFollow is off, or outside arrow mode; arrow mode off also forces
	 * bearing 0.
	 */
	public final void moveCameraTo(double latitude, double longitude, float zoom, float tilt, float bearing, boolean animated, GoogleMap.CancelableCallback callback) {
		float tiltDegrees = tilt;
		if (!ApplicationSmartRoute.followMode) {
			tiltDegrees = 0f;
		} else if (!arrowMode) {
			tiltDegrees = 0f;
			bearing = 0f;
		}
		if (!autoFollow) {
			tiltDegrees = 0f;
		}
		final CameraPosition camera = this.map.getCameraPosition();
		float zoom2 = zoom;
		if (zoom2 < 0) {
			zoom2 = camera.zoom;
		}
		if (tiltDegrees != 0f) {
			if (zoom2 < ActivityRouteViewProSupport.DEFAULT_MIN_ZOOM) {
				tiltDegrees = Math.min(30f, tiltDegrees);
			} else if (zoom2 >= ActivityRouteViewProSupport.DEFAULT_MIN_ZOOM && zoom2 < 14f) {
				tiltDegrees = Math.min((DEFAULT_TILT_ZOOM_10 * zoom2 - 7.5f), tiltDegrees);
			} else if (zoom2 >= 14f && zoom2 < 15.5f) {
				tiltDegrees = Math.min((DEFAULT_TILT_ZOOM_14 * zoom2 - 165), tiltDegrees);
			} else {
				tiltDegrees = Math.min(DEFAULT_TILT_ZOOM_15, tiltDegrees);
			}
		}
		LatLng location = new LatLng(latitude, longitude);
		// In arrow mode with no marker selected, the target is shifted along the bearing by the
		// ground distance between locationPoint and navArrow. When bottomPanel3 is visible,
		// locationPoint is raised by half its height first.
		if (ApplicationSmartRoute.followMode && this.arrowMode && !isMarkerSelected() && this.navArrow.x != -1 && this.navArrow.y != -1) {
			final Projection proj = this.map.getProjection();
			LatLng location2;
			if (this.bottomPanel3 != null && this.bottomPanel3.getVisibility() == View.VISIBLE) {
				location2 = proj.fromScreenLocation(new Point(this.locationPoint.x, this.locationPoint.y - (this.bottomPanel3.getHeight() >> 1)));
			} else {
				location2 = proj.fromScreenLocation(this.locationPoint);
			}
			final LatLng location3 = proj.fromScreenLocation(this.navArrow);
			Location.distanceBetween(location2.latitude, location2.longitude, location3.latitude, location3.longitude, this.distanceResult);
			// Ground distance per pixel halves with each zoom step. Zooming in by 2 levels
			// therefore scales the distance by 1/4, because it was measured at the current zoom.
			if (zoom2 > camera.zoom) {
				this.distanceResult[0] *= 1.0 / Math.pow(2, zoom2 - camera.zoom);
			}
			ApplicationSmartRoute.computeDestination(location.latitude, location.longitude, bearing, this.distanceResult[0], null, this.offsetResult);
			location = new LatLng(this.offsetResult[0], this.offsetResult[1]);
		}
		final CameraPosition newCamera = new CameraPosition(location, zoom2, tiltDegrees, bearing);
		// Stop any running animation so it cannot overwrite the new position.
		this.map.stopAnimation();
		if (animated) {
			if (callback != null) {
				this.map.animateCamera(CameraUpdateFactory.newCameraPosition(newCamera), callback);
			} else {
				this.map.animateCamera(CameraUpdateFactory.newCameraPosition(newCamera));
			}
		} else {
			this.map.moveCamera(CameraUpdateFactory.newCameraPosition(newCamera));
		}
	}

	public final void cancelRecenter() {
		if (this.recenterTimer != null) {
			this.recenterTimer.cancel();
			this.recenterTimer = null;
		}
	}

	/**
	 * Does nothing before infoPanel exists. forceShow rebuilds the rows even if the panel is
	 * already visible. The rows shown depend on whether the start marker, the end marker or
	 * neither is visible.
	 */
	public final void showRouteControls(boolean forceShow) {
		if (this.infoPanel != null && (forceShow || this.infoPanel.getVisibility() != View.VISIBLE)) {
			if (this.weighStationAlert.getVisibility() == View.VISIBLE) {
				this.weighStationAlert.performClick();
			}
			if (this.bottomPanel2.getVisibility() == View.VISIBLE) {
				playAnimation(this.bottomPanel2, this.fadeAnimation);
			}
			if (this.startMarker != null && this.startMarker.isVisible()) {
				this.menuRow1.setVisibility(View.GONE);
				this.menuRow2.setVisibility(View.GONE);
				this.markerPanel.setVisibility(View.VISIBLE);
				this.menuRow4.setVisibility(View.GONE);
				if (RouteManager.getInstance().hasSteps()) {
					this.viaHereButton.setVisibility(View.VISIBLE);
					this.avoidHereButton.setVisibility(View.VISIBLE);
				} else {
					this.viaHereButton.setVisibility(View.GONE);
					this.avoidHereButton.setVisibility(View.GONE);
				}
			} else if (this.endMarker != null && this.endMarker.isVisible()) {
				this.menuRow1.setVisibility(View.GONE);
				this.menuRow2.setVisibility(View.GONE);
				this.markerPanel.setVisibility(View.GONE);
				this.menuRow4.setVisibility(View.VISIBLE);
				if (RouteManager.getInstance().hasSteps()) {
					this.viaPoiButton.setVisibility(View.VISIBLE);
				} else {
					this.viaPoiButton.setVisibility(View.GONE);
				}
			} else {
				if (RouteManager.getInstance().hasSteps()) {
					if (RouteManager.getInstance().hasRouteSegments()) {
						this.clearViaButton.setVisibility(View.VISIBLE);
					} else {
						this.clearViaButton.setVisibility(View.GONE);
					}
					this.menuRow1.setVisibility(View.VISIBLE);
				} else {
					this.menuRow1.setVisibility(View.GONE);
				}
				this.menuRow2.setVisibility(View.VISIBLE);
				this.markerPanel.setVisibility(View.GONE);
				this.menuRow4.setVisibility(View.GONE);
				// Only the plain menu closes by itself, after 4.5 s; the marker menus stay open.
				if (this.infoTimer != null) {
					this.infoTimer.cancel();
					this.infoTimer = null;
				}
				this.infoTimer = new Timer();
				this.infoTimer.schedule(new ProSupportRefreshTask2(this), 4500L);
			}
			if (this.infoPanel.getVisibility() != View.VISIBLE) {
				playAnimation(this.infoPanel, this.infoFadeIn);
			}
		}
	}

	/**
	 * Returns true only if the panel was visible. The animated path only plays the hide animation.
	 * The immediate path also hides marker selection and, in follow mode, recenters on the last
	 * fix, with tilt 60 if it has a bearing.
	 */
	public final boolean hideInfoPanel(boolean animateOut) {
		boolean result = false;
		if (this.infoPanel != null && this.infoPanel.getVisibility() == View.VISIBLE) {
			if (this.infoTimer != null) {
				this.infoTimer.cancel();
				this.infoTimer = null;
			}
			if (this.routeTask != null) {
				this.routeTask.cancel(true);
				this.routeTask = null;
			}
			if (animateOut) {
				playAnimation(this.infoPanel, this.hideMenuBarAnimation);
			} else {
				this.infoPanel.setVisibility(View.GONE);
				if (isMarkerSelected()) {
					this.startMarker.setVisible(false);
					this.endMarker.setVisible(false);
				}
				if (ApplicationSmartRoute.followMode) {
					hideTipPanel(false);
					final Location location = ApplicationSmartRoute.getLastLocation();
					if (location != null) {
						moveCameraTo(location.getLatitude(), location.getLongitude(), -1, location.hasBearing() ? 60f : 0f, location.getBearing(), false, null);
						final Projection proj = this.map.getProjection();
						updateLocationMarkers(location, proj);
						if (this.routeController != null) {
							this.routeController.onLocationUpdate(location, proj.getVisibleRegion().latLngBounds);
						}
					}
					setFollowMode(true);
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Every call restarts the hide timer with the given delay, even when the panel is already
	 * shown.
	 */
	public final void showTipPanel(long delay) {
		if (this.hiddenUiLayout.getVisibility() != View.VISIBLE) {
			hideActionIcons();
			if (this.weighStationAlert.getVisibility() == View.VISIBLE) {
				this.weighStationAlert.performClick();
			}
			playAnimation(this.hiddenUiLayout, this.showAnimation);
		}
		if (this.tipTimer != null) {
			this.tipTimer.cancel();
			this.tipTimer = null;
		}
		this.tipTimer = new Timer();
		this.tipTimer.schedule(new ProSupportRefreshTask(this), delay);
	}

	/**
	 * Following disables rotate gestures and hides the overlay and legend. The location glyph
	 * depends on the last fix. With a bearing it is the arrow image in arrow mode and the bearing
	 * marker otherwise; the bearing marker is also used outside follow mode. Without a bearing the
	 * destination marker is shown. With no fix, all three are hidden.
	 */
	public final void setFollowMode(boolean enabled) {
		Location location = ApplicationSmartRoute.getLastLocation();
		if (enabled) {
			this.autoCenter2 = true;
			if (this.map != null) {
				this.map.getUiSettings().setRotateGesturesEnabled(false);
			}
			scheduleAutoSelect();
			this.overlayFrame.setVisibility(View.GONE);
			this.legendView.setVisibility(View.GONE);
			// The route panel is refreshed and faded in only when it is hidden and the route has
			// steps.
			if (this.bottomPanel2.getVisibility() != View.VISIBLE && RouteManager.getInstance().hasSteps()) {
				if (this.routeController != null) {
					this.routeController.updateRoutingListener();
				}
				playAnimation(this.bottomPanel2, this.panelFadeIn);
			}
			if (location != null) {
				if (location.hasBearing()) {
					if (this.destinationMarker != null) {
						this.destinationMarker.setVisible(false);
					}
					if (this.arrowMode) {
						if (this.arrowImage.getVisibility() != View.VISIBLE) {
							playAnimation(this.arrowImage, this.compassFadeIn);
						}
					} else {
						if (this.arrowImage.getVisibility() == View.VISIBLE) {
							playAnimation(this.arrowImage, this.compassFadeOut);
						}
						if (this.bearingMarker != null) {
							this.bearingMarker.setVisible(true);
						}
					}
				} else {
					if (this.bearingMarker != null) {
						this.bearingMarker.setVisible(false);
					}
					if (this.arrowImage.getVisibility() == View.VISIBLE) {
						playAnimation(this.arrowImage, this.compassFadeOut);
					}
					if (this.destinationMarker != null) {
						this.destinationMarker.setVisible(true);
					}
				}
			} else {
				if (this.destinationMarker != null) {
					this.destinationMarker.setVisible(false);
				}
				if (this.bearingMarker != null) {
					this.bearingMarker.setVisible(false);
				}
				if (this.arrowImage.getVisibility() == View.VISIBLE) {
					playAnimation(this.arrowImage, this.compassFadeOut);
				}
			}
		} else {
			if (this.map != null) {
				this.map.getUiSettings().setRotateGesturesEnabled(true);
			}
			cancelAnimationTimer();
			this.overlayFrame.setVisibility(View.VISIBLE);
			// The legend returns only if it was shown before.
			if (this.showScale) {
				this.legendView.setVisibility(View.VISIBLE);
			}
			if (this.bottomPanel2.getVisibility() == View.VISIBLE) {
				playAnimation(this.bottomPanel2, this.fadeAnimation);
			}
			if (location != null) {
				if (location.hasBearing()) {
					if (this.arrowImage.getVisibility() == View.VISIBLE) {
						playAnimation(this.arrowImage, this.compassFadeOut);
					}
					if (this.destinationMarker != null) {
						this.destinationMarker.setVisible(false);
					}
					if (this.bearingMarker != null) {
						this.bearingMarker.setVisible(true);
					}
				} else {
					if (this.arrowImage.getVisibility() == View.VISIBLE) {
						playAnimation(this.arrowImage, this.compassFadeOut);
					}
					if (this.bearingMarker != null) {
						this.bearingMarker.setVisible(false);
					}
					if (this.destinationMarker != null) {
						this.destinationMarker.setVisible(true);
					}
				}
			} else {
				if (this.destinationMarker != null) {
					this.destinationMarker.setVisible(false);
				}
				if (this.bearingMarker != null) {
					this.bearingMarker.setVisible(false);
				}
				if (this.arrowImage.getVisibility() == View.VISIBLE) {
					playAnimation(this.arrowImage, this.compassFadeOut);
				}
			}
		}
	}

	public final void hideTipPanel(boolean animate) {
		if (this.tipTimer != null) {
			this.tipTimer.cancel();
			this.tipTimer = null;
		}
		if (this.hiddenUiLayout.getVisibility() == View.VISIBLE) {
			if (animate) {
				playAnimation(this.hiddenUiLayout, this.hideAnimation);
			} else {
				this.hiddenUiLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onRoutingChanged(boolean routing) {
		if (routing) {
			this.rerouteFrame.setVisibility(View.VISIBLE);
		} else {
			this.rerouteFrame.setVisibility(View.GONE);
		}
		// With no route segments, via and stop markers are removed from the registry and hidden.
		// The arrays themselves are kept.
		if (RouteManager.getInstance().hasRouteSegments()) {
			this.delViaFrame.setVisibility(View.VISIBLE);
		} else {
			this.delViaFrame.setVisibility(View.GONE);
			this.delViaFrame.clearAnimation();
			if (this.viaMarkers != null) {
				for (int i = 0; i < this.viaMarkers.length; i++) {
					this.clusterIndex.removeMarkerById(this.viaMarkers[i].getId());
					this.viaMarkers[i].setVisible(false);
				}
			}
			if (this.stopMarkers != null) {
				for (int i = 0; i < this.stopMarkers.length; i++) {
					this.clusterIndex.removeMarkerById(this.stopMarkers[i].getId());
					this.stopMarkers[i].setVisible(false);
				}
			}
		}
	}

	/**
	 * A marker counts as selected when the start or end marker is visible.
	 */
	public final boolean isMarkerSelected() {
		return (this.startMarker != null && this.startMarker.isVisible()) || (this.endMarker != null && this.endMarker.isVisible());
	}

    /**
     * The state value chooses the branch and status gives its outcome, where 0 means success in
     * states 2, 5 and 6. type refines it, and message is optional text that may be null.
     */
    @Override
    public void onStatus(int state, int status, int type, String message) {
        switch (state) {
            case 1:
                // While a reroute is queued, the waiting, requesting and processing messages are
                // suppressed so they do not overwrite the rerouting display set by state 17.
                if (!routeController.rerouteQueued) {
                    distanceText.setText(R.string.routeview_waitingforlock);
                    bottomPanel.setVisibility(View.VISIBLE);
                }
                return;
            case 2:
            {
                // A new request drops the per-route cached values so nothing from the previous
                // route is shown.
                distanceText4 = null;
                lastSpeedValue = null;
                afterNextSignSubtext = null;
                afterNextSignDistance = null;
                ApplicationSmartRoute.showToast(null, 0, Toast.LENGTH_SHORT, Gravity.CENTER);
                // On status 0 the instruction panel is blanked and lane assist hidden before the
                // new route arrives.
                if (status == 0) {
                    if (bottomPanel2.getVisibility() == View.VISIBLE) {
                        playAnimation(bottomPanel2, fadeAnimation);
                    }
                    instructionText2.setText(blankText);
                    directionIcon.setImageResource(R.drawable.direction_exit);
                    instructionText.setText(blankText);
                    distanceText2.setText(blankText);
                    etaText.setText(blankText);
                    laneAssistImage.setVisibility(View.INVISIBLE);
                }
                // The tile size selects the wording family (1–2 car, 7–10 truck, 13–14 city bus,
                // anything else generic). hasRouteData picks the "via" variant of each.
                switch (routeController.tileSize) {
                    case 1:
                    case 2:
                        // The "created" text is stored in pendingQuery for later use, while
                        // distanceText shows the "requesting" text right away.
                        pendingQuery = getString(routeController.hasRouteData()
                                ? R.string.routeview_carroutevia_created
                                : R.string.routeview_carroute_created);
                        distanceText.setText(routeController.hasRouteData()
                                ? R.string.routeview_requestingcar_via
                                : R.string.routeview_requestingcar);
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        pendingQuery = getString(routeController.hasRouteData()
                                ? R.string.routeview_truckroutevia_created
                                : R.string.routeview_truckroute_created);
                        distanceText.setText(routeController.hasRouteData()
                                ? R.string.routeview_requestingtruck_via
                                : R.string.routeview_requestingtruck);
                        break;
                    case 13:
                    case 14:
                        pendingQuery = getString(routeController.hasRouteData()
                                ? R.string.routeview_citybusroutevia_created
                                : R.string.routeview_citybusroute_created);
                        distanceText.setText(routeController.hasRouteData()
                                ? R.string.routeview_requestingcitybus_via
                                : R.string.routeview_requestingcitybus);
                        break;
                    default:
                        pendingQuery = getString(routeController.hasRouteData()
                                ? R.string.routeview_routevia_created
                                : R.string.routeview_route_created);
                        distanceText.setText(routeController.hasRouteData()
                                ? R.string.routeview_requesting_via
                                : R.string.routeview_requesting);
                        break;
                }
                bottomPanel.setVisibility(View.VISIBLE);
                autoRerouteProgress.setVisibility(View.GONE);
                return;
            }
            case 3:
                if (!routeController.rerouteQueued) {
                    String requesting;
                    switch (routeController.tileSize) {
                        case 1:
                        case 2:
                            requesting = getString(routeController.hasRouteData()
                                    ? R.string.routeview_requestingcar_via
                                    : R.string.routeview_requestingcar);
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            requesting = getString(routeController.hasRouteData()
                                    ? R.string.routeview_requestingtruck_via
                                    : R.string.routeview_requestingtruck);
                            break;
                        case 13:
                        case 14:
                            requesting = getString(routeController.hasRouteData()
                                    ? R.string.routeview_requestingcitybus_via
                                    : R.string.routeview_requestingcitybus);
                            break;
                        default:
                            requesting = getString(routeController.hasRouteData()
                                    ? R.string.routeview_requesting_via
                                    : R.string.routeview_requesting);
                            break;
                    }
                    String text = BooleanSettingWriter.startBuilder(requesting)
                            .append(type == 1 ? "\u2026" : "").toString();
                    distanceText.setText(text);
                    bottomPanel.setVisibility(View.VISIBLE);
                }
                return;
            case 4:
                if (!routeController.rerouteQueued) {
                    // Tile sizes above 6 cover the truck and city bus families and show
                    // "analyzing"; lower values show "processing".
                    if (routeController.tileSize > 6) {
                        distanceText.setText(R.string.routeview_analyzing);
                    } else {
                        distanceText.setText(R.string.routeview_processing);
                    }
                    bottomPanel.setVisibility(View.VISIBLE);
                }
                return;
            case 5:
            case 6:
                if (status == 0) {
                    // A status of 0 triggers the overlay frame's click handler and reports event
                    // 13.
                    overlayFrame.performClick();
                    GeocoderClient.showHelp(this, 13);
                } else {
                    // The instruction panel is cleared only when no steps remain, so an earlier
                    // route with steps stays on screen after a failed request.
                    if (!RouteManager.getInstance().hasSteps()) {
                        instructionText2.setText(blankText);
                        directionIcon.setImageResource(R.drawable.direction_exit);
                        instructionText.setText(blankText);
                        distanceText2.setText(blankText);
                        etaText.setText(blankText);
                        if (bottomPanel2.getVisibility() == View.VISIBLE) {
                            playAnimation(bottomPanel2, fadeAnimation);
                        }
                    }
                    // Status -2 and 1 get a titled dialog, with the given message when present. 2
                    // maps the type to a route error text, -3 and -4 lead to the subscription
                    // screen, and any other status shows the message only if one was supplied.
                    if (status == -2) {
                        if (message == null) {
                            AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, false);
                            b
                                .setTitle(R.string.generic_deviceerrortitle)
                                .setMessage(R.string.generic_deviceerror)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        } else {
                            AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, false);
                            b
                                .setTitle(R.string.generic_deviceerrortitle)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        }
                    } else if (status == 1) {
                        if (message == null) {
                            AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, false);
                            b
                                .setTitle(R.string.generic_servererrortitle)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        } else {
                            AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, false);
                            b
                                .setTitle(R.string.generic_servererrortitle)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        }
                    } else if (status == 2) {
                        int msg = R.string.generic_routeerror;

                        // Errors without a specific explanation offer to send a report by e-mail
                        boolean offerReport = true;
                        // Types not listed keep the generic route error text and still offer a
                        // report.
                        switch (type) {
                            case 11:
                                msg = R.string.generic_routeerror11;
                                break;
                            case 12:
                                msg = R.string.generic_routeerror12;
                                offerReport = false;
                                break;
                            case 15:
                                msg = R.string.generic_routeerror15;
                                break;
                            case 24:
                                msg = R.string.generic_routeerror24;
                                offerReport = false;
                                break;
                            case 25:
                                msg = R.string.generic_routeerror25;
                                offerReport = false;
                                break;
                            case 26:
                                msg = R.string.generic_routeerror26;
                                offerReport = false;
                                break;
                            case 27:
                                msg = R.string.generic_routeerror27;
                                offerReport = false;
                                break;
                            case 28:
                                msg = R.string.generic_routeerror28;
                                offerReport = false;
                                break;
                            case 29:
                                msg = R.string.generic_routeerror29;
                                offerReport = false;
                                break;
                        }

                        // Errors with a specific explanation get a plain dialog that can be
                        // cancelled.
                        if (!offerReport) {
                            AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, false);
                            AlertDialog d = b
                                    .setMessage(msg)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .create();
                            d.show();
                        } else {
                            AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, true);
                            DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String email = getString(R.string.settings_about_mail_to);
                                    // Locale.US keeps the digits in the subject and the coordinate
                                    // lines in ASCII form whatever the device locale.
                                    String subject = String.format(Locale.US, "Route Error #%d", type);
                                    StringBuilder sb = BooleanSettingWriter.startBuilder("\n");
                                    sb.append(getString(R.string.subscriptionform_hint_phonebest));
                                    sb.append(":\n");
                                    sb.append("\n\n");
                                    sb.append(getString(R.string.settings_about_mail_body_enterinfo));
                                    sb.append("\n\n\n");
                                    // Coordinates are held as integer millionths of a degree, so
                                    // 40123456 is written as 40.123456; the raw integers follow on
                                    // the A and B lines.
                                    sb.append(String.format(Locale.US, "%.6f %.6f %.6f %.6f\n",
                                            (double) routeController.destLat / 1000000d,
                                            (double) routeController.destLng / 1000000d,
                                            (double) routeController.originLat / 1000000d,
                                            (double) routeController.originLng / 1000000d));
                                    sb.append(String.format(Locale.US, "A: %d, %d\n", routeController.destLat, routeController.destLng));
                                    sb.append(String.format(Locale.US, "B: %d, %d\n", routeController.originLat, routeController.originLng));
                                    sb.append(String.format(Locale.US, "Type: %d, Cfg: %d\n", routeController.tileSize, routeController.maxDeviation));
                                    // Extra vehicle fields go into the report only for tile sizes
                                    // above 6, and HazMat only when mode is non-zero.
                                    if (routeController.tileSize > 6) {
                                        sb.append(String.format(Locale.US, "H: %d, L: %d, W: %d\n", routeController.minSegment, routeController.maxSegment, routeController.searchRadius));
                                        sb.append(String.format(Locale.US, "Wt: %d\n", routeController.bearingTolerance));
                                        int hazMat = routeController.mode;
                                        if (hazMat != 0) {
                                            sb.append(String.format(Locale.US, "HazMat: %d\n", hazMat));
                                        }
                                    }
                                    // A bearing of exactly -1 means no current heading, so speed
                                    // and direction are left out of the report entirely.
                                    if (routeController.currentBearing != -1.0f) {
                                        // Reported speed in hundredths of a mile per hour, since
                                        // 2.2369363 converts metres per second to miles per hour,
                                        // so 10 m/s gives round(10 × 2.2369363 × 100) = 2237.
                                        sb.append(String.format(Locale.US, "Spd: %d\n", Math.round(routeController.currentSpeed * 2.2369363f * 100f)));
                                        // Adding 360 before the modulo keeps the bearing in 0..359
                                        // even when it is negative or rounds up to 360: -90 gives
                                        // 270, and 359.6 rounds to 720, then 0.
                                        sb.append(String.format(Locale.US, "Dir: %d\n", Math.round(routeController.currentBearing + 360f) % 360));
                                    }
                                    sb.append("\n\n").append(String.format("Device: %s %s\n", Build.MANUFACTURER, Build.MODEL));
                                    sb.append(getString(R.string.settings_about_appinfo)).append(": ").append(getString(R.string.disclaimer_version)).append(ApplicationSmartRoute.getAppVersionName()).append("\n");
                                    sb.append("sn: ").append(ApplicationSmartRoute.deviceIdHashHex).append("\n");

                                    Intent i = new Intent(Intent.ACTION_SENDTO);
                                    i.setData(Uri.fromParts("mailto", email, null));
                                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    i.putExtra(Intent.EXTRA_TEXT, sb.toString());
                                    // Without any app able to handle a mailto intent the chooser
                                    // start throws ActivityNotFoundException, and a toast is shown
                                    // instead.
                                    try {
                                        startActivity(Intent.createChooser(i, getString(R.string.settings_about_mail_choose)));
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                        ApplicationSmartRoute.showToast(ActivityRouteViewProSupport.this, R.string.generic_noemail, Toast.LENGTH_SHORT, Gravity.CENTER);
                                    }
                                }
                            };

                            // This dialog cannot be cancelled and has only the Yes button, so it
                            // closes only through the e-mail action.
                            AlertDialog d = b
                                    .setMessage(msg)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.yes, okButton)
                                    .create();
                            d.setCanceledOnTouchOutside(false);
                            d.show();
                        }
                    } else if (status == -3) {
                        // The first subscription failure opens the subscription screen at once;
                        // later ones ask first.
                        if (firstSubscriptionPrompt) {
                            // The current route info is copied into route before leaving for the
                            // subscription screen, on all three paths.
                            pendingInfo = RouteManager.getInstance().routeInfo;
                            firstSubscriptionPrompt = false;
                            // All three subscription paths use the same request code, so one
                            // result handler covers them.
                            startActivityForResult(new Intent(this, ActivityManageSubscription.class), 61444);
                        } else {
                            AlertDialog d = ApplicationSmartRoute.createAlertDialogBuilder(this, true)
                                    .setMessage(R.string.generic_subscriptionnew)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            pendingInfo = RouteManager.getInstance().routeInfo;
                                            startActivityForResult(new Intent(ActivityRouteViewProSupport.this, ActivityManageSubscription.class), 61444);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            RouteManager.getInstance().refreshState();
                                        }
                                    })
                                    .create();
                            d.setCanceledOnTouchOutside(false);
                            d.show();
                        }
                    } else if (status == -4) {
                        AlertDialog d = ApplicationSmartRoute.createAlertDialogBuilder(this, true)
                            .setMessage(R.string.generic_subscriptionexpired)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pendingInfo = RouteManager.getInstance().routeInfo;
                                        startActivityForResult(new Intent(ActivityRouteViewProSupport.this, ActivityManageSubscription.class), 61444);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        RouteManager.getInstance().refreshState();
                                    }
                                })
                            .create();
                        d.setCanceledOnTouchOutside(false);
                        d.show();
                    } else if (message != null) {
                        AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, false);
                        AlertDialog d = b
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                        d.setCanceledOnTouchOutside(false);
                        d.show();
                    }
                }
                break;
            case 17:
                // State 17 starts a reroute. It clears the pending text and cached values, shows
                // the rerouting text with the spinner, and hides the bottom panel.
                pendingQuery = "";
                distanceText4 = null;
                lastSpeedValue = null;
                afterNextSignSubtext = null;
                afterNextSignDistance = null;
                instructionText2.setText(R.string.routeview_panel_rerouting);
                directionIcon.setImageResource(R.drawable.direction_exit);
                instructionText.setText(blankText);
                distanceText2.setText(blankText);
                etaText.setText(blankText);
                laneAssistImage.setVisibility(View.INVISIBLE);
                bottomPanel.setVisibility(View.GONE);
                autoRerouteProgress.setVisibility(View.VISIBLE);
                return;
            case 18:
                break;
            case 19:
                refreshOverlays();
                return;
            case 20:
                // State 20 reapplies the zoom dependent display at the current camera zoom.
                reloadMapMarkers(map.getCameraPosition().zoom, null);
                return;
            default:
                return;
        }

        // Only states 5, 6 and 18 break out of the switch to reach this shared tail; every other
        // state returns early.
        autoRerouteProgress.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        // The route is redrawn only on a status of 0; error statuses still refresh the location
        // and the listener below.
        if (status == 0) {
            drawRoute();
        }

        Location loc = ApplicationSmartRoute.getLastLocation();
        updateForLocation(loc);

        RouteManager manager = RouteManager.getInstance();
        // Without a route controller, the camera move, the destination check and the listener
        // update are all skipped.
        if (routeController != null) {
            // Only for state 18, with follow mode on and a speed of at most 4.4704 m/s (10 mph),
            // does the camera snap to the fix with its zoom and tilt kept. It then feeds the new
            // visible bounds to the tracker.
            if (state == 18 && ApplicationSmartRoute.followMode && loc != null && loc.getSpeed() <= 4.4704f) {
                CameraPosition pos = map.getCameraPosition();
                moveCameraTo(loc.getLatitude(), loc.getLongitude(), pos.zoom, pos.tilt, loc.getBearing(), false, null);
                routeController.onLocationUpdate(loc, map.getProjection().getVisibleRegion().latLngBounds);
            } else if (state == 5) {
                // The destination distance check runs for state 5 only, not state 6.
                TruckRoute routeInfo = manager.routeInfo;
                if (routeInfo != null && routeInfo.destination.hasBldgCoordinates()) {
                    // The shared one-element buffer receives the distance in metres without
                    // allocating a new array on each call.
                    float[] dist = distanceResult;
                    Location.distanceBetween(routeInfo.destination.getLatitude(), routeInfo.destination.getLongitude(), routeInfo.destination.getBldgLatitude(), routeInfo.destination.getBldgLongitude(), dist);
                    // The warning appears only when the destination lies more than 60 m from its
                    // nearest routable point. Feet use 3.28084 per metre, so 100 m reads "328 ft".
                    if (dist[0] > 60f) {
                        final String formatted = ApplicationSmartRoute.isUseMetric() ? String.format(Locale.getDefault(), "%.0f meters", dist[0]) : String.format(Locale.getDefault(), "%.0f ft", dist[0] * 3.28084f);
                        final LatLng lla = new LatLng(routeInfo.destination.getLatitude(), routeInfo.destination.getLongitude());
                        final LatLng llb = new LatLng(routeInfo.destination.getBldgLatitude(), routeInfo.destination.getBldgLongitude());
                        AlertDialog d = ApplicationSmartRoute.createAlertDialogBuilder(this, true)
                            .setTitle(R.string.generic_warning)
                            .setMessage(getString(R.string.routeview_destination_alert, formatted))
                            .setPositiveButton(R.string.generic_verify, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing followMode here stops the state 18 branch above
                                    // from recentring the camera while the user checks both
                                    // points.
                                    ApplicationSmartRoute.followMode = false;
                                    ActivityRouteViewProSupport.applyFollowMode(ActivityRouteViewProSupport.this, false);
                                    // Bounds padding is 0, so both points would sit on the screen
                                    // edge; the zoom out by 1.5 after the animation finishes
                                    // leaves margin around them. A cancelled animation skips that
                                    // zoom.
                                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                                        new LatLngBounds.Builder()
                                            .include(lla)
                                            .include(llb)
                                        .build(), 0), new GoogleMap.CancelableCallback() {
                                            @Override
                                            public void onFinish() {
                                                map.animateCamera(CameraUpdateFactory.zoomBy(-1.5f));
                                            }

                                            @Override
                                            public void onCancel() {
                                            }
                                        });
                                }
                            }).create();
                        d.setCanceledOnTouchOutside(false);
                        d.show();
                    }
                }
            }
            routeController.updateRoutingListener();
        }
    }

	/**
	 * Runs on each location fix. Camera follow, weigh station alerts and the max speed alert run
	 * only when ApplicationSmartRoute.followMode is set and no marker is selected; otherwise
	 * only the route tracker is fed, with null bounds.
	 */
	public final void updateForLocation(Location location) {
		if (map == null)
			return;
		Projection projection = map.getProjection();
		
		updateLocationMarkers(location, projection);
		if (routeService != null)
		{
			tripDistance = routeService.odometerTotal;
			tripEta = routeService.fillRegionAndGetDistance(routeSignParts);
		}
		if (accuracyCircle != null)
		{
			if (location.getSpeed() > 0.0f && ApplicationSmartRoute.followMode)
			{
				// 4.4704 m/s is 10 mph. The accuracy circle shows when stopped or below 10 mph and
				// hides at higher speeds. When followMode is off it always shows.
				if (location.getSpeed() < 4.4704f)
				{
					if (!accuracyCircle.isVisible())
						accuracyCircle.setVisible(true);
				}
				else
				{
					if (accuracyCircle.isVisible())
						accuracyCircle.setVisible(false);
				}
			}
			else
			{
				if (!accuracyCircle.isVisible())
					accuracyCircle.setVisible(true);
			}
		}
		if (ApplicationSmartRoute.followMode && !isMarkerSelected())
		{
			float tilt = 0.0f;
			if (location.hasBearing())
				tilt = 60.0f;
			float speed = location.getSpeed();
			// If the speed-based zoom below is skipped, moveCameraTo gets previousZoom as the zoom.
			float zoom = previousZoom;
			// 0.89408 m/s is 2 mph. Auto-zoom waits until shortTimeoutMillis have passed since the
			// last camera change.
			if (autoZoom && speed > 0.89408f && SystemClock.elapsedRealtime() - lastCameraChangeTime > ApplicationSmartRoute.tenSecondsMillis) {
				float maxZoom = map.getMaxZoomLevel();
				float zoomOffset = 0.0f;
				// Since zoom = maxZoom - zoomOffset, -1 moves one level closer and +1 one level
				// farther.
				if (isPortrait || isHdRez)
				{
					if (autoZoomHigher)
						zoomOffset = -1.0f;
				}
				else
				{
					if (!autoZoomHigher)
						zoomOffset = 1.0f;
				} 
				// The bands are 10, 20, 30, ... 80 mph, in m/s. Example, free mode at 25 m/s
				// (about 56 mph) with max zoom 21 and offset +1: 21 - 7 - 1 = 13.
				if (arrowMode && autoFollow)
				{
					if (speed < 4.4704f)
						maxZoom -= 5.0f;
					else if (speed < 8.9408f)
						maxZoom -= 5.0f;
					else if (speed < 13.4112f)
						maxZoom -= 5.0f;
					else if (speed < 17.8816f)
						maxZoom -= 5.0f;
					else if (speed < 22.352f)
						maxZoom -= 6.0f;
					else if (speed < 26.8224f)
						maxZoom -= 6.0f;
					else if (speed < 31.292799f)
						maxZoom -= 6.0f;
					else
						maxZoom -= 6.0f;
				}
				else
				{
					if (speed < 4.4704f)
						maxZoom -= 4.0f;
					else if (speed < 8.9408f)
						maxZoom -= 5.0f;
					else if (speed < 13.4112f)
						maxZoom -= 5.0f;
					else if (speed < 17.8816f)
						maxZoom -= 6.0f;
					else if (speed < 22.352f)
						maxZoom -= 6.0f;
					else if (speed < 26.8224f)
						maxZoom -= 7.0f;
					else if (speed < 31.292799f)
						maxZoom -= 7.0f;
					else if (speed < 35.7632f)
						maxZoom -= 7.0f;
					else
						maxZoom -= 8.0f;
				}
				zoom = maxZoom - zoomOffset;
			}
			
			// Show Weigh Station alerts near us
			if (hasRoute && speed > 4.4704f && weighStationCache != null) // 10MPH
			{
				// 2414.02 m is 1.5 miles. Bearings 45 and 225 give the NE (A) and SW (B) corners
				// of a box around the vehicle. The query takes north lat, west lng, south lat,
				// east lng.
				ApplicationSmartRoute.computeDestination(location.getLatitude(), location.getLongitude(), 45.0f, 2414.02f, null, weighStationBoxA);
				ApplicationSmartRoute.computeDestination(location.getLatitude(), location.getLongitude(), 225.0f, 2414.02f, null, weighStationBoxB);
				Cursor cursor = weighStationCache.findStationsInBounds(weighStationBoxA[0], weighStationBoxB[1], weighStationBoxB[0], weighStationBoxA[1]);
				ArrayList<Float> distances = null;
				while (cursor.moveToNext())
				{
					final long id = cursor.getLong(0);
					// A known station is only promoted and adds no distance, so the alert fires
					// only when new stations come into range.
					if (alertIdSet.promoteMarker(id))
						continue;
					if (distances == null)
						distances = new ArrayList<Float>();
					MapMarker marker = new MapMarker(cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));
					String laneAssistImage = cursor.getString(5);
					String laneAssistInfo = cursor.getString(6);
					String interstateName = cursor.getString(7);
					String destinationText = cursor.getString(8);
					// A null column 9 is stored as "".
					marker.setDetails(laneAssistImage, laneAssistInfo, interstateName, destinationText, cursor.isNull(9) ? "" : cursor.getString(9));
					marker.sortKey = id;
					alertIdSet.addMarker(id, marker);
					Location.distanceBetween(location.getLatitude(), location.getLongitude(), marker.latitude, marker.longitude, distanceResult);
					distances.add(Float.valueOf(distanceResult[0]));
				}
				cursor.close();
				if (distances != null)
				{
					// Nearest first, one line per station. 0.000621371 is miles per metre, so 1609
					// m reads "1.0 mi  (1.6 km)".
					Collections.sort(distances);
					Locale locale = Locale.getDefault();
					String alertText = null;
					for (Float distance : distances)
						if (alertText == null)
							alertText = String.format(locale, "%.1f mi  (%.1f km)", Float.valueOf(0.000621371f * distance.floatValue()), Float.valueOf(distance.floatValue() / 1000.0f));
						else
							alertText = new StringBuilder(alertText).append(String.format(locale, "\n%.1f mi  (%.1f km)", Float.valueOf(0.000621371f * distance.floatValue()), Float.valueOf(distance.floatValue() / 1000.0f))).toString();
					statusText.setText(alertText);
					weighStationAlert.setVisibility(View.VISIBLE);
					distances.clear();
					// Only one auto-close may be pending, so any earlier timer is cancelled before
					// a new one is scheduled.
					if (alertTimer != null)
					{
						alertTimer.cancel();
						alertTimer = null;
					}
					alertTimer = new Timer();
					alertTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// The Timer thread must not touch views, so the click is posted to the
							// UI thread 15 s later.
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									weighStationAlert.performClick();
								}
							});
						}
					}, 15000L);
					ApplicationSmartRoute.speakResource(R.string.routeview_weighstation_alert_approach, false);
					if (routeService != null && ApplicationSmartRoute.isNotifyWeighStation())
						routeService.updateWearEntry("", getString(R.string.routeview_weighstation_alert_approach));
				}
				alertIdSet.ageRegularMarkers();
			}
			
			// Show Max Speed alert; a negative limit is in km/h, a positive one in mph
			if (speedLimit != 0 && (speed > 0.0f && ((speedLimit < 0.0f && 3.6f * speed > Math.abs(speedLimit)) || (speedLimit > 0.0f && speed * 2.23694f > speedLimit)))  && SystemClock.elapsedRealtime() - lastMaxSpeedWarningTime > ApplicationSmartRoute.threeMinutesMillis)
			{
				ApplicationSmartRoute.speakResource(R.string.routeview_maxspeed_warning, false);
				lastMaxSpeedWarningTime = SystemClock.elapsedRealtime();
			}
			
			// Done with map stuff! Phew!
			moveCameraTo(location.getLatitude(), location.getLongitude(), zoom, tilt, location.getBearing(), false, null);
			if (routeController != null)
				routeController.onLocationUpdate(location, projection.getVisibleRegion().latLngBounds);
		}
		else
		{
			if (routeController != null)
				routeController.onLocationUpdate(location, null);
		}
	}

	public final void refreshOverlays() {
		if (map == null)
			return;

		// Old overlays are removed first, or every refresh would stack duplicates.
		removeGroundOverlays();
		
		RouteManager manager = RouteManager.getInstance();
		int stepCount = manager.getStepCount();
		// Each overlay gets a zIndex 0.0001 below the previous one, so earlier steps draw above
		// later ones.
		float zIndex = 5.0f;
		for (int i = 0; i < stepCount; i++)
		{
			final Placemark step = manager.getStep(i);
			if (step != null && step.hasTurnArrow(17))
			{
				Bitmap turnArrow = null;
				if (step.hasTurnArrow(17))
				{
					RouteManager manager2 = RouteManager.getInstance();
					Bitmap bm = manager2.getCachedBitmap(step.turnArrow);
					if (bm == null)
					{
						try
						{
							BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inDither = false;
							// A decode that runs out of memory leaves that step without an arrow
							// and does not abort the loop.
							opts.inTempStorage = new byte[32 * 1024];
							bm = BitmapFactory.decodeFile(step.turnArrow, opts);
						}
						catch (OutOfMemoryError e)
						{
							e.printStackTrace();
							bm = null;
						}
						if (bm != null)
							manager2.cacheBitmap(step.turnArrow, bm);
					}
					if (bm != null)
					{
						// Scales the arrow to 48 * density pixels. Example: density 2 and a 64 px
						// source give 96 / 64 = 1.5.
						float lockScaleWidth = 48.0f * step.turnArrowDensity;
						float lockScaleHeight = 48.0f * step.turnArrowDensity;
						float scaleW = lockScaleWidth / step.turnArrowSize[0];
						float scaleH = lockScaleHeight / step.turnArrowSize[1];
						Matrix matrix = new Matrix();
						matrix.setScale(scaleW, scaleH);
						turnArrow = Bitmap.createBitmap(bm, 0, 0, step.turnArrowSize[0], step.turnArrowSize[1], matrix, true);
						// createBitmap can hand back the source itself. The copy keeps the overlay
						// off the cached instance.
						if (turnArrow.equals(bm))
							turnArrow = turnArrow.copy(turnArrow.getConfig(), turnArrow.isMutable());
					}
				}
				
				Bitmap bitmap = turnArrow;
				if (bitmap != null)
				{
					// Overlays are added hidden; updateGroundOverlays sets visibility from the
					// current projection.
					GroundOverlayOptions options = new GroundOverlayOptions()
							.position(step.point, 1.0f)
							.image(BitmapDescriptorFactory.fromBitmap(bitmap))
							.visible(false);
					zIndex -= 0.0001f;
					GroundOverlay overlay = map.addGroundOverlay(options.zIndex(zIndex));
					overlay.setVisible(false);
					groundOverlays.add(overlay);
				}
			}
		}
		updateGroundOverlays(map.getProjection());
	}

	/**
	 * Picks the zoom for showing an item. The stores are checked in this order and the first match
	 * picks the category. The result never zooms out: it is the larger of the current zoom and the
	 * category's zoom. With no category row it is the current zoom. The cursor is closed on every
	 * path.
	 */
	public final float zoomForRoadSegment(final long segmentId) {
		float zoom = map.getMaxZoomLevel();
		Cursor cursor = null;
		try {
			if (truckStopQuery.existsById(segmentId))
				cursor = poiStore.queryCategory(9522);
			else if (restStopQuery.hasPoi(segmentId))
				cursor = poiStore.queryCategory(10000002);
			else if (weighStationCache.hasStation(segmentId))
				cursor = poiStore.queryCategory(9710);
			else if (weatherDatabase.exists(segmentId))
				cursor = poiStore.queryCategory(10000000);
			else if (mileMarkerDatabase.hasPoi(segmentId))
				cursor = poiStore.queryCategory(10000001);
			else if (gasStationCache.exists(segmentId))
				cursor = poiStore.queryCategory(5540);
			else {
				final int categoryId = poiStore.getCategoryId(segmentId);
				if (categoryId != -1)
					cursor = poiStore.queryCategory(categoryId);
			}
			if (cursor == null || !cursor.moveToFirst())
				zoom = currentZoom();
			else {
				final int zoomLevel = cursor.getInt(2);
				// -1 keeps the map's maximum zoom
				if (zoomLevel != -1) {
					final float currentZoom = currentZoom();
					if (currentZoom >= zoomLevel)
						zoom = currentZoom;
					else
						zoom = zoomLevel;
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return zoom;
	}
	
	@Override
	public void onRouteUpdate(RouteManager routeManager, Location current, int step, float[] result) {
		int maxSpeed = 0;
		int speedAlertMode = ApplicationSmartRoute.getSpeedLimit();
		// The last index of the speed limit settings array selects the percentage mode.
		int maxValidSetting = getResources().getStringArray(R.array.speed_limit_settings).length - 1;
		boolean showWarning = false;
		int idx = routeManager.stepCounter;
		if (routeManager.routeTypes != null && routeManager.routeTypes.size() > idx && routeManager.routeTypes.get(idx) != null)
			maxSpeed = routeManager.routeTypes.get(idx).intValue();
		// A positive limit is in mph, a negative one in km/h. The last speed alert setting warns
		// above the exact limit, 0 is OFF, and the others are an offset above the limit.
		if (maxSpeed > 0)
		{
			// Percentage mode warns 9% above an mph limit (65 mph -> 70.85) and 8% above a km/h
			// limit. Other settings add that many mph. In km/h they are converted, so setting 5 on
			// -100 warns above 108.05 km/h.
			if (speedAlertMode == maxValidSetting)
				showWarning = (current != null && current.getSpeed() * 2.23694f > (maxSpeed * 1.09f));
			else
				showWarning = speedAlertMode != 0 && current != null && current.getSpeed() * 2.23694f > maxSpeed + speedAlertMode;
			if (ApplicationSmartRoute.isUseMetric())
				speedLimitLabel = String.format(Locale.US, "&nbsp;(%d)", Long.valueOf(Math.round(maxSpeed * 1.60934d)));
			else
				speedLimitLabel = String.format(Locale.US, "&nbsp;(%d)", Integer.valueOf(maxSpeed));
		}
		else if (maxSpeed < 0)
		{
			if (speedAlertMode == maxValidSetting)
				showWarning = (current != null && current.getSpeed() * 3.6f > (Math.abs(maxSpeed) * 1.08f));
			else
				showWarning = speedAlertMode != 0 && current != null && current.getSpeed() * 3.6f > Math.abs(maxSpeed) + (speedAlertMode * 1.60934);
			if (ApplicationSmartRoute.isUseMetric())
				speedLimitLabel = String.format(Locale.US, "&nbsp;(%d)", Integer.valueOf(Math.abs(maxSpeed)));
			else
				speedLimitLabel = String.format(Locale.US, "&nbsp;(%d)", Long.valueOf(Math.round(Math.abs(maxSpeed) * 0.621371d)));
		}
		else
			speedLimitLabel = "&nbsp;(--)";
		drawProgress(routeManager.getViaStep());
		if (routeManager.fillVoiceAnnouncement(step, result, signParts)) {
			Placemark placemark = routeManager.getStep(step);
			// With no placemark the panel is blanked, but both route fetches still run.
			if (placemark == null) {
				instructionText2.setText(blankText);
				directionIcon.setImageResource(R.drawable.direction_exit);
				instructionText.setText(blankText);
				distanceText2.setText(blankText);
				etaText.setText(blankText);
				laneAssistImage.setVisibility(View.INVISIBLE);
				laneAssistImage.setImageBitmap(null);
				distanceText4 = null;
				lastSpeedValue = null;
				afterNextSignSubtext = null;
				afterNextSignDistance = null;
				updateInfoPanel(current, true);
				updateInfoPanel(current, false);
			}
			else {
				// Direction 12 blinks the alert frame every 200 ms, reversing forever. The
				// animation is started only if none is running, so repeated updates don't restart
				// it.
				if (placemark.directionId.intValue() == 12)
				{
					if (delViaFrame.getAnimation() == null)
					{
						Animation alertAnim = new AlphaAnimation(1.0f, 0.0f);
						alertAnim.setDuration(200L);
						alertAnim.setInterpolator(new LinearInterpolator());
						alertAnim.setRepeatCount(Animation.INFINITE);
						alertAnim.setRepeatMode(Animation.REVERSE);
						delViaFrame.startAnimation(alertAnim);
					}
				}
				else if (delViaFrame.getAnimation() != null)
					delViaFrame.clearAnimation();
				String str = placemark.targetName;
				if (str.length() > 0)
					instructionText2.setText(str);
				else
					instructionText2.setText(placemark.name);
				directionIcon.setImageResource(placemark.iconId);
				if (signParts[0] != null) {
					// A sign with exactly one space is split into a big first line and a small
					// second line.
					String[] parts = signParts[0].split(" ");
					if (parts.length == 2)
						instructionText.setText(Html.fromHtml(String.format(Locale.US, "<big><b>%s</b></big><br><small>%s</small>", parts[0], parts[1])));
					else
						instructionText.setText(Html.fromHtml(String.format(Locale.US, "<big><b>%s</b></big>", signParts[0])));
				} else
					instructionText.setText(blankText);
				lastQuery = signParts[2];
				distanceText4 = signParts[3];
				// Read before result[2] is overwritten for the following step.
				lastSpeedValue = result[2];
				// The second call fills the following step's text. It overwrites signParts[1],
				// which is saved and restored so the current instruction is what gets spoken.
				if (routeManager.hasRouteSegments()) {
					result[1] = result[3];
					result[2] = result[4];
					String distance = signParts[1];
					routeManager.fillVoiceAnnouncement(step, result, signParts);
					signParts[1] = distance;
					afterNextSignText = signParts[2];
					afterNextSignSubtext = signParts[3];
					afterNextSignDistance = result[4];
				}
				updateInfoPanel(current, true);
				updateInfoPanel(current, false);
				if (infoPanel.getVisibility() != View.VISIBLE)
				{
					if (ApplicationSmartRoute.followMode)
					{
						if (bottomPanel2.getVisibility() != View.VISIBLE)
							playAnimation(bottomPanel2, panelFadeIn);
						Bitmap laneAssistBitmap = null;
						// 1609.34 m is 1 mile. Past that, lane assist is hidden. The bitmap is
						// copied so the view never holds the cached instance.
						if (result[0] < 1609.34f) // close to 1 mile
						{
							if (placemark.laneAssistArrows != null)
							{
								RouteManager manager2 = RouteManager.getInstance();
								laneAssistBitmap = manager2.getCachedBitmap(placemark.laneAssistArrows);
								if (laneAssistBitmap == null)
								{
									laneAssistBitmap = BitmapFactory.decodeFile(placemark.laneAssistArrows);
									if (laneAssistBitmap != null)
										manager2.cacheBitmap(placemark.laneAssistArrows, laneAssistBitmap);
								}
								if (laneAssistBitmap != null)
									laneAssistBitmap = laneAssistBitmap.copy(laneAssistBitmap.getConfig(), laneAssistBitmap.isMutable());
							}
						}
						if (laneAssistBitmap != null)
						{
							laneAssistImage.setImageBitmap(laneAssistBitmap);
							laneAssistImage.setVisibility(View.VISIBLE);
						}
						else
						{
							laneAssistImage.setVisibility(View.INVISIBLE);
							laneAssistImage.setImageBitmap(null);
						}
					}
					if (signParts[1] != null) {
						// "a|b" is joined with the generic "then" string.
						String[] parts = signParts[1].split("\\|");
						if (parts.length > 1)
							signParts[1] = getString(R.string.generic_then, parts[0], parts[1]);
						// A pending query is spoken first, then 500 ms of silence, then the
						// instruction is queued after it. It is cleared so it is said once.
						if (pendingQuery.isEmpty())
							ApplicationSmartRoute.speakAbbreviated(signParts[1], true);
						else {
							ApplicationSmartRoute.speakAbbreviated(pendingQuery, true);
							pendingQuery = "";
							ApplicationSmartRoute.playSilence(500L);
							ApplicationSmartRoute.speakAbbreviated(signParts[1], false);
						}
						if (routeService != null && ApplicationSmartRoute.isNotifyUpcomingTurn())
							routeService.updateWearEntry("", signParts[1]);
					}
				}
			}
		} else {
			updateInfoPanel(current, true);
			updateInfoPanel(current, false);
		}
		// Speed warnings are spaced at least threeMinutesMillis apart, and any pending query goes
		// first.
		if (showWarning && SystemClock.elapsedRealtime() - lastSpeedWarningTime > ApplicationSmartRoute.threeMinutesMillis) {
			if (pendingQuery.isEmpty()) {
				ApplicationSmartRoute.speakResource(R.string.routeview_speed_warning, false);
			}
			else {
				ApplicationSmartRoute.speakAbbreviated(pendingQuery, true);
				pendingQuery = "";
				ApplicationSmartRoute.playSilence(500L);
				ApplicationSmartRoute.speakAbbreviated(getString(R.string.routeview_speed_warning), false);
			}
			lastSpeedWarningTime = SystemClock.elapsedRealtime();
		}
		// A pending query not yet spoken by the paths above is still said here, so it is never
		// dropped.
		if (!pendingQuery.isEmpty()) {
			ApplicationSmartRoute.speakAbbreviated(pendingQuery, true);
			pendingQuery = "";
		}
	}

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
                || marker.equals(endMarker)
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

                                                    updateLocation(ActivityRouteViewProSupport.this,
                                                            ApplicationSmartRoute.getLastLocation());
                                                    if (routeController != null) {
                                                        if (bottomPanel2.getVisibility() == View.VISIBLE)
                                                            playAnimation(bottomPanel2, fadeAnimation);
                                                        rerouteFrame.setVisibility(View.GONE);
                                                        delViaFrame.setVisibility(View.GONE);
                                                        delViaFrame.clearAnimation();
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
                                                    ri.avoid.remove(removeIdx);
                                                } catch (IndexOutOfBoundsException e1) {
                                                    e1.printStackTrace();
                                                }
                                                rm3.setRouteInfo(null);
                                                rm3.setRouteInfo(ri);

                                                updateLocation(ActivityRouteViewProSupport.this,
                                                        ApplicationSmartRoute.getLastLocation());
                                                if (routeController != null) {
                                                    if (bottomPanel2.getVisibility() == View.VISIBLE)
                                                        playAnimation(bottomPanel2, fadeAnimation);
                                                    rerouteFrame.setVisibility(View.GONE);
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
        final int distCount = favoritesLayer.markerCount();
        if (distCount > 0) {
            for (int i = 0; i < distCount; i++) {
                if (favoritesLayer.getMarkerAt(i).marker.getId().equals(markerId)) {
                    distKey = favoritesLayer.getMarkerAt(i).sortKey;
                    break;
                }
            }
        }

        // The amenity and extra text from the previously tapped POI are cleared before the new
        // lookup fills them.
        amenityPanel.setVisibility(View.GONE);
        addressText2.setText("");
        extraText.setText("");

        TruckStopItem service = null;
        RestAreaItem restArea = null;
        MapMarker mapMarker = null;

        // Lookup order is the distance layer, then closures, then the POI groups, and the first
        // match wins. Each branch sets its own visibility for the action button and the details
        // panel.
        if (distKey != -1) {
            addFavoritePoiButton.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.VISIBLE);
            resolvedKey = distKey;
            mapMarker = favoritesLayer.getMarker(resolvedKey);
        } else {
            // Look the marker up in the closures layer
            long closureKey = -1;
            final int closureCount = closuresLayer.markerCount();
            if (closureCount > 0) {
                for (int i = 0; i < closureCount; i++) {
                    if (closuresLayer.getMarkerAt(i).marker.getId().equals(markerId)) {
                        closureKey = closuresLayer.getMarkerAt(i).sortKey;
                        break;
                    }
                }
            }

            if (closureKey != -1) {
                addFavoritePoiButton.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.GONE);
                resolvedKey = closureKey;
                mapMarker = closuresLayer.getMarker(resolvedKey);
            } else {
                // Look the marker up in the POI groups, keyed by group type
                addFavoritePoiButton.setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.VISIBLE);
                final int groupCount = groupsByType.size();
                long[] resolved = null;

                for (int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
                    MarkerManager manager = groupsByType.valueAt(groupIdx);
                    final int gc = manager.markerCount();
                    Long groupKey = null;
                    if (gc > 0) {
                        for (int i = 0; i < gc; i++) {
                            if (manager.markers.valueAt(i).marker.marker.getId().equals(markerId)) {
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
                            service = (TruckStopItem) mapMarker;
                            // Without a status, the amenity panel stays hidden.
                            if (service.status != null) {
                                amenityPanel.setVisibility(View.VISIBLE);
                                addressText2.setVisibility(View.GONE);
                                extraText.setVisibility(View.GONE);
                                TextView.class.cast(findViewById(R.id.MenuPoiAmenityShowers)).setText(service.statusSymbol(TruckStopItem.TruckStopService.SHOWERS));
                                TextView.class.cast(findViewById(R.id.MenuPoiAmenityElectricfication)).setText(service.statusSymbol(TruckStopItem.TruckStopService.IRS));
                                TextView.class.cast(findViewById(R.id.MenuPoiAmenityWiFi)).setText(service.statusSymbol(TruckStopItem.TruckStopService.WIFI));
                                TextView.class.cast(findViewById(R.id.MenuPoiAmenityService)).setText(service.statusSymbol(TruckStopItem.TruckStopService.SERVICE));
                                TextView.class.cast(findViewById(R.id.MenuPoiAmenityScale)).setText(service.statusSymbol(TruckStopItem.TruckStopService.SCALE));
                                TextView.class.cast(findViewById(R.id.MenuPoiAmenityWash)).setText(service.statusSymbol(TruckStopItem.TruckStopService.WASH));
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
                            addFavoritePoiButton.setVisibility(View.GONE);
                            detailsLayout.setVisibility(View.GONE);
                            PoiMarker.MarkerInfo wxInfo = ((PoiMarker) mapMarker).info;
                            String tempStr;
                            // Kelvin is converted with an offset of 273. For example, 300 K shows
                            // as "27°C", or as 80.6 rounded to "81°F".
                            if (ApplicationSmartRoute.isUseMetric())
                                tempStr = String.format(Locale.getDefault(),
                                        "%.0f\u00B0C", wxInfo.value - 273D);
                            else
                                tempStr = String.format(Locale.getDefault(),
                                        "%.0f\u00B0F", (wxInfo.value - 273D) * 1.8D + 32D);
                            // Epoch seconds become milliseconds. The long literal keeps the
                            // multiply in long arithmetic.
                            Date dt = new Date(wxInfo.time * 1000L);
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
            endMarker.setPosition(roundedPos);
            endMarker.setVisible(true);
            // Resetting the bearing to -1 restores its initial value along with turning follow
            // mode off.
            if (ApplicationSmartRoute.followMode) {
                previousZoom = -1f;
                setFollowMode(false);
            }

            poiLabelText.setText(marker.getTitle());
            endMarker.setTitle(marker.getTitle());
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
                endMarker.setSnippet(addr);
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
                            if (endMarker != null) endMarker.setVisible(false);
                        }
                        @Override
                        public void onFinish() {
                            dismissTipPanel(ActivityRouteViewProSupport.this, true);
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

	/**
	 * Updates the text of the left or the right information panel according
	 * to the panel's mode.
	 *
	 * @param deviceLocation
	 *            Current location of the device to be included on the panel
	 *            details.
	 * @param isLeftPanel
	 *            True if data should be updated for the left panel; false for
	 *            the right panel.
	 */
	public final void updateInfoPanel(final Location deviceLocation,
			final boolean isLeftPanel) {
		// With no location the panel keeps whatever text it already shows.
		if (deviceLocation == null) {
			return;
		}

		int panelMode = isLeftPanel ? leftPanelMode : rightPanelMode;
		final TextView textView = isLeftPanel ? distanceText2 : etaText;
		final RouteManager routeManager = RouteManager.getInstance();
		final boolean showAutoNextField = routeManager.hasRouteSegments();
		boolean showNextSegment;

		// In every mode, isPortrait puts the label and value on two lines with <br>; otherwise
		// they share one line joined by &nbsp;.
		switch (panelMode) {

		case 0:
		case 1:
			// The odd mode shows the next segment only while the route has segments.
			showNextSegment = (panelMode == 1 && !showAutoNextField ? 0
					: panelMode) == 1;

			// Text with exactly one space is split into a big number and a small unit; any other
			// shape shows signParts[2] instead.
			if ((showNextSegment ? afterNextSignText : lastQuery) != null) {
				final String[] signPart = (showNextSegment ? afterNextSignText
						: lastQuery).split(" ");
				if (signPart.length == 2) {
					final String format4a = (showNextSegment ? distRemainingViaLabel
							: distRemainingLabel);
					textView.setText(Html.fromHtml(isPortrait ? String
							.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big><small>%s</small>",
									format4a, signPart[0], signPart[1])
							: String.format(Locale.US,
									"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big><small>%s</small>",
									format4a, signPart[0], signPart[1])));
				} else {
					final String format4b = (showNextSegment ? distRemainingViaLabel
							: distRemainingLabel);
					textView.setText(Html.fromHtml(isPortrait ? String
							.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big>",
									format4b, signParts[2]) : String.format(
							Locale.US,
							"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big>",
							format4b, signParts[2])));
				}
			} else {
				textView.setText(blankText);
			}
			break;

		case 2:
		case 3:
			showNextSegment = (panelMode == 3 && !showAutoNextField ? 2
					: panelMode) == 3;

			if ((showNextSegment ? afterNextSignSubtext : distanceText4) != null) {
				final String[] subText = (showNextSegment ? afterNextSignSubtext
						: distanceText4).split(" ");
				if (subText.length == 2) {
					final String titleText = (showNextSegment ? timRemainingViaLabel
							: timRemainingLabel);
					textView.setText(Html.fromHtml(isPortrait ? String
							.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big><small>%s</small>",
									titleText, subText[0], subText[1]) : String
							.format(Locale.US,
									"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big><small>%s</small>",
									titleText, subText[0], subText[1])));
				} else if (subText.length == 4) {
					final String titleText = (showNextSegment ? timRemainingViaLabel
							: timRemainingLabel);
					textView.setText(Html.fromHtml(isPortrait ? String
							.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big><small>%s</small>&nbsp;<big><b>%s</b></big><small>%s</small>",
									titleText, subText[0], subText[1],
									subText[2], subText[3]) : String.format(
							Locale.US,
							"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big><small>%s</small>&nbsp;<big><b>%s</b></big><small>%s</small>",
							titleText, subText[0], subText[1], subText[2],
							subText[3])));
				} else {
					final String titleText = (showNextSegment ? timRemainingViaLabel
							: timRemainingLabel);
					textView.setText(Html.fromHtml(isPortrait ? String
							.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big>",
									titleText, (showNextSegment ? afterNextSignSubtext
											: distanceText4)) : String.format(
							Locale.US,
							"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big>",
							titleText, (showNextSegment ? afterNextSignSubtext
									: distanceText4))));
				}
			} else {
				textView.setText(blankText);
			}
			break;

		case 4:
		case 5:
			showNextSegment = (panelMode == 5 && !showAutoNextField ? 4
					: panelMode) == 5;

			Float displayedEta = showNextSegment ? afterNextSignDistance : lastSpeedValue;
			// A null value blanks the panel; this null check also keeps the float unboxing further
			// down from failing.
			if (displayedEta == null) {
				textView.setText(blankText);
			} else {
				// The value is in minutes. For example, 90.5 puts the arrival 5,430,000 ms after
				// now, and zero or a negative value gives the current time.
				displayedEta = showNextSegment ? afterNextSignDistance : lastSpeedValue;

				// Arrival time: now plus the remaining minutes.
				final long refTime = System.currentTimeMillis() +
						(displayedEta > 0.0F ? Math.round(displayedEta * 60000F) : 0L);

				// Locale.US with a US-style 12-hour setting gives three parts (time, marker,
				// zone), and 24-hour gives two. The split limit of 3 keeps any further spaces
				// inside the last part.
				final String eatValue = (android.text.format.DateFormat.is24HourFormat(this) ? android.text.format.DateFormat
						.format("kk:mm zz", refTime) : android.text.format.DateFormat
						.format("h:mm aa zz", refTime))
						.toString();
				final String[] description2 = eatValue.split(" ", 3);
				if (description2.length == 3) {
					// Time, AM/PM marker and time zone.
					final String titleText = (showNextSegment ? etaViaLabel
							: etaLabel);
					textView.setText(Html
							.fromHtml(isPortrait ? String.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big><small>%s</small>&nbsp;<small>%s</small>",
									titleText, description2[0], description2[1],
									description2[2]) : String.format(
									Locale.US,
									"<small><i>%s:</i></small>&nbsp;<big><b>%s</b></big><small>%s</small>&nbsp;<small>%s</small>",
									titleText, description2[0], description2[1],
									description2[2])));
				} else if (description2.length == 2) {
					// Time and time zone.
					final String titleText = (showNextSegment ? etaViaLabel
							: etaLabel);
					textView.setText(Html.fromHtml(isPortrait ? String
							.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big>&nbsp;<small>%s</small>",
									titleText, description2[0], description2[1])
							: String.format(Locale.US,
									"<small><i>%s:</i></small>&nbsp;<big><b>%s</b></big>&nbsp;<small>%s</small>",
									titleText, description2[0], description2[1])));
				} else {
					// Unexpected time format; show the raw minutes.
					final String titleText = (showNextSegment ? etaViaLabel
							: etaLabel);
					final float displayedEta2 = showNextSegment ? afterNextSignDistance
							: lastSpeedValue;
					textView.setText(Html.fromHtml(isPortrait ? String
							.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big>",
									titleText, displayedEta2) : String.format(
							Locale.US,
							"<small><i>%s:</i></small>&nbsp;<big><b>%s</b></big>",
							titleText, displayedEta2)));
				}
			}
			break;

		case 7:
			if (deviceLocation.hasBearing()) {
				final float bearingValue = deviceLocation.getBearing();
				// Bearings just under 360 round up to 360, which is printed as 0 degrees.
				final int bearingDirection = Math.round(bearingValue);

				// Eight compass sectors; north is the default.
				String display_direction = "N";
				// Sector edges at 22.5, 67.5, 112.5 and so on belong to the diagonal sectors.
				// Above 337.5 or below 22.5 the default N stays.
				if (bearingValue >= 22.5 && bearingValue <= 67.5) {
					display_direction = "NE";
				} else if (bearingValue > 67.5 && bearingValue < 112.5) {
					display_direction = "E";
				} else if (bearingValue >= 112.5 && bearingValue <= 157.5) {
					display_direction = "SE";
				} else if (bearingValue > 157.5 && bearingValue < 202.5) {
					display_direction = "S";
				} else if (bearingValue >= 202.5 && bearingValue <= 247.5) {
					display_direction = "SW";
				} else if (bearingValue > 247.5 && bearingValue < 292.5) {
					display_direction = "W";
				} else if (bearingValue >= 292.5 && bearingValue <= 337.5) {
					display_direction = "NW";
				}

				textView.setText(Html.fromHtml(isPortrait ? String.format(
						Locale.US,
						"<small><i>%s</i></small><br><big><b>%s</b></big>&nbsp;<small>%d\u00b0</small>",
						headingLabel, display_direction,
						bearingDirection == 360 ? 0 : bearingDirection)
						: String.format(Locale.US,
								"<small><i>%s:</i></small>&nbsp;<big><b>%s</b></big>&nbsp;<small>%d\u00b0</small>",
								headingLabel, display_direction,
								bearingDirection == 360 ? 0 : bearingDirection)));
			} else {
				// No bearing available.
				textView.setText(Html
						.fromHtml(isPortrait ? String.format(Locale.US,
								"<small><i>%s</i></small><br><big><b>---</b></big>",
								headingLabel)
								: String.format(Locale.US,
										"<small><i>%s:</i></small>&nbsp;<big><b>---</b></big>",
										headingLabel)));
			}
			break;

		case 8:
			final SmartRouteService service_reference = routeService;
			// A missing service counts the same as an odometer that is switched off.
			if (service_reference == null || !service_reference.odometerOn) {
				textView.setText(Html.fromHtml(isPortrait ? String.format(
						Locale.US,
						"<small><i>%s</i></small><br><big><b>%s</b></big>",
						odometerLabel, odometerOffLabel) : String.format(
						Locale.US,
						"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big>",
						odometerLabel, odometerOffLabel)));
			} else if (ApplicationSmartRoute.isUseMetric()) {
				// Locale.US makes sure the decimal mark is a period, so the split always gives two
				// parts. "%08.1f" pads to eight characters; for example 12345.6 m gives
				// "000012.3", which is shown as "000012" plus ".3km".
				final String[] description2 = String.format(Locale.US, "%08.1f",
						(float) ((double) tripDistance * 0.001)).split("\\.");
				textView.setText(Html
						.fromHtml(isPortrait ? String.format(Locale.US,
								"<small><i>%s</i></small><br><big><b>%s</b></big><small>.%skm</small>",
								odometerLabel, description2[0], description2[1])
								: String.format(Locale.US,
										"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big><small>.%skm</small>",
										odometerLabel, description2[0],
										description2[1])));
			} else {
				// For example 16093.4 m times 0.000621371 is 10.0, giving "000010.0" and shown as
				// "000010" plus ".0mi".
				final String[] description2 = String.format(Locale.US, "%08.1f",
						(float) ((double) tripDistance * 0.000621371)).split("\\.");
				textView.setText(Html.fromHtml(isPortrait ? String.format(
						Locale.US,
						"<small><i>%s</i></small><br><big><b>%s</b></big><small>.%smi</small>",
						odometerLabel, description2[0], description2[1])
						: String.format(Locale.US,
								"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big><small>.%smi</small>",
								odometerLabel, description2[0], description2[1])));
			}
			break;

		case 9:
			// Without both route sign parts the title shows "(---)" and blankText is shown as the
			// value.
			if (routeSignParts[0] == null || routeSignParts[1] == null) {
				final String odometerLabel2 = String.format("%s (---)",
						odometerLabel);
				textView.setText(Html.fromHtml(isPortrait ? String.format(
						Locale.US,
						"<small><i>%s</i></small><br><big><b>%s</b></big>",
						odometerLabel2, blankText) : String.format(Locale.US,
						"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big>",
						odometerLabel2, blankText)));
			} else {
				final String odometerLabel2 = String.format("%s (%s, %s)",
						odometerLabel, routeSignParts[1], routeSignParts[0]);
				// This mode reads stateOdometerOn, not the odometerOn flag that mode 8 uses.
				if (!routeService.stateOdometerOn) {
					textView.setText(Html.fromHtml(isPortrait ? String.format(
							Locale.US,
							"<small><i>%s</i></small><br><big><b>%s</b></big>",
							odometerLabel2, odometerOffLabel) : String.format(
							Locale.US,
							"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big>",
							odometerLabel2, odometerOffLabel)));
				} else if (ApplicationSmartRoute.isUseMetric()) {
					final String[] description2 = String.format(Locale.US, "%08.1f",
							(float) ((double) tripEta * 0.001)).split("\\.");
					textView.setText(Html
							.fromHtml(isPortrait ? String.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big><small>.%skm</small>",
									odometerLabel2, description2[0],
									description2[1]) : String.format(Locale.US,
									"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big><small>.%skm</small>",
									odometerLabel2, description2[0],
									description2[1])));
				} else {
					final String[] description2 = String.format(Locale.US, "%08.1f",
							(float) ((double) tripEta * 0.000621371)).split("\\.");
					textView.setText(Html.fromHtml(isPortrait ? String.format(
							Locale.US,
							"<small><i>%s</i></small><br><big><b>%s</b></big><small>.%smi</small>",
							odometerLabel2, description2[0], description2[1])
							: String.format(Locale.US,
									"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big><small>.%smi</small>",
									odometerLabel2, description2[0],
									description2[1])));
				}
			}
			break;

		case 6:
			final boolean locationFresh = ApplicationSmartRoute
					.isLocationFresh(deviceLocation, 5);
			if (ApplicationSmartRoute.isUseMetric()) {
				// A speed is shown when the fix passes the isLocationFresh check with 5 and either
				// reports a speed or has a positive one.
				if (locationFresh && (deviceLocation.hasSpeed()
						|| deviceLocation.getSpeed() > 0.0F)) {
					// Location speed is in m/s; for example 25 m/s times 3.6 is 90 km/h.
					final int speedValue = Math.round(deviceLocation.getSpeed() * 3.6F);
					textView.setText(Html.fromHtml(isPortrait ? String.format(
							Locale.US,
							"<small><i>%s</i></small><br><big><b>%d</b>%s</big> <small>km/h</small>",
							speedLabel, speedValue, speedLimitLabel)
							: String.format(Locale.US,
									"<small><i>%s:</i></small>&nbsp;<big><b>%d</b>%s</big><small>km/h</small>",
									speedLabel, speedValue, speedLimitLabel)));
				} else {
					textView.setText(Html.fromHtml(isPortrait ? String.format(
							Locale.US,
							"<small><i>%s</i></small><br><big><b>--</b>%s</big> <small>km/h</small>",
							speedLabel, speedLimitLabel)
							: String.format(Locale.US,
									"<small><i>%s:</i></small>&nbsp;<big><b>--</b>%s</big><small>km/h</small>",
									speedLabel, speedLimitLabel)));
				}
			} else if (locationFresh && (deviceLocation.hasSpeed()
					|| deviceLocation.getSpeed() > 0.0F)) {
				// For example 25 m/s times 2.23694 is 55.92, shown as 56 mph.
				final int speedValue = Math.round(deviceLocation.getSpeed() * 2.23694F);
				textView.setText(Html.fromHtml(isPortrait ? String.format(
						Locale.US,
						"<small><i>%s</i></small><br><big><b>%d</b>%s</big> <small>mph</small>",
						speedLabel, speedValue, speedLimitLabel)
						: String.format(Locale.US,
								"<small><i>%s:</i></small>&nbsp;<big><b>%d</b>%s</big><small>mph</small>",
								speedLabel, speedValue, speedLimitLabel)));
			} else {
				textView.setText(Html.fromHtml(isPortrait ? String.format(
						Locale.US,
						"<small><i>%s</i></small><br><big><b>--</b>%s</big> <small>mph</small>",
						speedLabel, speedLimitLabel)
						: String.format(Locale.US,
								"<small><i>%s:</i></small>&nbsp;<big><b>--</b>%s</big><small>mph</small>",
								speedLabel, speedLimitLabel)));
			}
			break;

		default:
			textView.setText(blankText);
			break;
		}
	}

	/**
	 * Updates the screen brightness of the window.
	 *
	 * @param brightnessModeState
	 *            0 (user, dimmed), 2 (maximum), 4 (minimum with overlay) or
	 *            any other value for automatic; null resets the mode to
	 *            automatic.
	 */
	public final void applyBrightnessMode(final Integer brightnessModeState) {
		// The window attributes change only when there is a window and a mode is given.
		final Window window = getWindow();
		if (window == null || brightnessModeState == null) {
			// Without a window or a mode, the overlay is hidden, the icon shows auto and the mode
			// is recorded as 1, but the brightness attribute is left as it is.
			contentView.setVisibility(View.GONE);
			brightnessToggle
					.setImageResource(R.drawable.ic_button_brightness_auto);
			brightnessMode = 1;
			return;
		}

		final WindowManager.LayoutParams attributes = window.getAttributes();
		switch (brightnessModeState) {

		case 2:
			contentView.setVisibility(View.GONE);
			brightnessToggle
					.setImageResource(R.drawable.ic_button_brightness_max);
			attributes.screenBrightness = 1.0F;
			break;

		case 4:
			// Only mode 4 adds the contentView overlay on top of the 0.1 brightness.
			contentView.setVisibility(View.VISIBLE);
			brightnessToggle
					.setImageResource(R.drawable.ic_button_brightness_min);
			attributes.screenBrightness = 0.1F;
			break;

		case 0:
			contentView.setVisibility(View.GONE);
			brightnessToggle
					.setImageResource(R.drawable.ic_button_brightness_user);
			attributes.screenBrightness = 0.1F;
			break;

		default:
			contentView.setVisibility(View.GONE);
			brightnessToggle
					.setImageResource(R.drawable.ic_button_brightness_auto);
			// -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, so the system brightness
			// setting applies.
			attributes.screenBrightness = -1.0F;
			break;
		}

		// Changes to the attributes object only take effect once it is written back here.
		window.setAttributes(attributes);
	}

	/**
	 * Initializes and starts the tracking controller for the current route.
	 *
	 * @param origin
	 *            The location to be used as a starting point for the tracker.
	 */
	public final void startRouteController(final Location origin) {
		final TruckRoute info = RouteManager.getInstance().routeInfo;
		if (info == null) {
			// With no route, any existing controller is left running untouched.
			return;
		}

		Vehicle vehicle = info.getVehicle();
		if (vehicle == null) {
			// A route without a vehicle is tracked with a default one built for the current unit
			// setting.
			vehicle = new Vehicle(this, true,
					ApplicationSmartRoute.isUseMetric());
		}

		// Tear-down an existing controller to be constructed again.
		if (routeController != null) {
			routeController.cancelAllTasks();
			// Detaching the listener stops callbacks from the old tracker reaching this activity
			// after it has been replaced.
			routeController.setListener(null);
			clearOverlays();
		}

		// Row 0 holds latitudes and row 1 longitudes, both as E6 integers.
		final long[][] viaCoordinates = info.getViaCoordinates();
		long[][] avoidCoordinates = null;
		// avoidCoordinates stays null when the route has no avoid points, and then null is passed
		// for both arrays.
		for (int i = 0; i < info.getAvoidCount(); ++i) {
			if (avoidCoordinates == null) {
				avoidCoordinates = new long[2][info.getAvoidCount()];
			}

			avoidCoordinates[0][i] = info.avoid.get(i).latitudeE6;
			avoidCoordinates[1][i] = info.avoid.get(i).longitudeE6;
		}

		// Vehicle dimensions are passed in units of 0.12 inch; weight in
		// hundredths of a pound.
		routeController = new RouteTracker(info.destination.latitudeE6,
				info.destination.longitudeE6,
				viaCoordinates == null ? null : viaCoordinates[0],
				viaCoordinates == null ? null : viaCoordinates[1],
				avoidCoordinates == null ? null : avoidCoordinates[0],
				avoidCoordinates == null ? null : avoidCoordinates[1],
				info.type, info.config,
				(int) ((vehicle.isMetric ? 0.393701 * vehicle.heightCm
						: vehicle.height) / 0.12),
				(int) ((vehicle.isMetric ? 0.393701 * vehicle.lengthCm
						: vehicle.length) / 0.12),
				(int) ((vehicle.isMetric ? 0.393701 * vehicle.widthCm
						: vehicle.width) / 0.12),
				(vehicle.isMetric ? (int) (vehicle.weightKg * 2.20462 * 100.0D)
						: vehicle.weight), vehicle.axles, vehicle.trailers,
				vehicle.hasFifthWheel, vehicle.hazMat, info.routeLess);
		// The tracker is seeded with the origin once the listener is attached, so the first update
		// already reaches this activity.
		routeController.listener = this;
		routeController.onLocationUpdate(origin, null);
	}

	/**
	 * Adds a point to avoid on the current route and restarts tracking. If
	 * the route already has the maximum number of avoid points, the action is
	 * ignored and a message is presented to the user.
	 *
	 * @param addressLatitude
	 *            Latitude of the address' coordinates.
	 * @param addressLongitude
	 *            Longitude of the address' coordinates.
	 * @param addressLabel
	 *            Human-readable name for the address.
	 * @param addressDetails
	 *            Human-readable description for the address.
	 */
	public final void addAvoidPoint(final double addressLatitude,
			final double addressLongitude, final String addressLabel,
			final String addressDetails) {
		final Address2 avoidAddress = new Address2(addressLatitude, addressLongitude, addressDetails,
				addressLabel);

		final RouteManager routeManager = RouteManager.getInstance();
		final TruckRoute routeInfo = routeManager.routeInfo;
		boolean canProceed = true;
		// At most five avoid points are allowed; a sixth is refused with a toast and the route
		// stays unchanged.
		if (routeInfo.getAvoidCount() >= 5) {
			canProceed = false;
			ApplicationSmartRoute.showToastText(this,
					getString(R.string.routeview_avoidlimit), Toast.LENGTH_LONG,
					Gravity.CENTER);
		}

		if (canProceed) {
			// The address is saved to recents before the route changes.
			routeEditor.addRecent(avoidAddress.label, avoidAddress.address,
					avoidAddress.latitudeE6, avoidAddress.longitudeE6);

			routeInfo.addAvoid(avoidAddress);

			// Passing null first means the setter sees a different value before the same, now
			// modified, object is stored again.
			routeManager.setRouteInfo(null);
			routeManager.setRouteInfo(routeInfo);
			startRouteController(ApplicationSmartRoute.getLastLocation());

			// Panels and overlays are hidden only when a tracker exists after the restart.
			if (routeController != null) {
				if (bottomPanel2.getVisibility() == View.VISIBLE) {
					playAnimation(bottomPanel2, fadeAnimation);
				}

				// Hide the overlays.
				rerouteFrame.setVisibility(View.GONE);
				delViaFrame.setVisibility(View.GONE);
				// Also drops any animation still attached to the alert frame.
				delViaFrame.clearAnimation();
			}
		}
	}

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
        // A hidden view is shown first; a visible view has its running
        // animation cleared. The animation is then cancelled and reset, so it always restarts from
        // the beginning.
        if (visibility != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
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
            LatLng position = roundLatLng(new LatLng(location.getLatitude(), location.getLongitude()), 6);
            if (!position.equals(roundLatLng(destinationMarker.getPosition(), 6))
                    || !position.equals(roundLatLng(bearingMarker.getPosition(), 6))
                    || !position.equals(roundLatLng(accuracyCircle.getCenter(), 6))) {
                destinationMarker.setPosition(position);
                bearingMarker.setPosition(position);
                accuracyCircle.setCenter(position);
            }
            if (bearingMarker.getRotation() != location.getBearing()) {
                bearingMarker.setRotation(location.getBearing());
            }
            float accuracy = location.getAccuracy();
            if (accuracyCircle.getRadius() != accuracy) {
                accuracyCircle.setRadius(accuracy);
            }
            float newZoom = map.getCameraPosition().zoom;
            // Measures again only when the zoom has changed. Otherwise the previous markerSizeMeasured
            // value is kept.
            if (previousZoom != newZoom) {
                markerSizeMeasured = distanceAtOffset(projection, position, 24, 0, density, distanceResult);
                // Hide the location markers while the marker size cannot be measured.
                if (!markerSizeMeasured || distanceResult[0] == 0.0f) {
                    if (destinationMarker.isVisible()) {
                        destinationMarker.setVisible(false);
                    }
                    if (bearingMarker.isVisible()) {
                        bearingMarker.setVisible(false);
                    }
                    if (arrowImage.getVisibility() == View.VISIBLE) {
                        arrowImage.setVisibility(View.GONE);
                    }
                    // Returns before previousZoom is stored, so the next call measures again. The
                    // accuracy circle stays visible here.
                    return;
                }
                previousZoom = map.getCameraPosition().zoom;
            }
            
            if (markerSizeMeasured) {
                // With a bearing, the plain marker is hidden. The arrow image is used if it is
                // enabled and arrowMode is set; otherwise the rotated bearing marker is shown.
                // Without a bearing, only the plain marker shows.
                if (location.hasBearing()) {
                    if (destinationMarker.isVisible()) {
                        destinationMarker.setVisible(false);
                    }
                    if (ApplicationSmartRoute.followMode) {
                        if (arrowMode) {
                            if (arrowImage.getVisibility() != View.VISIBLE) {
                                playAnimation(arrowImage, compassFadeIn);
                            }
                        } else {
                            if (arrowImage.getVisibility() == View.VISIBLE) {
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
                    if (arrowImage.getVisibility() == View.VISIBLE) {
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
            clearOverlays();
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
                if (routeInfo.destination.hasBldgCoordinates()) {
                    endMarker2.setPosition(new LatLng(routeInfo.destination.getBldgLatitude(),
                        routeInfo.destination.getBldgLongitude()));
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
                            ApplicationSmartRoute.createTextBitmap(this, routeInfo.destination.getFullAddress()))).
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
                            String text = via.getFullAddress();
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
                int avoidCount = routeInfo.getAvoidCount();
                for (int j = 0; j < markers.length; j++) {
                    if (j < avoidCount) {
                        Address2 avoid = routeInfo.getAvoid(j);
                        if (avoid != null) {
                            LatLng pos = new LatLng(avoid.getLatitude(), avoid.getLongitude());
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

    /**
     * Rebuilds the markers of every layer from queryLayers(2) for the given zoom. It does nothing
     * unless markerSizeMeasured is set. Every layer type it reads must have a MarkerManager in
     * groupsByType.
     */
    public final void reloadMapMarkers(float zoom, Projection projection) {
        if (!markerSizeMeasured) {
            return;
        }

        // manually initialize projection
        if (projection == null) {
            // A null projection is replaced by the map's current one, so callers without a
            // projection may pass null.
            projection = map.getProjection();
        }

        // update markers for all types
        Cursor typeCursor = poiStore.queryCategories(2);

        // Holds the current layer's cursor across iterations, so the finally block can close it if
        // a query or read throws.
        Cursor cursor = null;

        try {
            // calculate max zoom
            float maxZoom = map.getMaxZoomLevel();

            // calculate bounds
            LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;

            // iterate types
            while (typeCursor.moveToNext()) {
                // retrieve type properties
                int type = typeCursor.getInt(1);

                int minZoom = typeCursor.getInt(2);

                // Type 10000000 becomes visible two zoom levels earlier than its stored minimum.
                // -1 is left alone, so it still means maximum zoom only.
                if (type == 10000000 && minZoom != -1) {
                    minZoom -= 2;
                }

                // With an active route, every layer that has a set minimum needs three more levels
                // before the full viewport query runs. Below that, the route-only branch further
                // down is used. Example: type 10000000 stored at 8 becomes 8 - 2 + 3 = 9.
                if (minZoom != -1 && RouteManager.getInstance().hasSteps()) {
                    minZoom += 3;
                }

                // -1 means the layer shows only from the maximum zoom level
                float showZoom = minZoom == -1 ? maxZoom : minZoom;

                // retrieve marker manager
                MarkerManager manager = groupsByType.get(type);

                if (zoom >= showZoom) {
                    // Regular markers are aged before this pass adds any new ones.
                    manager.ageRegularMarkers();

                    if (type == 10000000) {
                        // Bounds are passed as north latitude, west longitude, south latitude,
                        // east longitude. Every queryBounds and queryRouteBounds call below uses
                        // this order.
                        cursor = weatherDatabase.queryNearby(bounds.northeast.latitude, bounds.southwest.longitude,
                                bounds.southwest.latitude, bounds.northeast.longitude);

                        long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                        // Both values are in seconds, so column 14 must hold epoch seconds, and 30
                        // minutes gives a threshold of 1800. A row stamped 2000 seconds ago is
                        // queued for reload; one stamped 1800 seconds ago is not.
                        long trustDelta = TimeUnit.MINUTES.toSeconds(30L);

                        ArrayList<Integer> idList = new ArrayList<>();

                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(0);
                            String name = cursor.getString(1);
                            double latitude = cursor.getDouble(2);
                            double longitude = cursor.getDouble(3);
                            Integer icon = cursor.isNull(4) ? null : cursor.getInt(4);
                            long detailTime = cursor.isNull(10) ? 0L : cursor.getLong(10);
                            Double detailValue = cursor.isNull(11) ? null : cursor.getDouble(11);
                            Integer detailCode = cursor.isNull(12) ? null : cursor.getInt(12);
                            String detailText = cursor.isNull(13) ? null : cursor.getString(13);

                            // entries older than the trust delta are reloaded from the service
                            if (currentTime - cursor.getLong(14) > trustDelta) {
                                idList.add(Integer.valueOf(WeatherDatabase.fromStoredId(id)));
                            }

                            // Rows without an icon get no marker but can still be queued above. At
                            // most 128 markers per layer are added, and ids already present are
                            // left untouched.
                            if (icon != null
                                    && (!manager.promoteMarker(id) && manager.markerCount() < 128)) {
                                PoiMarker item = new PoiMarker(map, name, latitude, longitude, icon);
                                item.setSortKey(Long.valueOf(id));
                                item.setInfo(detailTime, detailValue.doubleValue(), detailCode.intValue(),
                                        detailText);
                                manager.addMarker(id, item);
                            }
                        }

                        // generate listing of ids to load from the service
                        if (idList.size() > 0 && weatherTask == null) {
                            weatherTask = new WeatherUpdateTask(idList) {
                                @Override
                                public void onCancelled() {
                                    weatherTask = null;
                                }
                            };

                            weatherTask.execute();
                        }
                    } else {
                        if (type == 9522) {
                            cursor = truckStopQuery.queryPointsInRect(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        } else if (type == 10000002) {
                            cursor = restStopQuery.queryPoisInBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        } else if (type == 9710) {
                            cursor = weighStationCache.findStationsInBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        } else if (type == 5540) {
                            cursor = gasStationCache.queryByRect(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        } else if (type == 10000001) {
                            cursor = mileMarkerDatabase.queryPoisInArea(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        } else {
                            cursor = poiStore.queryPois(type,
                                    bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        }

                        if (type == 5540) {
                            // pendingIds is emptied at the start of every type 5540 pass, in
                            // either branch.
                            pendingIds.clear();
                        }

                        // process cursor items
                        while (cursor.moveToNext()) {
                            MapMarker marker;

                            long id = cursor.getLong(0);

                            // replace a nameless rest area once a name is available
                            if (type == 5540) {
                                // Only an existing marker with a null or empty title is removed,
                                // and only when the row now has a name, so it is rebuilt below.
                                MapMarker existing = (RestAreaItem) manager.getMarker(id);

                                if (existing != null && ((existing.title == null
                                        || existing.title.isEmpty()) && !cursor.isNull(1))) {
                                    manager.removeMarker(id);
                                }
                            }

                            // The cap is checked before the filters and before any marker object
                            // is built, so a full layer skips every new row.
                            if (manager.promoteMarker(id) || manager.markerCount() >= 128) {
                                continue;
                            }

                            // create new marker if it doesn't exist yet
                            if (type == 9522) {
                                // Columns 10 to 14 map 0 to false and any other value to true. SQL
                                // NULL becomes null, meaning unknown.
                                Boolean diesel = cursor.isNull(10) ? null
                                        : (cursor.getInt(10) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean DEF = cursor.isNull(11) ? null
                                        : (cursor.getInt(11) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean CAT = cursor.isNull(12) ? null
                                        : (cursor.getInt(12) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean dumpTrailer = cursor.isNull(13) ? null
                                        : (cursor.getInt(13) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean showers = cursor.isNull(14) ? null
                                        : (cursor.getInt(14) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Integer parking = cursor.isNull(15) ? null : cursor.getInt(15);

                                // Each enabled filter drops stops whose attribute is unknown
                                // (null) or false; for parking, 0 counts the same as unknown. A
                                // stop must pass every enabled filter to get a marker.
                                if (ApplicationSmartRoute.isTruckServiceEnabled(0)
                                        && (parking == null || parking == 0)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isTruckServiceEnabled(1)
                                        && (DEF == null || !DEF)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isTruckServiceEnabled(2)
                                        && (diesel == null || !diesel)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isTruckServiceEnabled(3)
                                        && (dumpTrailer == null || !dumpTrailer)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isTruckServiceEnabled(4)
                                        && (CAT == null || !CAT)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isTruckServiceEnabled(5)
                                        && (showers == null || !showers)) {
                                    continue;
                                }

                                TruckStopItem truckstop = new TruckStopItem(map, cursor.getString(1),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));

                                // Column 9 is passed as an empty string when NULL, while columns 5
                                // to 8 are passed as read. The same holds for every marker kind
                                // below.
                                truckstop.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));

                                truckstop.setStatus(diesel, DEF, CAT, dumpTrailer, showers, parking);

                                marker = truckstop;
                            } else if (type == 5540) {
                                marker = new RestAreaItem(map, cursor.getString(1),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));

                                marker.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));
                            } else if (type == 10000001) {
                                // The mile marker title is built from the routeview_milemarker
                                // string with column 1 filled in.
                                marker = new MapMarker(map, getString(R.string.routeview_milemarker,
                                        cursor.getString(1)),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4),
                                        48, 0.5f, 1.0f);

                                marker.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));
                            } else {
                                marker = new MapMarker(map, cursor.getString(1),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));

                                marker.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));
                            }

                            marker.setSortKey(Long.valueOf(id));

                            // add marker to manager and map
                            manager.addMarker(id, marker);
                        }

                        if (type == 5540) {
                            pendingIds.size();
                        }
                    }
                } else if (minZoom != -1 && RouteManager.getInstance().hasSteps()) {
                    // fetch cursor for route based content
                    boolean hideLayer = false;

                    if (type == 9522) {
                        cursor = truckStopQuery.queryPointsInRectByIds(bounds.northeast.latitude, bounds.southwest.longitude,
                                bounds.southwest.latitude, bounds.northeast.longitude);
                    } else if (type == 5540) {
                        // Along the route, types 5540 and 10000001 need zoom 11 or more, and
                        // generic categories need 6 or more. Types 9522, 10000002 and 9710 have no
                        // zoom floor in this branch.
                        if (zoom < 11) {
                            hideLayer = true;
                        } else {
                            cursor = gasStationCache.queryByRectWithIds(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        }
                    } else if (type == 10000002) {
                        cursor = restStopQuery.queryPoisInBoundsIndexed(bounds.northeast.latitude, bounds.southwest.longitude,
                                bounds.southwest.latitude, bounds.northeast.longitude);
                    } else if (type == 9710) {
                        cursor = weighStationCache.findStationsInBoundsIndexed(bounds.northeast.latitude, bounds.southwest.longitude,
                                bounds.southwest.latitude, bounds.northeast.longitude);
                    } else if (type == 10000001) {
                        if (zoom < 11) {
                            hideLayer = true;
                        } else {
                            cursor = mileMarkerDatabase.queryPoisByRects(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        }
                    } else if (zoom < 6) {
                        // restrict poi categories to higher zoom levels
                        hideLayer = true;
                    } else {
                        cursor = poiStore.queryPoisByBoundingRects(type,
                                bounds.northeast.latitude, bounds.southwest.longitude,
                                bounds.southwest.latitude, bounds.northeast.longitude);
                    }

                    // A hidden layer has its markers cleared, and transient aging below still runs
                    // afterwards.
                    if (hideLayer) {
                        manager.clear();
                    } else {
                        if (type == 5540) {
                            pendingIds.clear();
                        }

                        // process cursor items
                        while (cursor.moveToNext()) {
                            MapMarker marker;

                            long id = cursor.getLong(0);

                            // replace a nameless rest area once a name is available
                            if (type == 5540) {
                                MapMarker existing = (RestAreaItem) manager.getMarker(id);

                                if (existing != null && ((existing.title == null
                                        || existing.title.isEmpty()) && !cursor.isNull(1))) {
                                    manager.removeMarker(id);
                                }
                            }

                            // demoteMarker returns true for an id already held, which is then
                            // kept instead of rebuilt. In this branch the 128 marker cap applies
                            // only to type 5540; other layers are not capped here.
                            if (manager.demoteMarker(id) || (type == 5540 && manager.markerCount() >= 128)) {
                                continue;
                            }

                            // create new marker if it doesn't exist yet
                            if (type == 9522) {
                                Boolean diesel = cursor.isNull(10) ? null
                                        : (cursor.getInt(10) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean DEF = cursor.isNull(11) ? null
                                        : (cursor.getInt(11) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean CAT = cursor.isNull(12) ? null
                                        : (cursor.getInt(12) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean dumpTrailer = cursor.isNull(13) ? null
                                        : (cursor.getInt(13) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean showers = cursor.isNull(14) ? null
                                        : (cursor.getInt(14) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Integer parking = cursor.isNull(15) ? null : cursor.getInt(15);

                                if (ApplicationSmartRoute.isTruckServiceEnabled(0)
                                        && (parking == null || parking == 0)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isTruckServiceEnabled(1)
                                        && (DEF == null || !DEF)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isTruckServiceEnabled(2)
                                        && (diesel == null || !diesel)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isTruckServiceEnabled(3)
                                        && (dumpTrailer == null || !dumpTrailer)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isTruckServiceEnabled(4)
                                        && (CAT == null || !CAT)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isTruckServiceEnabled(5)
                                        && (showers == null || !showers)) {
                                    continue;
                                }

                                TruckStopItem truckstop = new TruckStopItem(map, cursor.getString(1),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));

                                truckstop.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));

                                truckstop.setStatus(diesel, DEF, CAT, dumpTrailer, showers, parking);

                                marker = truckstop;
                            } else if (type == 5540) {
                                marker = new RestAreaItem(map, cursor.getString(1),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));

                                marker.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));
                            } else if (type == 10000001) {
                                marker = new MapMarker(map, getString(R.string.routeview_milemarker,
                                        cursor.getString(1)),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4),
                                        48, 0.5f, 1.0f);

                                marker.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));
                            } else {
                                marker = new MapMarker(map, cursor.getString(1),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));

                                marker.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));
                            }

                            marker.setSortKey(Long.valueOf(id));

                            // add marker to manager and map
                            manager.addTransientMarker(id, marker);
                        }

                        if (type == 5540) {
                            pendingIds.size();
                        }
                    }

                    // Aging runs after this pass's markers are promoted or added, and also after a
                    // clear.
                    manager.ageTransientMarkers();
                } else {
                    // Reached when zoom is below the layer's threshold and either the route has no
                    // steps or the layer's minimum is -1.
                    manager.clear();
                }

                // close out used cursor
                if (cursor != null) {
                    // Each layer's cursor is closed before the next layer is queried.
                    cursor.close();

                    // Cleared so the finally block does not close the same cursor a second time.
                    cursor = null;
                }
            }
        } finally {
            // On an exception, only the cursor of the layer being processed can still be open
            // here.
            if (cursor != null) {
                cursor.close();
            }

            if (typeCursor != null) {
                typeCursor.close();
            }
        }
    }

	public final MapMarker findPoint(final long id)
	{
		// The first group holding the id wins. Closures are checked last, and their result is
		// returned as-is.
		for (int i = 0, n = groupsByType.size(); i < n; ++i)
		{
			MapMarker marker = groupsByType.valueAt(i).getMarker(id);
			if (marker != null)
				return marker;
		}

		return closuresLayer.getMarker(id);
	}

	/**
	 * Reverse geocoding address search AsyncTask.
	 */
	public class GeocodeTask extends SearchTask
	{
		public GeocodeTask(Context context, double latitude, double longitude)
		{
			super(context, latitude, longitude, 10, true);

			// Constructing the task also starts it.
			execute();
		}

		@Override
		public void onCancelled()
		{
			progressBar.setVisibility(View.GONE);
			addressText.setVisibility(View.GONE);
		}

		@Override
		public void onPostExecute(List<Address> result)
		{
			progressBar.setVisibility(View.GONE);
			if (!isCancelled())
			{
				String address = "";
				String addressBrief = "";
				if (result != null && result.size() > 0)
				{
					Address a = result.get(0);
					// getMaxAddressLineIndex() is -1 when there are no lines, so n == 0 falls back
					// to the feature name.
					int n = a.getMaxAddressLineIndex() + 1;
					if (n > 0)
					{
						String s;
						for (int i = 0; i < n; ++i)
							if (i > 0)
							{
								s = a.getAddressLine(i);
								// The first line is always kept. Later lines equal to "USA" or
								// "US", in any case, are dropped.
								if (!s.equalsIgnoreCase("USA") && !s.equalsIgnoreCase("US"))
									addressBrief += String.format("\n%s", a.getAddressLine(i));
							}
							else
								addressBrief = a.getAddressLine(i);
					}
					else
						addressBrief = a.getFeatureName();

					// The blank-line separator is added only when there is brief text. With no
					// result at all, no coordinates are shown either.
					address = addressBrief.length() > 0 ? addressBrief + "\n\n" : addressBrief;
					// This uses the default locale, so some locales show decimal commas, for
					// example "(40,712800 , -74,006000)".
					address += String.format(Locale.getDefault(), "(%.6f , %.6f)", latitude, longitude);
				}

				String distanceFrom = "";
				Location loc = ApplicationSmartRoute.getLastLocation();
				if (loc != null)
				{
					// This overwrites the shared distanceResult buffer.
					Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), latitude, longitude, distanceResult);
					distanceFrom = String.format("\n%s", getString(R.string.distance_from, (Object)RouteManager.formatDistance(distanceResult[0])));
				}

				addressText.setText(String.format("%s%s", address, distanceFrom));
				startMarker.setSnippet(addressBrief);
			}
		}

		@Override
		public void onPreExecute()
		{
			progressBar.setVisibility(View.VISIBLE);
			addressText.setText(R.string.search_address_retrieving);
			addressText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(final String provider)
	{
	}

	@Override
	public void onProviderDisabled(final String provider)
	{
	}

	@Override
	public void onBeginningOfSpeech()
	{
	}

	@Override
	public void onBufferReceived(final byte[] buffer)
	{
	}

	@Override
	public void onEvent(final int eventType, final Bundle params)
	{
	}

	@Override
	public void onPartialResults(final Bundle partialResults)
	{
	}

	@Override
	public void onRmsChanged(final float rmsdB)
	{
	}

	// Matches "label@latitude,longitude".
	private static final Pattern LAT_LNG = Pattern.compile("^(.+[^@])@([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))$", Pattern.DOTALL);

	public final Address2 parseCoordinates(String s)
	{
		Matcher matcher = LAT_LNG.matcher(s);
		if (matcher.matches())
			return new Address2(
				Double.parseDouble(matcher.group(2)),
				Double.parseDouble(matcher.group(3)),
				null,
				matcher.group(1)
			);
		else
			return null;
	}

	/**
	 * Returns <code>latLng</code> rounded to <code>maxDecimalPlaces</code> decimal places using <code>BigDecimal.ROUND_HALF_UP</code>.
	 *
	 * @see java.math.BigDecimal#setScale(int, int)
	 * @throws IllegalArgumentException If <code>maxDecimalPlaces</code> is less than zero.
	 */
	public final LatLng roundLatLng(LatLng latLng, int maxDecimalPlaces)
	{
		if (maxDecimalPlaces >= 0)
		{
			// new BigDecimal(double) keeps the exact binary value, so half-up can look wrong. For
			// example, 2.675 is stored just below that value and rounds to 2.67 at two places.
			LatLng r = new LatLng(
				new BigDecimal(latLng.latitude).setScale(maxDecimalPlaces, BigDecimal.ROUND_HALF_UP).doubleValue(),
				new BigDecimal(latLng.longitude).setScale(maxDecimalPlaces, BigDecimal.ROUND_HALF_UP).doubleValue()
			);
			return r;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Measures the distance from <code>latLng</code> to the point shifted by (x, y) screen pixels times <code>scale</code>.
	 * Returns false when the visible region is not known yet.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	public final boolean distanceAtOffset(Projection projection, LatLng latLng, int x, int y, float scale, float[] result)
	{
		// distanceBetween needs at least one slot for the distance. Slots 1 and 2, if present,
		// receive the initial and final bearings.
		if (result == null || result.length < 1)
			throw new IllegalArgumentException();

		LatLngBounds visibleRegion = projection.getVisibleRegion().latLngBounds;
		// An all-zero visible region means the map has no size or camera yet. Return false here
		// and leave result untouched.
		if (visibleRegion.northeast.latitude == 0d &&
			visibleRegion.northeast.longitude == 0d &&
			visibleRegion.southwest.latitude == 0d &&
			visibleRegion.southwest.longitude == 0d)
			return false;

		Point center = projection.toScreenLocation(latLng);
		// The pixel offset is scaled and then rounded. For example, x = 10 with scale = 1.5 moves
		// the point 15 pixels right.
		center.x += Math.round(x * scale);
		center.y += Math.round(y * scale);
		LatLng ll = projection.fromScreenLocation(center);
		// If the shifted pixel maps to no position, every slot of result is zeroed, but the method
		// still returns true.
		if (ll != null)
			android.location.Location.distanceBetween(latLng.latitude, latLng.longitude, ll.latitude, ll.longitude, result);
		else
			for (int i = 0; i < result.length; ++i)
				result[i] = 0f;

		return true;
	}

    /**
     * The weather load started by reloadMapMarkers; WeatherLoadTask reaches this screen through
     * outer when its result arrives.
     */
    public class WeatherUpdateTask extends WeatherLoadTask {
        public final ActivityRouteViewProSupport outer = ActivityRouteViewProSupport.this;

        public WeatherUpdateTask(List<Integer> cityIds) {
            super(cityIds);
        }
    }
}
