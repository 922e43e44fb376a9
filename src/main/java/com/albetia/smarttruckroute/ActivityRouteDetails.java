package com.albetia.smarttruckroute;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.InstructionAdapter;

/**
 * The steps of the current route (the map menu's route details). A tapped step is returned with
 * RESULT_OK as its index, under PLACEMARK to show it on the map or under AVOID to route around it.
 */
public class ActivityRouteDetails extends Activity {
	public InstructionAdapter stepAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ListView listView = new ListView(this);
		setContentView(listView);
		// Every step is listed, so a list position is the step's index in RouteManager.
		stepAdapter = new InstructionAdapter(this, R.layout.routedetails_item, false);
		listView.setAdapter(stepAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				ApplicationSmartRoute.createAlertDialogBuilder(ActivityRouteDetails.this, true).setItems(R.array.routedetails_actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String extra = which == 0 ? "com.albetia.smarttruckroute.extra.PLACEMARK" : "com.albetia.smarttruckroute.extra.AVOID";
						setResult(Activity.RESULT_OK, new Intent().putExtra(extra, position));
						finish();
					}
				}).show();
			}
		});
	}
}
