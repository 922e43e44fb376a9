/*
 * Shows the running total odometer and the odometer for the current region, and lets the user
 * reset them, switch them on or off, and set border-crossing announcements. onStart binds to
 * SmartRouteService, and service stays null until the connection callback fills it in, so every
 * path that reads it checks for null first or runs only after connecting. Once connected, the
 * callback sets the toggles from the service flags, draws the distances, and installs a route
 * listener that redraws on each route update. onStop removes that listener and unbinds, which
 * pairs with the bind in onStart.
 */
package com.albetia.smarttruckroute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;
import android.widget.Toast;

import app.prefs.GeocoderClient;

import java.util.Locale;

public class ActivityOdometer extends Activity implements View.OnClickListener {
	public TextView totalOdometer;
	public TextView subdivisionOdometer;
	public TextView subdivisionLocation;
	public SmartRouteService service;
	public final String[] locationNames = new String[2];

	/**
	 * Redraws both odometers from the service, which keeps distances in meters: 0.001 converts to
	 * kilometers and 0.000621371 to miles. Does nothing until the service is connected.
	 */
	public void updateOdometerDisplay() {
		if (service == null) {
			return;
		}

		final float distance;
		final String splitTotal[];

		if (ApplicationSmartRoute.isUseMetric()) {
			// Update total distance display.
			distance = (float) (service.odometerTotal * 0.001);
			// Locale.US makes sure the separator is a dot. In a locale that uses a comma, the
			// split would give one piece and splitTotal[1] would throw.
			splitTotal = String.format(Locale.US, "%08.1f", distance).split("\\.");
			totalOdometer.setText(Html.fromHtml(String.format(Locale.US, "<big><b>%s</b></big><small>.%s&nbsp;km</small>", splitTotal[0], splitTotal[1])));

			// Update subdivision distance display.
			final float subdivisionDistance = (float) (service.fillRegionAndGetDistance(locationNames) * 0.001);
			if (locationNames[0] == null || locationNames[1] == null) {
				subdivisionOdometer.setText(Html.fromHtml("<big><b>------</b></big>"));
				subdivisionLocation.setText(R.string.odometer_acquiring);
			} else {
				final String[] splitDistance = String.format(Locale.US, "%08.1f", subdivisionDistance).split("\\.");
				subdivisionOdometer.setText(Html.fromHtml(String.format(Locale.US, "<big><b>%s</b></big><small>.%s&nbsp;km</small>", splitDistance[0], splitDistance[1])));
				// Shows the names in reverse order, index 1 first, then index 0.
				subdivisionLocation.setText(String.format("%s, %s", locationNames[1], locationNames[0]));
			}
			
			// Clears both names so the next redraw shows "acquiring" unless the service fills them
			// in again.
			locationNames[0] = locationNames[1] = null;
		} else {
			// Update total distance display.
			distance = (float) (service.odometerTotal * 0.000621371);
			splitTotal = String.format(Locale.US, "%08.1f", distance).split("\\.");
			totalOdometer.setText(Html.fromHtml(String.format(Locale.US, "<big><b>%s</b></big><small>.%s&nbsp;mi</small>", splitTotal[0], splitTotal[1])));
	
			// Update subdivision distance display.
			final float subdivisionDistance = (float) (service.fillRegionAndGetDistance(locationNames) * 0.000621371);
			if (locationNames[0] == null || locationNames[1] == null) {
				subdivisionOdometer.setText(Html.fromHtml("<big><b>------</b></big>"));
				subdivisionLocation.setText(R.string.odometer_acquiring);
			} else {
				final String[] splitDistance = String.format(Locale.US, "%08.1f", subdivisionDistance).split("\\.");
				subdivisionOdometer.setText(Html.fromHtml(String.format(Locale.US, "<big><b>%s</b></big><small>.%s&nbsp;mi</small>", splitDistance[0], splitDistance[1])));
				subdivisionLocation.setText(String.format("%s, %s", locationNames[1], locationNames[0]));
			}

			locationNames[0] = locationNames[1] = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Each case reads the view id, so every clickable view registered in onCreate must have a
		// case here.
		switch (v.getId()) {
		case R.id.BorderCrossingToggle:
			CheckedTextView toggle = (CheckedTextView) v;
			toggle.toggle();

			// announceBorderCrossingSetting is used as 1 for on and 0 for off. The preference is
			// written only when that cached value differs, so repeated taps to the same state skip
			// the write.
			if (toggle.isChecked()) {
				if (ApplicationSmartRoute.announceBorderCrossingSetting != 1) {
					GeocoderClient.writeBoolean(true, ApplicationSmartRoute.appContext, "ANNOUNCEBORDERCROSSING");
					ApplicationSmartRoute.announceBorderCrossingSetting = 1;
				}
			} else if (ApplicationSmartRoute.announceBorderCrossingSetting != 0) {
				GeocoderClient.writeBoolean(false, ApplicationSmartRoute.appContext, "ANNOUNCEBORDERCROSSING");
				ApplicationSmartRoute.announceBorderCrossingSetting = 0;
			}

			break;
		case R.id.ViewAllOdo:
			// Saves the odometer before leaving, then finishes this screen so the list replaces
			// it.
			if (service != null) {
				service.saveOdometer();
			}
			startActivity(new Intent(ApplicationSmartRoute.appContext, ActivityOdometerList.class));
			finish();
			break;
		case R.id.ResetSubdivisionOdo:
			if (service != null) {
				// Show reset dialog.
				AlertDialog resetDialog = ApplicationSmartRoute.createAlertDialogBuilder(this, true)
						.setTitle(R.string.routeview_reset_odo)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								service.commitTrip();
								updateOdometerDisplay();
							}
						}).create();
				resetDialog.setCanceledOnTouchOutside(false);
				resetDialog.show();
			}
			break;
		// Same confirm-then-act flow as the region reset, but calls resetDistances for the total.
		case R.id.ResetTotalOdo:
			if (service != null) {
				// Show reset dialog.
				AlertDialog resetDialog = ApplicationSmartRoute.createAlertDialogBuilder(this, true)
						.setTitle(R.string.routeview_reset_odo)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								service.resetDistances();
								updateOdometerDisplay();
							}
						}).create();
				resetDialog.setCanceledOnTouchOutside(false);
				resetDialog.show();
			}
			break;
		case R.id.OdoToggle:
			CheckedTextView odo = (CheckedTextView) v;

			// Turning an odometer back on needs confirmation, and the toggle is checked only when
			// the user answers yes. Turning it off happens at once. The return skips the immediate
			// toggle below. The service setters take "on" (true turns the odometer on).
			if (!odo.isChecked()) {
				final AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(this, true)
						.setTitle(R.string.routeview_disable_odo)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Looks the view up again by id instead of using the view from the
								// outer click, then marks it checked and switches the odometer on.
								CheckedTextView checkedTextView = ((CheckedTextView) findViewById(R.id.OdoToggle));
								checkedTextView.setChecked(true);
								service.setOdometerOn(true);
							}
						}).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return;
			}

			// Reached only when the toggle was checked, so toggling leaves it unchecked and passes
			// false, which switches the odometer off.
			odo.toggle();
			service.setOdometerOn(odo.isChecked());
			break;
		// Same confirm-on, immediate-off pattern as OdoToggle, applied to the state odometer
		// through setStateOdometerOn.
		case R.id.StateOdoToggle:
			CheckedTextView stateOdo = (CheckedTextView) v;
			if (!stateOdo.isChecked()) {
				AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(this, true)
						.setTitle(R.string.routeview_disable_odo)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CheckedTextView checkedTextView = ((CheckedTextView) findViewById(R.id.StateOdoToggle));
								checkedTextView.setChecked(true);
								service.setStateOdometerOn(true);
							}
						}).create();

				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return;
			}

			stateOdo.toggle();
			service.setStateOdometerOn(stateOdo.isChecked());
			break;
		case R.id.DownloadAddOn:
			try {
				// If no app handles this store link, startActivity throws and a toast is shown
				// instead. This screen is finished only when the link opened.
				startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.albetia.smarttruckaddon")));
				finish();
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				ApplicationSmartRoute.showToast(this, R.string.generic_noappstore, Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.odometer);

		totalOdometer = (TextView) findViewById(R.id.TotalOdo);
		findViewById(R.id.ResetTotalOdo).setOnClickListener(this);

		subdivisionLocation = (TextView) findViewById(R.id.Subdivision);
		subdivisionOdometer = (TextView) findViewById(R.id.SubdivisionOdo);
		findViewById(R.id.ResetSubdivisionOdo).setOnClickListener(this);

		findViewById(R.id.ViewAllOdo).setOnClickListener(this);
		findViewById(R.id.DownloadAddOn).setOnClickListener(this);

		// The border toggle takes its state from the application at creation. The two odometer
		// toggles are set only in onServiceConnected, because they depend on the service.
		CheckedTextView border = (CheckedTextView) findViewById(R.id.BorderCrossingToggle);
		border.setChecked(ApplicationSmartRoute.isAnnounceBorderCrossing());
		border.setOnClickListener(this);

		findViewById(R.id.OdoToggle).setOnClickListener(this);
		findViewById(R.id.StateOdoToggle).setOnClickListener(this);
	}

	@Override
	public void onPause() {
		ApplicationSmartRoute.showToast(null, 0, 0, Gravity.CENTER);
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		bindService(
				new Intent(ActivityOdometer.this, SmartRouteService.class),
				serviceConnection, Context.BIND_AUTO_CREATE );
	}

	@Override
	public void onStop() {
		// Removes the route listener so the service stops calling updateOdometerDisplay on a
		// screen that is no longer visible.
		if (service != null) {
			service.setRouteListener( null );
		}
		unbindService(serviceConnection);
		super.onStop();
	}

	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
				ComponentName name, IBinder binder) {
			// The binder is a local binder, so the service object is used directly in this
			// process.
			service = ((SmartRouteService.LocalBinder) binder).getService();

			// Shows the add-on odometer section when an add-on provider exists, and otherwise
			// shows the view that offers the add-on.
			if (service.hasAddonProvider()) {
				findViewById(R.id.AddonOdo).setVisibility(View.VISIBLE);
				findViewById(R.id.GetAddOn).setVisibility(View.GONE);
			} else {
				findViewById(R.id.GetAddOn).setVisibility(View.VISIBLE);
				findViewById(R.id.AddonOdo).setVisibility(View.GONE);
			}

			CheckedTextView odo = (CheckedTextView) findViewById(R.id.OdoToggle);
			// The toggles show "on" as checked, as the service flags do. They become
			// visible only once the real state is known.
			odo.setChecked(service.odometerOn);
			odo.setVisibility(View.VISIBLE);

			CheckedTextView stateOdo = (CheckedTextView) findViewById(R.id.StateOdoToggle);
			stateOdo.setChecked(service.stateOdometerOn);
			stateOdo.setVisibility(View.VISIBLE);

			updateOdometerDisplay();

			// Each route update only redraws, so the location, satellite count and codes are
			// ignored. Setting the field directly replaces any earlier listener.
			service.listener = new SmartRouteService.RouteListener() {
				@Override
				public void onRouteUpdate( Location location, int usedSatellites, String stateCode, String countryCode ) {
					updateOdometerDisplay();
				}
			};
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Setting service to null makes updateOdometerDisplay and the null-checked click cases
			// do nothing until the service reconnects.
			service = null;
		}
	};

}
