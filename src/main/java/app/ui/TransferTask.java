package app.ui;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;

import app.util.BooleanSettingWriter;

import com.albetia.smarttruckroute.ActivityReactivateSubscription;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This posts an order transfer request and maps the reply code to dialogs or retries.
 * onPostExecute casts this to SubscriptionSubmitTask, so any other subclass fails there with a
 * ClassCastException.
 */
public abstract class TransferTask extends AsyncTask<Void, Void, Void> {

	public final String orderId;
	public final String email;
	public final String serial;

	/**
	 * This is null only if the task was cancelled. AsyncTask then calls onCancelled instead of
	 * onPostExecute, so the unboxing below is not reached.
	 */
	public Integer code;
	public String message;

	public TransferTask(String orderId, String email, String serial) {
		this.orderId = orderId;
		this.email = email;
		this.serial = serial;
	}

	@Override
	public Void doInBackground(Void... params) {
		HttpFetcher fetcher = new HttpFetcher();
		fetcher.addUrl("https://service.example/orders/transfers.php");
		BooleanSettingWriter.addParam("order_id", orderId, fetcher.params.params);
		BooleanSettingWriter.addParam("email", email, fetcher.params.params);
		BooleanSettingWriter.addParam("serial", serial, fetcher.params.params);
		BooleanSettingWriter.addParam("platform", "android", fetcher.params.params);
		// Both values are in milliseconds: 0.5 s to connect and 5 s to read the body.
		fetcher.connectTimeout = 500;
		fetcher.readTimeout = 5000;
		fetcher.readBody = true;

		if (!isCancelled()) {
			if (fetcher.execute()) {
				// Cancellation is checked again after the network call, so a cancel during the
				// request skips parsing and leaves code unset.
				if (!isCancelled()) {
					try {
						JSONObject json = new JSONObject(fetcher.getResponse());
						// check response code & message
						code = json.getInt("code");
						message = json.getString("message");
					} catch (JSONException e) {
						// Received a response but it is not valid JSON
						code = 500;
						message = e.getMessage();
					}
				}
			} else {
				// A failed fetch is reported as 404 with this exact message. onPostExecute uses
				// the message to tell it apart from a real not-found.
				code = 404;
				message = "Server Error";
			}
		}
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		ActivityReactivateSubscription.SubscriptionSubmitTask task = (ActivityReactivateSubscription.SubscriptionSubmitTask) this;
		task.activity.progressBar.setVisibility(View.GONE);
		task.activity.submitButton.setVisibility(View.VISIBLE);
		// Every path that reaches onPostExecute has set code, so unboxing here is not null.
		int status = code;
		if (status == 200) {
			AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(task.activity, false)
					.setMessage(R.string.reactivate_success).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new ReactivateFinishListener(task)).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if (status == 406) {
			AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(task.activity, false)
					.setMessage(R.string.reactivate_duplicate).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new ReactivateDismissListener(task)).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if (status == 403) {
			AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(task.activity, false)
					.setMessage(R.string.reactivate_expired).setCancelable(false)
					.setPositiveButton(android.R.string.ok, new ReactivateCancelListener2(task)).create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if (status == 404) {
			if ("Server Error".equals(message)) {
				ApplicationSmartRoute.showToast(null, R.string.generic_servererror, 1, 17);
				task.activity.setResult(0);
			} else if (task.orderId.startsWith("12999763169054705758")) {
				// order not found: retry with the merchant prefix swapped for "GPA."
				task.activity.submitButton.setVisibility(View.GONE);
				task.activity.progressBar.setVisibility(View.VISIBLE);
				ActivityReactivateSubscription subscription = task.activity;
				// The new task replaces the stored reference before it runs. For example,
				// "12999763169054705758.123" retries as "GPA.123". A further 404 retries as "123" and
				// then ends at the error dialog.
				subscription.submitTask = subscription.new SubscriptionSubmitTask(
						task.orderId.replace(String.format("%s.", "12999763169054705758"), "GPA."), task.email, task.serial);
				task.activity.submitTask.execute();
			} else if (task.orderId.startsWith("GPA.")) {
				// order not found: retry without the "GPA." prefix
				task.activity.submitButton.setVisibility(View.GONE);
				task.activity.progressBar.setVisibility(View.VISIBLE);
				ActivityReactivateSubscription subscription = task.activity;
				subscription.submitTask = subscription.new SubscriptionSubmitTask(task.orderId.replace("GPA.", ""),
						task.email, task.serial);
				task.activity.submitTask.execute();
			} else {
				// This dialog is cancelable, unlike the others. Cancelling it goes to
				// SubscriptionCancelListener instead of the yes button's listener.
				AlertDialog dialog = ApplicationSmartRoute.createAlertDialogBuilder(task.activity, true)
						.setMessage(R.string.reactivate_error)
						.setPositiveButton(android.R.string.yes, new ReactivateCancelListener(task))
						.setOnCancelListener(new SubscriptionCancelListener(task)).create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		} else {
			ApplicationSmartRoute.showToast(null, R.string.generic_error, 1, 17);
			task.activity.setResult(0);
		}
	}

}
