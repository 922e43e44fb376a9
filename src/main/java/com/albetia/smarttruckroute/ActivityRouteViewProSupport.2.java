package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.connection.TrackerConnector;
import app.ui.Address2;
import app.ui.DestinationStore;
import app.ui.MapMarker;
import app.ui.Placemark;
import app.core.route.PrefsWriter;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.TruckRoute;
import app.ui.Vehicle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;

/**
 * Map screen: handles results from the route, search, favourite and step screens, staged back
 * navigation, and camera-driven marker and overlay updates.
 */
public class ActivityRouteViewProSupport extends d implements LocationListener,
		View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener,
		TTSupportMapFragment.TouchStateListener, RecognitionListener, RouteTracker.RouteListener {
	public static final int HALF_SIZE_DP = Math.round(50.0f);
	public static final int overlaySizeLarge = Math.round(80.0f);

	public GoogleMap map;

	public TrackerConnector bitmapHelper;

	public String[] destinationLabels;

	public boolean autoCenter2 = true;
	/**
	 * Single-element output buffer reused for every overlay, to avoid allocating an array per
	 * camera change.
	 */
	public final float[] distanceResult = new float[1];
	public float density = 1.0f;

	public final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();

	public Marker currentMarker;
	public Marker[] markers;
	public Marker startMarker;
	public Marker endMarker2;
	public Marker endMarker;
	public TTLegendView legendView;

	public float lastBearing = -1.0f;
	public LatLng pendingLatLng;
	public String pendingQuery = "";

	/**
	 * 0 until onActivityResult records a request code to act on.
	 */
	public int pendingAction = 0;
	public String query;
	public TextView addressText;
	public RouteTracker routeController;
	public LinearLayout bottomPanel2;
	public LinearLayout infoPanel;
	public ProgressBar progressBar;
	public LinearLayout hiddenUiLayout;
	public FrameLayout mapContainer;
	public ImageView actionBarMoreRight;
	public FrameLayout alertFrame;
	public AlphaAnimation fadeAnimation;
	public String lastRoadName;
	public String etaLabel;
	public String distanceText4;
	public String addressText3;
	public Float afterNextSignDistance;
	public boolean arrowMode = true;
	public boolean autoCenter = true;
	public Marker endMarker3;
	public boolean infoShown = false;

	public Marker[] viaMarkers;
	/**
	 * elapsedRealtime of the last zoom change. Pure pans do not update it.
	 */
	public long lastCameraChangeTime = 0;
	public DestinationStore routeEditor;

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
							final long longExtra = data.getLongExtra("com.albetia.smarttruckroute.extra.POIID", -1L);
							// -1 means no POI id was returned. If LOCLATLON is also absent,
							// pendingLatLng keeps its earlier value, while the labels are always
							// replaced.
							if (longExtra == -1L) {
								final double[] doubleArrayExtra =
										data.getDoubleArrayExtra("com.albetia.smarttruckroute.extra.LOCLATLON");
								if (doubleArrayExtra != null) {
									pendingLatLng = new LatLng(doubleArrayExtra[0], doubleArrayExtra[1]);
								}
								destinationLabels = data.getStringArrayExtra("com.albetia.smarttruckroute.extra.LOCLABEL");
								break;
							}
							// A POI already shown on the map is selected directly, without moving
							// the camera.
							final MapMarker point = this.findPoint(longExtra);
							if (point != null) {
								this.onMarkerClick(point.marker);
								break;
							}
							final double[] doubleArrayExtra =
									data.getDoubleArrayExtra("com.albetia.smarttruckroute.extra.LOCLATLON");
							// Follow mode is switched off before the camera moves. Otherwise
							// onCameraChange would see defaultEnabled and snap the view back to
							// the current location.
							ApplicationSmartRoute.defaultEnabled = false;
							setFollowMode(false);
							final float zoom = this.zoomForRoadSegment(longExtra);
							this.moveCameraTo(doubleArrayExtra[0], doubleArrayExtra[1], zoom, 0.0f, 0.0f, true,
									new GoogleMap.CancelableCallback() {
										@Override
										public void onCancel() {
										}

										@Override
										public void onFinish() {
											refreshMarkerScale(ActivityRouteViewProSupport.this, zoom, null);
											// The lookup is repeated after the camera settles,
											// because the marker may only exist once markers are
											// reloaded for the new view.
											final MapMarker point = findPoint(longExtra);
											if (point != null) {
												onMarkerClick(point.marker);
											}
										}
									});
							break;
						}
						break;
					}
					case -1: {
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
						final PrefsWriter routeTypeBuffer = new PrefsWriter();
						((a.b.b.a.d) null).a(this, "ROUTETYPE", routeTypeBuffer);
						final PrefsWriter routeConfigBuffer = new PrefsWriter();
						((a.b.b.a.d) null).a(this, "ROUTECONFIG", routeConfigBuffer);

						final DestinationStore routeEditor = this.routeEditor;
						routeEditor.addRecent(address2.label, address2.address,
								address2.latitudeE6, address2.longitudeE6);

						final PrefsWriter buffer = new PrefsWriter();
						// Simplified instructions stay off when the preference is absent.
						boolean routeViewSimpleInstruction = false;
						if (((a.b.b.a.d) null).a(this, "SIMPLIFIEDINSTR", buffer)) {
							routeViewSimpleInstruction = buffer.getBool();
						}

						final RouteManager mgr = RouteManager.getInstance();
						// Going through null first means the new route is never assigned over a
						// live previous route.
						mgr.setRouteInfo(
								(TruckRoute) null);
						mgr.setRouteInfo(new TruckRoute(address2,
								routeTypeBuffer.getInt(), routeConfigBuffer.getInt(), routeViewSimpleInstruction,
								new Vehicle(this, true, ApplicationSmartRoute.isUseMetric())));

						updateForLocation(ApplicationSmartRoute.getLastLocation());

						if (this.routeController != null) {
							// 0 is View.VISIBLE and 8 is View.GONE. The bottom panel fades only
							// when it is shown.
							if (this.bottomPanel2.getVisibility() == 0) {
								playAnimation(this.bottomPanel2, this.fadeAnimation);
							}
							final FrameLayout mapFrame = this.mapContainer;
							mapFrame.setVisibility(8);
							final FrameLayout alertFrame = this.alertFrame;
							alertFrame.setVisibility(8);
							// The animation is cleared so that an animation still running on the
							// alert frame does not bring it back into view.
							this.alertFrame.clearAnimation();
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
						this.addViaPoint(address2.getLatitudeE6(), address2.getLongitudeE6(), address2
								.label, address2.address);
						break;
					}
					case -1:
					// A cancelled result and result 2 are handled the same way.
					case 2: {
						final long longExtra2 = data.getLongExtra("com.albetia.smarttruckroute.extra.POIID", -1L);
						if (longExtra2 == -1L) {
							final double destLat =
									data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0.0);
							final double destLon =
									data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLON", 0.0);
							final String destLabel =
									data.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL");
							ApplicationSmartRoute.defaultEnabled = false;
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
											progressBar.setVisibility(8);
											startMarker.setPosition(new LatLng(destLat, destLon));
											startMarker.setSnippet(destLabel);
											startMarker.setVisible(true);
											showRouteControls(true);
										}
									});
							break;
						}
						final MapMarker point2 = this.findPoint(longExtra2);
						if (point2 != null) {
							this.onMarkerClick(point2.marker);
							break;
						}
						final double destLat =
								data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0.0);
						final double destLon =
								data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLON", 0.0);
						ApplicationSmartRoute.defaultEnabled = false;
						this.setFollowMode(false);
						final float zoom = this.zoomForRoadSegment(longExtra2);
						this.moveCameraTo(destLat, destLon, zoom, 0.0f, 0.0f, true,
								new GoogleMap.CancelableCallback() {
									@Override
									public void onCancel() {
									}

									@Override
									public void onFinish() {
										refreshMarkerScale(ActivityRouteViewProSupport.this, zoom, null);
										final MapMarker point = findPoint(longExtra2);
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
				if (resultCode == -1) {
					ApplicationSmartRoute.showToast(this, R.string.routeview_favorite_saved, 1, 80);
					break;
				}
				break;
			}
			case 61447: {
				if (resultCode == -1) {
					ApplicationSmartRoute.showToast(this, R.string.report_map_thanks, 1, 80);
				}
				break;
			}
			case 61448: {
				if (resultCode == -1) {
					final RouteManager mgr2 = RouteManager.getInstance();
					if (mgr2.hasSteps()) {
						final TruckRoute route = mgr2.routeInfo;
						// Setting the same route object again, after a null, rebuilds state from
						// the unchanged route after the settings screen returns OK.
						mgr2.setRouteInfo((TruckRoute) null);
						mgr2.setRouteInfo(route);

						this.updateForLocation(ApplicationSmartRoute.getLastLocation());

						if (this.routeController != null) {
							if (this.bottomPanel2.getVisibility() == 0) {
								playAnimation(this.bottomPanel2, this.fadeAnimation);
							}
							final FrameLayout mapFrame2 = this.mapContainer;
							mapFrame2.setVisibility(8);
							final FrameLayout alertFrame2 = this.alertFrame;
							alertFrame2.setVisibility(8);
							this.alertFrame.clearAnimation();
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
				if (resultCode == -1) {
					// PLACEMARK takes precedence over AVOID. When both are -1, nothing happens.
					final int intExtra = data.getIntExtra("com.albetia.smarttruckroute.extra.PLACEMARK", -1);
					if (intExtra != -1) {
						ApplicationSmartRoute.defaultEnabled = false;
						setFollowMode(false);
						final Placemark step = RouteManager.getInstance().getStep(intExtra);
						// getStep can return null, and then the camera stays where it is.
						if (step != null) {
							final LatLng point = step.point;
							this.moveCameraTo(point.latitude, point.longitude, this.currentZoom(), 0.0f, 0.0f, true,
									null);
						}
					} else {
						final int intExtra2 = data.getIntExtra("com.albetia.smarttruckroute.extra.AVOID", -1);
						if (intExtra2 != -1) {
							final Placemark step2 = RouteManager.getInstance().getStep(intExtra2);
							if (step2 != null) {
								final LatLng point = step2.point;
								addAvoidPoint(point.latitude, point.longitude, step2.name, step2.targetName);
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
			if (hiddenUiLayout == null || hiddenUiLayout.getVisibility() != 0) {
				final ImageView actionBarMoreRight = this.actionBarMoreRight;
				if (actionBarMoreRight == null || actionBarMoreRight.getVisibility() != 0) {

					// An active route with steps asks for confirmation before navigation stops.
					if (this.routeController != null
							&& RouteManager.getInstance().hasSteps()) {
						ApplicationSmartRoute
								.createAlertDialogBuilder(this, true)
								.setTitle(R.string.routeview_exitnav)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(final DialogInterface dialog, final int which) {
										stopNavigation(ActivityRouteViewProSupport.this);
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
						this.prepareExit();
						this.startActivity(
								new Intent(getApplicationContext(), ActivityRouteNew.class).putExtra(
										"com.albetia.smarttruckroute.extra.FROMSETTINGS", 0));
						super.onBackPressed();
					}
				} else {
					this.hideActionBarMore();
				}
			} else {
				this.hideTipPanel(true);
			}
		}
	}

	@Override
	public void onCameraChange(final CameraPosition cameraPosition) {
		// lastBearing holds the zoom of the previous callback, not a bearing. Its initial -1 never
		// equals a map zoom, so the first callback always counts as a zoom change. Pans and
		// rotations alone leave lastCameraChangeTime untouched.
		if (cameraPosition.zoom != lastBearing) {
			lastCameraChangeTime = SystemClock.elapsedRealtime();
		}

		final Projection projection = map.getProjection();

		if (cameraPosition.zoom != this.lastBearing) {
			// The legend is redrawn for the new zoom only while it is actually shown.
			if (infoShown && legendView.getVisibility() == 0) {
				legendView.invalidate();
			}
			updateZoomControls(cameraPosition.zoom);

			lastBearing = cameraPosition.zoom;

			this.updateGroundOverlays(projection);

			// Follow mode re-centres on the last fix unless a marker is selected. The view is
			// tilted to 60 when the fix has a bearing, otherwise flat.
			if (ApplicationSmartRoute.defaultEnabled && !isMarkerSelected()) {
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
		if (!ApplicationSmartRoute.defaultEnabled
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
			if (!ApplicationSmartRoute.defaultEnabled) {
				this.autoCenter2 = false;
			}
			reloadMapMarkers(cameraPosition.zoom, projection);
		}
	}

}
