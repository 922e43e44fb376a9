package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.ProSupportRefreshTask;
import app.ui.ProSupportRefreshTask2;
import app.ui.RouteTracker;
import app.ui.Address2;
import app.ui.DestinationStore;
import app.ui.MarkerRegistry;
import app.ui.TruckRoute;
import app.ui.RouteManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map screen for route viewing. It handles touch, camera, location and route callbacks and
 * switches between follow mode (camera tracks the device) and free browsing.
 */
public class ActivityRouteViewProSupport extends d implements LocationListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, TTSupportMapFragment.TouchStateListener, RecognitionListener, RouteTracker.RouteListener {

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

	public final Handler uiHandler = new Handler();
	public SmartRouteService routeService;
	public GoogleMap map;
	public Timer infoTimer;
	public Timer recenterTimer;
	public Timer tipTimer;
	public RouteTracker routeController;
	public RouteTask routeTask;
	public DestinationStore routeEditor;
	public MarkerRegistry markerRegistry;
	public Marker[] markers;
	public Marker[] stopMarkers;
	public Marker[] viaMarkers;
	public Marker startMarker;
	public Marker endMarker;
	public Circle[] alertCircles;
	public final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
	public long lastLocationTime;
	public Location lastLocation;
	public boolean autoCenter2 = true;
	public boolean autoZoomHigher = false;
	public boolean cameraBusy = false;
	public boolean infoShown = false;
	/**
	 * -1 is the value restored on every touch reset.
	 */
	public float lastBearing = -1;
	public boolean cameraMoved = false;

	/**
	 * (-1,-1) means not measured yet. moveCameraTo skips the heading offset while either
	 * coordinate is -1.
	 */
	public final Point locationPoint = new Point(-1, -1);
	public final Point navHeadingPoint = new Point(-1, -1);
	/**
	 * Output buffers reused on every camera move for distanceBetween and computeDestination.
	 */
	public final float[] distanceResult = new float[1];
	public final double[] offsetResult = new double[2];

	public boolean arrowMode = true;

	public Marker destinationMarker;
	public Marker bearingMarker;

	public boolean autoFollow = true;
	public LinearLayout hiddenUiLayout;

