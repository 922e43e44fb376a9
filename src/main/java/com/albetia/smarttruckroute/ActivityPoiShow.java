/*
 * Shows the point-of-interest categories as a checkable list, with a count of shown categories out
 * of all categories, and holds the diesel-only and six truck-service filter settings while the
 * screen is open. loadSettings copies those settings from the application when the screen is
 * created, and onPause writes them back each time the screen pauses. refreshCount runs a new
 * category query and gives its cursor to the adapter, which reads the type in column 1 and the
 * state in column 2; a state of -1 counts as hidden. The database and cursor are released in
 * onDestroy.
 */
package com.albetia.smarttruckroute;

import app.prefs.GeocoderClient;
import android.support.v4.widget.SimpleCursorAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.PoiItemClickListener2;
import app.ui.PoiMultiChoiceListener;
import app.ui.PoiStore;
import app.ui.PoiTypeClickListener;
import app.ui.Variant;
import app.ui.ResetPoiDialogListener;

public class ActivityPoiShow extends Activity {
	public static final String[] LABEL_FIELDS = { "label" };
	public static final int[] ITEM_IDS = { R.id.PoiShowToggle };
	public PoiAdapter poiAdapter;
	public TextView shownCountText;
	public PoiStore poiDatabase;
	public int dieselOnly;
	public final boolean[] extraSettings = new boolean[6];
	
	public final void loadSettings() {
		// -1 marks the diesel-only setting as not yet read. It is loaded once from the
		// SHOWDIESELONLY preference, defaults to 0 when that preference is missing, and is then
		// kept in filterSettings for later screens.
		if (ApplicationSmartRoute.filterSettings[1] == -1) {
			final Variant setting = new Variant();
			if (GeocoderClient.readPref(ApplicationSmartRoute.appContext, "SHOWDIESELONLY", setting)) {
				ApplicationSmartRoute.filterSettings[1] = setting.getBool() ? 1 : 0;
			} else {
				ApplicationSmartRoute.filterSettings[1] = 0;
			}
		}

		dieselOnly = ApplicationSmartRoute.filterSettings[1] == 1 ? 1 : 0;

		for (int i = 0; i < 6; i++) {
			extraSettings[i] = ApplicationSmartRoute.isTruckServiceEnabled(i);
		}
	}

	public class PoiAdapter extends SimpleCursorAdapter {
		public PoiAdapter(Context context) {
			super(context, R.layout.poishow_item, null, ActivityPoiShow.LABEL_FIELDS, ActivityPoiShow.ITEM_IDS, 0);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// The parent binds the "label" column to the toggle. The rest of this method sets
			// state on a view that may be recycled, so every value is set again on each call.
			view = super.getView(position, view, parent);
			Cursor cursor = mCursor;
			if (cursor.moveToPosition(position)) {
				final boolean isChecked = cursor.getInt(2) != -1;
				((CheckedTextView) view.findViewById(R.id.PoiShowToggle)).setChecked(isChecked);
				
				final int poiType = cursor.getInt(1);
				final ImageView icon = (ImageView) view.findViewById(R.id.PoiShowIcon);
				
				// getIconResource returns -1 when there is no icon. The image is then cleared so a
				// recycled row does not keep an old icon.
				int drawableId = PoiStore.getIconResource(-1, poiType);
				if (drawableId != -1) {
					icon.setImageResource(drawableId);
				} else {
					icon.setImageBitmap(null);
				}
				
				// Hides the extra control and clears its listener first, so a recycled row from a
				// type 9522 category does not keep it.
				final View extra = view.findViewById(R.id.PoiShowExtra);
				extra.setVisibility(View.GONE);
				extra.setOnClickListener(null);

				if (poiType == 9522 && isChecked) {
					extra.setVisibility(View.VISIBLE);
					// Makes the extra views non-focusable so that tapping the row still reaches
					// the list's item click listener.
					extra.setFocusable(false);
					final ImageButton settings = (ImageButton) view.findViewById(R.id.PoiShowExtraSettings);
					settings.setFocusable(false);
					settings.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The dialog marks choices in this copy rather than in extraSettings.
							// The copy is passed to the OK listener.
							final boolean[] checkedSettings = new boolean[ActivityPoiShow.this.extraSettings.length];
							System.arraycopy(ActivityPoiShow.this.extraSettings, 0, checkedSettings, 0, checkedSettings.length);
							AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(ActivityPoiShow.this, true)
									.setMultiChoiceItems(R.array.search_truckstop_details, checkedSettings, new PoiMultiChoiceListener(ActivityPoiShow.this))
									.setPositiveButton(android.R.string.ok, new PoiTypeClickListener(ActivityPoiShow.this, checkedSettings))
									.setTitle(R.string.poishow_extrasettings_desc).create();
							dialog.setCanceledOnTouchOutside(false);
							dialog.show();
						}
					});
					
					extra.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping anywhere in the extra area acts like tapping the settings
							// button.
							settings.performClick();
						}
					});
				}
			}
			return view;
		}
	}

	public final void refreshCount() {
		int count = 0;
		int nonHidden = 0;
		Cursor cursor = poiDatabase.queryCategories(1);

		// Takes the total from getCount and counts the rows whose state is not -1. For example, 3
		// shown out of 10 categories reads "3 / 10".
		for (count = cursor.getCount(); cursor.moveToNext(); ) {
			final int state = cursor.getInt(2);

			if (state != -1) {
				++nonHidden;
			}
		}

		shownCountText.setText(String.format("%d / %d", nonHidden, count));

		// The adapter takes ownership of the new cursor. swapCursor returns the old one, which is
		// closed here.
		cursor = poiAdapter.swapCursor(cursor);

		if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView(R.layout.poishow);
		// Settings are loaded before the adapter exists because its rows read extraSettings. The
		// database and the count view must exist before refreshCount runs.
		loadSettings();
		poiDatabase = new PoiStore(ApplicationSmartRoute.appContext);

		final ListView poiCategoryList = (ListView) findViewById(R.id.PoiShow);
		poiCategoryList.setAdapter(poiAdapter = new PoiAdapter(this));
		poiCategoryList.setOnItemClickListener(new PoiItemClickListener2(this));

		shownCountText = (TextView) findViewById(R.id.PoiShown);
		
		findViewById(R.id.PoiShowDefaults).setOnClickListener(new ResetPoiDialogListener(this));
		refreshCount();
	}
	
	@Override
	public void onDestroy() {
		if (poiAdapter != null) {
			// Passing null through changeCursor closes the adapter's current cursor before the
			// database is closed.
			poiAdapter.changeCursor(null);
		}

		if (poiDatabase != null) {
			poiDatabase.close();
			poiDatabase = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Writes the diesel-only flag and the six truck-service flags back on every pause, so
		// changes made on this screen are kept even if it is never destroyed.
		ApplicationSmartRoute.setShowDieselOnly(dieselOnly == 1);
		for (int i = 0; i < 6; i++) {
			ApplicationSmartRoute.setTruckService(i, extraSettings[i]);
		}
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		GeocoderClient.showHelp(this, 9);
	}

}
