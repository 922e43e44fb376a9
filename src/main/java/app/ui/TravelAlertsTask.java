/*
 * Downloads travel alerts and replaces the closures table with them, then loads the saved rows
 * into the fragment's list. onPreExecute shows the spinner. doInBackground opens the database,
 * publishes it as fragment.loader, fetches from three candidate URLs and writes all alerts in one
 * transaction. onPostExecute hides the spinner and swaps a new cursor into fragment.adapter.
 * fragment.loader is shared with the fragment, and each step checks it for null.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;

import com.albetia.smarttruckroute.ApplicationSmartRoute;

import app.util.BooleanSettingWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelAlertsTask extends AsyncTask<Void, Void, Void> {
  public final ClosuresFragment fragment;

  public TravelAlertsTask(ClosuresFragment fragment) {
    super();
    this.fragment = fragment;
  }

  @Override
  protected void onPreExecute() {
    fragment.progressBar.setVisibility(View.VISIBLE);
  }

  @Override
  protected Void doInBackground(Void... voids) {
    final ClosuresDatabase database = new ClosuresDatabase(ApplicationSmartRoute.appContext);
    // Opening the writable database here creates it before any read or write.
    database.helper.getWritableDatabase();
    fragment.loader = database;
    final HttpFetcher fetcher = new HttpFetcher();
    fetcher.addUrl("https://api1.example/truckroutes2/services/getTravelAlertsGooglePlay.php");
    fetcher.addUrl("https://api2.example/truckroutes2/services/getTravelAlertsGooglePlay.php");
    fetcher.addUrl("https://api3.example/truckroutes2/services/getTravelAlertsGooglePlay.php");
    // The device id hash is sent as the userid parameter.
    BooleanSettingWriter.addParam("userid", ApplicationSmartRoute.deviceIdHashHex, fetcher.params.params);
    fetcher.connectTimeout = 500;
    fetcher.readTimeout = 1000;
    fetcher.readBody = true;
    // If the fetch fails, nothing is written, but onPostExecute still reloads the rows already
    // stored.
    if (fetcher.execute()) {
      // receive server response as a JSONObject to process
      SQLiteDatabase db = null;
      try {
        JSONObject jsonData = new JSONObject(fetcher.getResponse());
        // parse server flags
        JSONObject statusFlags = jsonData.getJSONObject("status");
        int status = statusFlags.getInt("code");
        // fail unless the status code is 200
        if (status != 200) {
          throw new Exception(statusFlags.getString("message"));
        }
        if (fragment.loader != null) {
          // clear previous entries
          final SQLiteDatabase writable = fragment.loader.helper.getWritableDatabase();
          // Delete and inserts share one transaction; an exception before setTransactionSuccessful
          // rolls back everything, so a bad third alert also restores the deleted rows.
          writable.beginTransaction();
          db = writable;
          db.delete("closures", null, null);

          // read the alerts from the response
          JSONArray alertData = jsonData.getJSONArray("travel_alerts");
          final int size = alertData.length();
          for (int i = 0; i < size; i++) {
            JSONObject c = alertData.getJSONObject(i);
            if (fragment.loader == null) {
              // After this break, setTransactionSuccessful still runs and commits the rows added
              // so far; the cancelled task then skips onPostExecute.
              cancel(true);
              break;
            }
            // save to database
            fragment.loader.addClosure(c.getLong("id"), c.getString("hwy"), c.getLong("lat"), c.getLong("lon"), c.getString("desc"), c.getString("state"), c.getString("country"), c.getString("expiration"));
          }
          db.setTransactionSuccessful();
        } else {
          cancel(true);
        }
      } catch (JSONException ex) {
        ex.printStackTrace();
      } catch (Exception ex) {
        ex.printStackTrace();
      } finally {
        // db is set only after beginTransaction, so endTransaction is called only for a
        // transaction that was begun.
        if (db != null) {
          db.endTransaction();
        }
      }
    }
    // function does not return an actionable result, returns null
    return null;
  }

  @Override
  protected void onPostExecute(Void v) {
    if (!this.isCancelled()) {
      fragment.progressBar.setVisibility(View.GONE);
      if (fragment.loader != null) {
        final Cursor c = fragment.loader.getClosures(false);
        // swapCursor returns the previous cursor without closing it, so it is closed here.
        Cursor old = fragment.adapter.swapCursor(c);
        if (old != null) {
          old.close();
        }
      }
    }
  }
}
