package com.albetia.smarttruckroute;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.ui.AlertsClickListener;
import app.ui.NewsLinkListener;

/**
 * Shows the alert texts the start-up task collected (extra ALERTS: alert, warning, notice,
 * update; missing ones are null) one after another. Closing the last one finishes the screen.
 */
public class ActivityAlerts extends Activity {
	public int alertIndex = -1;
	public String[] alertTexts;
	/**
	 * True while the alert shown is the last one left.
	 */
	public boolean finishOnClose;
	public View alertPanel;
	public TextView alertTitle;
	public TextView alertText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alerts);
		alertTexts = getIntent().getStringArrayExtra("com.albetia.smarttruckroute.extra.ALERTS");
		if (alertTexts == null)
			alertTexts = new String[0];
		alertPanel = findViewById(R.id.AlertsPanel);
		alertTitle = (TextView) findViewById(R.id.AlertsTitle);
		alertText = (TextView) findViewById(R.id.AlertsText);
		findViewById(R.id.AlertsClose).setOnClickListener(new AlertsClickListener(this));
		findViewById(R.id.AlertsNews).setOnClickListener(new NewsLinkListener(this));
		showNextAlert();
	}

	public void dismissAlert() {
		alertPanel.setVisibility(View.GONE);
	}

	/**
	 * Moves to the next alert that has a text; with none left the screen finishes.
	 */
	public void showNextAlert() {
		do
			alertIndex++;
		while (alertIndex < alertTexts.length && alertTexts[alertIndex] == null);
		if (alertIndex >= alertTexts.length) {
			finish();
			return;
		}
		finishOnClose = true;
		for (int i = alertIndex + 1; i < alertTexts.length; i++)
			if (alertTexts[i] != null)
				finishOnClose = false;
		alertTitle.setText(getResources().getStringArray(R.array.alerts_titles)[alertIndex]);
		alertText.setText(alertTexts[alertIndex]);
		alertPanel.setVisibility(View.VISIBLE);
	}
}
