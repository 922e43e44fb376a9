package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityAbout;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import app.prefs.GeocoderClient;

/**
 * On accept, saves the DISCLAIMER flag and the current version name, then finishes with RESULT_OK.
 */
public class AboutAcceptListener
  implements View.OnClickListener
{
  public final ActivityAbout aboutActivity;
  
  public AboutAcceptListener(ActivityAbout paramActivityAbout)
  {
    aboutActivity = paramActivityAbout;
  }
  
  @Override
  public void onClick(View paramView)
  {
    // The same Variant is reused: DISCLAIMER is written with true before setString replaces its
    // value for LASTVERSION.
    Variant localVariant = new Variant(true);
    GeocoderClient.writePref(aboutActivity, "DISCLAIMER", localVariant);
    localVariant.setString(ApplicationSmartRoute.getAppVersionName());
    GeocoderClient.writePref(aboutActivity, "LASTVERSION", localVariant);
    aboutActivity.setResult(-1);
    aboutActivity.finish();
  }
}
