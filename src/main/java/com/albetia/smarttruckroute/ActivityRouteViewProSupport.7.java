package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.connection.ConnectTask;
import app.connection.TrackerConnection;
import app.connection.TrackerConnector;
import app.prefs.GeocoderClient;
import app.ui.Address;
import app.ui.ClosuresDatabase;
import app.ui.DestinationStore;
import app.ui.MapMarker;
import app.ui.MarkerManager;
import app.ui.PoiStore;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.TruckRoute;
import app.ui.Variant;
import app.ui.Vehicle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Map screen that shows the current route, markers and closures. It also receives location, map,
 * touch, speech and route-tracking callbacks.
 */
public class ActivityRouteViewProSupport extends d implements LocationListener, View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, TTSupportMapFragment.TouchStateListener,
        RecognitionListener, RouteTracker.RouteListener {

    public TruckRoute pendingInfo;
    public TTLegendView legendView;
    public DestinationStore routeViewHelper;
    public ImageView arrowImage;
    public MarkerManager bubbleManager;
    public ClosuresDatabase clManager;
    public MarkerManager closureManager;
    public FrameLayout mapContainer;
    public FrameLayout alertFrame;
    public MarkerManager clSelectManager;
    public LinearLayout bottomPanel2;
    public float speedLimit;
    public PoiStore poiManager;
    public TTMarqueeTextView instructionText2;
    public SparseArray<MarkerManager> managers;
    public LinearLayout topPanel;
    public Integer brightnessMode;
    public boolean cameraMoving;
    public GoogleMap map;
    public LinearLayout bottomPanel3;
    public Marker currentMarker;
    public Marker startMarker;
    public Marker endMarker;
    public Marker endMarker2;
    public Marker destinationMarker;
    public boolean fullScreenEvent;
    public Marker bearingMarker;
    public TrackerConnector bitmapHelper;
    public Marker[] markers;
    public long lastLocationTime;
    public Marker[] viaMarkers;
    public Marker[] stopMarkers;
    public Circle[] alertCircles;
    public String lastLabel1;
    public Circle accuracyCircle;
    public String lastLabel2;
    public LatLng pendingLatLng;
    public String[] destinationLabels;
    public String destLabel;
    public Float lastSpeedValue;
    public AlphaAnimation anim;
    public String routeTitle;
    public String addressText3Old;
    public SpeechRecognizer speechRecognizer;
    public ImageView micButton;
    public RouteTracker routeController;
    public Float afterNextSignDistance;
    public final List<GroundOverlay> groundOverlays = new ArrayList<>();
    public boolean hasRoute = false;
    public String lastRoadName = "";
    public boolean isHdRez = false;
    public long lastSpeedWarningTime = 0L;
    public float lastBearing = -1.0F;
    public int pendingAction = 0;
    public int rightPanelMode = 2;
    public int leftPanelMode = 0;
    public boolean arrowMode = true;
    public boolean autoFollow = true;
    public boolean autoCenter = true;
    public boolean autoZoomHigher = false;
    public boolean autoZoomPaused = false;
    public boolean infoShown = false;
    public boolean followLocation = false;
    public boolean showVoiceTips = true;
    public boolean tiltViewAllowed = false;

    /**
     * Rebuilds map state on every resume: settings, markers from the databases, preferences,
     * location updates and optional tracking. It then handles any pending action and a route deep
     * link.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Nothing below can run without the map and views, so the activity backs out instead.
        if (!isReady()) {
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
        if (managers != null) {
            int size = managers.size();
            for (int i=0; i<size; i++)
                managers.valueAt(i).clear();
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

        resetViews();

        Cursor cursor = null;
        bubbleManager.clear();
        try {
        	cursor =  routeViewHelper.searchFavorites(null);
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
        		bubbleManager.addMarker(marker.sortKey, marker);
        	}
        } finally {
        	if (cursor != null) cursor.close();
        }

        closureManager.clear();
        cursor = null;
        try {
            String until = getString(R.string.closures_until);
            String indefinitely = getString(R.string.closures_indefinitely);
            cursor = clManager.queryClosures(false);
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
                String end = ApplicationSmartRoute.formatClosureEnd(cursor.getString(8));
                // If the end is null, only the description is shown. An empty end is shown as
                // "(indefinitely)". Otherwise the end appears as "(until <end>)", on its own line.
                marker.setDetails(end != null
                        ? end.length() > 0 ? String.format("%s\n(%s %s)", description, until, end)
                        : String.format("%s\n(%s)", description, indefinitely) : description,
                        cursor.getString(6), cursor.getString(7), "", "");
                marker.sortKey = id;
                closureManager.addMarker(id, marker);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        if (!ApplicationSmartRoute.isFeatureEnabled()) {
            lastLabel1 = null;
            lastLabel2 = null;
        }

        cursor = null;
        try {
            // Reset first, so a null or empty cursor leaves hasRoute false and the selection
            // markers are cleared.
            hasRoute = false;
        	cursor = poiManager.queryCategory(9710);
        	if (cursor != null && cursor.moveToFirst()) hasRoute = cursor.getInt(2)!=-1;
        } finally {
            if (cursor != null) cursor.close();
        }
        if (!hasRoute) clSelectManager.clear();
        
        ApplicationSmartRoute.isVoiceEnabled(true);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ((TTSupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.RouteViewProSupportMapFragment)).listener = this;

        if (!ApplicationSmartRoute.isNetworkConnected()) 
            ApplicationSmartRoute.showToast(this, R.string.generic_networkoffline, Toast.LENGTH_LONG, Gravity.CENTER);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float height = displayMetrics.heightPixels;
        float width = displayMetrics.widthPixels;
        // True for portrait or square displays.
        cameraMoving = height >= width;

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
        boolean autoZoom = autoCenter, autoZoomInMore = autoZoomHigher;
        if (!GeocoderClient.readPref(this, "AUTOZOOM", val)) val.setBool(true);
        autoCenter = val.getBool();
        if (!GeocoderClient.readPref(this, "AUTOZOOMHIGHER", val)) val.setBool(false);
        autoZoomHigher = val.getBool();

        // If autozoom was just switched on and "in more" also changed, only the "in more" toast
        // shows. When autozoom is off, changes to "in more" are not announced.
        if (autoCenter != autoZoom) {
            if (autoCenter) {
                if (autoZoomHigher != autoZoomInMore)
                     ApplicationSmartRoute.showToastText(ApplicationSmartRoute.appContext, !autoZoomHigher ? "Autozoom In More disabled" : "Autozoom In More enabled", Toast.LENGTH_LONG, Gravity.CENTER);
                else ApplicationSmartRoute.showToastText(ApplicationSmartRoute.appContext, "Autozoom on", Toast.LENGTH_LONG, Gravity.CENTER);
            } else
                ApplicationSmartRoute.showToastText(ApplicationSmartRoute.appContext, "Autozoom off", Toast.LENGTH_LONG, Gravity.CENTER);
        } else if (autoCenter && autoZoomHigher != autoZoomInMore)
            ApplicationSmartRoute.showToastText(ApplicationSmartRoute.appContext, !autoZoomHigher ? "Autozoom In More disabled" : "Autozoom In More enabled", Toast.LENGTH_LONG, Gravity.CENTER);

        if (!GeocoderClient.readPref(this, "HEADUP", val)) val.setBool(true);
        arrowMode = val.getBool();
        if (!GeocoderClient.readPref(this, "HEADUPTILT", val)) val.setBool(true);
        autoFollow = val.getBool();
        if (arrowMode) arrowImage.setImageResource(Vehicle.getAvatarResource(this));
        else arrowImage.setImageResource(R.drawable.tt_button_navigate);

        if (!GeocoderClient.readPref(this, "SHOWSCALE", val)) val.setBool(true);
        infoShown = val.getBool();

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
            String deviceId = ApplicationSmartRoute.deviceId;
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
            bitmapHelper = tracker;
            tracker.handler = new Handler();
            TrackerConnection connection = new TrackerConnection(tracker);
            tracker.connection = connection;
            String host = tracker.host;
            int port = tracker.port;
            connection.connecting = true;
            new ConnectTask(connection, host, port).execute(new Void[0]);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            tracker.context.registerReceiver(tracker.connectivityReceiver, filter);
        }
        if (!GeocoderClient.readPref(this, "TRACKINGINTERVAL", val)) val.setInt(60);
        // This holds an interval, not a time: the default 60 s becomes 60,000,000,000 ns.
        lastLocationTime = TimeUnit.SECONDS.toNanos(val.getInt());

        if (pendingAction == 61441)
            refreshLocation(null);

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
            if (followLocation) {
                lastBearing = -1;
            	Projection projection = map.getProjection();
                updateLocationMarkers(loc, projection);
                reloadMapMarkers(currentZoom(), projection);
                if (routeController != null) routeController.onLocationUpdate(loc, projection.getVisibleRegion().latLngBounds);
            }
            else if (routeController != null) routeController.onLocationUpdate(loc, null);
        }

        boolean twentyFourHour = ApplicationSmartRoute.isUseMetric();
        if (twentyFourHour) {
	        String check = Locale.getDefault().getCountry();
	        if (check.equals("CA") || check.equals("AU"))
	        	;
        }

        Variant val2 = new Variant();
        if (GeocoderClient.readPref(this, "VEHICLEHEIGHTININCHES", val2)) val2.getInt();
        if (GeocoderClient.readPref(this, "VEHICLELENGTHININCHES", val2)) val2.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEWIDTHININCHES", val2)) val2.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEWEIGHT", val2)) val2.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEHEIGHTINCM", val2)) val2.getInt();
        if (GeocoderClient.readPref(this, "VEHICLELENGTHINCM", val2)) val2.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEWIDTHINCM", val2)) val2.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEWEIGHTINKG", val2)) val2.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEHAZMAT", val2)) val2.getInt();
        if (GeocoderClient.readPref(this, "VEHICLEAXLE", val2)) val2.getInt();
        if (GeocoderClient.readPref(this, "VEHICLETRAILER", val2)) val2.getInt();
        if (GeocoderClient.readPref(this, "VEHICLE5THWHEEL", val2)) val2.getBool();
        int maxSpeedImp = 0;
        if (GeocoderClient.readPref(this, "VEHICLEMAXSPEEDINMPH", val2)) maxSpeedImp = val2.getInt();
        int maxSpeedIm = 0;
        if (GeocoderClient.readPref(this, "VEHICLEMAXSPEEDINKMH", val2)) maxSpeedIm = val2.getInt();
        // The sign carries the unit: 65 mph is stored as 65, and 100 km/h is stored as -100.
        speedLimit = twentyFourHour ? maxSpeedIm : maxSpeedImp;
        if (twentyFourHour) speedLimit *= -1;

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
                    Address destination = routeInfo.destination;
                    int type = routeInfo.type;
                    int config = routeInfo.config;
                    Vehicle vehicle = routeInfo.getVehicle();
                    TruckRoute nRouteInfo = new TruckRoute(destination, type, config, routeLess, vehicle);

                    // add vias back to route
                    int count = routeInfo.getViaCount();
                    for (int i=0; i<count; i++)
                        nRouteInfo.addVia(routeInfo.getVia(i), null);
                    // add avoids back to route
                    count = routeInfo.getAvoidCount();
                    for (int i=0; i<count; i++)
                        nRouteInfo.addAvoid(routeInfo.getAvoid(i));
                    // The current route is set to null before the new one is installed, as the
                    // deep-link path also does.
                    routeManager.setRouteInfo((TruckRoute) null);
                    routeManager.setRouteInfo(nRouteInfo);

                    refreshLocation(null);
                }
                else drawRoute();
            }
        }

        if (pendingAction == 61442) {
            ApplicationSmartRoute.defaultEnabled = false;
            setFollowMode(false);

            // A pending long-press point is replayed once and then cleared.
            if (pendingLatLng != null) {
                onMapLongClick(pendingLatLng);
                pendingLatLng = null;
            }

            destinationLabels = null; 
        }
        else if (ApplicationSmartRoute.defaultEnabled) {
            // The camera is tilted to 60 only when the fix has a bearing; otherwise it stays flat.
            if (loc != null) moveCameraTo(loc.getLatitude(), loc.getLongitude(), currentZoom(), loc.hasBearing() ? 60 : 0, loc.getBearing(), false, null);

            setFollowMode(true);
        }
        else {
            setFollowMode(false);
        }

        if (!GeocoderClient.checkFlag(this, 14) && !GeocoderClient.checkFlag(this, 16))
        	GeocoderClient.checkFlag(this, 17);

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

                    Vehicle vehicleVal = null;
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
                                String check = matcher.group(1);

                                if (check == null || "us".equals(check))
                                     isMetric = false;
                                else isMetric = true;

                                vehicleVal = new Vehicle(this, true, isMetric);
                                vehicleVal.setHeight(Integer.parseInt(matcher.group(2)));
                                vehicleVal.setLength(Integer.parseInt(matcher.group(3)));
                                vehicleVal.setWidth(Integer.parseInt(matcher.group(4)));
                                vehicleVal.setWeight((double) Integer.parseInt(matcher.group(5)));
                                // The pattern already limits these groups to 0-9, 2-33 and 0-3.
                                // The clamps keep the same bounds.
                                vehicleVal.hazMat = Math.min(Math.max(0, Integer.parseInt(matcher.group(6))), 9);
                                vehicleVal.axles = Math.min(Math.max(2, Integer.parseInt(matcher.group(7))), 33);
                                vehicleVal.trailers = Math.min(Math.max(0, Integer.parseInt(matcher.group(8))), 3);
                                vehicleVal.hasFifthWheel = "1".equals(matcher.group(9));
                            }

                            // A vehConfig that is present but does not match aborts the whole
                            // link. A link with no vehConfig falls through and uses a default
                            // vehicle later.
                            if (vehicleVal == null)
                                return;
                        }
                    }

                    List<String> strings = uri.getQueryParameters("daddr");
                    if (strings.size() == 0)
                        return;

                    // A destination is required. Preferences are written only after the type,
                    // vehicle and destination have all been accepted, so a rejected link changes
                    // nothing.
                    Address destination = parseCoordinates(strings.get(0));
                    if (destination == null)
                        return;

                    // routing values
                    GeocoderClient.writePref(this, "ROUTETYPE", new Variant(type));
                    GeocoderClient.writePref(this, "ROUTECONFIG", new Variant(config));
                    GeocoderClient.writePref(this, "SIMPLIFIEDINSTR", new Variant(routeLess));

                    Vehicle vehicle = vehicleVal;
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
                    Address value;
                    // Via entries that fail to parse are skipped. Each accepted one is also stored
                    // as a recent place, in link order.
                    for (String string : strings) {
                        value = parseCoordinates(string);

                        if (value != null) {
                            routeViewHelper.addRecent(value.label, value.address, value.lat, value.lng);
                            routeInfo.addVia(value, null);
                        }
                    }

                    routeViewHelper.addRecent(destination.label, destination.address, destination.lat, destination.lng);
                    RouteManager routeManager = RouteManager.getInstance();
                    routeManager.setRouteInfo((TruckRoute) null);
                    routeManager.setRouteInfo(routeInfo);
                    refreshLocation(ApplicationSmartRoute.getLastLocation());

                    // Once a route is in place, the secondary panels and the alert frame are
                    // hidden.
                    if (routeController != null) {
                        if (bottomPanel2.getVisibility() == View.VISIBLE)
                            playAnimation(bottomPanel2, anim);
                        mapContainer.setVisibility(View.GONE);
                        alertFrame.setVisibility(View.GONE);
                        alertFrame.clearAnimation();
                    }
                }
            }
        }
    }

}
