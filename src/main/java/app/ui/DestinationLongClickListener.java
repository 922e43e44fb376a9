/*
 * On a long click, packs the clicked MapMarker's title, formatted address, coordinates and sort
 * key into an Intent, then shows a dialog whose item list depends on whether RouteManager holds
 * route steps. The tapped index, read against the same route state, picks the result code set on
 * the owner's activity with that intent, and the activity is then finished.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

/**
 * Shows a menu of route actions for a long-clicked result and hands the choice back
 * to the calling activity as its result.
 */
public class DestinationLongClickListener implements AdapterView.OnItemLongClickListener {
    /**
     * Fragment whose activity receives the result and is finished.
     */
    public final PoiSearchFragment owner;

    public DestinationLongClickListener(final PoiSearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onItemLongClick(final AdapterView<?> parent,
                                   final View view,
                                   final int position,
                                   final long id) {
        // The adapter must hold MapMarker items; any other item type fails this cast.
        final MapMarker item = (MapMarker) parent.getItemAtPosition(position);
        final Intent intent = new Intent();
        intent.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", item.title);
        intent.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", item.details.formatAddress());
        intent.putExtra("com.albetia.smarttruckroute.extra.DESTLAT", item.latitude);
        intent.putExtra("com.albetia.smarttruckroute.extra.DESTLON", item.longitude);
        // sortKey is a boxed number; its long value is passed as the POI id.
        intent.putExtra("com.albetia.smarttruckroute.extra.POIID", item.sortKey.longValue());
        AlertDialog.Builder builder = ApplicationSmartRoute.createAlertDialogBuilder(owner.getActivity(), true);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // RESULT_FIRST_USER is 1, so the items give codes 1 to 4 and any other index gives
                // RESULT_OK (-1). With route steps the items 0 to 3 give 1, 4, 2, 3; without them
                // they give 1, 2, 3, 3.
                switch (which) {
                    case 0:
                        owner.getActivity().setResult(Activity.RESULT_FIRST_USER, intent);
                        break;
                    case 1:
                        // Route state is read again at click time; it matches the menu picked when
                        // the dialog was built unless it changed in between.
                        if (RouteManager.getInstance().hasSteps()) {
                            owner.getActivity().setResult(Activity.RESULT_FIRST_USER + 3, intent);
                        } else {
                            owner.getActivity().setResult(Activity.RESULT_FIRST_USER + 1, intent);
                        }
                        break;
                    case 2:
                        if (RouteManager.getInstance().hasSteps()) {
                            owner.getActivity().setResult(Activity.RESULT_FIRST_USER + 1, intent);
                        } else {
                            owner.getActivity().setResult(Activity.RESULT_FIRST_USER + 2, intent);
                        }
                        break;
                    case 3:
                        owner.getActivity().setResult(Activity.RESULT_FIRST_USER + 2, intent);
                        break;
                    default:
                        owner.getActivity().setResult(Activity.RESULT_OK, intent);
                        break;
                }
                // Finishing hands the result just set back to the activity that started this one.
                owner.getActivity().finish();
            }
        };
        AlertDialog.Builder alertBuilder = builder.setItems(((RouteManager.getInstance().hasSteps()) ? R.array.routevia_menucommon : R.array.routenew_menucommon),
                listener);
        String label = intent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL");
        String label2 = intent.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL2");
        // A non-empty title goes on the first line with the address below it, so Depot and 1 Main
        // St give a two-line title; otherwise the address alone is the title.
        if ((label2 != null) && (label2.length() > 0)) {
            if (label == null) {
                label = label2;
            } else {
                label = String.format("%s\n%s", label2, label);
            }
        }
        alertBuilder.setTitle(label).show();
        // Returning true consumes the long click, so no ordinary item click follows.
        return true;
    }
}
