package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;
import app.core.common.base.model.BaseModel;
import app.ui.ClosuresDatabase;
import app.ui.DestinationStore;
import app.ui.GasStationCache;
import app.ui.MarkerManager;
import app.ui.MarkerRegistry;
import app.ui.MileMarkerDatabase;
import app.core.ui.PoiDatabase;
import app.ui.PoiStore;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.TruckStopStore;
import app.ui.Variant;
import app.ui.WeatherDatabase;
import app.ui.WeighStationCache;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.Timer;

/**
 * Route map screen. It is the listener for location, map, touch, speech and route-tracker events,
 * and for most of its own clicks.
 */
public class ActivityRouteViewProSupport extends d
		implements LocationListener,
				View.OnClickListener,
				ViewTreeObserver.OnGlobalLayoutListener,
				GoogleMap.OnCameraChangeListener,
				GoogleMap.OnMapClickListener,
				GoogleMap.OnMapLongClickListener,
				GoogleMap.OnMarkerClickListener,
				TTSupportMapFragment.TouchStateListener,
				RecognitionListener,
				RouteTracker.RouteListener {

    public ImageView compassIcon;
    public String speedLabel;
    public ImageView satelliteToggle;
    public TTLegendView legendView;
    public ImageView compassIcon2;
    public DestinationStore routeEditor;
    public String headingLabel;
    public ImageView arrowImage;
    public MarkerManager distancePanel;
    public String odometerLabel;
    public LinearLayout bottomPanel;
    public ClosuresDatabase closuresQuery;
    public String odometerOffLabel;
    public TextView distanceText;
    public MarkerManager closuresLayer;
    public FrameLayout mapContainer;
    public WeighStationCache mapLayerHelper;
    public FrameLayout alertFrame;
    public MarkerManager alertIdSet;
    public ProgressBar autoRerouteProgress;
    public TruckStopStore instructionStore;
    public Spanned blankText;
    public LinearLayout bottomPanel2;
    public PoiDatabase destStore;
    public ImageView directionIcon;
    public GasStationCache exitIndex;
    public TextView instructionText;
    public WeatherDatabase alertHelper;
    public TextView distanceText2;
    public MileMarkerDatabase parkingQuery;
    public TextView etaText;
    public PoiStore compassHelper;
    public TTMarqueeTextView instructionText2;
    public MarkerRegistry clusterIndex;
    public ImageView laneAssistImage;
    public SparseArray<MarkerManager> groupsByType;
    public LinearLayout infoPanel;
    public LinearLayout menuRow1;
    public Button clearViaButton;
    public View menuToggle;
    public LinearLayout menuRow2;
    public TextView statusText;
    public Timer alertTimer;
    public LinearLayout markerPanel;
    public Button addFavoriteAddressButton;
    public Button addButton;
    public Button routeToButton;
    public Button removeButton;
    public Button reportIncidentButton;
    public LinearLayout menuRow4;
    public GoogleMap map;
    public LinearLayout bottomPanel3;
    public ImageView gpsIndicatorView;
    public Marker bearingMarker;
    public TextView gpsSatsText;
    public TextView addressText;
    public Timer gpsTimer;
    public Marker startMarker;
    public ProgressBar progressBar;
    public Marker endMarker;
    public TextView poiLabelText;
    public Marker endMarker2;
    public TextView poiAddressText;
    public boolean followMode;
    public Marker currentMarker;
    public TextView phoneText;
    public BaseModel baseModel;
    public LinearLayout amenityPanel;
    public TextView addressText2;
    public Marker[] markers;
    public TextView extraText;
    public Button actionButton;
    public LinearLayout detailsLayout;
    public LatLng pendingLatLng;
    public Button cancelButton;
    public String distRemainingLabel;
    public String[] destinationLabels;
    public ProgressBar loadingBar;
    public String timRemainingLabel;
    public long lastCameraTime;
    public LinearLayout hiddenUiLayout;
    public AlphaAnimation hideAnimation;
    public String etaLabel;
    public SmartRouteService routeService;
    public ZoomControls zoomControls;
    public AlphaAnimation showAnimation;
    public FrameLayout overlayFrame;
    public AlphaAnimation compassFadeOut;
    public View contentView;
    public AlphaAnimation compassFadeIn;
    public LinearLayout actionBar;
    public AlphaAnimation fadeAnimation;
    public String distRemainingViaLabel;
    public ImageView actionBarMoreLeft;
    public AlphaAnimation panelFadeIn;
    public String timRemainingViaLabel;
    public ImageView actionBarMoreRight;
    public AlphaAnimation hideMenuBarAnimation;
    public String etaViaLabel;
    public ImageView menuToggle2;
    public AlphaAnimation infoFadeIn;
    public ImageView brightnessToggle;
    public ImageView micButton;
    public RouteTracker routeController;
    /**
     * Both points stay at (-1, -1) until the first layout in which the arrow and the map have been
     * measured.
     */
    public final Point loc = new Point(-1, -1);
    public final Point navArrow = new Point(-1, -1);
    public float density = 1.0f;
    /**
     * Initial panel modes: the right panel starts in mode 2 and the left panel in mode 0. Modes 8
     * and 9 enable the odometer long press.
     */
    public int rightPanelMode = 2;
    public int leftPanelMode = 0;
    public boolean arrowMode = true;
    public boolean autoCenter = true;
    public boolean autoZoomHigher = false;
    public boolean followLocation = false;

    /**
     * Applies the final camera position after an animation. Location markers are redrawn from the
     * new projection, and the route tracker, when present, gets the new visible bounds. A
     * cancelled animation updates nothing.
     */
    public class CameraFinishCallback implements GoogleMap.CancelableCallback {
    	
    	private CameraFinishCallback() {
    		
    	}

		@Override
		public void onFinish() {
			final Location loc = ApplicationSmartRoute.getLastLocation();
			final Projection proj = map.getProjection();
			updateLocationMarkers(loc, proj);
			if (routeController != null) {
				routeController.onLocationUpdate(loc, proj.getVisibleRegion().latLngBounds);
			}
		}

		@Override
		public void onCancel() {
			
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
		final Variant isChecked = new Variant();
		// When this call returns false, auto-centre defaults to on.
		if (!a.b.b.a.d.a(this, "AUTOZOOM", isChecked))
        {
        	isChecked.setBool(true);
        }
		autoCenter = isChecked.getBool();

        // When this call returns false, the higher auto-zoom defaults to off.
        if (!a.b.b.a.d.a(this, "AUTOZOOMHIGHER", isChecked))
        {
        	isChecked.setBool(false);
        }
		autoZoomHigher = isChecked.getBool();
		
		clusterIndex = new MarkerRegistry();
		routeEditor = new DestinationStore(ApplicationSmartRoute.appContext);
		distancePanel = new MarkerManager(clusterIndex);
		closuresQuery = new ClosuresDatabase(ApplicationSmartRoute.appContext);
		closuresLayer = new MarkerManager(clusterIndex);
		mapLayerHelper = new WeighStationCache(ApplicationSmartRoute.appContext);
		alertIdSet = new MarkerManager();
		instructionStore = new TruckStopStore(ApplicationSmartRoute.appContext);
		destStore = new PoiDatabase(ApplicationSmartRoute.appContext);
		exitIndex = new GasStationCache(ApplicationSmartRoute.appContext);
		alertHelper = new WeatherDatabase(ApplicationSmartRoute.appContext);
		parkingQuery = new MileMarkerDatabase(ApplicationSmartRoute.appContext);
		compassHelper = new PoiStore(ApplicationSmartRoute.appContext);
		groupsByType = new SparseArray<MarkerManager>();
		// One marker group is created per category id from column 1. A repeated id replaces the
		// earlier group. The cursor is closed even when reading throws.
		Cursor cursor = compassHelper.queryCategories(2);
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
        		(SupportMapFragment) getSupportFragmentManager().a(
        				R.id.RouteViewProSupportMapFragment);
        
        if (savedInstanceState == null) {
    		Intent iin = getIntent();
    		// -1 is used when the intent carries no POI id.
    		lastCameraTime = iin.getLongExtra("com.albetia.smarttruckroute.extra.POIID", -1L);
    		double[] data = iin.getDoubleArrayExtra("com.albetia.smarttruckroute.extra.LOCLATLON");
    		if (data != null) {
    			// The extra must hold at least two values, latitude first and longitude second.
    			// When it is absent, pendingLatLng stays null.
    			pendingLatLng = new LatLng(data[0], data[1]);
    		}
    		destinationLabels = iin.getStringArrayExtra("com.albetia.smarttruckroute.extra.LOCLABEL");
        	
        	// Keeps the map fragment alive across configuration changes, so the recreated branch
        	// below can reuse its map.
        	fragment.setRetainInstance(true);
            
            followMode = false;
            startService(new Intent(this, SmartRouteService.class));
        } else {
            // Recreated after a configuration change. lastCameraTime is reset to -1, the same
            // value used when no POI id extra is present, so the id from the first launch is not
            // applied again.
            lastCameraTime = -1;
            followMode = true;
            map = fragment.getMap();
            // Take over the route tracker kept across the configuration change
            RouteManager routeManager = RouteManager.getInstance();
            RouteTracker tracker = routeManager.navigationHelper;
            routeManager.navigationHelper = null;
            routeController = tracker;
        	if (map != null) {
        		// The retained map still holds markers added by the previous activity instance, so
        		// they are removed before this instance draws its own.
        		map.clear();        		
            
	            View view2 = fragment.getView();
	            if (view2 != null) {
	            	// This activity's onGlobalLayout runs once the retained map view is laid out
	            	// again.
	            	view2.getViewTreeObserver().addOnGlobalLayoutListener(this);
	            }
        	}
		}

        // When prerequisites fail, the activity leaves before any view below is looked up, so
        // every view field stays null.
        if (!checkPrerequisites()) {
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
        compassIcon = (ImageView) findViewById(R.id.ReportToggle);
        compassIcon.setOnClickListener(this);
        satelliteToggle = (ImageView) findViewById(R.id.SatelliteToggle);
        satelliteToggle.setOnClickListener(this);
        compassIcon2 = (ImageView) findViewById(R.id.TrafficToggle);
        compassIcon2.setOnClickListener(this);
        arrowImage = (ImageView) findViewById(R.id.NavHeading);
        // Runs once: each layout pass is ignored until both the arrow and the map view have a
        // nonzero size, and only then is the listener removed. Before API 16 the removal method
        // has the older name, so both calls are kept.
        arrowImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			@SuppressLint("NewApi")
			public void onGlobalLayout() {
				if (arrowImage.getVisibility() == View.VISIBLE && arrowImage.getWidth() > 0 && arrowImage.getHeight() > 0) {
					View mapView = getSupportFragmentManager().a(
		        				R.id.RouteViewProSupportMapFragment).getView();
					if (mapView != null && mapView.getHeight() > 0 && mapView.getWidth() > 0) {
						if (Build.VERSION.SDK_INT < 16) {
							arrowImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							arrowImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
						// Map centre in pixels, using halving by shift. For a 720x1000 map, loc is
						// (360, 500).
						loc.x = mapView.getWidth() >> 1;
						loc.y = mapView.getHeight() >> 1;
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
						if (ApplicationSmartRoute.defaultEnabled && arrowMode && !isMarkerSelected()) {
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
        
        menuToggle = findViewById(R.id.WeighStationAlert);
        menuToggle.setOnClickListener(new View.OnClickListener() {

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
				if (menuToggle != null) {
					menuToggle.setVisibility(View.INVISIBLE);
				}
			}});
        statusText = (TextView) findViewById(R.id.WeighStationDist);
        bottomPanel = (LinearLayout) findViewById(R.id.RoutingStatus);
        distanceText = (TextView) findViewById(R.id.RoutingStatusText);
        mapContainer = (FrameLayout)findViewById(R.id.Reroute);
        mapContainer.setOnClickListener(this);
        alertFrame = (FrameLayout)findViewById(R.id.DelVia);
        alertFrame.setOnClickListener(this);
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
												routeService.setOdometerOff(true);
											} else {
												routeService.resetDistances();
											}
										} else if (leftPanelMode == 9) {
											if (!routeService.stateOdometerOn) {
												routeService.setStateOdometerOff(true);
											} else {
												routeService.commitTrip();
											}
										}
										// Both panels are redrawn, since either side may show the
										// odometer that just changed.
										final Location loc = ApplicationSmartRoute.getLastLocation();
										updatePanel(loc, true);
										updatePanel(loc, false);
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
												routeService.setOdometerOff(true);
											} else {
												routeService.resetDistances();
											}
										} else if (rightPanelMode == 9) {
											if (!routeService.stateOdometerOn) {
												routeService.setStateOdometerOff(true);
											} else {
												routeService.commitTrip();
											}
										}
										final Location loc = ApplicationSmartRoute.getLastLocation();
										updatePanel(loc, true);
										updatePanel(loc, false);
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
				if (ApplicationSmartRoute.defaultEnabled) {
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
        addButton = (Button) findViewById(R.id.MenuRouteAvoidToLookHere);
        addButton.setOnClickListener(this);
        routeToButton = (Button) findViewById(R.id.MenuRouteToLookHere);
        routeToButton.setOnClickListener(this);
        removeButton = (Button) findViewById(R.id.MenuRouteViaToLookHere);
        removeButton.setOnClickListener(this);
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
        actionButton =  (Button) findViewById(R.id.MenuAddFavoritePoi);
        actionButton.setOnClickListener(this);
        findViewById(R.id.MenuRouteToPoi).setOnClickListener(this);
        detailsLayout = (LinearLayout) findViewById(R.id.MenuRouteToPoiContainer);
        cancelButton =  (Button) findViewById(R.id.MenuRouteViaToPoi);
        cancelButton.setOnClickListener(this);
        
        // On a fresh start followMode is false and no tracker has been taken over, so the initial
        // location handling runs only in that case, never after recreation.
        if (!followMode && routeController == null) {
        	handleLocation(null);
        }
	}

}
