/*
 * A long-press handler for the favorites list. It reads the pressed row from the adapter's cursor
 * into an Address2, the row id and an optional route type, then shows a menu titled with the full
 * address. The chosen item can add the place as a destination or a via stop, return it as the
 * destination, start the favorite activity, or ask to clear one or all favorites. The calls into
 * the route screen run only when the fragment's activity is an ActivityRouteNew.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.albetia.smarttruckroute.ActivityRouteNew;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public class RouteFavoriteLongClickListener implements AdapterView.OnItemLongClickListener {
    
    public final FavoritesFragment fragment;

    public RouteFavoriteLongClickListener(FavoritesFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view,
            int position, long id) {
        Cursor cursor = fragment.adapter.getCursor();
        
        // If the cursor cannot move to the position, no menu is shown and false reports the long
        // press as not handled.
        if (cursor.moveToPosition(position)) {
            // Column 0 is the row id, used later to open or clear this favorite. Columns 3 and 4
            // are read as longs, and columns 2 and 1 as strings, for the Address2.
            final long favoriteId = cursor.getLong(0);
            final Address2 address = new Address2(cursor.getLong(3), cursor.getLong(4), 
                    cursor.getString(2), cursor.getString(1));
            // A NULL route type stays null instead of being read as 0.
            final Integer routeType = cursor.isNull(5) ? null : Integer.valueOf(cursor.getInt(5));
            
            // When steps exist, the menu has a via entry at index 1 and every later entry moves
            // down one place. hasSteps() is asked again on click to pick the matching layout.
            ApplicationSmartRoute.createAlertDialogBuilder(fragment.getActivity(), true)
            .setItems(RouteManager.getInstance().hasSteps() ? R.array.routevia_menufavorites : R.array.routenew_menufavorites, 
                    new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without steps the items are: 0 destination, 1 return destination, 2 favorite
                    // activity, 3 clear one, 4 clear all. With steps they are: 0 destination, 1
                    // via, 2 return destination, 3 favorite activity, 4 clear one, 5 clear all.
                    switch (which) {
                    case 0:
                        // Picking destination also records the place in recents, even when the
                        // activity is not an ActivityRouteNew.
                        fragment.favoritesStore.addRecent(address.label, address.address, address.latitudeE6, address.longitudeE6);
                        
                        if (fragment.getActivity() instanceof ActivityRouteNew) {
                            ((ActivityRouteNew) fragment.getActivity()).addDestination(address);
                        }
                        break;
                    case 1:
                        if (RouteManager.getInstance().hasSteps()) {
                            fragment.favoritesStore.addRecent(address.label, address.address, address.latitudeE6, address.longitudeE6);
                            
                            if (fragment.getActivity() instanceof ActivityRouteNew) {
                                ((ActivityRouteNew) fragment.getActivity()).addVia(address);
                            }
                        } else {
                            // Returning the destination passes null as the second argument and
                            // does not add the place to recents.
                            if (fragment.getActivity() instanceof ActivityRouteNew) {
                                ((ActivityRouteNew) fragment.getActivity()).returnDestination(address, null);
                            }
                        }
                        break;
                    case 2:
                        if (RouteManager.getInstance().hasSteps()) {
                            if (fragment.getActivity() instanceof ActivityRouteNew) {
                                ((ActivityRouteNew) fragment.getActivity()).returnDestination(address, null);
                            }
                        } else {
                            FavoritesFragment.startFavoriteActivity(fragment, favoriteId, address, 
                                    routeType);
                        }
                        break;
                    case 3:
                        if (RouteManager.getInstance().hasSteps()) {
                            FavoritesFragment.startFavoriteActivity(fragment, favoriteId, address, 
                                    routeType);
                        } else {
                            FavoritesFragment.confirmClearFavorite(fragment, favoriteId, address.getFullAddress());
                        }
                        break;
                    case 4:
                        if (RouteManager.getInstance().hasSteps()) {
                            FavoritesFragment.confirmClearFavorite(fragment, favoriteId, address.getFullAddress());
                        } else {
                            FavoritesFragment.confirmClearFavorites(fragment);
                        }
                        break;
                    // Index 5 is clear-all in the layout with steps, and it has no hasSteps()
                    // check.
                    case 5:
                        FavoritesFragment.confirmClearFavorites(fragment);
                        break;
                    }
                }})
            .setTitle(address.getFullAddress())
            .show();
            
            // Returning true marks the long press as consumed.
            return true;
        } else {
            return false;
        }
    }
}
