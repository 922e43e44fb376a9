/*
 * Opens the search fragment's filter dialog whenever the view it is attached to is clicked.
 */
package app.ui;

import android.view.View;

public class FilterClickListener implements View.OnClickListener
{
    public final PoiSearchFragment target;

    public FilterClickListener(PoiSearchFragment fragment)
    {
        target = fragment;
    }

    @Override
    public void onClick(View view)
    {
        target.showFilterDialog();
    }
}
