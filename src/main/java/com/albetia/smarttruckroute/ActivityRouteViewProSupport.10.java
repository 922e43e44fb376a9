package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.route.data.CategoryDatabase;
import app.ui.MapMarker;
import app.ui.MarkerManager;
import app.ui.MileMarkerDatabase;
import app.ui.Placemark;
import app.route.data.PoiDatabase;
import app.ui.PoiStore;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.TruckStopStore;
import app.ui.WeatherDatabase;
import app.ui.WeighStationCache;
import app.route.ui.map.layer.MapLayer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

// Route view: follows the vehicle on the map, draws turn arrow overlays and raises speed,
// weigh station and turn alerts.
public class ActivityRouteViewProSupport extends d implements View.OnClickListener, LocationListener,
		ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener,
		GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, TTSupportMapFragment.TouchStateListener,
		RecognitionListener, RouteTracker.RouteListener {
	public static final int DEFAULT_SIZE = Math.round(50.0f);
	public String speedLimitLabel;
	public float tripDistance;
	public WeighStationCache mapLayerHelper;
	public float tripEta;
	public FrameLayout alertFrame;
	public MarkerManager alertIdSet;
	public PoiStore instructionStore;
	public Spanned blankText;
	public LinearLayout bottomPanel2;
	public PoiDatabase destStore;
	public ImageView directionIcon;
	public MileMarkerDatabase exitIndex;
	public float speedLimit;
	public TextView instructionText;
	public WeatherDatabase alertHelper;
	public TextView distanceText2;
	public TruckStopStore parkingQuery;
	public TextView etaText;
	public CategoryDatabase compassHelper;
	public TTMarqueeTextView instructionText2;
	public ImageView laneAssistImage;
	public LinearLayout infoPanel;
	public LinearLayout topPanel;
	public View menuToggle;
	public TextView statusText;
	public Timer alertTimer;
	public boolean cameraMoving;
	public GoogleMap map;
	public Marker locationMarker;
	public Marker startMarker;
	public Marker endMarker;
	public Marker viaMarker;
	public MapLayer mapLayer;
	public long lastLocationTime;
	public Marker[] poiMarkers;
	public Marker[] alertMarkers;
	public Circle[] alertCircles;
	public String routeName;
	public Circle accuracyCircle;
	public String destinationName;
	public long routeStartTime;
	public SmartRouteService routeService;
	public String lastQuery;
	public String distanceText4;
	public Float lastSpeedValue;
	public AlphaAnimation panelFadeIn;
	public String afterNextSignText;
	public String afterNextSignSubtext;
	public RouteTracker routeController;
	public Float afterNextSignDistance;
	public final List<GroundOverlay> groundOverlays = new ArrayList<>();
	public boolean hasRoute = false;
	public final Handler handler = new Handler();
	public String pendingQuery = "";
	public String[] routeSignParts = new String[2];
	public final String[] signParts = new String[4];
	public final float[] distanceResult = new float[1];
	public final double[] weighStationBoxA = new double[2];
	public final double[] weighStationBoxB = new double[2];
	public boolean isHdRez = false;
	public long lastSpeedWarningTime = 0L;
	public long lastMaxSpeedWarningTime = 0L;
	public float lastBearing = -1.0f;
	public long lastCameraChangeTime = 0L;
	public boolean arrowMode = true;
	public boolean autoFollow = true;
	public boolean autoCenter = true;
	public boolean autoZoomHigher = false;
	public boolean isPaused = false;
	public boolean firstLayout = true;
	
	/**
	 * Runs on each location fix. Camera follow, weigh station alerts and the max speed alert run
	 * only when ApplicationSmartRoute.defaultEnabled is set and no marker is selected; otherwise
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
			if (location.getSpeed() > 0.0f && ApplicationSmartRoute.defaultEnabled)
			{
				// 4.4704 m/s is 10 mph. The accuracy circle shows when stopped or below 10 mph and
				// hides at higher speeds. When defaultEnabled is off it always shows.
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
		if (ApplicationSmartRoute.defaultEnabled && !isMarkerSelected())
		{
			float tilt = 0.0f;
			if (location.hasBearing())
				tilt = 60.0f;
			float speed = location.getSpeed();
			// If the speed-based zoom below is skipped, moveCameraTo gets lastBearing as the zoom.
			float zoom = lastBearing;
			// 0.89408 m/s is 2 mph. Auto-zoom waits until shortTimeoutMillis have passed since the
			// last camera change.
			if (autoCenter && speed > 0.89408f && SystemClock.elapsedRealtime() - lastCameraChangeTime > ApplicationSmartRoute.shortTimeoutMillis) {
				float maxZoom = map.getMaxZoomLevel();
				float zoomOffset = 0.0f;
				// Since zoom = maxZoom - zoomOffset, -1 moves one level closer and +1 one level
				// farther.
				if (cameraMoving || isHdRez)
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
			if (hasRoute && speed > 4.4704f && mapLayerHelper != null) // 10MPH
			{
				// 2414.02 m is 1.5 miles. Bearings 45 and 225 give the NE (A) and SW (B) corners
				// of a box around the vehicle. The query takes north lat, west lng, south lat,
				// east lng.
				ApplicationSmartRoute.computeDestination(location.getLatitude(), location.getLongitude(), 45.0f, 2414.02f, null, weighStationBoxA);
				ApplicationSmartRoute.computeDestination(location.getLatitude(), location.getLongitude(), 225.0f, 2414.02f, null, weighStationBoxB);
				Cursor cursor = mapLayerHelper.findStationsInBounds(weighStationBoxA[0], weighStationBoxB[1], weighStationBoxB[0], weighStationBoxA[1]);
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
					menuToggle.setVisibility(View.VISIBLE);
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
									menuToggle.performClick();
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
			if (speedLimit != 0 && (speed > 0.0f && ((speedLimit < 0.0f && 3.6f * speed > Math.abs(speedLimit)) || (speedLimit > 0.0f && speed * 2.23694f > speedLimit)))  && SystemClock.elapsedRealtime() - lastMaxSpeedWarningTime > ApplicationSmartRoute.fixTimeoutMillis)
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
		clearGroundOverlays();
		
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
			if (instructionStore.existsById(segmentId))
				cursor = compassHelper.queryCategory(9522);
			else if (destStore.hasPoi(segmentId))
				cursor = compassHelper.queryCategory(10000002);
			else if (mapLayerHelper.hasStation(segmentId))
				cursor = compassHelper.queryCategory(9710);
			else if (alertHelper.exists(segmentId))
				cursor = compassHelper.queryCategory(10000000);
			else if (parkingQuery.hasPoi(segmentId))
				cursor = compassHelper.queryCategory(10000001);
			else if (exitIndex.exists(segmentId))
				cursor = compassHelper.queryCategory(5540);
			else {
				final int categoryId = compassHelper.findCategory(segmentId);
				if (categoryId != -1)
					cursor = compassHelper.queryCategory(categoryId);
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
				startRouteFetch(current, true);
				startRouteFetch(current, false);
			}
			else {
				// Direction 12 blinks the alert frame every 200 ms, reversing forever. The
				// animation is started only if none is running, so repeated updates don't restart
				// it.
				if (placemark.directionId.intValue() == 12)
				{
					if (alertFrame.getAnimation() == null)
					{
						Animation alertAnim = new AlphaAnimation(1.0f, 0.0f);
						alertAnim.setDuration(200L);
						alertAnim.setInterpolator(new LinearInterpolator());
						alertAnim.setRepeatCount(Animation.INFINITE);
						alertAnim.setRepeatMode(Animation.REVERSE);
						alertFrame.startAnimation(alertAnim);
					}
				}
				else if (alertFrame.getAnimation() != null)
					alertFrame.clearAnimation();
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
				startRouteFetch(current, true);
				startRouteFetch(current, false);
				if (infoPanel.getVisibility() != View.VISIBLE)
				{
					if (ApplicationSmartRoute.defaultEnabled)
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
			startRouteFetch(current, true);
			startRouteFetch(current, false);
		}
		// Speed warnings are spaced at least fixTimeoutMillis apart, and any pending query goes
		// first.
		if (showWarning && SystemClock.elapsedRealtime() - lastSpeedWarningTime > ApplicationSmartRoute.fixTimeoutMillis) {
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
	
}
