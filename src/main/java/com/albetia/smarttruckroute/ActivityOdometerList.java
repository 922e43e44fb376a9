/*
 * Lists saved odometers from the database and lets the user select some, showing either the
 * selected sum or the grand total in miles and kilometers. A background task reads the rows and
 * adds them to the adapter one at a time, then hides the progress view and computes the totals.
 * Row clicks, the check-all box and the action button all work on the checked flag of the adapter
 * rows and recompute the totals afterwards. The actions on the selected rows are handled by
 * OdometerActionListener.
 */
package com.albetia.smarttruckroute;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.Odometer;
import app.ui.OdometerActionListener;
import app.ui.OdometerAdapter;
import app.ui.OdometerDbHelper;

import java.util.Locale;

public class ActivityOdometerList extends Activity implements AdapterView.OnItemClickListener {
	public OdometerAdapter adapter;
	public CheckBox checkAllBox;
	public ListView odometerList;
	public TextView totalLabel;
	public TextView totalMilesText;
	public TextView totalKilometersText;
	public ImageButton actionButton;
	public LoadOdometersTask loadTask;

	/**
	 * Reads each database row off the main thread (columns 0 and 1 as strings, column 2 as a float
	 * in meters) and publishes each one separately, so rows appear while loading continues.
	 */
	public class LoadOdometersTask extends AsyncTask {
		public Context context;

		public LoadOdometersTask(Context context) {
			this.context = context;
		}

		@Override
		public Object doInBackground(Object[] params) {
			Odometer odometer;
			OdometerDbHelper dbHelper = new OdometerDbHelper(context);
			Cursor cursor = null;
			Boolean result = true;

			try {
				cursor = dbHelper.queryOdometers();
				while (cursor.moveToNext()) {
					odometer = new Odometer(cursor.getString(0), cursor.getString(1), cursor.getFloat(2));
					publishProgress(new Odometer[] { odometer });
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On any failure the result is false, so onPostExecute leaves the progress view
				// visible and does not compute totals. The cursor and helper are still closed in
				// finally.
				result = false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				dbHelper.close();
			}

			return result;
		}

		@Override
		public void onPostExecute(Object result1) {
			if ((Boolean) result1) {
				findViewById(R.id.OdoProgress).setVisibility(View.GONE);
				updateTotals();
			}
		}

		@Override
		public void onProgressUpdate(Object[] odometers) {
			for (Odometer odometer : (Odometer[]) odometers) {
				// Runs on the main thread, which is where the adapter may be changed.
				adapter.add(new OdometerAdapter.OdometerRow(odometer));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		final OdometerAdapter.OdometerRow row;
		
		row = (OdometerAdapter.OdometerRow) adapter.getItem(position);
		// Flips the row's selection and updates the list and totals before the check-all box is
		// adjusted.
		row.checked = !row.checked;
		adapter.notifyDataSetChanged();
		updateTotals();

		// Once a row is unchecked, the box clears only if no other row is still checked: it scans
		// rows before this one, then rows after it. For example, with rows [checked, checked,
		// unchecked], unchecking row 0 finds row 1 checked and returns, so the box stays checked.
		// Checking any row sets the box, so the box means "at least one selected".
		if (!row.checked) {
			for (int pos = position; pos>0; pos--) {
				if (((OdometerAdapter.OdometerRow) adapter.getItem(pos-1)).checked) {
					return;
				}
			}

			for (int i = adapter.getCount(), pos = position + 1; pos < i; pos++) {
				if (((OdometerAdapter.OdometerRow) adapter.getItem(pos)).checked) {
					return;
				}
			}

			checkAllBox.setChecked(false);
		} else {
			checkAllBox.setChecked(true);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.odometerlist);
		
		adapter = new OdometerAdapter(this);

		odometerList = (ListView) findViewById(R.id.OdoList);
		odometerList.setAdapter(adapter);
		odometerList.setOnItemClickListener(this);

		checkAllBox = (CheckBox) findViewById(R.id.OdoColCheckAll);
		checkAllBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final boolean isChecked = ((CheckBox) v).isChecked();

				// Copies the box's new state to every row, selecting or clearing them all.
				for (int i = adapter.getCount(), pos = 0; pos < i; pos++) {
					((OdometerAdapter.OdometerRow) adapter.getItem(pos)).checked = isChecked;
				}

				adapter.notifyDataSetChanged();
				updateTotals();
			}
		});

		totalLabel = (TextView) findViewById(R.id.OdoColTotal);
		totalMilesText = (TextView) findViewById(R.id.OdoColTotalMiles);
		totalKilometersText = (TextView) findViewById(R.id.OdoColTotalKilometers);

		actionButton = (ImageButton) findViewById(R.id.OdoColAction);
		
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int checkedCount = 0;

				for (int i = adapter.getCount(), pos = 0; pos < i; pos++) {
					if (((OdometerAdapter.OdometerRow) adapter.getItem(pos)).checked) {
						checkedCount++;
					}
				}

				// The action list opens only when at least one row is checked; otherwise a toast
				// explains that nothing is selected.
				if (checkedCount > 0) {
					ApplicationSmartRoute.createAlertDialogBuilder(ActivityOdometerList.this, true)
							.setItems(R.array.odolist_actions, new OdometerActionListener(ActivityOdometerList.this))
							.setTitle(R.string.odometer_choose_action).show();
				} else {
					ApplicationSmartRoute.showToast(ActivityOdometerList.this, R.string.odometer_reset_nonselected, Toast.LENGTH_LONG, Gravity.CENTER);
				}
			}
		});

		(loadTask = new LoadOdometersTask(this)).execute(new Void[0]);
	}

	@Override
	public void onDestroy() {
		if (loadTask != null) {
			// Cancels the load with interruption when the screen is destroyed, so its result is
			// not delivered to onPostExecute.
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onDestroy();
	}

	/**
	 * Sums meters over all rows and over the checked rows. A nonzero selected sum takes priority
	 * over the grand total. For example, a selected 1609.34 m shows "1.0 mi" and "1.6 km". If both
	 * sums are zero, including when the list is empty, dashes are shown. The default locale
	 * decides the decimal separator.
	 */
	public void updateTotals() {
		float total = 0f;
		float checked = 0f;
		int i = adapter.getCount();

		float meters;
		for(int pos = 0; pos < i; ++pos) {
			final OdometerAdapter.OdometerRow row = (OdometerAdapter.OdometerRow) adapter.getItem(pos);
			meters = row.entry.meters;
			total += meters;

			if (row.checked) {
				checked += meters;
			}
		}

		if (checked > 0) {
			this.totalLabel.setText(R.string.odometer_selected);
			totalMilesText.setText(String.format(Locale.getDefault(), "%03.1f mi", (float) (checked * 0.000621371)));
			totalKilometersText.setText(String.format(Locale.getDefault(), "%03.1f km", (float) (checked * 0.001)));
		} else if (total > 0) {
			getString(R.string.odometer_total);
			getString(R.string.odometer_total);
			totalLabel.setText(R.string.odometer_total);
			totalMilesText.setText(String.format(Locale.getDefault(), "%03.1f mi", (float) (total * 0.000621371)));
			totalKilometersText.setText(String.format(Locale.getDefault(), "%03.1f km", (float) (total * 0.001)));
		} else {
			totalLabel.setText(R.string.odometer_total);
			totalMilesText.setText("---");
			totalKilometersText.setText("---");
		}
	}
}
