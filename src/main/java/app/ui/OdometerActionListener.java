/*
 * Handles the choice made in the odometer list's action dialog. Both options first collect the
 * checked rows in adapter order, and do nothing when none is checked. Choice 0 writes those rows
 * plus a summed total line as text to a file in the external cache directory and offers it through
 * a send chooser. Choice 1 asks for confirmation and hands the selected rows to
 * DeleteOdometerListener.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.albetia.smarttruckroute.ActivityOdometerList;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import app.ui.OdometerAdapter.OdometerRow;

public class OdometerActionListener implements DialogInterface.OnClickListener {
  public final ActivityOdometerList activity;

  public OdometerActionListener(ActivityOdometerList activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // which is the tapped item's position in the dialog; any other position matches no case and
    // does nothing.
    switch (which) {
      case 0:
        ActivityOdometerList odometerActivity = activity;
        int count = odometerActivity.adapter.getCount();
        ArrayList<OdometerRow> list = new ArrayList<OdometerRow>(count);
        for(int i = 0; i < count; i++) {
          OdometerRow row = odometerActivity.adapter.getItem(i);
          if(!row.checked) continue;
          list.add(row);
        }
        if(list.size() > 0) {
          // The name comes from a string resource and FileOutputStream truncates, so each export
          // replaces the previous file at the same path.
          File file = new File(odometerActivity.getExternalCacheDir(), odometerActivity.getString(R.string.odometer_export_file));
          float totalMeters = 0f;
          OutputStreamWriter writer = null;
          try {
            writer = new OutputStreamWriter(new FileOutputStream(file));
            // The header is the export subject; lines end in CRLF, and each row holds label, miles
            // and kilometers separated by double tabs.
            writer.write(odometerActivity.getString(R.string.odometer_export_subject) + "\r\n");
            for(OdometerRow row : list) {
              Odometer entry = row.entry;
              writer.write(String.format("%s\t\t%s\t\t%s\r\n", entry.getLocationLabel(), entry.formatMiles(), entry.formatKilometers()));
              // Meters are summed as float so the total can reuse Odometer's own label and unit
              // formatting.
              totalMeters += entry.meters;
            }
            // The total row keeps the same column layout and, unlike the rows above, has no
            // trailing line break.
            Odometer total = new Odometer(odometerActivity.getString(R.string.odometer_total), null, totalMeters);
            writer.write(String.format("%s\t\t%s\t\t%s", total.getLocationLabel(), total.formatMiles(), total.formatKilometers()));
          }
          catch (FileNotFoundException e) {
            e.printStackTrace();
            ApplicationSmartRoute.showToast(odometerActivity, R.string.odometer_export_failed, Toast.LENGTH_LONG, Gravity.CENTER);
            // Leaving the switch here skips the send intent for a file that failed to write; the
            // finally block still closes the writer first.
            break;
          }
          catch (IOException e) {
            e.printStackTrace();
            ApplicationSmartRoute.showToast(odometerActivity, R.string.odometer_export_failed, Toast.LENGTH_LONG, Gravity.CENTER);
            break;
          }
          finally {
            if(writer != null) {
              try {
                writer.close();
              }
              catch (IOException e) {
                e.printStackTrace();
              }
            }
          }

          // The file goes out as a file URI stream extra, with the subject repeated as both
          // subject and body text.
          Intent intent = new Intent().setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_SUBJECT, odometerActivity.getString(R.string.odometer_export_subject))
            .putExtra(Intent.EXTRA_TEXT, odometerActivity.getString(R.string.odometer_export_subject))
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
            .setType("text/plain");

          odometerActivity.startActivity(Intent.createChooser(intent, odometerActivity.getString(R.string.odometer_export_title)));
        }
        break;
      case 1:
        odometerActivity = activity;
        count = odometerActivity.adapter.getCount();
        list = new ArrayList<OdometerRow>(count);
        for(int i = 0; i < count; i++) {
          OdometerRow row = odometerActivity.adapter.getItem(i);
          if(!row.checked) continue;
          list.add(row);
        }
        if(list.size() > 0) {
          // Rows are deleted only if the user confirms; the selected list is handed to the
          // positive button's listener.
          ApplicationSmartRoute.createAlertDialogBuilder(odometerActivity, true)
              .setTitle(R.string.odometer_reset_title)
              .setMessage(R.string.odometer_reset_selected)
              .setPositiveButton(android.R.string.yes, new DeleteOdometerListener(odometerActivity, list))
              .show();
        }
        break;
    }
  }
}
