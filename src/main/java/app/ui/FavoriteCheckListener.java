/*
 * Shows or hides the icon chooser on the favorite screen as a checkbox changes, and closes the
 * soft keyboard when the chooser appears.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import com.albetia.smarttruckroute.ActivityFavorite;

public class FavoriteCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final ActivityFavorite activity;

    public FavoriteCheckListener(final ActivityFavorite activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        // GONE rather than INVISIBLE, so the hidden icon views take no layout space.
        this.activity.iconLayout.setVisibility((isChecked ? View.VISIBLE : View.GONE));
        this.activity.iconButton.setVisibility((isChecked ? View.VISIBLE : View.GONE));
        if (isChecked) {
            // Either text field may hold the keyboard, so it is hidden from both windows; the 0
            // flag adds no extra hide conditions.
            final InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.activity.labelInput.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(this.activity.addressInput.getWindowToken(), 0);
        }
    }
}
