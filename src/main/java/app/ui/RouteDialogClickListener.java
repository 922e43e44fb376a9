/*
 * Clears the route activity's dialogShowing flag when any button of a dialog is pressed; which
 * button was pressed is not checked.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityRouteNew;

public class RouteDialogClickListener implements DialogInterface.OnClickListener {
    public final ActivityRouteNew activity;

    public RouteDialogClickListener(ActivityRouteNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.dialogShowing = false;
    }
}
