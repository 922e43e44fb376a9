/*
 * Shows a map, with the current route drawn on it, where the user reports something of a given
 * type for the map centre to a support endpoint. onCreate reads the report type, the optional
 * label and address, and any saved comments. onResume places the camera from intent extras, draws
 * the route once, and may open the comment dialog by clicking the report button. ReportSendTask
 * posts the camera target with label and comments in the background and finishes with RESULT_OK
 * when the reply is "1". Comments, the dialog-open flag and the camera position survive recreation
 * through the saved bundle and the activity's intent.
 */
package com.albetia.smarttruckroute;

import android.support.v4.app.FragmentActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.HttpFetcher;
import app.ui.QueryBuilder;
import app.ui.ReportClickListener;
import app.ui.RouteManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.math.BigDecimal;
import java.util.List;

public class ActivityReportView extends FragmentActivity {

	/**
	 * Holds the camera position from creation, so the coordinates sent stay fixed even if the map
	 * moves; reportType, label and comments are read from the activity on the background thread.
	 */
	public class ReportSendTask extends AsyncTask<Void, Void, String> {

		public final CameraPosition cameraPosition;

		public ReportSendTask(CameraPosition cameraPos) {
			cameraPosition = cameraPos;
		}

		@Override
		public String doInBackground(Void... args) {

			HttpFetcher http = new HttpFetcher();

			// Prepare
			http.addUrl("https://support.example/support/customer_report.php"); //$NON-NLS-1$
			http.params.params.add(new QueryBuilder.NameValuePair("userid", ApplicationSmartRoute.deviceIdHashHex)); //$NON-NLS-1$
			http.params.params.add(new QueryBuilder.NameValuePair("phoneId", ApplicationSmartRoute.deviceIdHashHex)); //$NON-NLS-1$
			String os = String.format("v%s,%s,%s", ApplicationSmartRoute.getAppVersionName(), Build.MANUFACTURER, Build.MODEL); //$NON-NLS-1$
			http.params.params.add(new QueryBuilder.NameValuePair("os", os)); //$NON-NLS-1$
			// Coordinates are rounded half-up to six decimals as plain text, e.g. 48.12345651
			// becomes "48.123457".
			String lat = new BigDecimal(cameraPosition.target.latitude).setScale(6, BigDecimal.ROUND_HALF_UP).toPlainString();
			http.params.params.add(new QueryBuilder.NameValuePair("lat", lat)); //$NON-NLS-1$
			String lng = new BigDecimal(cameraPosition.target.longitude).setScale(6, BigDecimal.ROUND_HALF_UP).toPlainString();
			http.params.params.add(new QueryBuilder.NameValuePair("lon", lng)); //$NON-NLS-1$
			http.params.params.add(new QueryBuilder.NameValuePair("type", reportType)); //$NON-NLS-1$

			// Format text
			StringBuilder commentsText = new StringBuilder();
			// text joins label and comments with a newline when both exist, uses either one alone
			// otherwise, and is sent empty when neither is set.
			if (!TextUtils.isEmpty(label)) {
				commentsText.append(label);
			}
			if (!TextUtils.isEmpty(comments)) {
				if (commentsText.length() > 0) {
					commentsText.append("\n"); //$NON-NLS-1$
				}

				commentsText.append(comments);
			}
			if (commentsText.length() > 0) {
				http.params.params.add(new QueryBuilder.NameValuePair("text", commentsText.toString())); //$NON-NLS-1$
			} else {
				http.params.params.add(new QueryBuilder.NameValuePair("text", "")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			http.connectTimeout = 500;
			http.readTimeout = 1000;
			http.readBody = true;

			// Execute and get
			if (http.execute()) {
				return http.getResponse();
			}

			return null;
		}

		@Override
		public void onPostExecute(String resp) {

			// Controls come back before the result check, so they reappear on failure; on success
			// the activity finishes anyway.
			progressBar.setVisibility(View.GONE);
			reportButton.setVisibility(View.VISIBLE);

			// Close on success
			if (resp != null && resp.equals("1")) { //$NON-NLS-1$
				setResult(Activity.RESULT_OK);
				finish();
			} else {
				infoText.setText(R.string.report_map_desc);

				if (resp != null) {
					String text = String.format("%s (%s)", getString(R.string.report_map_sending_error), resp); //$NON-NLS-1$
					ApplicationSmartRoute.showToastText(ActivityReportView.this, text, Toast.LENGTH_LONG, Gravity.BOTTOM);
				} else {
					ApplicationSmartRoute.showToast(ActivityReportView.this, R.string.report_map_sending_error, Toast.LENGTH_LONG, Gravity.BOTTOM);
				}
			}

			// Clearing sendTask lets onPause see that nothing is in flight.
			sendTask = null;
		}

		@Override
		public void onPreExecute() {

			infoText.setText(R.string.report_map_sending);
			reportButton.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public GoogleMap map;
	/**
	 * launchWithDialog mirrors the "showdialog" extra; showDialogOnResume is a one-shot flag
	 * consumed in onResume and taken from saved state after recreation.
	 */
	public boolean launchWithDialog;
	public boolean showDialogOnResume;
	public String reportType;
	/**
	 * label is built in onCreate from the label and address extras; comments holds the dialog text
	 * kept by closeDialog(true).
	 */
	public String label;
	public String comments;
	public TextView infoText;
	public ImageView reportButton;
	public ProgressBar progressBar;
	public ReportSendTask sendTask;
	public Polyline routePolyline;
	/**
	 * Open comment dialog and its content view, both null when closed; closeDialog reads the
	 * comment field from dialogView before dropping both.
	 */
	public AlertDialog dialog;
	public View dialogView;

	public static void dismissDialog(ActivityReportView activity, boolean save) {
		activity.closeDialog(save);
	}

	/**
	 * With save the typed comment replaces comments, without it comments is cleared; with no
	 * dialog open the call has no effect.
	 */
	public final void closeDialog(boolean save) {

		if (dialog != null) {
			if (dialogView != null) {
				if (save) {
					comments = ((TextView) dialogView.findViewById(R.id.ReportComment)).getText().toString();
				} else {
					comments = null;
				}

				dialogView = null;
			}
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.reportview);

		// Defaults to cancelled so every exit except a successful send reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		boolean canStay = true;
		// If the fragment yields no map, the activity finishes before reading extras or binding
		// views.
		if (map == null) {
			SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.ReportViewFragment);
			map = smf.getMap();
			canStay = map != null;
			if (canStay) {
				map.setIndoorEnabled(false);
			}
		}

		if (!canStay) {
			finish();
			return;
		}

		Intent intent = getIntent();
		launchWithDialog = intent.getBooleanExtra("showdialog", false); //$NON-NLS-1$
		reportType = intent.getStringExtra("reporttype"); //$NON-NLS-1$

		// After recreation the saved flag decides, so the dialog reopens only if it was open at
		// save time; a fresh start follows the launch extra.
		if (savedInstanceState != null) {
			comments = savedInstanceState.getString("comments"); //$NON-NLS-1$
			showDialogOnResume = savedInstanceState.getBoolean("showdialog", false); //$NON-NLS-1$
		} else {
			showDialogOnResume = launchWithDialog;
		}

		if (launchWithDialog) {
			// Non-empty label and address extras are joined by a newline, e.g. "A" and "B" become
			// "A\nB"; this runs only when launched with the dialog.
			StringBuilder labelBuilder = new StringBuilder();
			if (intent.hasExtra("label")) { //$NON-NLS-1$
				String labelText = intent.getStringExtra("label"); //$NON-NLS-1$
				if (!TextUtils.isEmpty(labelText)) {
					labelBuilder.append(labelText);
				}
			}

			if (intent.hasExtra("address")) { //$NON-NLS-1$
				String address = intent.getStringExtra("address"); //$NON-NLS-1$
				if (!TextUtils.isEmpty(address)) {
					if (labelBuilder.length() != 0) {
						labelBuilder.append("\n"); //$NON-NLS-1$
					}
					labelBuilder.append(address);
				}
			}

			label = labelBuilder.toString();
		}

		infoText = (TextView) findViewById(R.id.ReportInfo);

		reportButton = (ImageView) findViewById(R.id.ReportHere);
		reportButton.setOnClickListener(new ReportClickListener(this));
		progressBar = (ProgressBar) findViewById(R.id.ReportProgress);
	}

	@Override
	public void onPause() {

		// Remove toast if any
		ApplicationSmartRoute.showToastText(null, null, 0, Gravity.CENTER);

		// Cleanup runs only when finishing, not on a plain pause; cancel(false) lets a running
		// request complete but skips onPostExecute.
		if (isFinishing()) {
			// Close dialog if opened, but save comments
			closeDialog(true);
			if (sendTask != null) {
				sendTask.cancel(false);
				sendTask = null;
			}
			if (routePolyline != null) {
				routePolyline.remove();
				routePolyline = null;
			}
		}
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

		Intent intent = getIntent();
		// The camera moves only when both coordinates exist, and zoom falls back to the current
		// zoom; onSaveInstanceState writes these extras so the map returns to the saved view.
		if (intent.hasExtra("lat") && intent.hasExtra("lng")) { //$NON-NLS-1$ //$NON-NLS-2$
			double lat = intent.getDoubleExtra("lat", 0.0); //$NON-NLS-1$
			double lng = intent.getDoubleExtra("lng", 0.0); //$NON-NLS-1$
			float zoom = intent.getFloatExtra("zoom", map.getCameraPosition().zoom); //$NON-NLS-1$
			LatLng point = new LatLng(lat, lng);
			CameraPosition cameraPosition = new CameraPosition(point, zoom, 0, 0);
			map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}

		if (intent.hasExtra("maptype")) { //$NON-NLS-1$
			int mapType = intent.getIntExtra("maptype", GoogleMap.MAP_TYPE_NORMAL); //$NON-NLS-1$
			map.setMapType(mapType);
		}

		// Update route polyline
		if (routePolyline == null) {
			List<LatLng> routePoints = RouteManager.getInstance().getRoutePoints();
			if (routePoints != null && routePoints.size() > 0) {
				final float density = getResources().getDisplayMetrics().density;

				PolylineOptions polyline = new PolylineOptions();
				polyline.color(-1680666);
				polyline.width(10.0f * density);
				polyline.geodesic(true);
				polyline.addAll(routePoints);

				routePolyline = map.addPolyline(polyline);
			}
		}

		// Cleared before the click so a later resume does not reopen the dialog.
		if (showDialogOnResume) {
			showDialogOnResume = false;
			reportButton.performClick();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Close dialog, if any -- save input comments
		if (dialog != null) {
			closeDialog(true);
			outState.putBoolean("showdialog", true); //$NON-NLS-1$
		}
		outState.putString("comments", comments); //$NON-NLS-1$

		// Save map position
		if (map != null) {
			CameraPosition cp = map.getCameraPosition();
			// The camera goes into the intent rather than outState, and onResume reads it back
			// from getIntent().
			Intent intent = getIntent();
			intent.putExtra("lat", cp.target.latitude); //$NON-NLS-1$
			intent.putExtra("lng", cp.target.longitude); //$NON-NLS-1$
			intent.putExtra("zoom", cp.zoom); //$NON-NLS-1$
		}
		super.onSaveInstanceState(outState);
	}
}
