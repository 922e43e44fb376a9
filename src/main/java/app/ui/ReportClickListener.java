/*
 * Builds and shows the report comment dialog, prefilled with the comment and address held by
 * ActivityReportView. The dialog, its view and the send task are stored back on the activity. The
 * positive button cancels any running send task, closes the dialog and starts a new ReportSendTask
 * with the map's current camera position. Cancelling dismisses the dialog and finishes the
 * activity when it was launched with the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albetia.smarttruckroute.ActivityReportView;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

/**
 * Shows the report dialog with the comment field.
 * Submits the report on positive button click.
 */
public class ReportClickListener implements View.OnClickListener {
	public final ActivityReportView activity;
	
	public ReportClickListener(ActivityReportView activity) {
		this.activity = activity;
	}
	
	public void onClick(View v) {
		// The temporary LinearLayout only supplies layout parameters; attachToRoot false leaves
		// the view unattached so setView can take it.
		activity.dialogView = activity.getLayoutInflater().inflate(R.layout.reportcomment,
			new LinearLayout(activity), false);
		
		if (!TextUtils.isEmpty(activity.comments)) {
			((EditText) activity.dialogView.findViewById(R.id.ReportComment)).append(
					activity.comments);
		}
		if (!TextUtils.isEmpty(activity.label)) {
			TextView address = (TextView) activity.dialogView.findViewById(R.id.ReportAddressInfo);
			address.append(activity.label);
			address.setVisibility(View.VISIBLE);
		}
		activity.dialog = ApplicationSmartRoute.createAlertDialogBuilder(activity, true)
			.setView(activity.dialogView)
			.setTitle(activity.reportType)
			.setPositiveButton(R.string.report_action, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (activity.sendTask != null) {
						activity.sendTask.cancel(true);
					}
					activity.closeDialog(true);
					activity.sendTask = activity.new ReportSendTask(activity.map.getCameraPosition());
					activity.sendTask.execute(new Void[0]);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					ActivityReportView.dismissDialog(activity, false);
					if (activity.launchWithDialog) {
						activity.finish();
					}
				}
			})
			.create();
		
		// Keeps the keyboard hidden when the dialog first opens, even though it holds an editable
		// comment field.
		activity.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		activity.dialog.show();
	}
}
