/*
 * Handles taps in the recents list. It rebuilds an Address2 from the tapped cursor row and then
 * either geocodes it first or hands it straight to the fragment.
 */
package app.ui;

import android.database.Cursor;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.albetia.smarttruckroute.ApplicationSmartRoute;

public class PoiItemClickListener
  implements AdapterView.OnItemClickListener
{
    public final RecentsFragment listOwner;
    public PoiItemClickListener(final RecentsFragment out) {
        this.listOwner = out;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cur = this.listOwner.recentsAdapter.getCursor();
        // Ignores the tap when the cursor cannot move to that position.
        if (!cur.moveToPosition(position)) {
          return;
        }

        // Columns 3 and 4 are read as coordinates already in millionths of a degree, column 2 is
        // the address and column 1 is the label.
        final Address2 anAddress = new Address2(cur.getLong(3),cur.getLong(4),cur.getString(2),cur.getString(1));

        if (SearchTask.startsWithNumber(cur.getString(2))) {
            // Only one geocode task runs at a time: any earlier task is cancelled and dropped
            // before the new one starts.
            if (this.listOwner.geocodeTask != null) {
                this.listOwner.geocodeTask.cancel(true);
                this.listOwner.geocodeTask = null;
            }
            this.listOwner.geocodeTask = this.listOwner.new GeocodeTask(ApplicationSmartRoute.appContext, anAddress);
            this.listOwner.geocodeTask.execute();

        }
        else {
            RecentsFragment.selectRecent(this.listOwner, anAddress);
        }

    }
}
