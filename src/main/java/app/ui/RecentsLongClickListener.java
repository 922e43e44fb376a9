/*
 * Shows an action menu for a long-pressed recent destination, built from the row under the press,
 * and runs the chosen action on the hosting fragment or its route activity. Which menu resource is
 * used, and what each index means, depend on whether the route already has steps.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.albetia.smarttruckroute.ActivityRouteNew;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public class RecentsLongClickListener implements AdapterView.OnItemLongClickListener {

  public final RecentsFragment fragment;

  public RecentsLongClickListener(RecentsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public boolean onItemLongClick(
      AdapterView<?> adp,
      View v,
      int pos,
      long id
  ) {
    // The press is consumed only when the adapter's cursor can move to the pressed position;
    // otherwise no menu appears and false is returned.
    boolean result = false;
    Cursor cursor = fragment.recentsAdapter.getCursor();
    if (cursor.moveToPosition(pos)) {
      result = true;
      final long recentId = cursor.getLong(0);
      // The cursor columns are id, label, address, latitude and longitude, in that order. They are
      // copied now so the dialog callback does not depend on the cursor later.
      final Address2 destination = new Address2(
          cursor.getLong(3),  // latE6
          cursor.getLong(4),  // lonE6
          cursor.getString(2),  // address
          cursor.getString(1)  // label
      );
      ApplicationSmartRoute.createAlertDialogBuilder(
          fragment
              .getActivity()
          ,
          true
      ).setItems(
          RouteManager.getInstance().hasSteps() ? R.array.routevia_menurecents
              : R.array.routenew_menurecents,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int itm) {
              // With route steps the menu has one more item, which shifts the later actions down by one.
              switch (itm) {
                // Index 0 does the same thing in both menus. A destination whose address starts
                // with a number is geocoded first, after any pending geocode task is cancelled so
                // at most one is kept. Other destinations are selected directly.
                case 0: {
                  if (SearchTask.startsWithNumber(destination.address)) {
                    if (fragment.geocodeTask != null) {
                      fragment.geocodeTask.cancel(true);
                      fragment.geocodeTask = null;
                    }
                    fragment.geocodeTask = fragment.new GeocodeTask(
                        ApplicationSmartRoute.appContext,
                        destination
                    );
                    fragment.geocodeTask.execute(new Void[0]);
                  } else {
                    RecentsFragment.selectRecent(
                        fragment,
                        destination
                    );
                  }
                  break;
                }
                case 1: {
                  // With steps, index 1 re-adds the destination to the recents, which re-stamps
                  // its existing row, and adds it as a via point. Without steps, it returns the
                  // destination to the route activity.
                  if (RouteManager.getInstance().hasSteps()) {
                    fragment.recentsStore.addRecent(
                        destination.label,
                        destination.address,
                        destination.latitudeE6,
                        destination.longitudeE6
                    );
                    Activity activity = fragment
                        .getActivity();
                    if (activity instanceof ActivityRouteNew) {
                      ((ActivityRouteNew) activity)
                          .addVia(destination);
                    }
                  } else {
                    if (fragment
                        .getActivity() instanceof
                        ActivityRouteNew) {
                      ((ActivityRouteNew) fragment
                          .getActivity())
                          .returnDestination(destination, null);
                    }
                  }
                  break;
                }
                case 2: {
                  if (RouteManager.getInstance().hasSteps()) {
                    if (fragment
                        .getActivity() instanceof
                        ActivityRouteNew) {
                      ((ActivityRouteNew) fragment
                          .getActivity())
                          .returnDestination(destination, null);
                    }
                  } else {
                    RecentsFragment.openFavoriteEditor(fragment, destination);
                  }
                  break;
                }
                case 3: {
                  if (RouteManager.getInstance().hasSteps()) {
                    RecentsFragment.openFavoriteEditor(fragment, destination);
                  } else {
                    RecentsFragment.confirmDeleteRecent(
                        fragment,
                        recentId,
                        destination.getFullAddress()
                    );
                  }
                  break;
                }
                // With steps, index 4 deletes this recent. Without steps, the case has no break
                // and falls into case 5, so index 4 of that menu opens the clear-recents dialog,
                // as index 5 does with steps.
                case 4: {
                  if (RouteManager.getInstance().hasSteps()) {
                    RecentsFragment.confirmDeleteRecent(
                        fragment,
                        recentId,
                        destination.getFullAddress()
                    );
                    break;
                  }
                }
                case 5: {
                  RecentsFragment.showClearRecentsDialog(fragment);
                  break;
                }
              }
            }
          }).setTitle(destination.getFullAddress())
          .show();
    }
    return result;
  }
}
