package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import app.connection.TrackerConnection;
import app.connection.TrackerConnector;
import app.settings.PreferenceStore;
import app.ui.HideImageTask;
import app.ui.MapMarker;
import app.ui.MarkerManager;
import app.ui.MarkerRegistry;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.TruckRoute;
import app.ui.Variant;
import app.ui.VoiceCommandPatterns;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.regex.Matcher;

public class ActivityRouteViewProSupport extends d implements LocationListener, View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener,
		GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, TTSupportMapFragment.TouchStateListener,
		RecognitionListener, RouteTracker.RouteListener {

	/** Google Map object. */
	public GoogleMap map;
	public Timer alertTimer;
	/**
	 * Hides the location indicator two seconds after each report.
	 */
	public Timer gpsTimer;

	public TTLegendView legendView;
	public ProgressBar progressBar;

	public FrameLayout mapContainer;
	public TextView statusText;
	/** Text view that shows the address of the long-pressed location. */
	public TextView addressText;
	/** Image shown briefly whenever a location is reported to the tracker. */
	public ImageView gpsIndicatorView;
	public View menuToggle;

	public FrameLayout overlayFrame;
	public LinearLayout overlayPanel;
	public LinearLayout bottomPanel3;
	public LinearLayout bottomPanel2;

	public TTMarqueeTextView instructionText2;
	public TrackerConnector bitmapHelper;

	public ImageView micButton;

	/** Clustered POI markers. */
	public MarkerRegistry clusterIndex;
	public MarkerManager alertIdSet;
	public final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();

	public Circle accuracyCircle;
	public Circle[] alertCircles;

	/** Marker placed by a long press on the map. */
	public Marker startMarker;
	public Marker endMarker;
	public Marker endMarker2;
	public Marker destinationMarker;

	public Marker[] markers;
	public final Handler handler = new Handler();
	/**
	 * Cancelled by a new long press and on pause.
	 */
	public RouteTask routeTask;

	public boolean cameraBusy = false;
	/**
	 * Whether the legend is wanted, saved as SHOWSCALE.
	 */
	public boolean infoShown = false;

	/**
	 * -1 means no bearing is held. A long press resets it when defaultEnabled is set.
	 */
	public float lastBearing = -1;
	/**
	 * Right panel mode, 0 to 5, set by voice commands and saved as RIGHTPANELMODEEX on pause.
	 */
	public int rightPanelMode = 2;
	public int leftPanelMode = 0;
	public boolean arrowMode = true;
	/**
	 * Switched by the auto-zoom voice commands and saved as AUTOZOOM.
	 */
	public boolean autoCenter = true;
	public boolean autoCenter2 = true;

	/** Most recent user-selected brightness mode, or null if untouched. */
	public Integer brightnessMode;
	/** Location most recently reported to the tracker. */
	public Location lastLocation;

	/**
	 * Compared with an elapsed System.nanoTime difference, so it is in nanoseconds.
	 */
	public long lastLocationTime;
	public String lastSpeech;
	/** Reused buffer for distance results. */
	public final float[] distanceResult = new float[1];
	public String pendingQuery = "";
	/** Address title and details for the long-pressed location. */
	public String[] destinationLabels;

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

		TrackerConnector helper2 = bitmapHelper;
		if (helper2 != null) {
			// Report to the tracker only when the device has moved or turned significantly,
			// or when the last report is stale.
			boolean isMovingSignificantly;
			Location lastLocation2 = lastLocation;
			if (lastLocation2 != null) {
				Bundle extras = lastLocation2.getExtras();
				// A stop, with the speed now zero after a positive speed, makes this false and
				// forces a report at once.
				boolean recentlyReported = (extras == null
						|| System.nanoTime() - extras.getLong("elapsedLastReported") <= lastLocationTime)
						&& (location.getSpeed() != 0 || !(lastLocation2.getSpeed() > 0));
				if (recentlyReported) {
					float distance = lastLocation2.distanceTo(location);

					// A one-mile limit at high speed, a quarter mile otherwise.
					isMovingSignificantly = location.getSpeed() >= 20.8333
							? distance >= 1609.34
							: distance >= 402.336;

					// Also report if the direction of travel has changed significantly.
					float directionChange = 30;
					if (!isMovingSignificantly && lastLocation2.hasBearing() && location.hasBearing()) {
						float prevBearing = lastLocation2.getBearing() + 360;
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
				extras.putLong("elapsedLastReportedInSecs", System.nanoTime());
				lastLocation.setExtras(extras);

				Location currentLocation = lastLocation;

				StringBuilder b = new StringBuilder();
				b.append("$TRCCR,");
				// Locale.ENGLISH keeps '.' as the decimal mark. A locale that uses ',' would add
				// extra fields to this comma-separated line.
				Formatter f = new Formatter(b, Locale.ENGLISH);

				// Output the timestamp.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
				calendar.setTimeInMillis(currentLocation.getTime());
				// Four-digit year, then two-digit month, day, hour, minute and second, a dot and
				// milliseconds, all in UTC.
				String DATE_FORMAT = "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS.%1$tL";
				f.format(DATE_FORMAT + ",A,", calendar);

			    // Latitude / longitude.
			    f.format("%.6f,%.6f,", currentLocation.getLatitude(), currentLocation.getLongitude());

			    // Format speed knots
			    f.format("%.2f,%.2f,", currentLocation.getSpeed() * 1.943844, currentLocation.getBearing());

			    // Altitude.
				f.format("%.2f,", currentLocation.getAltitude());
				f.format("%.0f,", 0.0);

				// Translate string to bytes so that we can run through the checksum.
				String line = b.substring(1);
				byte by[] = line.getBytes();
				byte checksum = 0;
				for (byte _by : by) {
					checksum ^= _by;
				}
				// The line holds only ASCII, so the XOR stays within 0 to 7f and prints as exactly
				// two hex digits. For example, "AB" gives 0x41 ^ 0x42 = 0x03, printed as "*03".
				f.format("*%02x\r\n", (int) checksum);
				// Closing the formatter leaves the builder readable, because StringBuilder is not
				// Closeable.
				f.close();

				String line2 = b.toString();

				TrackerConnector helper = helper2;
				helper.queue.offer(line2);
				// Attempt to send item in queue immediately.
				TrackerConnection btc = helper.connection;
				// Nothing is sent while the connection is closed or busy; the line waits in the
				// queue. When it is idle, the head of the queue is sent, which may be an older
				// line than this one.
				if (!btc.closed && !btc.sending) {
					line2 = helper.queue.poll();
					btc.send(line2);
				}
			}
		}

		// This runs for every accepted location, whether or not it was reported to the tracker.
		updateForLocation(location);
 	}

	/** Refreshes the location markers and the route controller when a camera move finishes. */
	public class CameraFinishCallback implements GoogleMap.CancelableCallback {

		@Override
		public void onCancel() {

		}

		/** {@inheritDoc} */
		@Override
		public void onFinish() {
			Location location = ApplicationSmartRoute.getLastLocation();
			Projection projection = map
					.getProjection();
			updateLocationMarkers(location, projection);
			RouteTracker controller2 = routeController;
			if (controller2 != null) {
				controller2.onLocationUpdate(location, projection.getVisibleRegion().latLngBounds);
			}
		}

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

		if (ApplicationSmartRoute.defaultEnabled) {
			lastBearing = -1;
			setFollowMode(false);
		}

		final CameraPosition cameraPos = map.getCameraPosition();

		if (destinationLabels == null) {
			startMarker.setSnippet(String.format(Locale.US, "%.6f , %.6f", ll.latitude, ll.longitude));
			routeTask = new RouteTask(ApplicationSmartRoute.appContext, ll.latitude, ll.longitude);
			// The camera animates here, and the tip and route controls appear only when the move
			// finishes. A cancelled move also cancels the task and hides the marker.
			moveCameraTo(ll.latitude, ll.longitude, cameraPos.zoom, 0F, 0F, true, new GoogleMap.CancelableCallback() {

				/** {@inheritDoc} */
				@Override
				public void onFinish() {
					toggleTip(ActivityRouteViewProSupport.this, true);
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
		MarkerRegistry clusterIndex2 = clusterIndex;
		String id = marker.getId();
		MapMarker markerData = clusterIndex2.markersById.get(id);
		List<MapMarker> cluster = null;
		if (markerData != null) {
			List<MapMarker> markersAtPosition = clusterIndex2.markersByPosition.get(
					MarkerRegistry.positionKey(markerData.latitude, markerData.longitude));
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
						LayoutInflater vi = (LayoutInflater)context.getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
						vi.inflate(R.layout.poicluster_item, (LinearLayout)itemView, true);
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
		TrackerConnector helper = bitmapHelper;
		if (helper != null) {
			helper.context.unregisterReceiver(helper.receiver);
			helper.connection.close();

			// A null token removes every pending callback and message on the connector's handler.
			helper.handler.removeCallbacksAndMessages(null);
			this.bitmapHelper = null;
		}

		if (gpsIndicatorView != null) {
			gpsIndicatorView.setVisibility(View.GONE);
		}
		if (gpsTimer != null) {
			gpsTimer.cancel();
			gpsTimer = null;
		}

		stopRouting();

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
		Integer brightnessMode2 = brightnessMode;
		if (brightnessMode2 != null) {
			PreferenceStore.write(this, "BRIGHTNESSMODE", new Variant(brightnessMode2.intValue()));
		}

		PreferenceStore.write(this, "RIGHTPANELMODEEX", new Variant(rightPanelMode));
		PreferenceStore.write(this, "LEFTPANELMODEEX", new Variant(leftPanelMode));

		TTSupportMapFragment fragment = (TTSupportMapFragment)getSupportFragmentManager().a(
				R.id.RouteViewProSupportMapFragment);
		fragment.touchStateListener = fragment.noOpListener;

		// Store most recent zoom level.
		ApplicationSmartRoute.cachedFloat = map.getCameraPosition().zoom;

		// Pausing also turns voice off.
		ApplicationSmartRoute.isVoiceEnabled(false);

		Timer alertTimer2 = alertTimer;
		// alertIdSet is cleared only when an alert timer was running.
		if (alertTimer2 != null) {
			alertTimer2.cancel();
			alertTimer = null;
			alertIdSet.clear();
		}

		if (statusText != null) {
			statusText.setText(null);
		}

		if (menuToggle != null) {
			menuToggle.setVisibility(View.INVISIBLE);
		}

		ApplicationSmartRoute.showToast(null, 0, 0, 17);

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
								PreferenceStore.write(this, "SHOWTRAFFIC", new Variant(true));
								map.setTrafficEnabled(true);
								drawRoute();
							}
							handled = true;
						} else {
							m = VoiceCommandPatterns.trafficOffPattern.matcher(command);
							if (m.find(0)) {
								if (map.isTrafficEnabled()) {
									PreferenceStore.write(this, "SHOWTRAFFIC", new Variant(false));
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
										PreferenceStore.write(this, "SHOWSATELLITE", new Variant(true));
										map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
									}
									handled = true;
								} else {
									m = VoiceCommandPatterns.satelliteOffPattern.matcher(command);
									if (m.find(0)) {
										if (map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
											PreferenceStore.write(this, "SHOWSATELLITE", new Variant(false));
											map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
										}
										handled = true;
									} else {
										m = VoiceCommandPatterns.stateOdometerPattern.matcher(command);
										if (m.find(0)) {
											// Panel modes 0 to 5 are state odometer, time to
											// destination, ETA, speed, odometer and heading. They
											// change only while the bottom panel is visible, and
											// each change refetches with the last location.
											if (bottomPanel2.getVisibility() == View.VISIBLE
													&& rightPanelMode != 0) {
												rightPanelMode = 0;
												startRouteFetch(ApplicationSmartRoute.getLastLocation(), false);
											}
											handled = true;
										} else {
											m = VoiceCommandPatterns.timeToDestinationPattern.matcher(command);
											if (m.find(0)) {
												if (bottomPanel2.getVisibility() == View.VISIBLE
														&& rightPanelMode != 1) {
													rightPanelMode = 1;
													startRouteFetch(ApplicationSmartRoute.getLastLocation(), false);
												}
												handled = true;
											} else {
												m = VoiceCommandPatterns.etaPattern.matcher(command);
												if (m.find(0)) {
													if (bottomPanel2.getVisibility() == View.VISIBLE
															&& rightPanelMode != 2) {
														rightPanelMode = 2;
														startRouteFetch(ApplicationSmartRoute.getLastLocation(), false);
													}
													handled = true;
												} else {
													m = VoiceCommandPatterns.speedPattern.matcher(command);
													if (m.find(0)) {
														if (bottomPanel2.getVisibility() == View.VISIBLE
																&& rightPanelMode != 3) {
															rightPanelMode = 3;
															startRouteFetch(ApplicationSmartRoute.getLastLocation(), false);
														}
														handled = true;
													} else {
														m = VoiceCommandPatterns.odometerPattern.matcher(command);
														if (m.find(0)) {
															if (bottomPanel2.getVisibility() == View.VISIBLE
																	&& rightPanelMode != 4) {
																rightPanelMode = 4;
																startRouteFetch(ApplicationSmartRoute.getLastLocation(), false);
															}
															handled = true;
														} else {
                                                            m = VoiceCommandPatterns.headingPattern.matcher(
                                                                    command);
															if (m.find(0)) {
																if (bottomPanel2.getVisibility() == View.VISIBLE
																		&& rightPanelMode != 5) {
																	rightPanelMode = 5;
																	startRouteFetch(ApplicationSmartRoute.getLastLocation(), false);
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
																			if (mapContainer.getVisibility() == View.VISIBLE) {
																				mapContainer.performClick();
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
																				routeManager2.setRouteInfo((TruckRoute) null);
																				finish();
																				handled = true;
																			} else {
																				m = VoiceCommandPatterns.legendOnPattern.matcher(command);
																				if (m.find(0)) {
																					if (!infoShown) {
																						infoShown = true;
																						PreferenceStore.write(this, "SHOWSCALE", new Variant(true));
																						if (overlayFrame.getVisibility() == View.VISIBLE) {
																							legendView.setVisibility(View.VISIBLE);
																						}
																					}
																					handled = true;
																				} else {
																					m = VoiceCommandPatterns.legendOffPattern.matcher(command);
																					if (m.find(0)) {
																						if (infoShown) {
																							infoShown = false;
																							PreferenceStore.write(this, "SHOWSCALE", new Variant(false));
																							legendView.setVisibility(View.GONE);
																						}
																						handled = true;
																					} else {
																						m = VoiceCommandPatterns.autoZoomOnPattern.matcher(command);
																						if (m.find(0)) {
																							if (!autoCenter) {
																								autoCenter = true;
																								PreferenceStore.write(this, "AUTOZOOM", new Variant(true));
																							}
																							handled = true;
																						} else {
																							m = VoiceCommandPatterns.autoZoomOffPattern.matcher(command);
																							if (m.find(0)) {
																								if (autoCenter) {
																									autoCenter = false;
																									PreferenceStore.write(this, "AUTOZOOM", new Variant(false));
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
														                                                                setBrightness(brightnessMode);
																													}
																													handled = true;
																												} else {
																													m = VoiceCommandPatterns.maxBrightnessPattern.matcher(command);
																													if (m.find(0)) {
																														if (brightnessMode == null ||
																															brightnessMode != 2) {
															                                                                brightnessMode = 2;
															                                                                setBrightness(brightnessMode);
																														}
																														handled = true;
																													} else {
																														m = VoiceCommandPatterns.minBrightnessPattern.matcher(command);
																														if (m.find(0)) {
																															if (brightnessMode == null ||
																																brightnessMode != 0) {
                                                                                                                                brightnessMode = 0;
                                                                                                                                setBrightness(brightnessMode);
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
																																	PreferenceStore.write(this, "VOICE", new Variant(true));
																																	ApplicationSmartRoute.isVoiceEnabled(true);
																																	handled = true;
																																} else {
																																	m = VoiceCommandPatterns.voiceOffPattern.matcher(command);
																																	if (m.find(0)) {
																																		ApplicationSmartRoute.isVoiceEnabled(false);
																																		PreferenceStore.write(this, "VOICE", new Variant(false));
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

}
