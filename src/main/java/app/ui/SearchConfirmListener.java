/*
 * Confirm button of a search dialog. It hides the keyboard and trims the entered text. For a
 * non-empty query it stops location updates to the fragment, cancels any earlier geocoding, and
 * stores a new LocationLookupTask in the fragment's geocodeTask field.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.albetia.smarttruckroute.ApplicationSmartRoute;

public class SearchConfirmListener implements DialogInterface.OnClickListener {
  public final PoiSearchFragment fragment;
  public final EditText input;

  public SearchConfirmListener(PoiSearchFragment fragment, EditText input) {
    this.fragment = fragment;
    this.input = input;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // hide keyboard before proceeding
    try {
      final InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    final String query = input.getText().toString().trim();
    // Empty or whitespace-only text does nothing beyond hiding the keyboard.
    if (query.length() > 0) {
      // stop location updates
      final LocationManager manager = (LocationManager) fragment.getActivity().getSystemService(Context.LOCATION_SERVICE);
      ApplicationSmartRoute.removeLocationUpdates(manager, fragment);
      // stop any previous search jobs
      fragment.cancelGeocoding();
      // start a new search task
      fragment.geocodeTask = fragment.new LocationLookupTask(ApplicationSmartRoute.appContext, query);
    }
  }
}
