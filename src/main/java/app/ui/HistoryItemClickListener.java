/*
 * Reads the tapped row of the fragment's cursor into an Address2 and, when the host is an
 * ActivityRouteNew, passes it with the row's column 1 value to returnDestination.
 */
package app.ui;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import com.albetia.smarttruckroute.ActivityRouteNew;

public class HistoryItemClickListener implements AdapterView.OnItemClickListener {
  public final ClosuresFragment fragment;

  public HistoryItemClickListener(ClosuresFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
    final Cursor cursor = fragment.adapter.getCursor();
    // moveToPosition fails for a position outside the cursor, and the tap is then ignored.
    if (cursor.moveToPosition(position)) {
      // Columns 3, 4, 5 and 2 go to the constructor in that order.
      final Address2 address = new Address2(cursor.getLong(3),
          cursor.getLong(4), cursor.getString(5), cursor.getString(2));
      if (fragment.getActivity() instanceof ActivityRouteNew) {
        ((ActivityRouteNew)fragment.getActivity()).returnDestination(address, cursor.getLong(1));
      }
    }
  }
}
