package com.albetia.smarttruckroute;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.AccountArrayAdapter;
import app.ui.AccountPickDialogListener;
import app.ui.TransferTask;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityReactivateSubscription extends Activity implements View.OnClickListener {

	/**
	 * Inner, non-static subclass of TransferTask carrying the order, email and device id; the
	 * activity field exposes the enclosing screen to the task while it runs.
	 */
	public class SubscriptionSubmitTask extends TransferTask {
		public final ActivityReactivateSubscription activity = ActivityReactivateSubscription.this;

		public SubscriptionSubmitTask(String order, String email, String deviceId) {
			super(order, email, deviceId);
		}

	}

	public Button submitButton;
	public ProgressBar progressBar;
	/**
	 * Request in flight, or null; replaced on each submit and cancelled in onDestroy.
	 */
	public SubscriptionSubmitTask submitTask;
	public EditText orderEmailField;
	public EditText orderIdField;
	/**
	 * Device accounts plus one final manual-entry item; stays null when a link supplied the email,
	 * because the picker button is hidden then.
	 */
	public Account[] accounts;
	/**
	 * Set only when onCreate filled the form from a reactivation link.
	 */
	public boolean fromDeepLink = false;

	/**
	 * Builds a mailto chooser holding device, app version, hashed device id and the current form
	 * values, with empty phone and name lines for the user to fill; it reads orderIdField and
	 * orderEmailField, so it needs onCreate to have bound them.
	 */
	public static void composeSupportEmail(ActivityReactivateSubscription activity) {

		String to = activity.getString(R.string.settings_about_mail_to);
		String device = String.format("Device: %s %s\n", Build.MANUFACTURER, Build.MODEL); //$NON-NLS-1$
		String info = activity.getString(R.string.settings_about_appinfo);
		String disclaimerVer = activity.getString(R.string.disclaimer_version);
		String appVer = ApplicationSmartRoute.getAppVersionName();
		String deviceId = ApplicationSmartRoute.deviceIdHashHex;

		String userInfo = activity.getString(R.string.settings_about_mail_body_userinfo);
		String orderId = activity.orderIdField.getText().toString().trim();
		String orderEmail = activity.orderEmailField.getText().toString();
		String hintPhoneBest = activity.getString(R.string.subscriptionform_hint_phonebest);
		String hintFirstName = activity.getString(R.string.subscriptionform_hint_firstname);
		String hintLastName = activity.getString(R.string.subscriptionform_hint_lastname);

		// Compose mail body
		String body =
		device +
				info + "\n" + disclaimerVer + appVer + //$NON-NLS-1$
				"\nsn: " + deviceId + "\n\n" + //$NON-NLS-1$ //$NON-NLS-2$
				userInfo + "\n" + //$NON-NLS-1$
				"Order Id: " + orderId + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
				"Order Email: " + orderEmail + "\n\n" + //$NON-NLS-1$ //$NON-NLS-2$
				hintPhoneBest + ": \n" + //$NON-NLS-1$
				hintFirstName + ": \n" + //$NON-NLS-1$
				hintLastName + ": \n"; //$NON-NLS-1$

		final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.fromParts("mailto", to, null)); //$NON-NLS-1$
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reactivate"); //$NON-NLS-1$
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		// When no app handles mailto the chooser launch throws, and a toast is shown instead.
		try {
			activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.settings_about_mail_choose)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			ApplicationSmartRoute.showToast(activity, R.string.generic_noemail, 0, Gravity.CENTER);
		}
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();

		// A link-launched screen may have nothing below it, so the route-creation screen is opened
		// after the normal back handling.
		if (fromDeepLink) {
			Intent intent = new Intent(this, ActivityRouteNew.class);
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.SubmitReactivate:

			// A repeated tap cancels the earlier request so two never run together.
			if (submitTask != null) { // Cancel active one
				submitTask.cancel(true);
				submitTask = null;
			}

			// Spaces are removed and the result written back, so the user sees the normalized id,
			// e.g. " 1234 5678 " becomes "12345678".
			String orderId = orderIdField.getText().toString().trim().replace(" ", ""); //$NON-NLS-1$ //$NON-NLS-2$
			orderIdField.setText(orderId);
			
			if (orderId.isEmpty()) {
				ApplicationSmartRoute.showToast(this, R.string.subscriptionform_submit_error_empty_order_id, 1, Gravity.CENTER);
				return;
			}

			// Accepts digit groups joined by single hyphens, optionally led by digits-plus-dot or
			// "gpa." in any case; "GPA.1234-5678" gives group 1 "GPA.", while "1234-5678-" fails
			// because the id must end in a digit.
			Matcher m = Pattern.compile("^((?:\\d+\\.|gpa\\.)?)((?:\\d+-?)+\\d)$", Pattern.CASE_INSENSITIVE) //$NON-NLS-1$
					.matcher(orderId);
			if (!m.matches()) {
				ApplicationSmartRoute.showToast(this, R.string.subscriptionform_submit_error_order_id, 1, Gravity.CENTER);
				return;
			}

			String orderPrefix = m.group(1);

			// The optional prefix is dropped: "GPA.1234-5678" becomes "1234-5678"; the remainder
			// cannot contain a dot, so replace removes only the leading prefix.
			String gid = orderId;
			if (!TextUtils.isEmpty(orderPrefix)) {
				gid = orderId.replace(orderPrefix, "").trim(); //$NON-NLS-1$
			}

			// Prepend the order id prefix
			gid = String.format("%s.%s", "12999763169054705758", gid); //$NON-NLS-1$ //$NON-NLS-2$

			// Validate email
			String email = orderEmailField.getText().toString().trim();
			// Only emptiness is checked here; the address format is not validated.
			if (email.isEmpty()) {
				ApplicationSmartRoute.showToast(this, R.string.subscriptionform_submit_error_email, 1, Gravity.CENTER);
				return;
			}

			// Hide submit button and enable progress circle
			submitButton.setVisibility(View.GONE);
			// Hiding the button keeps it from being tapped again while the request runs.
			progressBar.setVisibility(View.VISIBLE);

			// Submit
			submitTask = new SubscriptionSubmitTask(gid, email, ApplicationSmartRoute.deviceIdHashHex);
			// The id sent is the fixed numeric prefix, a dot and the stripped id, e.g.
			// "<prefix>.1234-5678".
			submitTask.execute();

			break;

		case R.id.EmailSelect:
			// The adapter lists the accounts built in onCreate; the listener gets the adapter so
			// it can resolve the tapped row.
			AccountArrayAdapter adapter = new AccountArrayAdapter(this, this, android.R.layout.select_dialog_item, accounts);
			AlertDialog dlg = ApplicationSmartRoute.createAlertDialogBuilder(this, true)
					.setAdapter(adapter, new AccountPickDialogListener(this, adapter))
					.setTitle(R.string.reactivate_selectemail)
					.create();
			// Touches outside the picker do not dismiss it.
			dlg.setCanceledOnTouchOutside(false);
			dlg.show();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.reactivatesubscription);

		// Open the forgot link in the in-app browser
		TextView forgotLink = (TextView) findViewById(R.id.ReactivateForgot);
		MovementMethod moveMethod = LinkMovementMethod.getInstance();
		forgotLink.setMovementMethod(moveMethod);
		// Replaces the first URLSpan with a ClickableSpan over the same range and flags, so the
		// link opens ActivityInterWeb with the URL as an extra; only the first link is rewritten,
		// and the cast assumes the layout text is Spannable.
		Spannable spannable = (Spannable) forgotLink.getText();
		URLSpan[] urlspans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		if (urlspans != null && urlspans.length > 0) {
			final String url = urlspans[0].getURL();
			spannable.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					startActivity(new Intent(ActivityReactivateSubscription.this, ActivityInterWeb.class)
							.putExtra("com.albetia.smarttruckroute.extra.URI", url)); //$NON-NLS-1$
				}
			}, spannable.getSpanStart(urlspans[0]), spannable.getSpanEnd(urlspans[0]), spannable.getSpanFlags(urlspans[0]));
			spannable.removeSpan(urlspans[0]);
		}

		orderIdField = (EditText) findViewById(R.id.order_id);
		orderEmailField = (EditText) findViewById(R.id.OrderEmail);
		progressBar = (ProgressBar) findViewById(R.id.ReactivateProgress);
		submitButton = (Button) findViewById(R.id.SubmitReactivate);
		submitButton.setOnClickListener(this);

		ImageButton emailSelButton = (ImageButton) findViewById(R.id.EmailSelect);
		emailSelButton.setOnClickListener(this);

		Intent intent = getIntent();
		
		// Reactivation link?
		Uri data = intent.getData();
		String email = null;
		// Links need exactly two path segments, order id then email; any other shape leaves the
		// form empty and the picker active.
		if (data != null && "smarttruckroute.reactivation".equals(data.getScheme()) //$NON-NLS-1$
		        && "reactivate".equals(data.getHost())) { //$NON-NLS-1$
			List<String> params = data.getPathSegments();
			if (params.size() == 2) {
				String orderIdFromUri = params.get(0);
				email = params.get(1);
				orderIdField.setText(orderIdFromUri);
				orderEmailField.setText(email);
				orderEmailField.requestFocus();
				
				fromDeepLink = true;
				
				// From deep link we should initiate reactivation immediately
				submitButton.performClick();
			}
		}

		// Populate emails ONLY when order mail wasn't provided
		if (TextUtils.isEmpty(email)) {
			//  Get full list of accounts
			AccountManager manager = AccountManager.get(this);
			// The manual entry goes last: N device accounts give an array of N+1, e.g. 2 accounts
			// put it at index 2.
			Account[] accounts0 = manager.getAccounts();
			accounts = new Account[accounts0.length + 1];
			System.arraycopy(accounts0, 0, this.accounts, 0, accounts0.length);

			// Add "manual email input" account
			accounts[accounts.length - 1] = new Account(getString(R.string.reactivate_selectmanualemail), "com.albetia"); //$NON-NLS-1$
		} else {
			// With an email from the link the picker is hidden and accounts stays null.
			emailSelButton.setVisibility(View.GONE);
			orderEmailField.setHint(null);
		}
	}

	@Override
	public void onDestroy() {

		// Any pending request is cancelled before the activity goes away.
		if (submitTask != null) {
			submitTask.cancel(true);
			submitTask = null;
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {

		// Remove toast if any
		ApplicationSmartRoute.showToast(null, 0, 0, Gravity.CENTER);

		super.onPause();
	}
}
