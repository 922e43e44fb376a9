/*
 * Shows odometer rows, each holding an Odometer entry and a checked flag, as a location label,
 * miles, kilometers and a checkbox. Check state lives in the OdometerRow, not the view, so it
 * survives row recycling; change the flag on the row and redraw the list to update the box.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetia.smarttruckroute.R;

public class OdometerAdapter extends ArrayAdapter<OdometerAdapter.OdometerRow> {
  public OdometerAdapter(Context context) {
    // Resource 0 is passed because getView inflates its own row layout.
    super(context, 0);
  }

  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {
    LinearLayout item = (LinearLayout) convertView;
    if (item == null) {
      final Context context = getContext();
      item = new LinearLayout(context);
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      inflater.inflate(R.layout.odometerlist_item, item, true);
      // Blocking descendant focus keeps the checkbox from taking focus, so a tap goes to the list
      // row.
      item.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
    OdometerAdapter.OdometerRow row = getItem(pos);

    TextView textView = (TextView)item.findViewById(R.id.OdoLocale);
    textView.setText(row.entry.getLocationLabel());

    textView = (TextView)item.findViewById(R.id.OdoMile);
    textView.setText(row.entry.formatMiles());

    textView = (TextView)item.findViewById(R.id.OdoKilometer);
    textView.setText(row.entry.formatKilometers());

    CheckBox checkBox = (CheckBox)item.findViewById(R.id.OdoCheck);
    checkBox.setChecked(row.checked);

    return item;
  }

  public static class OdometerRow {
    public final Odometer entry;
    public boolean checked;

    public OdometerRow(Odometer entry) {
      this.entry = entry;
      // Rows start unchecked.
      this.checked = false;
    }
  }
}
