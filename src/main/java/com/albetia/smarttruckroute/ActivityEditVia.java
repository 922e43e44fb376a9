/*
 * Lists the route's via points and lets the user remove them one at a time after confirming. Each
 * removal updates both the list and the shared route info, and the result code tells the caller
 * whether anything changed.
 */
package com.albetia.smarttruckroute;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.InstructionAdapter;
import app.ui.Placemark;
import app.ui.RouteManager;

import com.google.android.gms.maps.model.LatLng;

public class ActivityEditVia extends Activity {
	/**
	 * Set on the first confirmed removal and read by finish to choose RESULT_OK over
	 * RESULT_CANCELED.
	 */
	public boolean modified = false;
	public InstructionAdapter viaAdapter;
	@Override
	public void finish() {
		if (modified)
			setResult(Activity.RESULT_OK);
		else
			setResult(Activity.RESULT_CANCELED);
		super.finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.editvia);
		viaAdapter = new InstructionAdapter(this, R.layout.routedetails_item, true);
		ListView listView = (ListView) findViewById(R.id.EditVias);
		listView.setAdapter(viaAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Placemark placemark = viaAdapter.getItem(position);
				ApplicationSmartRoute.createAlertDialogBuilder(ActivityEditVia.this, true).setMessage(getString(R.string.routeview_removevia, placemark.name)).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						modified = true;
						viaAdapter.remove(placemark);
						viaAdapter.notifyDataSetChanged();
						LatLng latLng = placemark.point;
						// The via is matched in the route by its coordinates, not by its list
						// position.
						RouteManager.getInstance().routeInfo.removeViaAt(latLng.latitude, latLng.longitude);
						// Removing the last via closes the screen, which then reports RESULT_OK.
						if (viaAdapter.getCount() == 0)
							finish();
					}
				}).show();
			}
		});
	}
}
