/*
 * Opens the app store page of an add-on when clicked and then closes the activity; without an app
 * store it shows a toast and stays open.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.albetia.smarttruckroute.ActivityWear;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public class WearMarketClickListener implements View.OnClickListener {
	public final ActivityWear activity;

	public WearMarketClickListener(final ActivityWear activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.albetia.smarttruckaddon2")));
			// finish() runs only after startActivity succeeds, because a missing handler throws
			// before this line is reached.
			activity.finish();
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			ApplicationSmartRoute.showToast(activity, R.string.generic_noappstore, Toast.LENGTH_SHORT, Gravity.CENTER);
		}
	}

}
