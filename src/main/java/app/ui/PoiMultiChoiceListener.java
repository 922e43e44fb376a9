/*
 * Dialog listener that receives each multi-choice item's index and checked state in onClick; the
 * constructor keeps no reference to the activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityPoiShow;

public class PoiMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    public PoiMultiChoiceListener(ActivityPoiShow activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    }
}
