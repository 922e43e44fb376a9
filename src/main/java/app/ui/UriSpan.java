/*
 * A clickable text span on the About screen that opens the in-app web activity. It passes its URI
 * unchanged as a string extra under the package's URI key.
 */
package app.ui;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.smarttruckroute.ActivityAbout;
import com.albetia.smarttruckroute.ActivityInterWeb;

public class UriSpan extends ClickableSpan {

	public final ActivityAbout activity;
	public final String uri;

	public UriSpan(ActivityAbout activity, String uri) {
	    this.activity = activity;
	    this.uri = uri;
	}

	@Override
	public void onClick(View widget) {
	    activity.startActivity(new Intent(activity, ActivityInterWeb.class)
		    .putExtra("com.albetia.smarttruckroute.extra.URI", uri));
	}
}
