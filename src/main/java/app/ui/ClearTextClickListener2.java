/*
 * On click, empties the favorites fragment's filter box by setting its text to null, which an
 * EditText shows as empty.
 */
package app.ui;

import android.view.View;

public class ClearTextClickListener2 implements View.OnClickListener {

    public final FavoritesFragment owner;

    public ClearTextClickListener2(FavoritesFragment favoritesFragment) {
        owner = favoritesFragment;
    }

    @Override
    public void onClick(View view) {

        owner.filterInput.setText(null);
    }
}
