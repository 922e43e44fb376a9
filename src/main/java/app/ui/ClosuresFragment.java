package app.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import android.support.v4.widget.SimpleCursorAdapter;

/**
 * Fragment displaying the list of current closures.
 */
public class ClosuresFragment extends Fragment {
	/** Column names for the closures list. */
	public static final String[] listColumns = new String[] { "POI_Name", "label" };
	/** View ids for list of closure cursor items. */
	public static final int[] toViews = new int[] { R.id.ClosuresLabel, R.id.ClosuresDesc };
	
	public ClosuresAdapter adapter;
	public ClosuresDatabase loader;
	public ProgressBar progressBar;
	
	/**
	 * Creates the Tab layout, adds the list adapter, and starts data loading tasks.
	 * 
	 * @param   inflater            Layout inflater to render the layout.
	 * @param   container           Parent ViewGroup for binding the layout.
	 * @param   savedInstanceState  Ignored.
	 * @return                      Rendered View of this Tab layout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Attach is false because the fragment manager adds the returned view itself.
		View view = inflater.inflate(R.layout.closureslist, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.ClosuresProgress);
		
		ListView list = (ListView) view.findViewById(R.id.Closures);
		// The adapter starts with no cursor; rows appear only once the background task supplies
		// one.
		list.setAdapter(adapter = new ClosuresAdapter(getActivity()));
		list.setOnItemClickListener(new HistoryItemClickListener(this));
		
		// Runs on the thread pool so this load does not queue behind other serial AsyncTasks.
		new TravelAlertsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		return view;
	}
	
	/**
	 * Releases the adapter cursor and the loader.
	 */
	@Override
	public void onDestroy() {
		// The view may never have been created, so the adapter and loader can be null here.
		if (adapter != null) {
			adapter.changeCursor(null);
		}
		if (loader != null) {
			// The database is closed once and the reference cleared, so a later pass does not
			// close it again.
			if (loader.database != null) {
				ClosuresDatabase.closeDatabase();
				loader.database = null;
			}
			loader = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Callback for visibility change.
	 * Hides the keyboard if this tab was selected.
	 * 
	 * @param isVisibleToUser  True for selected tab.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			// The activity may be gone when the hint arrives; any failure here is only logged.
			try {
				Activity activity = getActivity();
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(
					Context.INPUT_METHOD_SERVICE);
				View focus = activity.getCurrentFocus();
				if (focus != null) {
					imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				}
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * Adapter for list of route closures.
	 * Displays the name (location) and expiration using a cursor.
	 */
	public class ClosuresAdapter extends SimpleCursorAdapter {
		/**
		 * Labels are read once from the application context, not for every row.
		 */
		public final String untilLabel, indefinitelyLabel;
		
		public ClosuresAdapter(Context context) {
			super(context, R.layout.closureslist_item, null, listColumns, toViews, 0);
			untilLabel = ApplicationSmartRoute.appContext.getString(R.string.closures_until);
			indefinitelyLabel = ApplicationSmartRoute.appContext.getString(
				R.string.closures_indefinitely);
		}
		
		/** Fills in the locale and the expiration of the closure. */
		@Override
		public View getView(int position, View recycled, ViewGroup parent) {
			View itemView = super.getView(position, recycled, parent);
			Cursor c = mCursor;
			
			if (c.moveToPosition(position)) {
				// Columns are read by index, so the query must keep locality, admin area and
				// expiry at positions 6, 7 and 8.
				String locality = c.getString(6);
				String adminArea = c.getString(7);
				String expires = c.getString(8);
				TextView locale = (TextView) itemView.findViewById(R.id.ClosuresLocale);
				
				// Empty strings count as missing. "Reno" and "NV" give "Reno, NV", and "NV" alone
				// gives "NV". With both missing the text is cleared, so a recycled row keeps no
				// stale locale.
				if (locality != null && locality.length() > 0) {
					if (adminArea != null && adminArea.length() > 0) {
						locale.setText(String.format("%s, %s", locality, adminArea));
					} else {
						locale.setText(locality);
					}
				} else if (adminArea != null && adminArea.length() > 0) {
					locale.setText(adminArea);
				} else {
					locale.setText(null);
				}
				
				TextView expires2 = (TextView) itemView.findViewById(R.id.ClosuresExpiration);
				String expireDate = ApplicationSmartRoute.formatDate(expires);
				
				// A null date clears the field, and an empty one means no expiry and shows the
				// indefinite label. Both labels keep two trailing spaces.
				if (expireDate == null) {
					expires2.setText(null);
				} else if (expireDate.length() == 0) {
					expires2.setText(String.format("%s  ", indefinitelyLabel));
				} else {
					expires2.setText(String.format("%s %s  ", untilLabel, expireDate));
				}
			}
			return itemView;
		}
	}
}
