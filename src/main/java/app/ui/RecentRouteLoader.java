/*
 * Opens the recent-destinations store off the main thread, then on the main thread migrates
 * preference-based recents into it and refreshes the fragment. The progress bar is shown before
 * the background work and hidden after loading. doInBackground assigns controller.recentsStore,
 * which onPostExecute relies on, so AsyncTask's ordering between the two is required.
 */
package app.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.albetia.smarttruckroute.ApplicationSmartRoute;

import java.util.Locale;

import app.prefs.GeocoderClient;

public class RecentRouteLoader extends AsyncTask<Void, Void, Void> {
  public final RecentsFragment controller;

  public RecentRouteLoader(RecentsFragment controller) {
    this.controller = controller;
  }

  @Override
  public Void doInBackground(Void... params) {
    DestinationStore store = new DestinationStore(ApplicationSmartRoute.appContext);
    // Requesting the writable database opens or creates it here on the worker thread rather than
    // on first use from the UI.
    store.helper.getWritableDatabase();
    controller.recentsStore = store;

    return null;
  }

  @Override
  public void onPreExecute() {
    controller.progressBar.setVisibility(View.VISIBLE);
  }

  @Override
  public void onPostExecute(Void result) {
    RecentsFragment _this = controller;
    Context context = ApplicationSmartRoute.appContext;

    Variant received = new Variant();
    // Recents still kept in preferences are moved into the store once; the marker key prevents repeating it
    if(!GeocoderClient.readPref(context, "RECENTLABEL", received))
    {
      Variant label = new Variant();
      Variant lat = new Variant();
      Variant lon = new Variant();
      // Slots 1 to 10 are read as RECENTLABEL1, RECENTLAT1, RECENTLON1 and so on; a slot moves
      // only when all three keys exist, and its keys are then removed.
      for(int i = 0; i < 10; i++)
      {
        int id = i + 1;
        String labelKey = String.format(Locale.US, "%s%d", "RECENTLABEL", id),
              latKey = String.format(Locale.US, "%s%d", "RECENTLAT", id),
              lonKey = String.format(Locale.US, "%s%d", "RECENTLON", id);
        if(GeocoderClient.readPref(context, labelKey, label) && GeocoderClient.readPref(context, latKey, lat) && GeocoderClient.readPref(context, lonKey, lon))
        {
          _this.recentsStore.addRecent(null, label.getString(), lat.getLong(), lon.getLong());
          GeocoderClient.removePref(context, labelKey);
          GeocoderClient.removePref(context, latKey);
          GeocoderClient.removePref(context, lonKey);
        }
      }
      GeocoderClient.writePref(context, "RECENTLABEL", new Variant(0));
    }

    RecentsFragment.loadRecents(_this);
    _this.progressBar.setVisibility(View.GONE);
  }
}
