/*
 * Shows up to ten recent destinations from a DestinationStore in a list and turns a chosen one
 * into a route destination. onCreateView builds the list with an empty RecentsAdapter and starts
 * RecentRouteLoader in the background. Once recentsStore is set, loadRecents queries the store's
 * "recents" table and swaps the resulting cursor into the adapter. selectRecent records a choice
 * in the store and passes it on when the host is ActivityRouteNew, and GeocodeTask can first add
 * geocoded coordinates. onDestroy releases the cursor, then the store, then any running geocode
 * task.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.albetia.smarttruckroute.ActivityFavorite;
import com.albetia.smarttruckroute.ActivityRouteNew;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import java.util.List;

public class RecentsFragment extends Fragment {
	public static final String[] fromColumns = {"lbl", "addr"};
	public static final int[] toViewIds = {R.id.RecentsLabel, R.id.RecentsAddress};
	/**
	 * Request code matched in onActivityResult when the favorite editor returns; support-library
	 * fragments accept only codes that fit in 16 bits, and this one does.
	 */
	private static final int REQUEST_ADDFAVORITE = 61441;
	/**
	 * Geocodes a recent's stored address text and selects the recent once the lookup finishes.
	 */
	public class GeocodeTask extends SearchTask {
		public final Address2 destination;
		public GeocodeTask(Context context, Address2 destination) {
            super(context, destination.address, 10, false, true);
			this.destination = destination;
		}
		@Override
		public void onPostExecute(List<Address> data) {
			List<?> results = (List<?>) data;
			// A task that has been cancelled, as onDestroy does, selects nothing.
			if (!isCancelled()) {
	    		// Only a single result is trusted, and only when its formatted address equals the
	    		// stored address, ignoring case. In that case the recent is rebuilt with the
	    		// result's latitude and longitude next to its own; otherwise it is selected as
	    		// stored.
	    		if (results != null && results.size() == 1) {
	        		Address result = (Address) results.get(0);
	        		if (SearchTask.formatAddress(result).equalsIgnoreCase(destination.address)) {
	        			selectRecent(RecentsFragment.this, new Address2(destination.getLatitude(), destination.getLongitude(), destination.address, destination.label, result.getLatitude(), result.getLongitude()));
	        			return;
	        		}
	        	}
	    		selectRecent(RecentsFragment.this, destination);
			}
		}
	}
	/**
	 * Cursor adapter that maps the lbl and addr columns to the label and address views of each
	 * row.
	 */
	public class RecentsAdapter extends android.support.v4.widget.SimpleCursorAdapter {
		public RecentsAdapter(Context context) {
			super(context, R.layout.recentslist_item, null, fromColumns, toViewIds, 0);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Columns 1 and 2 are lbl and addr in the projection used by loadRecents, and an empty
			// value hides its view. Rows are recycled, so the visible case must be set back
			// explicitly.
			View view = super.getView(position, convertView, parent);
			Cursor cursor = this.mCursor;
			if (cursor.moveToPosition(position)) {
				if (TextUtils.isEmpty(cursor.getString(1))) {
					view.findViewById(R.id.RecentsLabel).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.RecentsLabel).setVisibility(View.VISIBLE);
				}
				if (TextUtils.isEmpty(cursor.getString(2))) {
					view.findViewById(R.id.RecentsAddress).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.RecentsAddress).setVisibility(View.VISIBLE);
				}
			}
			return view;
		}
	}
	public RecentsAdapter recentsAdapter;
	public DestinationStore recentsStore;
	public ProgressBar progressBar;
	public GeocodeTask geocodeTask;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View layout = inflater.inflate(R.layout.recentslist, container, false);
		progressBar = (ProgressBar)layout.findViewById(R.id.RecentsProgress);
		final ListView recentsList = (ListView)layout.findViewById(R.id.Recents);
		// A fragment that recreates its view still holds the old adapter; changeCursor(null)
		// closes that adapter's cursor before the adapter is replaced.
		if (recentsAdapter != null) {
			recentsAdapter.changeCursor(null);
		}
		// The new adapter starts with no cursor, so the list stays empty until loadRecents sets
		// one.
		recentsAdapter = new RecentsAdapter(getActivity());
		recentsList.setAdapter(recentsAdapter);
		recentsList.setOnItemClickListener(new PoiItemClickListener(this));
		recentsList.setOnItemLongClickListener(new RecentsLongClickListener(this));
		// Runs on the thread pool executor so the load doesn't wait behind other AsyncTasks on the
		// default serial executor.
		new RecentRouteLoader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return layout;
	}
	
	@Override
	public void onDestroy() {
		// The cursor is released before the store is closed because it was queried from the
		// store's database.
		if (recentsAdapter != null) {
			recentsAdapter.changeCursor(null);
		}
		if (recentsStore != null) {
			recentsStore.close();
			recentsStore = null;
		}
		if (geocodeTask != null) {
			geocodeTask.cancel(true);
			geocodeTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// When this page becomes visible, the soft keyboard is hidden from whichever view has
		// focus. Any failure is only logged, so a page change never throws from here.
		if (isVisibleToUser) {
			try {
				Activity parent = getActivity();
				if (parent != null) {
					InputMethodManager imm = (InputMethodManager) parent.getSystemService(Context.INPUT_METHOD_SERVICE);
					View focusedView = parent.getCurrentFocus();
					if (focusedView != null) {
						imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * Asks for confirmation; the clearing itself happens in ClearRecentsDialogListener when the
	 * positive button is pressed.
	 */
	public static void showClearRecentsDialog(RecentsFragment fragment) {
		ApplicationSmartRoute.createAlertDialogBuilder(fragment.getActivity(), true)
        .setMessage(R.string.routenew_clearrecents)
        .setPositiveButton(android.R.string.yes, new ClearRecentsDialogListener(fragment))
        .show();
	}
	public static void loadRecents(RecentsFragment fragment) {
		DestinationStore store = fragment.recentsStore;
		// Without a store nothing changes. A failed query leaves cursor null, and
		// changeCursor(null) then closes the old cursor and empties the list.
		if (store != null) {
			Cursor cursor = null;
			try {
				// ten most recent entries, newest first
				cursor = store.helper.getReadableDatabase()
						.query("recents", new String[]{"_id", "lbl", "addr", "lat", "lon"}, null, null, null, null,
						"seq DESC", Integer.toString(10));
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		    fragment.recentsAdapter.changeCursor(cursor);
		}
	}
	/**
	 * Requires recentsStore to be set, since it is dereferenced. The recent is written to the
	 * store first and then handed to the host, but only when the host is ActivityRouteNew; any
	 * other host sees only the store change.
	 */
	public static void selectRecent(RecentsFragment fragment, Address2 recent) {
		fragment.recentsStore.addRecent(recent.label, recent.address, recent.latitudeE6, recent.longitudeE6);
		Activity a = fragment.getActivity();
		if (a instanceof ActivityRouteNew) {
			((ActivityRouteNew)a).addDestination(recent);
		}
	}
	/**
	 * The dialog shows the label, a blank line, then the confirmation text; the row id goes to
	 * RecentDeleteListener, which does the deletion.
	 */
	public static void confirmDeleteRecent(RecentsFragment fragment, long id, String label) {
		ApplicationSmartRoute.createAlertDialogBuilder(fragment.getActivity(), true)
		.setMessage(String.format("%s\n\n%s", label, fragment.getResources().getString(R.string.routenew_clearrecent)))
        .setPositiveButton(android.R.string.yes, new RecentDeleteListener(fragment, id))
        .show();
	}
	/**
	 * Opens the favorite editor prefilled with the recent: DESTLABEL2 carries the label, DESTLABEL
	 * the address, and the E6 coordinates go in the two coordinate extras. The outcome arrives in
	 * onActivityResult.
	 */
	public static void openFavoriteEditor(RecentsFragment fragment, Address2 recent) {
		fragment.startActivityForResult(new Intent(fragment.getActivity(), ActivityFavorite.class)
	            .putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", recent.label)
	            .putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", recent.address)
	            .putExtra("com.albetia.smarttruckroute.extra.DESTLAT", recent.latitudeE6)
	            .putExtra("com.albetia.smarttruckroute.extra.DESTLON", recent.longitudeE6)
	        , REQUEST_ADDFAVORITE);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only a saved favorite (RESULT_OK) shows the host's Favorites page (2). A cancel leaves the pages as
	    // they are.
	    if (requestCode == REQUEST_ADDFAVORITE && resultCode == Activity.RESULT_OK) {
	    	Activity a = getActivity();
			if (a instanceof ActivityRouteNew) {
				((ActivityRouteNew)a).selectTab(2);
			}
	    }
	}
}
