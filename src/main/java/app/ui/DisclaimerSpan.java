/*
 * A clickable text span for the About screen; tapping it starts the disclaimer activity with an
 * explicit intent that uses the About activity as context.
 */
package app.ui;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.smarttruckroute.ActivityAbout;
import com.albetia.smarttruckroute.ActivityDisclaimer;

public class DisclaimerSpan extends ClickableSpan {

	public final ActivityAbout activity;

	public DisclaimerSpan(ActivityAbout activity) {
	    this.activity = activity;
	}

	@Override
	public void onClick(View widget) {
	    activity.startActivity(new Intent(activity, ActivityDisclaimer.class));
	}
}