	public FrameLayout mapContainer;
	public ImageView arrowImage;
	public LinearLayout infoPanel;
	public LinearLayout markerPanel;
	public FrameLayout alertFrame;
	public LinearLayout bottomPanel2;
	public LinearLayout bottomPanel3;
	public Button removeButton;
	public Button addButton;
	public Button cancelButton;
	public View menuToggle;
	public LinearLayout menuRow1;
	public LinearLayout menuRow2;
	public LinearLayout menuRow4;
	public TTLegendView legendView;
	public FrameLayout overlayFrame;
	public Button clearViaButton;
	public AlphaAnimation compassFadeOut;
	public AlphaAnimation compassFadeIn;
	public AlphaAnimation hideAnimation;
	public AlphaAnimation showAnimation;
	public AlphaAnimation hideMenuBarAnimation;
	public AlphaAnimation infoFadeIn;
	public AlphaAnimation fadeAnimation;
	public AlphaAnimation panelFadeIn;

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
			ContentProviderClient providerClient = this.routeService.providerClient;
			if (providerClient != null) {
				try {
					providerClient.delete(this.routeService.providerUri, null, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		this.unbindService(this.serviceConnection);
		super.onStop();
	}

	public static void refreshViews(ActivityRouteViewProSupport support) {
		support.refreshViews();
	}

	public static void applyFollowMode(ActivityRouteViewProSupport support, boolean enabled) {
		support.applyFollowMode(enabled);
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
						ActivityRouteViewProSupport.recenterCamera(ActivityRouteViewProSupport.this);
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
		TruckRoute routeInfo = routeManager.currentRouteInfo;
		boolean addVia = true;
		// Duplicates are detected by hashCode, and only against the destination and the last via,
		// not against earlier vias. The 10-via limit is checked only when at least one via exists
		// and the last via differs.
		if (routeInfo.destination.hashCode() == dest.hashCode()) {
			addVia = false;
			ApplicationSmartRoute.showToastText(this, getString(R.string.routeview_viaisdest, dest.getDisplayLabel()), 1, Gravity.CENTER);
		} else if (routeInfo.getViaCount() > 0) {
			Address2 address = routeInfo.getVia(routeInfo.getViaCount() - 1);
			if (address != null && address.hashCode() == dest.hashCode()) {
				addVia = false;
				ApplicationSmartRoute.showToastText(this, getString(R.string.routeview_duplicatevia, dest.getDisplayLabel()), 1, Gravity.CENTER);
			} else if (routeInfo.getViaCount() >= 10) {
				addVia = false;
				ApplicationSmartRoute.showToastText(this, getString(R.string.routeview_vialimit), 1, Gravity.CENTER);
			}
		}
		if (addVia) {
			this.routeEditor.addRecent(dest.label, dest.address, dest.latitudeE6, dest.longitudeE6);
			routeInfo.addVia(dest, null);
			// Clearing first means the second call never receives the object that is already
			// current, even though routeInfo is the same instance.
			routeManager.setRouteInfo(null);
			routeManager.setRouteInfo(routeInfo);
			updateLocation(ApplicationSmartRoute.getLastLocation());
			if (this.routeController != null) {
				if (this.bottomPanel2.getVisibility() == View.VISIBLE) {
					playAnimation(this.bottomPanel2, this.fadeAnimation);
				}
				this.mapContainer.setVisibility(View.GONE);
				this.alertFrame.setVisibility(View.GONE);
				this.alertFrame.clearAnimation();
			}
		}
	}

	@Override
	public void onStateChanged(int state) {
		switch (state) {
			case TOUCH_STATE_RESET:
				// The first touch leaves follow mode once. defaultEnabled is cleared so later
				// touches skip this.
				hideInfoPanel(true);
				this.lastBearing = -1;
				if (this.autoCenter2) {
					this.cameraMoved = true;
				}
				if (ApplicationSmartRoute.defaultEnabled) {
					ApplicationSmartRoute.defaultEnabled = false;
					applyFollowMode(false);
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
		support.updateLocation(location);
	}

	/**
	 * A negative zoom keeps the current zoom; hideInfoPanel passes -1. Tilt is forced to 0 outside
	 * follow mode, when autoFollow is off, or outside arrow mode; arrow mode off also forces
	 * bearing 0.
	 */
	public final void moveCameraTo(double latitude, double longitude, float zoom, float tilt, float bearing, boolean animated, GoogleMap.CancelableCallback callback) {
		float tiltDegrees = tilt;
		if (!ApplicationSmartRoute.defaultEnabled) {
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
		// ground distance between locationPoint and navHeadingPoint. When bottomPanel3 is visible,
		// locationPoint is raised by half its height first.
		if (ApplicationSmartRoute.defaultEnabled && this.arrowMode && !isMarkerSelected() && this.navHeadingPoint.x != -1 && this.navHeadingPoint.y != -1) {
			final Projection proj = this.map.getProjection();
			LatLng location2;
			if (this.bottomPanel3 != null && this.bottomPanel3.getVisibility() == View.VISIBLE) {
				location2 = proj.fromScreenLocation(new Point(this.locationPoint.x, this.locationPoint.y - (this.bottomPanel3.getHeight() >> 1)));
			} else {
				location2 = proj.fromScreenLocation(this.locationPoint);
			}
			final LatLng location3 = proj.fromScreenLocation(this.navHeadingPoint);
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
			if (this.menuToggle.getVisibility() == View.VISIBLE) {
				this.menuToggle.performClick();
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
					this.removeButton.setVisibility(View.VISIBLE);
					this.addButton.setVisibility(View.VISIBLE);
				} else {
					this.removeButton.setVisibility(View.GONE);
					this.addButton.setVisibility(View.GONE);
				}
			} else if (this.endMarker != null && this.endMarker.isVisible()) {
				this.menuRow1.setVisibility(View.GONE);
				this.menuRow2.setVisibility(View.GONE);
				this.markerPanel.setVisibility(View.GONE);
				this.menuRow4.setVisibility(View.VISIBLE);
				if (RouteManager.getInstance().hasSteps()) {
					this.cancelButton.setVisibility(View.VISIBLE);
				} else {
					this.cancelButton.setVisibility(View.GONE);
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
				if (ApplicationSmartRoute.defaultEnabled) {
					hideTipPanel(false);
					final Location location = ApplicationSmartRoute.getLastLocation();
					if (location != null) {
						moveCameraTo(location.getLatitude(), location.getLongitude(), -1, location.hasBearing() ? 60f : 0f, location.getBearing(), false, null);
						final Projection proj = this.map.getProjection();
						updateLocation(location, proj);
						if (this.routeController != null) {
							this.routeController.onLocationUpdate(location, proj.getVisibleRegion().latLngBounds);
						}
					}
					applyFollowMode(true);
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
			updateControls();
			if (this.menuToggle.getVisibility() == View.VISIBLE) {
				this.menuToggle.performClick();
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
	public final void applyFollowMode(boolean enabled) {
		Location location = ApplicationSmartRoute.getLastLocation();
		if (enabled) {
			this.autoCenter2 = true;
			if (this.map != null) {
				this.map.getUiSettings().setRotateGesturesEnabled(false);
			}
			onFollowModeEnabled();
			this.overlayFrame.setVisibility(View.GONE);
			this.legendView.setVisibility(View.GONE);
			// The route panel is refreshed and faded in only when it is hidden and the route has
			// steps.
			if (this.bottomPanel2.getVisibility() != View.VISIBLE && RouteManager.getInstance().hasSteps()) {
				if (this.routeController != null) {
					this.routeController.refresh();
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
			onFollowModeDisabled();
			this.overlayFrame.setVisibility(View.VISIBLE);
			// The legend returns only if it was shown before.
			if (this.infoShown) {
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
			this.mapContainer.setVisibility(View.VISIBLE);
		} else {
			this.mapContainer.setVisibility(View.GONE);
		}
		// With no route segments, via and stop markers are removed from the registry and hidden.
		// The arrays themselves are kept.
		if (RouteManager.getInstance().hasRouteSegments()) {
			this.alertFrame.setVisibility(View.VISIBLE);
		} else {
			this.alertFrame.setVisibility(View.GONE);
			this.alertFrame.clearAnimation();
			if (this.viaMarkers != null) {
				for (int i = 0; i < this.viaMarkers.length; i++) {
					this.markerRegistry.removeMarkerById(this.viaMarkers[i].getId());
					this.viaMarkers[i].setVisible(false);
				}
			}
			if (this.stopMarkers != null) {
				for (int i = 0; i < this.stopMarkers.length; i++) {
					this.markerRegistry.removeMarkerById(this.stopMarkers[i].getId());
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
}
