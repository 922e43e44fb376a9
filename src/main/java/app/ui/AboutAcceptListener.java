/*
 * Handles the accept tap on the about screen. It writes true under the DISCLAIMER key, then the
 * current version name under LASTVERSION through the same Variant, and finally closes the activity
 * with RESULT_OK.
 */
package app.ui;

import android.app.Activity;
import android.view.View;

import com.albetia.smarttruckroute.ActivityAbout;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import app.prefs.GeocoderClient;

public class AboutAcceptListener
  implements View.OnClickListener
{
  public final ActivityAbout aboutActivity;
  
  public AboutAcceptListener(ActivityAbout activity)
  {
    aboutActivity = activity;
  }
  
  @Override
  public void onClick(View view)
  {
    Variant variant = new Variant(true);
    GeocoderClient.writePref(aboutActivity, "DISCLAIMER", variant);
    variant.setString(ApplicationSmartRoute.getAppVersionName());
    GeocoderClient.writePref(aboutActivity, "LASTVERSION", variant);
    aboutActivity.setResult(Activity.RESULT_OK);
    aboutActivity.finish();
  }
}
