/*
 * A click opens a confirmation dialog that can't be dismissed by touching outside it; its OK
 * button resets the POI screen's settings. The reset writes per-layer zoom values through the POI
 * database helper, zeroes and stores the gas price filter, turns off six truck services and then
 * refreshes the activity.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.prefs.GeocoderClient;
import com.albetia.smarttruckroute.ActivityPoiShow;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

public class ResetPoiDialogListener implements View.OnClickListener {
    public final ActivityPoiShow show;

    public ResetPoiDialogListener(ActivityPoiShow main) {
        this.show = main;
    }

    @Override
    public void onClick(View v) {
        AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(show, true).setTitle(R.string.poishow_reset).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Restore the default zoom levels of the POI layers
                PoiStore.PoiDbHelper helper = show.poiDatabase.mPoiDbHelper;
                helper.setZoom(9522, 7);
                helper.setZoom(9710, 7);
                helper.setZoom(10000002, 7);
                helper.setZoom(5540, -1);
                helper.setZoom(424990, 7);
                helper.setZoom(9720, -1);
                helper.setZoom(9719, -1);
                helper.setZoom(7897, -1);
                helper.setZoom(10000001, -1);
                // The in-memory filter is set first, and that same value is then persisted as
                // SHOWGASPRICE, so both hold 0.
                ApplicationSmartRoute.filterSettings[0] = 0;
                GeocoderClient.writePref(ApplicationSmartRoute.appContext, "SHOWGASPRICE", new Variant(ApplicationSmartRoute.filterSettings[0]));
                for (int i=0; i < 6; i++) {
                    ApplicationSmartRoute.setTruckService(i, false);
                }
                // Reloads the screen's controls from the reset values before the count is
                // refreshed.
                show.loadSettings();
                show.refreshCount();
            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
