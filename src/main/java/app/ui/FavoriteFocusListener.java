/*
 * Runs on a click. It either reveals the icon section and closes the keyboard, or only checks the
 * icon toggle. In both cases it scrolls to the bottom of the icon section.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.albetia.smarttruckroute.ActivityFavorite;

/*
 * Reveals the icon section, hides the keyboard and scrolls down to the icons.
 */
public class FavoriteFocusListener
implements View.OnClickListener {
	public final ActivityFavorite favorite;

	public FavoriteFocusListener(ActivityFavorite activity) {
		super();
		this.favorite = activity;
	}

	public void onClick(View v) {
		// When the toggle is unchecked, this method only checks it and leaves the layout's
		// visibility as it is.
		if (this.favorite.showIconToggle.isChecked()) {
			this.favorite.iconLayout.setVisibility(View.VISIBLE);
			final InputMethodManager imm = (InputMethodManager) this.favorite.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard may belong to either text field, so it is hidden for the label field's
			// window and for the address field's window.
			imm.hideSoftInputFromWindow(this.favorite.labelInput.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(this.favorite.addressInput.getWindowToken(), 0);
		} else {
			this.favorite.showIconToggle.setChecked(true);
		}
		// Runs in both branches, using the layout's current bottom edge as the scroll target.
		this.favorite.scrollView.smoothScrollTo(0, favorite.iconLayout.getBottom());		
	}
}
