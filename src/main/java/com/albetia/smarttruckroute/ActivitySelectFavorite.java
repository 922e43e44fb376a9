/*
 * Lets the user pick a point on a map and hand it back. onCreate reads the original and starting
 * coordinates from the intent and centres the camera through moveTo. OK goes to
 * CameraPositionConfirmListener, and Reset calls moveTo with the saved original point.
 */
package com.albetia.smarttruckroute;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import app.ui.CameraPositionConfirmListener;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Map picker for a favorite's position: opens centred on the doubles "lat"/"lng"; the map centre
 * is returned as the strings "lat"/"lng" (CameraPositionConfirmListener). Reset goes back to
 * "orig_lat"/"orig_lng".
 */
public class ActivitySelectFavorite extends FragmentActivity {
	public GoogleMap map;
	public double origLat, origLng;

	public final void moveTo(double lat, double lng) {
		// Zoom 15, tilt 0 and bearing 0; moveCamera jumps to the target without animating.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lng), 15f, 0, 0)));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.selectfavorite);
		// Set first, so leaving by Back, or by the early finish below, reports a cancel unless the
		// confirm listener sets another result.
		setResult(RESULT_CANCELED);
		SupportMapFragment smf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.SelectFavoriteMap);
		map = smf.getMap();
		// getMap can return null when no map is available; finishing here keeps moveTo from using
		// a null map.
		if (map == null) {
			finish();
			return;
		}
		map.setIndoorEnabled(false);
		origLat = getIntent().getDoubleExtra("orig_lat", 0.0);
		origLng = getIntent().getDoubleExtra("orig_lng", 0.0);
		// Missing "lat"/"lng" extras fall back to the original point, and missing originals to
		// 0.0, so with no extras at all the map opens at 0,0.
		moveTo(getIntent().getDoubleExtra("lat", origLat), getIntent().getDoubleExtra("lng", origLng));
		findViewById(R.id.SelectFavoriteOk).setOnClickListener(new CameraPositionConfirmListener(this));
		findViewById(R.id.SelectFavoriteReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveTo(origLat, origLng);
			}
		});
	}
}
