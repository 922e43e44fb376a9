package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Reloads the favorites list for every change of the filter text; an empty text lists them all.
 */
public class FilterTextWatcher implements TextWatcher {
    public final FavoritesFragment fragment;

    public FilterTextWatcher(FavoritesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        FavoritesFragment.closeFavoriteCursor(fragment, s.toString());
    }
}
