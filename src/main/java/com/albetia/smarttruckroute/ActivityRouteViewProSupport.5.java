package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.core.lib.data.DataClient;
import app.core.ui.AlertHelper;
import app.ui.ClosuresDatabase;
import app.core.ui.CompassHelper;
import app.ui.DestinationStore;
import app.core.ui.ExitIndex;
import app.core.ui.InstructionStore;
import app.core.ui.MapLayerHelper;
import app.ui.MapMarker;
import app.ui.MarkerManager;
import app.ui.MarkerRegistry;
import app.core.ui.ParkingQuery;
import app.core.ui.RouteEditor;
import app.core.ui.RouteLoaderTask;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class ActivityRouteViewProSupport extends d implements LocationListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, TTSupportMapFragment.TouchStateListener, RecognitionListener, RouteTracker.RouteListener {

	public ImageView statusImage;
	public RouteEditor routeEditor;
	public ImageView arrowImage;
	public MarkerManager distancePanel;
	public LinearLayout infoPanel;
	public ClosuresDatabase closuresQuery;
	public TextView infoText;
	public MarkerManager closuresLayer;
	public FrameLayout mapContainer;
	public MapLayerHelper mapLayerHelper;
	public MarkerManager alertIdSet;
	public InstructionStore instructionStore;
	public DestinationStore destStore;
	public ExitIndex exitIndex;
	public AlertHelper alertHelper;
	public TextView tipText;
	public ParkingQuery parkingQuery;
	public CompassHelper compassHelper;
	public MarkerRegistry clusterIndex;
	public SparseArray<MarkerManager> groupsByType;
	public LinearLayout tipPanel;
	public RouteLoaderTask routeLoaderTask;
	public GoogleMap map;
	public Marker destinationMarker;
	public Marker bearingMarker;
	public Marker startMarker;
	public Marker endMarker;
	public Timer updateTimer;
	public Marker endMarker2;
	public boolean followMode;
	public Marker currentMarker;
	public DataClient.Session dataSession;
	public Marker[] viaMarkers;
	public long lastUpdateTime;
	public Marker[] stopMarkers;
	public Location lastLocation;
	public Marker[] markers;
	public Circle[] alertCircles;
	public String routeName;
	public Circle accuracyCircle;
	public LatLng pendingLatLng;
	public String[] destinationLabels;
	public Polyline routeLine;
	public Polyline progressPolyline;
	public String destinationName;
	public long lastCameraTime;
	public AlphaAnimation compassFadeIn;
	public AlphaAnimation compassFadeOut;
	public SpeechRecognizer speechRecognizer;
	public ImageView micButton;
	public RouteTracker routeController;
	public final List<GroundOverlay> groundOverlays = new ArrayList<>();
	public String searchQuery = "";
	public final float[] distanceResult = new float[1];
	public float density = 1.0f;
	public float lastBearing = -1.0f;
	public boolean resumed = false;
	public boolean cameraBusy = false;
	public boolean followLocation = false;
	public boolean firstStart = true;

	@Override
	public void onDestroy() {
		try{
			// cancel(true) also interrupts the task if it is running.
			if (this.routeLoaderTask != null) {
				this.routeLoaderTask.cancel(true);
				this.routeLoaderTask = null;
			}
			
			if (this.routeEditor != null) {
				this.routeEditor.close();
				this.routeEditor = null;
			}
			if (this.distancePanel != null) {
				this.distancePanel.clear();
				this.distancePanel = null;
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
			if (this.instructionStore != null) {
				this.instructionStore.close();
				this.instructionStore = null;
			}
			if (this.destStore != null) {
				this.destStore.close();
				this.destStore = null;
			}
			if (this.mapLayerHelper != null) {
				this.mapLayerHelper.close();
				this.mapLayerHelper = null;
			}
			if (this.alertIdSet != null) {
				this.alertIdSet.clear();
				this.alertIdSet = null;
			}
			if (this.exitIndex != null) {
				this.exitIndex.close();
				this.exitIndex = null;
			}
			if (this.alertHelper != null) {
				this.alertHelper.release();
				this.alertHelper = null;
			}
			if (this.parkingQuery != null) {
				this.parkingQuery.close();
				this.parkingQuery = null;
			}
			if (this.compassHelper != null) {
				this.compassHelper.closeHelper();
				this.compassHelper = null;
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
			// cancelled. Otherwise the controller is parked in RouteManager.currentStep so the
			// next instance can pick it up.
			if (cameraBusy) {
				if (this.routeController != null) {
					this.routeController.cancelAllTasks();
				}
				
				// Only in the teardown branch is the map fragment released from retention.
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().a(R.id.RouteViewProSupportMapFragment);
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
				
				RouteManager.getInstance().currentStep = null;
				
				if (this.map != null) {
					this.map.setInfoWindowAdapter(null);
					this.map.clear();
				}
			} else {
				// keep the controller alive for the next instance
				RouteManager.getInstance().currentStep = this.routeController;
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
		final Fragment mapFragment = getSupportFragmentManager().a(R.id.RouteViewProSupportMapFragment);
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
			this.followLocation = distanceAtOffset(projection, mapCenterCurrent, 24, 0, this.density, this.distanceResult);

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
			this.lastBearing = -1f;
			if (mapLocation != null) {
				updateLocationMarkers(mapLocation, projection);
				if (ApplicationSmartRoute.defaultEnabled) {
					// Tilt 60° only when the fix carries a bearing.
					moveCameraTo(mapLocation.getLatitude(), mapLocation.getLongitude(), defaultZoom(), mapLocation.hasBearing() ? 60f : 0f, mapLocation.getBearing(), false, null);
					setFollowMode(true);
				}else {
					moveCameraTo(mapCenterCurrent.latitude, mapCenterCurrent.longitude, defaultZoom(), 0f, mapBearing, false, null);
					setFollowMode(false);
				}
			}else {
				moveCameraTo(mapCenterCurrent.latitude, mapCenterCurrent.longitude, defaultZoom(), 0f, mapBearing, false, null);
			}
		}

		// only draw the information if the controller is not null
		if (this.routeController != null) {
			// The controller may have been handed over from an earlier instance, so its state is
			// replayed here.
			final Projection projection = map.getProjection();
			if (this.followMode) {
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
						showLocation(ApplicationSmartRoute.getLastLocation());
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
			ApplicationSmartRoute.defaultEnabled = false;
			setFollowMode(false);
			// lastCameraTime is used as a point id here, with -1 meaning none.
			if (this.lastCameraTime != -1) {
				// open the point's window if the point is already known
				final MapMarker point = findPoint(lastCameraTime);
				// The point is already loaded, so open its window at once.
				if (point != null) {
					onMarkerClick(point.marker);
					this.lastCameraTime = -1;
				}else {
					// go to the point then show the window once loaded
					final float zoom = zoomForRoadSegment(this.lastCameraTime);
					// The point is not loaded yet. Move there, then look it up again once the
					// camera arrives. Both callbacks reset the id to -1 so the request is not
					// retried.
					moveCameraTo(this.pendingLatLng.latitude, this.pendingLatLng.longitude, zoom, 0f, 0f, true, new GoogleMap.CancelableCallback() {
						@Override
						public void onCancel() {
							lastCameraTime = -1;
						}

						@Override
						@SuppressWarnings("synthetic-access")
						public void onFinish() {
							ActivityRouteViewProSupport.applyZoom(ActivityRouteViewProSupport.this, zoom, null);
							// show the window
							final MapMarker point = findPoint(lastCameraTime);
							if (point != null) {
								onMarkerClick(point.marker);
							}
							lastCameraTime = -1;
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

	/**
	 * This adapter supplies an info window view that is inflated once per adapter and reused for
	 * every marker.
	 */
	public class EmptyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		public View emptyInfoView;
		public Context context;

		/**
		 * The context must be an Activity, because getInfoWindow casts it.
		 */
		public EmptyInfoWindowAdapter(final Context context) {
			this.context = context;
		}

		@Override
		public View getInfoContents(final Marker marker) {
			return emptyInfoView;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getInfoWindow(final Marker marker) {
			// Because getInfoWindow always returns a view, the map never falls back to
			// getInfoContents.
			if (emptyInfoView == null) {
				final Activity main = (Activity)this.context;
				// Inflate against a throwaway parent so layout params resolve, without attaching
				// the view to it.
				emptyInfoView = main.getLayoutInflater().inflate(R.layout.empty_infowindow, new LinearLayout(context), false);
			}

			return emptyInfoView;
		}
	}

}
