/*
 * The class is abstract, and onPostExecute casts this object to
 * ActivityRouteViewProSupport.WeatherUpdateTask, so only that subclass can run it. doInBackground
 * builds one group request from the city ids, parses each city object in the reply, upserts it
 * into WeatherDatabase and collects an entry per city in entries. onPostExecute runs on the UI
 * thread. It turns the collected entries into PoiMarker objects in the outer activity's weather
 * marker group and reloads the map markers. onPreExecute empties entries first.
 */
package app.ui;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.albetia.smarttruckroute.ActivityRouteViewProSupport;
import com.albetia.smarttruckroute.ApplicationSmartRoute;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.BooleanSettingWriter;

/*
 * Fetches the current weather for a set of city ids, stores it and
 * adds a weather marker per city to the map.
 */
public abstract class WeatherLoadTask
extends AsyncTask<Void, Void, Void> {
	/**
	 * parseWeather fills the slots in a fixed way. timestamp holds
	 * WeatherDatabase.toStoredId(cityId), and cityId holds the getIconResId value for the icon
	 * code, which later becomes the marker icon.
	 */
	public class WeatherEntry {
		public final long timestamp;
		public final String name;
		public final double latitude;
		public final double longitude;
		public final long time;
		public final double temperature;
		public final int conditionId;
		public final String description;
		public final int cityId;

		public WeatherEntry(long timestamp, String name, double latitude,
				double longitude, long time, double temperature,
				int conditionId, String description, int cityId) {
			this.timestamp = timestamp;
			this.name = name;
			this.latitude = latitude;
			this.longitude = longitude;
			this.time = time;
			this.temperature = temperature;
			this.conditionId = conditionId;
			this.description = description;
			this.cityId = cityId;
		}
	}
		
	/**
	 * Keyed by the city id from the reply. The worker thread writes it, and onPostExecute reads it
	 * after the work ends.
	 */
	public final SparseArray<WeatherEntry> entries;
	public final int[] ids;

	/**
	 * Copies the ids into an int array. A null element in the list throws on intValue().
	 */
	public WeatherLoadTask(List<Integer> cityIds) {
		super();
		this.entries = new SparseArray<WeatherEntry>();
		this.ids = new int[cityIds.size()];
		for (int i = 0; i < this.ids.length; i++) {
			this.ids[i] = cityIds.get(i).intValue();
		}
	}
	
	public final boolean parseWeather(WeatherDatabase db, JSONObject json) {
		try {
			final JSONObject coord = json.getJSONObject("coord");
			final JSONObject main = json.getJSONObject("main");
			final JSONArray data = json.getJSONArray("weather");
			// An empty weather array gives false before anything is stored.
			if (data.length() == 0) return false;
			final JSONObject weather = data.getJSONObject(0);

			final int cityId = json.getInt("id");
			final String name = json.getString("name");
			final double latitude = coord.getDouble("lat");
			final double longitude = coord.getDouble("lon");
			final long time = json.getLong("dt");
			final double temperature = main.getDouble("temp");
			final int conditionId = weather.getInt("id");
			final String icon = weather.getString("icon");
			final String description = weather.getString("description");

			// The database is written before the in-memory entry. If the put throws, the row is
			// already stored.
			db.upsert(cityId, name, latitude, longitude,
					time, temperature, conditionId, description, icon);
			// A repeated city id replaces the earlier entry in the SparseArray.
			entries.put(cityId, new WeatherEntry(
					WeatherDatabase.toStoredId(cityId), name, latitude, longitude,
					time, temperature, conditionId, description, WeatherDatabase.getIconResId(icon)));
		} catch (JSONException e) {
			// Any missing key or wrong type stops this city with false, and other cities in the
			// list still go ahead.
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public Void doInBackground(Void... params) {
		final HttpFetcher client = new HttpFetcher();
		final StringBuilder cityBuilder = new StringBuilder();
		// The ids are joined with commas and no trailing comma, so {5, 7, 9} becomes "5,7,9".
		for (int i = 0; i < ids.length; i++) {
			if (i == 0) {
				cityBuilder.append(ids[i]);
			} else {
				cityBuilder.append(",");
				cityBuilder.append(ids[i]);
			}
		}

		client.addUrl(new Uri.Builder().scheme("http")
				.authority("api.openweathermap.org")
				.path("/data/2.5/group")
				.appendQueryParameter("id", cityBuilder.toString())
				.build().toString());
		client.connectTimeout = 500;
		client.readTimeout = 1000;
		BooleanSettingWriter.addParam("x-api-key", "YOUR_OPENWEATHERMAP_API_KEY", client.headers.params);
		client.readBody = true;
		// A failed fetch leaves entries empty, so onPostExecute adds no markers.
		if (client.execute()) {
			try {
				final JSONObject data = new JSONObject(client.getResponse());
				final WeatherDatabase db = new WeatherDatabase(ApplicationSmartRoute.appContext);
				try {
					// A reply without a "list" array is parsed as one city object.
					if (data.isNull("list")) {
						parseWeather(db, data);
					} else {
						final JSONArray list = data.getJSONArray("list");
						for (int i = 0; i < list.length(); i++) {
							// The boolean from parseWeather is ignored, so one bad city does not
							// stop the loop.
							parseWeather(db, list.getJSONObject(i));
						}
					}
				} finally {
					// The finally block releases the database even when parsing throws a
					// JSONException.
					db.release();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	public void onPostExecute(Void result) {
		// The entries are copied into a local array that the marker loop reads and that is cleared
		// at the end.
		final SparseArray<WeatherEntry> weather = new SparseArray<WeatherEntry>();
		final int max = this.entries.size();
		for (int i = 0; i < max; i++) {
			final WeatherEntry entry = this.entries.valueAt(i);
			weather.put(this.entries.keyAt(i), entry);
		}
		// If the task is cancelled, the outer weatherTask reference is left as it is and no
		// markers are added.
		if (!isCancelled()) {
			((ActivityRouteViewProSupport.WeatherUpdateTask) this).outer.weatherTask = null;
			if (!((ActivityRouteViewProSupport.WeatherUpdateTask) this).isCancelled()) {
				// With no map or marker groups yet, the parsed weather is only stored in the
				// database.
				if (((ActivityRouteViewProSupport.WeatherUpdateTask) this).outer.map != null && ((ActivityRouteViewProSupport.WeatherUpdateTask) this).outer.groupsByType != null) {
					// The weather group is looked up under key 10000000, and with no manager there
					// the markers and the reload are skipped.
					final MarkerManager manager = ((ActivityRouteViewProSupport.WeatherUpdateTask) this).outer.groupsByType.get(10000000);
					if (manager != null) {
						for (int i = 0, max2 = weather.size(); i < max2; i++) {
							final WeatherEntry entry = weather.valueAt(i);
							final PoiMarker marker = new PoiMarker(((ActivityRouteViewProSupport.WeatherUpdateTask) this).outer.map,
									entry.name, entry.latitude, entry.longitude, entry.cityId);
							// The stored id becomes both the marker's sortKey and its key in the
							// manager, so one city maps to one marker key.
							marker.sortKey = Long.valueOf(entry.timestamp);
							marker.setInfo(entry.time, entry.temperature, entry.conditionId, entry.description);
							manager.addMarker(entry.timestamp, marker);
						}
						((ActivityRouteViewProSupport.WeatherUpdateTask) this).outer.reloadMapMarkers(((ActivityRouteViewProSupport.WeatherUpdateTask) this).outer.map.getCameraPosition().zoom, null);
					}
				}
			}
		}
		// Only the local copy is cleared, and entries keeps its contents.
		weather.clear();
	}

	@Override
	public void onPreExecute() {
		// Clearing here means onPostExecute sees only the entries that this run parsed.
		this.entries.clear();
	}
}
