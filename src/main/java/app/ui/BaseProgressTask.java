/*
 * Runs a subclass's doWork off the main thread behind a non-cancelable, indeterminate progress
 * dialog whose text progress updates can replace. onPreExecute creates the dialog and
 * onProgressUpdate changes its message. onPostExecute dismisses the dialog and then treats the
 * task as an ActivityRouteNew.RouteNewTask: it clears the activity's loadTask, then either lets
 * the activity handle its intent with no URI or opens the alerts screen with the messages the task
 * collected.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.albetia.smarttruckroute.ActivityAlerts;
import com.albetia.smarttruckroute.ActivityRouteNew;

public abstract class BaseProgressTask extends AsyncTask<Void, String, Void> {
    public final Context context;
    public String message;
    public String title;
    public ProgressDialog progressDialog;

    public BaseProgressTask(final Context context, final String title, final String message) {
        this.context = context;
        this.title = title;
        this.message = message;
    }

    public abstract void doWork();

    @Override
    public Void doInBackground(final Void... params) {
        // doWork runs on the background thread, so its results reach the UI only through fields
        // that onPostExecute reads.
        doWork();
        return null;
    }

    @Override
    public void onPostExecute(final Void result) {
        // The dialog exists only if onPreExecute ran while the task was not cancelled, so nothing
        // below runs otherwise.
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
            // Any subclass that reaches this point must be a RouteNewTask, or the cast throws
            // ClassCastException.
            final ActivityRouteNew.RouteNewTask task = (ActivityRouteNew.RouteNewTask) this;
            final ActivityRouteNew activity = task.activity;
            activity.loadTask = null;
            if (task.alertMessage == null && task.warningMessage == null
                    && task.noticeMessage == null && task.detailMessages == null) {
                activity.handleIntentUri(null);
            } else {
                // Show the collected alerts
                final String[] alerts = new String[4];
                // Slots are fixed: 0 alert, 1 warning, 2 notice, 3 the second detail message, and
                // unset slots stay null. For example, with only a warning the array is {null,
                // warning, null, null}.
                if (task.alertMessage != null) {
                    alerts[0] = task.alertMessage;
                }
                if (task.warningMessage != null) {
                    alerts[1] = task.warningMessage;
                }
                if (task.noticeMessage != null) {
                    alerts[2] = task.noticeMessage;
                }
                if (task.detailMessages != null) {
                    alerts[3] = task.detailMessages[1];
                }
                task.activity.startActivityForResult(new Intent(task.activity, ActivityAlerts.class)
                        .putExtra("com.albetia.smarttruckroute.extra.ALERTS", alerts), 61450);
            }
        }
    }

    @Override
    public void onPreExecute() {
        if (!isCancelled()) {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setTitle(this.title);
            progressDialog.setMessage(this.message);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    @Override
    public void onProgressUpdate(final String... values) {
        if (!isCancelled()) {
            if ((values != null) && (values.length > 0)) {
                progressDialog.setMessage(values[0]);
            }
        }
    }
}
