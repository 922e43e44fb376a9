/*
 * Builds an address search screen from a one-line text entry, a clear button, a progress spinner
 * and a result list, and hands the fragment to each listener and watcher it creates.
 * AddressSearchTask waits out an optional delay, runs the lookup in its SearchTask base, then
 * fills the list through showResults. DestinationSearchTask looks up the label carried in a result
 * Intent, adds coordinates when exactly one result matches, and finishes the activity with that
 * Intent. Both tasks toggle the entry, clear button and spinner through setLoading, and onDestroy
 * cancels any task still held in searchTask or destinationTask.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import java.util.List;
import app.prefs.GeocoderClient;

public class AddressSearchFragment extends Fragment {
	public EditText addressEntry;
	public ProgressBar progressBar;
	public ImageView clearButton;
	/**
	 * Created in onCreateView, so it stays null until the view exists; setUserVisibleHint checks
	 * for that.
	 */
	public AddressAdapter resultsAdapter;
	/**
	 * Held so onDestroy can cancel a running search; null when no task is held.
	 */
	public AddressSearchTask searchTask;
	public DestinationSearchTask destinationTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.addresssearch, container, false);
		progressBar = (ProgressBar)fragmentView.findViewById(R.id.AddressProgress);
		addressEntry = (EditText)fragmentView.findViewById(R.id.AddressEntry);
		addressEntry.setSingleLine();
		// The watcher gets the fragment itself, so it reaches the entry, the adapter and the task
		// fields directly.
		addressEntry.addTextChangedListener(new PlaceSearchWatcher(this));
		clearButton = (ImageView) fragmentView.findViewById(R.id.AddressInputDelete);
		clearButton.setOnClickListener(new ClearTextClickListener(this));
		// setup results view
		ListView resultsView = (ListView)fragmentView.findViewById(R.id.AddressResults);
		// create results adapter and add it to the list view
		resultsAdapter = new AddressAdapter(getActivity());
		resultsView.setAdapter(resultsAdapter);
		resultsView.setOnItemClickListener(new AddressClickListener(this));
		resultsView.setOnItemLongClickListener(new ResultLongClickListener(this));
		// check intent for destination label to pre-set search box
		final Intent intent = getActivity().getIntent();
		// A destination label passed in the launching Intent prefills the search box, which also
		// fires the text watcher.
		if (intent.hasExtra("com.albetia.smarttruckroute.extra.DESTLABEL")) {
			final String destLabel = intent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL");
			addressEntry.setText(destLabel);
			// Puts the cursor after the last character; for a label of 7 characters the selection
			// index is 7.
			addressEntry.setSelection(destLabel.length());
		}
		return fragmentView;
	}

	@Override
	public void onDestroy() {
		// cancel(true) interrupts the background thread, so a task still sleeping in
		// doInBackground returns null without querying.
		if (searchTask != null) {
			searchTask.cancel(true);
			searchTask = null;
		}
		if (destinationTask != null) {
			destinationTask.cancel(true);
			destinationTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		// check if view state is available
		Activity act = getActivity();
		// The visibility hint can arrive before onCreateView has set these fields or once the
		// activity is gone, so keyboard handling is skipped then.
		if ((act != null) && (addressEntry != null) && (resultsAdapter != null)) {
			// show or hide software keyboard
			InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (visible) {
				addressEntry.requestFocus();
				// The keyboard opens only while the list is empty, so it does not cover results
				// that are already shown.
				if (resultsAdapter.getCount() == 0) {
					imm.showSoftInput(addressEntry, 0);
				}
			} else {
				imm.hideSoftInputFromWindow(addressEntry.getWindowToken(), 0);
			}
		}
		if (!visible) {
			// Runs on every hide, even when the view state was not available above.
			ApplicationSmartRoute.showToast(null, 0, 0, Gravity.CENTER);
		}
		// complete visibility update
		super.setUserVisibleHint(visible);
	}

	/**
	 * Spinner and clear button swap places while a task runs; the views must already exist, since
	 * no null check is made.
	 */
	public static void setLoading(AddressSearchFragment fragment, boolean isLoading) {
		if (isLoading) {
			fragment.addressEntry.setCursorVisible(false);
			fragment.clearButton.setVisibility(View.GONE);
			fragment.progressBar.setVisibility(View.VISIBLE);
		} else {
			fragment.progressBar.setVisibility(View.GONE);
			fragment.clearButton.setVisibility(View.VISIBLE);
			fragment.addressEntry.setCursorVisible(true);
		}
	}

	public static void showResults(AddressSearchFragment fragment, List<Address> addresses) {
		// A null or empty result shows the not-found toast and leaves the previous results in
		// place.
		if ((addresses != null) && (addresses.size() != 0)) {
			// Clearing first means each successful search replaces the list rather than appending
			// to it.
			fragment.resultsAdapter.clear();
			for (int i = 0; i < addresses.size(); i++) {
				fragment.resultsAdapter.add(addresses.get(i));
			}
			fragment.resultsAdapter.notifyDataSetChanged();
			// only when the list of results is nonempty
			if (fragment.resultsAdapter.getCount() > 0) {
				GeocoderClient.showHelp(fragment.getActivity(), 12);
			}
		} else {
			// create and display a "not found" notification
			Context context = fragment.getActivity();
			Toast toast = Toast.makeText(context, R.string.addresssearch_notfound, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public static void finishWithResult(AddressSearchFragment fragment, int resultCode, Intent data) {
		// When the fragment is detached there is no activity, and the result is dropped without
		// finishing anything.
		if (fragment.getActivity() != null) {
			fragment.getActivity().setResult(resultCode, data);
			fragment.getActivity().finish();
		}
	}

	public class AddressAdapter extends ArrayAdapter<Address> {
		public AddressAdapter(Context context) {
			super(context, R.layout.addresssearch_item);
		}

		@Override
		public View getView(int pos, View convert, ViewGroup parent) {
			// Recycled rows are reused; a new row is a bare LinearLayout that the item layout is
			// inflated into.
			LinearLayout item = (LinearLayout)convert;
			if (item == null) {
				final Context context = getContext();
				item = new LinearLayout(context);
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(R.layout.addresssearch_item, item, true);
			}
			TextView textBox = (TextView)item.findViewById(R.id.AddressItem);
			// Row text uses the same formatting that DestinationSearchTask compares against the
			// destination label.
			textBox.setText(SearchTask.formatAddress(getItem(pos)));
			return item;
		}
	}

	public class AddressSearchTask extends SearchTask {
		public int delayMillis = 0;

		public AddressSearchTask(Context context, String query) {
			super(context, query, 10, true, true);
		}

		@Override
		public List<Address> doInBackground(Void... params) {
			// if there's an imposed delay, sleep the background thread
			int delaySize = delayMillis;
			if (delaySize > 0) {
				try {
					Thread.sleep(delaySize);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
					cancel(true);
					return null;
				}
			}
			return super.doInBackground(params);
		}

		@Override
		public void onPreExecute() {
			setLoading(AddressSearchFragment.this, true);
		}

		@Override
		public void onPostExecute(List<Address> addresses) {
			// Cancelled or null results change nothing, but the loading state is still cleared
			// below.
			if (!isCancelled() && (addresses != null)) {
				showResults(AddressSearchFragment.this, addresses);
			}
			setLoading(AddressSearchFragment.this, false);
		}
	}

	public class DestinationSearchTask extends SearchTask {
		public final Intent resultIntent;
		public final int resultCode;

		public DestinationSearchTask(Context context, int resultCode, Intent resultIntent) {
			// The query is the destination label stored in the result Intent, so that Intent must
			// carry it.
			super(context, resultIntent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL"), 10, false, true);
			this.resultCode = resultCode;
			this.resultIntent = resultIntent;
		}

		@Override
		public void onPreExecute() {
			setLoading(AddressSearchFragment.this, true);
		}

		@Override
		public void onPostExecute(List<Address> addresses) {
			if (!isCancelled()) {
				// Only a single unambiguous result is checked; zero or several results leave the
				// Intent without coordinates.
				if ((addresses != null) && (addresses.size() == 1)) {
					Address address = addresses.get(0);
					// Case is ignored in both tests: first the formatted address against the
					// label, then the joined address lines against the clean label.
					if (SearchTask.formatAddress(address).equalsIgnoreCase(resultIntent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL"))) {
						resultIntent.putExtra("com.albetia.smarttruckroute.extra.BLDGLAT", address.getLatitude());
						resultIntent.putExtra("com.albetia.smarttruckroute.extra.BLDGLON", address.getLongitude());
					} else if (SearchTask.joinAddressLines(address).equalsIgnoreCase(resultIntent.getStringExtra("com.albetia.smarttruckroute.extra.DESTCLEANLABEL"))) {
						resultIntent.putExtra("com.albetia.smarttruckroute.extra.BLDGLAT", address.getLatitude());
						resultIntent.putExtra("com.albetia.smarttruckroute.extra.BLDGLON", address.getLongitude());
					}
				}
				// The activity finishes with the Intent whether or not coordinates were added,
				// unless the task was cancelled.
				finishWithResult(AddressSearchFragment.this, resultCode, resultIntent);
			}
			setLoading(AddressSearchFragment.this, false);
		}
	}
}
