/*
 * Returns the map's current center to whoever started the favorite-selection screen: on click it
 * reads the camera target, rounds both coordinates and puts them in an OK result as "lat" and
 * "lng" string extras, then finishes.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.albetia.smarttruckroute.ActivitySelectFavorite;

import java.math.BigDecimal;

public class CameraPositionConfirmListener implements View.OnClickListener {
  public final ActivitySelectFavorite activity;

  public CameraPositionConfirmListener(ActivitySelectFavorite activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    CameraPosition c = activity.map.getCameraPosition();
    // The exact double is rounded half-up to six decimals, e.g. 40.4168009 gives "40.416801";
    // toPlainString avoids exponent notation.
    String lat = new BigDecimal(c.target.latitude).setScale(6, BigDecimal.ROUND_HALF_UP).toPlainString(),
          longitude = new BigDecimal(c.target.longitude).setScale(6, BigDecimal.ROUND_HALF_UP).toPlainString();
    activity.setResult(Activity.RESULT_OK, new Intent().putExtra("lat", lat).putExtra("lng", longitude));
    activity.finish();
  }
}
