/*
 * Builds a DestinationStore and opens its database on a worker thread while the fragment's
 * progress bar shows, then puts the store in the fragment's favoritesStore field. onPreExecute and
 * onPostExecute run on the UI thread around that work.
 */
package app.ui;

import android.os.AsyncTask;
import android.view.View;

import com.albetia.smarttruckroute.ApplicationSmartRoute;

public class DatabaseInitTask extends AsyncTask<Void, Void, Void> {
	public final FavoritesFragment owner;
	
	public DatabaseInitTask(FavoritesFragment fragment){
		this.owner = fragment;
	}

    @Override
	public void onPreExecute() {
        owner.progressBar.setVisibility(View.VISIBLE);
	}

    @Override
	public Void doInBackground(Void... voids) {
        DestinationStore db = new DestinationStore(ApplicationSmartRoute.appContext);
        db.helper.getWritableDatabase();
        owner.favoritesStore = db;
        return null;
	}

    @Override
	public void onPostExecute(Void param) {
		// The cursor reset runs only after favoritesStore has been set, and before the bar is
		// hidden.
		FavoritesFragment.closeFavoriteCursor(owner, null);
        owner.progressBar.setVisibility(View.GONE);
	}
}
