/*
 * Creates or edits a saved favorite place with a label, an address, coordinates and an optional
 * map icon. onCreate fills the fields from intent extras and keeps that starting state.
 * hasUnsavedChanges rebuilds editedDestination from the fields and compares it with the starting
 * state, which drives both the discard prompt on back and the values saveFavorite writes. Saving
 * adds a new entry or updates the one named by the POIID extra, then finishes, or with Google
 * Drive on asks about syncing first. The static helpers let listener classes reach these steps.
 */
package com.albetia.smarttruckroute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.ui.ActivityCancelListener;
import app.ui.Address2;
import app.ui.ClearFavoriteListener;
import app.ui.DestinationStore;
import app.ui.FavoriteCheckListener;
import app.ui.FavoriteClickListener;
import app.ui.FavoriteClickListener2;
import app.ui.FavoriteDialogListener;
import app.ui.FavoriteFocusListener;
import app.ui.FavoriteIconFourListener;
import app.ui.FavoriteIconThreeListener;
import app.ui.FavoriteIconTwoListener;
import app.ui.FavoriteResetClickListener;
import app.ui.FavoriteResetClickListener2;
import app.ui.FavoriteSaveListener;
import app.ui.FavoriteSelectListener;

import java.util.Locale;

public class ActivityFavorite extends Activity {
	public EditText addressInput;
	public LinearLayout iconLayout;
	public ImageButton iconButton;
	public Button latButton;
	public Button lonButton;
	public CheckBox showIconToggle;
	/**
	 * Assigned only by hasUnsavedChanges and read by saveFavorite, so that method must run before
	 * a save for the stored values to match the fields.
	 */
	public Address2 editedDestination;
	public Address2 originalDestination;
	public EditText labelInput;
	/**
	 * Null when the activity started without a POIICON extra; hasUnsavedChanges uses this to tell
	 * a newly shown icon from a changed one.
	 */
	public Integer originalIcon;
	public ScrollView scrollView;
	/**
	 * Null for a new favorite, and saveFavorite then adds an entry instead of updating one.
	 */
	public Long poiId;
	/**
	 * Calls Activity.onBackPressed directly, skipping this class's override so the discard prompt
	 * is not shown a second time.
	 */
	private void callSuperBackPressed() {
		super.onBackPressed();
	}
	public static void saveFavorite(ActivityFavorite favorite) {
		Integer icon;
		// With the toggle unchecked no icon is saved at all, whatever the button shows.
		if (favorite.showIconToggle.isChecked()) {
			int poiIcon;
			// Stored icon number for the selected drawable
			switch ((Integer) favorite.iconButton.getTag()) {
			case R.drawable.poi_0000_0002:
				poiIcon = 2;
				break;
			case R.drawable.poi_0000_0003:
				poiIcon = 3;
				break;
			case R.drawable.poi_0000_0004:
				poiIcon = 4;
				break;
			case R.drawable.poi_0000_0005:
				poiIcon = 5;
				break;
			case R.drawable.poi_0000_0006:
				poiIcon = 6;
				break;
			case R.drawable.poi_0000_0007:
				poiIcon = 7;
				break;
			case R.drawable.poi_0000_0008:
				poiIcon = 8;
				break;
			// The default covers poi_0000_0001 and any other tag, so all of them store 1;
			// poi_0000_0005, for example, stores 5.
			default:
				poiIcon = 1;
				break;
			}
			icon = poiIcon;
		} else {
			icon = null;
		}
		DestinationStore destinationStore = new DestinationStore(ApplicationSmartRoute.appContext);
		if (favorite.poiId == null)
			destinationStore.addFavorite(favorite.editedDestination.label, favorite.editedDestination.address, favorite.editedDestination.latitudeE6, favorite.editedDestination.longitudeE6, icon);
		else
			destinationStore.helper.updateFavorite(favorite.poiId, favorite.editedDestination.label, favorite.editedDestination.address, favorite.editedDestination.latitudeE6, favorite.editedDestination.longitudeE6, icon);
		// The store is closed right after its single write.
		destinationStore.close();
		// The result is set before the sync question, so it is already in place whenever the
		// activity finishes.
		favorite.setResult(RESULT_OK);
		if (ApplicationSmartRoute.isGoogleDrive()) {
			AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(favorite, true).setTitle(R.string.favorite_syncchanges).setPositiveButton(android.R.string.yes, new FavoriteDialogListener(favorite)).setOnCancelListener(new ActivityCancelListener(favorite)).create();
			// Outside touches are ignored, while back still cancels the dialog through
			// ActivityCancelListener.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			favorite.finish();
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0xF000 returns coordinates as strings under "lat" and "lng". They go straight
		// onto the buttons, where hasUnsavedChanges later parses them as doubles.
		if (requestCode == 0xF000 && resultCode == RESULT_OK && data != null && data.hasExtra("lat") && data.hasExtra("lng")) {
			latButton.setText(data.getStringExtra("lat"));
			lonButton.setText(data.getStringExtra("lng"));
		}
	}
	@Override
	public void onBackPressed() {
		// This call also refreshes editedDestination.
		if (hasUnsavedChanges())
			ApplicationSmartRoute.createAlertDialogBuilder(this, true).setTitle(R.string.favorite_discard).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callSuperBackPressed();
				}
			}).show();
		else
			super.onBackPressed();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorite);
		Intent intent = getIntent();
		// The -1 default is never used because the extra is checked first; a POIID that is present
		// marks an edit.
		if (intent.hasExtra("com.albetia.smarttruckroute.extra.POIID"))
			poiId = intent.getLongExtra("com.albetia.smarttruckroute.extra.POIID", -1);
		// Coordinates arrive as long extras and default to 0 when they are absent.
		originalDestination = new Address2(intent.getLongExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0), intent.getLongExtra("com.albetia.smarttruckroute.extra.DESTLON", 0), intent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL"), intent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL2"));
		scrollView = (ScrollView) findViewById(R.id.FavoriteScroll);
		labelInput = (EditText) findViewById(R.id.FavoriteLabel);
		labelInput.setText(originalDestination.label);
		addressInput = (EditText) findViewById(R.id.FavoriteAddress);
		addressInput.setText(originalDestination.address);
		iconLayout = (LinearLayout) findViewById(R.id.FavoriteIconLayout);
		iconButton = (ImageButton) findViewById(R.id.FavoriteIcon);
		iconButton.setOnClickListener(new FavoriteFocusListener(this));
		showIconToggle = (CheckBox) findViewById(R.id.FavoriteShowToggle);
		showIconToggle.setOnCheckedChangeListener(new FavoriteCheckListener(this));
		View view = findViewById(R.id.FavoriteIcon1);
		view.setOnClickListener(new FavoriteClickListener2(this));
		view = findViewById(R.id.FavoriteIcon2);
		view.setOnClickListener(new FavoriteIconTwoListener(this));
		view = findViewById(R.id.FavoriteIcon3);
		view.setOnClickListener(new FavoriteIconThreeListener(this));
		view = findViewById(R.id.FavoriteIcon4);
		view.setOnClickListener(new FavoriteIconFourListener(this));
		view = findViewById(R.id.FavoriteIcon5);
		view.setOnClickListener(new FavoriteResetClickListener2(this));
		view = findViewById(R.id.FavoriteIcon6);
		view.setOnClickListener(new ClearFavoriteListener(this));
		view = findViewById(R.id.FavoriteIcon7);
		view.setOnClickListener(new FavoriteClickListener(this));
		view = findViewById(R.id.FavoriteIcon8);
		view.setOnClickListener(new FavoriteResetClickListener(this));
		latButton = (Button) findViewById(R.id.FavoriteLat);
		// Locale.US keeps the dot as decimal separator, which Double.parseDouble in
		// hasUnsavedChanges needs; 40.4168, for example, is shown as "40.416800".
		latButton.setText(String.format(Locale.US, "%.6f", originalDestination.getLatitude()));
		lonButton = (Button) findViewById(R.id.FavoriteLon);
		lonButton.setText(String.format(Locale.US, "%.6f", originalDestination.getLongitude()));
		view = findViewById(R.id.FavoriteSave);
		view.setOnClickListener(new FavoriteSaveListener(this));
		view = findViewById(R.id.FavoriteSelectButton);
		view.setOnClickListener(new FavoriteSelectListener(this));
		// Without the extra the button shows poi_0000_0001; the tag holds the drawable id that
		// saveFavorite maps to a stored number.
		int icon = intent.getIntExtra("com.albetia.smarttruckroute.extra.POIICON", R.drawable.poi_0000_0001);
		iconButton.setImageResource(icon);
		iconButton.setTag(icon);
		// Only an incoming icon sets originalIcon, checks the toggle and hides the icon picker
		// row.
		if (intent.hasExtra("com.albetia.smarttruckroute.extra.POIICON")) {
			originalIcon = (Integer) iconButton.getTag();
			showIconToggle.setChecked(true);
			iconLayout.setVisibility(View.GONE);
		}
	}
	@Override
	public void onPause() {
		// Hides the soft keyboard of the focused view so it does not stay open while the activity
		// is paused.
		View focus = getCurrentFocus();
		if (focus != null)
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focus.getWindowToken(), 0);
		super.onPause();
	}
	public final boolean hasUnsavedChanges() {
		String address = addressInput.getText().toString().trim();
		// Blank fields become null, so they are compared as absent values.
		if (address.length() == 0)
			address = null;
		String label = labelInput.getText().toString().trim();
		if (label.length() == 0)
			label = null;
		// parseDouble throws NumberFormatException if either button text is not a number.
		editedDestination = new Address2(Double.parseDouble(latButton.getText().toString().trim()), Double.parseDouble(lonButton.getText().toString().trim()), address, label);
		// A change is found when the toggle was switched on with no original icon, switched off
		// with one, a different icon tag is set over an original icon, or the destination differs.
		// With no original icon and the toggle off, the icon choice alone is not a change.
		if (originalIcon == null && showIconToggle.isChecked() || originalIcon != null && !showIconToggle.isChecked() || originalIcon != null && !originalIcon.equals(iconButton.getTag()) || !originalDestination.equals(editedDestination))
			return true;
		return false;
	}
	/**
	 * Lets other classes leave the screen without the discard prompt.
	 */
	public static void superOnBackPressed(ActivityFavorite favorite) {
		favorite.callSuperBackPressed();
	}
	public static boolean isModified(ActivityFavorite favorite) {
		return favorite.hasUnsavedChanges();
	}
}
