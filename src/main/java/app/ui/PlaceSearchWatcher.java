/*
 * Drives address search from the entry field of an AddressSearchFragment. Each edit cancels the
 * pending search task, then does one of three things: starts a new search, handles the "#RAWGPS"
 * command, or clears the loading state. The fragment's searchTask field holds at most one live
 * task between edits.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.Toast;

import com.albetia.smarttruckroute.ApplicationSmartRoute;

import app.prefs.GeocoderClient;

public class PlaceSearchWatcher implements TextWatcher {
	public final AddressSearchFragment search;
	public PlaceSearchWatcher(
		final AddressSearchFragment search
	) {
		this.search = search;
	}

	@Override
	public void afterTextChanged(final Editable s) {
		// Cancelling first keeps a stale query from finishing after newer text has arrived.
		if (search.searchTask != null) {
			search.searchTask.cancel(true);
			search.searchTask = null;
		}
		// Text of one or two characters starts no search; it only turns the loading indicator off.
		if (s.length() > 2) {
			final String query = s.toString();
			if (query.equals("#RAWGPS")) {
				// Clearing the entry fires this watcher again with empty text, which turns loading
				// off; the command string itself is never searched.
				search.addressEntry.setText(null);
				// The preference and the cached rawGpsSetting are written only when the cached
				// value differs, which flips raw GPS from its current state. Turning it off
				// removes the key rather than storing false.
				if (!ApplicationSmartRoute.isRawGps()) {
        			if (ApplicationSmartRoute.rawGpsSetting != 1) {
        				GeocoderClient.writeBoolean(true, ApplicationSmartRoute.appContext, "RAWGPS");
        				ApplicationSmartRoute.rawGpsSetting = 1;
        			}
				} else {
        			if (ApplicationSmartRoute.rawGpsSetting != 0) {
        				GeocoderClient.removePref(ApplicationSmartRoute.appContext, "RAWGPS");
        				ApplicationSmartRoute.rawGpsSetting = 0;
        			}
				}
				// The toast reads rawGpsSetting after the update, so it reports the new state.
				ApplicationSmartRoute.showToastText(ApplicationSmartRoute.appContext, (ApplicationSmartRoute.rawGpsSetting == 1 ? "RAWGPS on" : "RAWGPS off"), Toast.LENGTH_SHORT, Gravity.CENTER);
			} else {
				search.searchTask = search.new AddressSearchTask(ApplicationSmartRoute.appContext, query);
				// delayMillis is set before execute() so the task has the value when it runs.
				search.searchTask.delayMillis = 1500;
				search.searchTask.execute();
			}
		} else {
			AddressSearchFragment.setLoading(search, false);
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

}
