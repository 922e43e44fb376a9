/*
 * Shows the disclaimer screen and turns links in four of its text views into in-app actions. In
 * three views the first URL link is swapped for a span that opens its address in ActivityInterWeb.
 * The Google Play attribution instead gets a span that shows the Play services open-source license
 * text in a dialog.
 */
package com.albetia.smarttruckroute;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class ActivityDisclaimer extends Activity {
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.disclaimer);
		// One LinkMovementMethod instance is shared by all four views; without it, clickable spans
		// in these views would not receive taps.
		MovementMethod movementMethod = LinkMovementMethod.getInstance();
		TextView textView = (TextView) findViewById(R.id.TTEula);
		textView.setMovementMethod(movementMethod);
		// The cast requires the text to be held as a Spannable; any other text would throw
		// ClassCastException.
		Spannable spannable = (Spannable) textView.getText();
		URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		if (spans != null && spans.length > 0) {
			// Only the first URL link is replaced; any further ones keep their default handling.
			final String url = spans[0].getURL();
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(ActivityDisclaimer.this, ActivityInterWeb.class).putExtra("com.albetia.smarttruckroute.extra.URI", url));
				}
			}, spannable.getSpanStart(spans[0]), spannable.getSpanEnd(spans[0]), spannable.getSpanFlags(spans[0]));
			// The new span takes the old one's start, end and flags, so the tap area is unchanged,
			// and removing the URLSpan leaves only the new handler.
			spannable.removeSpan(spans[0]);
		}
		textView = (TextView) findViewById(R.id.GMapTos);
		textView.setMovementMethod(movementMethod);
		spannable = (Spannable) textView.getText();
		spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		if (spans != null && spans.length > 0) {
			final String url = spans[0].getURL();
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(ActivityDisclaimer.this, ActivityInterWeb.class).putExtra("com.albetia.smarttruckroute.extra.URI", url));
				}
			}, spannable.getSpanStart(spans[0]), spannable.getSpanEnd(spans[0]), spannable.getSpanFlags(spans[0]));
			spannable.removeSpan(spans[0]);
		}
		textView = (TextView) findViewById(R.id.GPlayAttribution);
		textView.setMovementMethod(movementMethod);
		spannable = (Spannable) textView.getText();
		// The span runs from two characters past the first colon to the end: a colon at index 20
		// gives a start of 22, skipping the colon and one space. With no colon, indexOf gives -1
		// and the span starts at 1.
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				ApplicationSmartRoute.createAlertDialogBuilder(ActivityDisclaimer.this, true).setTitle("Legal Notices").setMessage(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(ApplicationSmartRoute.appContext)).show();
			}
		}, textView.getText().toString().indexOf(':') + 2, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView = (TextView) findViewById(R.id.OpenWeatherMapAttribution);
		textView.setMovementMethod(movementMethod);
		spannable = (Spannable) textView.getText();
		spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		if (spans != null && spans.length > 0) {
			final String url = spans[0].getURL();
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View view) {
					startActivity(new Intent(ActivityDisclaimer.this, ActivityInterWeb.class).putExtra("com.albetia.smarttruckroute.extra.URI", url));
				}
			}, spannable.getSpanStart(spans[0]), spannable.getSpanEnd(spans[0]), spannable.getSpanFlags(spans[0]));
			spannable.removeSpan(spans[0]);
		}
	}
}
