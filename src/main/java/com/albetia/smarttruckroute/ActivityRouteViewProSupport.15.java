package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import app.connection.TrackerConnector;
import app.ui.Address2;
import app.ui.MapMarker;
import app.ui.MarkerManager;
import app.ui.ReverseGeocodeTask;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("MissingPermission")
public class ActivityRouteViewProSupport extends d implements
LocationListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener,
GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener,
TTSupportMapFragment.TouchStateListener, RecognitionListener, RouteTracker.RouteListener
{
	public class CameraFinishCallback implements GoogleMap.CancelableCallback
	{
		@Override
		@SuppressWarnings({"MissingPermission"})
		public void onCancel()
		{
		}

		@Override
		@SuppressWarnings({"MissingPermission"})
		public void onFinish()
		{
			// The refresh runs only when the camera animation completes; onCancel skips it.
			Location l = ApplicationSmartRoute.getLastLocation();
			Projection p = map.getProjection();
			updateLocationMarkers(l, p);
			if (routeController != null)
				routeController.onLocationUpdate(l, p.getVisibleRegion().latLngBounds);
		}
	}

	public final Handler handler = new Handler();
	public RouteTracker routeController;

	public TrackerConnector bitmapHelper;

	// Reusable result buffer for distance calculations.
	public final float[] distanceResult = new float[1];

	public Timer gpsTimer;

	public GoogleMap map;

	public MarkerManager closuresLayer;
	public SparseArray<MarkerManager> groupsByType;
	public boolean cameraMoving;

	public boolean autoCenter = true;

	public boolean followLocation = false;

	public String lastRoadName;

	public String distRemainingLabel;
	public String distanceText4;

	public Marker startMarker,
			destinationMarker;
	public Marker bearingMarker;

	public Timer animationTimer;

	// Reverse-geocoding progress indicator controls.
	public ProgressBar progressBar;

	public TextView addressText;
	public GeocodeTask routeTask;

	public LinearLayout menuRow1, menuRow2;

	public final MapMarker findPoint(final long id)
	{
		// The first group holding the id wins. Closures are checked last, and their result is
		// returned as-is.
		for (int i = 0, n = groupsByType.size(); i < n; ++i)
		{
			MapMarker marker = groupsByType.valueAt(i).getMarker(id);
			if (marker != null)
				return marker;
		}

		return closuresLayer.getMarker(id);
	}

	/**
	 * Reverse geocoding address search AsyncTask.
	 */
	public class GeocodeTask extends ReverseGeocodeTask
	{
		public GeocodeTask(Context context, double latitude, double longitude)
		{
			super(context, latitude, longitude, 10, true);

			// Constructing the task also starts it.
			execute();
		}

		@Override
		public void onCancelled()
		{
			progressBar.setVisibility(View.GONE);
			addressText.setVisibility(View.GONE);
		}

		@Override
		public void onPostExecute(List<Address> result)
		{
			progressBar.setVisibility(View.GONE);
			if (!isCancelled())
			{
				String address = "";
				String addressBrief = "";
				if (result != null && result.size() > 0)
				{
					Address a = result.get(0);
					// getMaxAddressLineIndex() is -1 when there are no lines, so n == 0 falls back
					// to the feature name.
					int n = a.getMaxAddressLineIndex() + 1;
					if (n > 0)
					{
						String s;
						for (int i = 0; i < n; ++i)
							if (i > 0)
							{
								s = a.getAddressLine(i);
								// The first line is always kept. Later lines equal to "USA" or
								// "US", in any case, are dropped.
								if (!s.equalsIgnoreCase("USA") && !s.equalsIgnoreCase("US"))
									addressBrief += String.format("\n%s", a.getAddressLine(i));
							}
							else
								addressBrief = a.getAddressLine(i);
					}
					else
						addressBrief = a.getFeatureName();

					// The blank-line separator is added only when there is brief text. With no
					// result at all, no coordinates are shown either.
					address = addressBrief.length() > 0 ? addressBrief + "\n\n" : addressBrief;
					// This uses the default locale, so some locales show decimal commas, for
					// example "(40,712800 , -74,006000)".
					address += String.format(Locale.getDefault(), "(%.6f , %.6f)", latitude, longitude);
				}

				String distanceFrom = "";
				Location loc = ApplicationSmartRoute.getLastLocation();
				if (loc != null)
				{
					// This overwrites the shared distanceResult buffer.
					Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), latitude, longitude, distanceResult);
					distanceFrom = String.format("\n%s", getString(R.string.distance_from, (Object)RouteManager.formatDistance(distanceResult[0])));
				}

				addressText.setText(String.format("%s%s", address, distanceFrom));
				startMarker.setSnippet(addressBrief);
			}
		}

		@Override
		public void onPreExecute()
		{
			progressBar.setVisibility(View.VISIBLE);
			addressText.setText(R.string.search_address_retrieving);
			addressText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras)
	{
	}

	@Override
	public void onProviderEnabled(final String provider)
	{
	}

	@Override
	public void onProviderDisabled(final String provider)
	{
	}

	@Override
	public void onBeginningOfSpeech()
	{
	}

	@Override
	public void onBufferReceived(final byte[] buffer)
	{
	}

	@Override
	public void onEvent(final int eventType, final Bundle params)
	{
	}

	@Override
	public void onPartialResults(final Bundle partialResults)
	{
	}

	@Override
	public void onRmsChanged(final float rmsdB)
	{
	}

	public class EmptyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{
		public View emptyInfo;
		public Context context;

		public EmptyInfoWindowAdapter(Context context) {this.context = context;}

		@Override
		public View getInfoContents(Marker marker){ return emptyInfo; }

		@Override
		public View getInfoWindow(final Marker marker)
		{
			// The view is inflated once and then reused. The context must be an Activity for this
			// cast to succeed.
			if (emptyInfo == null)
				emptyInfo = ((Activity)context).getLayoutInflater().inflate(R.layout.empty_infowindow, new LinearLayout(context), false);
			return emptyInfo;
		}
	}

	// Matches "label@latitude,longitude".
	private static final Pattern LAT_LNG = Pattern.compile("^(.+[^@])@([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))$", Pattern.DOTALL);

	public final Address2 parseCoordinates(String s)
	{
		Matcher matcher = LAT_LNG.matcher(s);
		if (matcher.matches())
			return new Address2(
				Double.parseDouble(matcher.group(2)),
				Double.parseDouble(matcher.group(3)),
				null,
				matcher.group(1)
			);
		else
			return null;
	}

	/**
	 * Returns <code>latLng</code> rounded to <code>maxDecimalPlaces</code> decimal places using <code>BigDecimal.ROUND_HALF_UP</code>.
	 *
	 * @see java.math.BigDecimal#setScale(int, int)
	 * @throws IllegalArgumentException If <code>maxDecimalPlaces</code> is less than zero.
	 */
	public final LatLng roundLatLng(LatLng latLng, int maxDecimalPlaces)
	{
		if (maxDecimalPlaces >= 0)
		{
			// new BigDecimal(double) keeps the exact binary value, so half-up can look wrong. For
			// example, 2.675 is stored just below that value and rounds to 2.67 at two places.
			LatLng r = new LatLng(
				new BigDecimal(latLng.latitude).setScale(maxDecimalPlaces, BigDecimal.ROUND_HALF_UP).doubleValue(),
				new BigDecimal(latLng.longitude).setScale(maxDecimalPlaces, BigDecimal.ROUND_HALF_UP).doubleValue()
			);
			return r;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Measures the distance from <code>latLng</code> to the point shifted by (x, y) screen pixels times <code>scale</code>.
	 * Returns false when the visible region is not known yet.
	 */
	@SuppressWarnings("SuspiciousNameCombination")
	public final boolean distanceAtOffset(Projection projection, LatLng latLng, int x, int y, float scale, float[] result)
	{
		// distanceBetween needs at least one slot for the distance. Slots 1 and 2, if present,
		// receive the initial and final bearings.
		if (result == null || result.length < 1)
			throw new IllegalArgumentException();

		LatLngBounds visibleRegion = projection.getVisibleRegion().latLngBounds;
		// An all-zero visible region means the map has no size or camera yet. Return false here
		// and leave result untouched.
		if (visibleRegion.northeast.latitude == 0d &&
			visibleRegion.northeast.longitude == 0d &&
			visibleRegion.southwest.latitude == 0d &&
			visibleRegion.southwest.longitude == 0d)
			return false;

		Point center = projection.toScreenLocation(latLng);
		// The pixel offset is scaled and then rounded. For example, x = 10 with scale = 1.5 moves
		// the point 15 pixels right.
		center.x += Math.round(x * scale);
		center.y += Math.round(y * scale);
		LatLng ll = projection.fromScreenLocation(center);
		// If the shifted pixel maps to no position, every slot of result is zeroed, but the method
		// still returns true.
		if (ll != null)
			android.location.Location.distanceBetween(latLng.latitude, latLng.longitude, ll.latitude, ll.longitude, result);
		else
			for (int i = 0; i < result.length; ++i)
				result[i] = 0f;

		return true;
	}
}
