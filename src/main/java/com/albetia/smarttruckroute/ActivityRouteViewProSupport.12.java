package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.location.Location;
import android.location.LocationListener;
import android.speech.RecognitionListener;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import app.connection.TrackerConnector;
import app.ui.Address2;
import app.ui.DestinationStore;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.TruckRoute;
import app.ui.Vehicle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

/**
 * Route view screen that takes location, map, speech recognition and route-tracking callbacks
 * itself and keeps the two info panels and screen brightness in step with them.
 */
public class ActivityRouteViewProSupport extends d implements
		LocationListener,
		View.OnClickListener,
		ViewTreeObserver.OnGlobalLayoutListener,
		GoogleMap.OnCameraChangeListener,
		GoogleMap.OnMapClickListener,
		GoogleMap.OnMapLongClickListener,
		GoogleMap.OnMarkerClickListener,
		TTSupportMapFragment.MapFragmentListener,
		RecognitionListener,
		RouteTracker.RouteListener {

	public View contentView;
	public FrameLayout mapContainer;
	public FrameLayout alertFrame;
	public LinearLayout bottomPanel2;
	public TextView distanceText2;
	public TextView etaText;
	public Spanned blankText;
	public ImageView brightnessToggle;

	public Marker[] viaMarkers;
	public Marker startMarker;

	public SmartRouteService routeService;
	public boolean cameraMoving;
	public boolean autoCenter = true;
	public boolean followLocation = false;
	public AlphaAnimation fadeAnimation;
	public DestinationStore routeEditor;

	public Float lastSpeedValue;

	public String lastQuery;
	public RouteTracker routeController;
	public TrackerConnector bitmapHelper;

	/**
	 * Fixed four slots; updateInfoPanel reads only index 2, as the fallback when the mode 0/1 text
	 * doesn't split into exactly two words.
	 */
	public final String[] signParts = new String[4];
	/**
	 * Mode 9 needs both slots non-null; it shows them in the title in reverse order, as (index 1,
	 * index 0).
	 */
	public String[] routeSignParts = new String[2];

	public Float afterNextSignDistance;
	public String afterNextSignText;
	public String afterNextSignSubtext;
	public String addressText3;
	public String distanceText3;
	public String distanceText4;

	public String speedLabel;
	public String speedLimitLabel;
	public String etaLabel;
	public String routeTitle;
	public String shareText;
	public String distRemainingLabel;
	public String headingLabel;
	public String odometerLabel;
	public String odometerOffLabel;

	/**
	 * Both trip values are taken as metres: modes 8 and 9 multiply by 0.001 for km or 0.000621371
	 * for miles.
	 */
	public float tripDistance;
	public float tripEta;

	/**
	 * Panel modes run 0 to 9; any other value blanks the panel. Odd modes 1, 3 and 5 fall back to
	 * their even partner while the route has no segments.
	 */
	public int rightPanelMode = 2;
	public int leftPanelMode = 0;

	public Integer brightnessMode;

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

		// In every mode, cameraMoving puts the label and value on two lines with <br>; otherwise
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
					final String format4a = (showNextSegment ? addressText3
							: distRemainingLabel);
					textView.setText(Html.fromHtml(cameraMoving ? String
							.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big><small>%s</small>",
									format4a, signPart[0], signPart[1])
							: String.format(Locale.US,
									"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big><small>%s</small>",
									format4a, signPart[0], signPart[1])));
				} else {
					final String format4b = (showNextSegment ? addressText3
							: distRemainingLabel);
					textView.setText(Html.fromHtml(cameraMoving ? String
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
					final String titleText = (showNextSegment ? routeTitle
							: distanceText3);
					textView.setText(Html.fromHtml(cameraMoving ? String
							.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big><small>%s</small>",
									titleText, subText[0], subText[1]) : String
							.format(Locale.US,
									"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big><small>%s</small>",
									titleText, subText[0], subText[1])));
				} else if (subText.length == 4) {
					final String titleText = (showNextSegment ? routeTitle
							: distanceText3);
					textView.setText(Html.fromHtml(cameraMoving ? String
							.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big><small>%s</small>&nbsp;<big><b>%s</b></big><small>%s</small>",
									titleText, subText[0], subText[1],
									subText[2], subText[3]) : String.format(
							Locale.US,
							"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big><small>%s</small>&nbsp;<big><b>%s</b></big><small>%s</small>",
							titleText, subText[0], subText[1], subText[2],
							subText[3])));
				} else {
					final String titleText = (showNextSegment ? routeTitle
							: distanceText3);
					textView.setText(Html.fromHtml(cameraMoving ? String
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
				final String eatValue = (DateFormat.is24HourFormat(this) ? DateFormat
						.format("kk:mm zz", refTime) : DateFormat
						.format("h:mm aa zz", refTime))
						.toString();
				final String[] description2 = eatValue.split(" ", 3);
				if (description2.length == 3) {
					// Time, AM/PM marker and time zone.
					final String titleText = (showNextSegment ? shareText
							: etaLabel);
					textView.setText(Html
							.fromHtml(cameraMoving ? String.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big><small>%s</small>&nbsp;<small>%s</small>",
									titleText, description2[0], description2[1],
									description2[2]) : String.format(
									Locale.US,
									"<small><i>%s:</i></small>&nbsp;<big><b>%s</b></big><small>%s</small>&nbsp;<small>%s</small>",
									titleText, description2[0], description2[1],
									description2[2])));
				} else if (description2.length == 2) {
					// Time and time zone.
					final String titleText = (showNextSegment ? shareText
							: etaLabel);
					textView.setText(Html.fromHtml(cameraMoving ? String
							.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big>&nbsp;<small>%s</small>",
									titleText, description2[0], description2[1])
							: String.format(Locale.US,
									"<small><i>%s:</i></small>&nbsp;<big><b>%s</b></big>&nbsp;<small>%s</small>",
									titleText, description2[0], description2[1])));
				} else {
					// Unexpected time format; show the raw minutes.
					final String titleText = (showNextSegment ? shareText
							: etaLabel);
					final float displayedEta2 = showNextSegment ? afterNextSignDistance
							: lastSpeedValue;
					textView.setText(Html.fromHtml(cameraMoving ? String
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

				textView.setText(Html.fromHtml(cameraMoving ? String.format(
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
						.fromHtml(cameraMoving ? String.format(Locale.US,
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
				textView.setText(Html.fromHtml(cameraMoving ? String.format(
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
						.fromHtml(cameraMoving ? String.format(Locale.US,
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
				textView.setText(Html.fromHtml(cameraMoving ? String.format(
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
				textView.setText(Html.fromHtml(cameraMoving ? String.format(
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
					textView.setText(Html.fromHtml(cameraMoving ? String.format(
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
							.fromHtml(cameraMoving ? String.format(Locale.US,
									"<small><i>%s</i></small><br><big><b>%s</b></big><small>.%skm</small>",
									odometerLabel2, description2[0],
									description2[1]) : String.format(Locale.US,
									"<small><i>%s</i></small>&nbsp;<big><b>%s</b></big><small>.%skm</small>",
									odometerLabel2, description2[0],
									description2[1])));
				} else {
					final String[] description2 = String.format(Locale.US, "%08.1f",
							(float) ((double) tripEta * 0.000621371)).split("\\.");
					textView.setText(Html.fromHtml(cameraMoving ? String.format(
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
					textView.setText(Html.fromHtml(cameraMoving ? String.format(
							Locale.US,
							"<small><i>%s</i></small><br><big><b>%d</b>%s</big> <small>km/h</small>",
							speedLabel, speedValue, speedLimitLabel)
							: String.format(Locale.US,
									"<small><i>%s:</i></small>&nbsp;<big><b>%d</b>%s</big><small>km/h</small>",
									speedLabel, speedValue, speedLimitLabel)));
				} else {
					textView.setText(Html.fromHtml(cameraMoving ? String.format(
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
				textView.setText(Html.fromHtml(cameraMoving ? String.format(
						Locale.US,
						"<small><i>%s</i></small><br><big><b>%d</b>%s</big> <small>mph</small>",
						speedLabel, speedValue, speedLimitLabel)
						: String.format(Locale.US,
								"<small><i>%s:</i></small>&nbsp;<big><b>%d</b>%s</big><small>mph</small>",
								speedLabel, speedValue, speedLimitLabel)));
			} else {
				textView.setText(Html.fromHtml(cameraMoving ? String.format(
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
			resetRouteOverlay();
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
	 * @param adddressLatitude
	 *            Latitude of the address' coordinates.
	 * @param addressLongitude
	 *            Longitude of the address' coordinates.
	 * @param addressLabel
	 *            Human-readable name for the address.
	 * @param addressText
	 *            Human-readable description for the address.
	 */
	public final void addViaPoint(final double adddressLatitude,
			final double addressLongitude, final String addressLabel,
			final String addressText) {
		final Address2 address1 = new Address2(adddressLatitude, addressLongitude, addressText,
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
			routeEditor.addRecent(address1.label, address1.address,
					address1.latitudeE6, address1.longitudeE6);

			routeInfo.addAvoid(address1);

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
				mapContainer.setVisibility(View.GONE);
				alertFrame.setVisibility(View.GONE);
				// Also drops any animation still attached to the alert frame.
				alertFrame.clearAnimation();
			}
		}
	}

}
