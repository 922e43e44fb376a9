/*
 * Posts an order id, email and serial to an activation endpoint on a background thread, then
 * reports the outcome in a dialog. doInBackground stores a code and message in fields, and
 * onPostExecute reads them on the UI thread. onPostExecute casts this to
 * ActivityActivateSubscription.ActivateTask, so any other subclass fails there. A code of 200
 * shows a non-cancelable success dialog; any other code shows an error dialog that includes the
 * message.
 */
package app.ui;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;

import com.albetia.smarttruckroute.ActivityActivateSubscription;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.BooleanSettingWriter;

/**
 * Submits the typed order information to the server.
 * Displays a dialog with the success message, or an error message.
 */
public abstract class ActivateSubscriptionTask extends AsyncTask<Void, Void, Void> {
	public final String orderId, email, serial;
	/**
	 * Stays null if the task is cancelled before a reply is parsed; AsyncTask then calls
	 * onCancelled instead of onPostExecute, so the null is not unboxed there.
	 */
	public Integer resultCode;
	public String resultMessage;
	
	/** Constructs a submission task with the user information. */
	public ActivateSubscriptionTask(String orderId, String email, String serial) {
		this.orderId = orderId;
		this.email = email;
		this.serial = serial;
	}
	
	/**
	 * Posts the submission to the server.
	 * Stashes the returned code and message in member variables.
	 */
	@Override
	public Void doInBackground(Void... params) {
		HttpFetcher network = new HttpFetcher();
		network.addUrl("https://api.example/orders/activate.php");
		BooleanSettingWriter.addParam("order_id", orderId, network.params.params);
		BooleanSettingWriter.addParam("email", email, network.params.params);
		BooleanSettingWriter.addParam("serial", serial, network.params.params);
		network.connectTimeout = 500;
		network.readTimeout = 5000;
		network.readBody = true;
		
		// Cancellation is checked before the request and again before parsing, so a task cancelled
		// mid-request leaves both result fields unset.
		if (!isCancelled()) {
			if (network.execute()) {
				if (!isCancelled()) {
					try {
						// A body that is not JSON, or that lacks an int "code" or a string
						// "message", raises JSONException, which is reported as code 500 with the
						// parser's text.
						JSONObject json = new JSONObject(network.getResponse());
						resultCode = json.getInt("code");
						resultMessage = json.getString("message");
					} catch (JSONException error) {
						resultCode = 500;
						resultMessage = error.getMessage();
					}
				}
			} else {
				// A failed execute gives code 404 and a fixed message rather than reading any
				// body.
				resultCode = 404;
				resultMessage = "Server Error";
			}
		}
		return null;
	}
	
	/** Constructs a confirmation dialog to display the result and stops the progress spinner. */
	@Override
	public void onPostExecute(Void nothing) {
		final Integer code = resultCode;
		final String message = resultMessage;
		ActivityActivateSubscription.ActivateTask task = (ActivityActivateSubscription.ActivateTask) this;
		// The spinner is hidden and the content restored before either dialog appears, so the form
		// is usable again after an error.
		task.activity.progressView.setVisibility(View.GONE);
		task.activity.contentView.setVisibility(View.VISIBLE);
		// Only exactly 200 counts as success; a server code of 201, for example, takes the error
		// branch.
		if (code.intValue() == 200) {
			AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(task.activity, false)
				.setMessage(R.string.activate_success)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new SubscriptionDialogListener(task))
				.create();
			// Together with setCancelable(false), only the OK button can close the success dialog.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else {
			AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(task.activity, true)
				.setMessage(task.activity.getString(R.string.activate_error, message))
				.setPositiveButton(android.R.string.yes, new ActivationCancelListener(task))
				.setOnCancelListener(new ResultCancelListener(task))
				.create();
			// Touching outside does not close the error dialog; the back key still cancels it and
			// runs ResultCancelListener.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
}
