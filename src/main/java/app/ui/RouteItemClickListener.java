/*
 * Handles a tap on a row of the favorites fragment's list. It reads that row from the adapter's
 * cursor, builds an Address2 from it and records it as recent in the favorites store. When the
 * host activity is ActivityRouteNew, it also adds the item as a destination.
 */
package app.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.albetia.smarttruckroute.ActivityRouteNew;

public class RouteItemClickListener implements AdapterView.OnItemClickListener
{
    public final FavoritesFragment fragment;

    public RouteItemClickListener(FavoritesFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Cursor cursor = this.fragment.adapter.getCursor();
        // A position the cursor cannot move to is ignored.
        if (cursor.moveToPosition(position))
        {
            // Columns 3 and 4 are read as longs and columns 2 and 1 as strings, in the order the
            // Address2 constructor takes them.
            Address2 item = new Address2(cursor.getLong(3),
                                                     cursor.getLong(4),
                                     cursor.getString(2),
                                     cursor.getString(1));
            this.fragment.favoritesStore.addRecent(item.label, item.address, item.latitudeE6, item.longitudeE6);
            if ((this.fragment.getActivity() instanceof ActivityRouteNew))
            {
                ((ActivityRouteNew)this.fragment.getActivity()).addDestination(item);
            }
        }
    }
}
