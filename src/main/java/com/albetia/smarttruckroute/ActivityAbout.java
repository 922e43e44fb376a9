package com.albetia.smarttruckroute;

import android.app.Activity;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.ui.AboutAcceptListener;
import app.ui.AboutBackClickListener;
import app.ui.DisclaimerSpan;
import app.ui.UriSpan;

/**
 * The about screen with the terms. Started for a result on first run or a new version: Accept
 * returns RESULT_OK, Back cancels. From the settings menu (extra FROMMENU) it only shows the
 * texts, without Accept.
 */
public class ActivityAbout extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.AboutVersion)).setText(getString(R.string.disclaimer_version) + ApplicationSmartRoute.getAppVersionName());
		// The links of the about text open in ActivityInterWeb instead of a browser.
		SpannableString text = new SpannableString(getText(R.string.about_text));
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			text.setSpan(new UriSpan(this, span.getURL()), text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
			text.removeSpan(span);
		}
		TextView textView = (TextView) findViewById(R.id.AboutText);
		textView.setText(text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		// The whole disclaimer line opens ActivityDisclaimer.
		text = new SpannableString(getText(R.string.about_disclaimer));
		text.setSpan(new DisclaimerSpan(this), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView = (TextView) findViewById(R.id.AboutDisclaimer);
		textView.setText(text);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		View accept = findViewById(R.id.AboutAccept);
		if (getIntent().getBooleanExtra("com.albetia.smarttruckroute.extra.FROMMENU", false))
			accept.setVisibility(View.GONE);
		else
			accept.setOnClickListener(new AboutAcceptListener(this));
		findViewById(R.id.AboutBack).setOnClickListener(new AboutBackClickListener(this));
	}
}
