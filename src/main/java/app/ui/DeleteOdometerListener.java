/*
 * Dialog confirmation handler that zeroes the stored odometer reading for every selected row,
 * removes those rows from the list and refreshes the screen's totals.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute.ActivityOdometerList;

import java.util.ArrayList;

public class DeleteOdometerListener
  implements DialogInterface.OnClickListener
{
  public final ActivityOdometerList activity;
  public final ArrayList selectedItems;
  public DeleteOdometerListener(final ActivityOdometerList aActivity, final ArrayList aSelectedList) {
    this.activity = aActivity;
    this.selectedItems = aSelectedList;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    OdometerDbHelper db = new OdometerDbHelper(this.activity);

    // Each element must be an OdometerAdapter.OdometerRow. Its stored meters are set to zero for
    // its country and locale, and then the row is removed from the adapter.
    for (OdometerAdapter.OdometerRow r: (ArrayList<OdometerAdapter.OdometerRow>)this.selectedItems) {
      db.setMeters(null,r.entry.country,r.entry.locale,0.0f);
      this.activity.adapter.remove(r);
    }
    // Cleared only after the loop, because the loop iterates over this same list.
    this.selectedItems.clear();
    this.activity.adapter.notifyDataSetChanged();
    this.activity.checkAllBox.setChecked(false);

    this.activity.updateTotals();
  }
}
