/*
 * Shows the subscription plans for this app, checks the user's current subscription with both the
 * app's server and Google Play in-app billing, and runs purchases. onCreate binds the billing
 * service, and its setup listener starts a QueryInventoryTask. That task's onResult asks billing
 * for owned purchases on a background thread, then trims the plan list and builds the radio
 * choices and status text. A Buy click goes to purchasePlan, which may first open an account
 * picker. The purchase result comes back through onActivityResult to the flow's listener, and a
 * success is sent to the server by registerPurchase. onDestroy cancels both tasks and releases the
 * billing helper.
 */
package com.albetia.smarttruckroute;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.billing.BillingHelper;
import app.billing.BillingResult;
import app.billing.BillingServiceConnection;
import app.billing.Purchase;
import app.billing.QueryInventoryResponse;
import app.billing.QueryInventoryRunnable;
import app.billing.SkuDetails;
import app.ui.PurchaseVerifyTask;
import app.ui.SubscriptionFetchTask;


import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityManageSubscription extends Activity implements View.OnClickListener
{
	/**
	 * Request code for the account picker. It has to differ from the billing request code and from
	 * R.layout.reactivatesubscription, because onActivityResult tells the three flows apart only
	 * by this number.
	 */
	static private final int REQUEST_CODE_ACCOUT_PICKER = 240;
	
	/**
	 * Subscription returned by the server. onResult sets it only on HTTP 200, and it stays null
	 * until then.
	 */
	public SubscriptionFetchTask.Subscription queryResult;
	/**
	 * Plan objects from the server, each read for "sku", "name" and "price". onResult trims the
	 * array in place, and button ids in plansGroup are used as indexes into it.
	 */
	public JSONArray plans;
	/**
	 * Account chosen in the picker. While it is empty, purchasePlan opens the picker instead of
	 * buying.
	 */
	public String accountName;
	/**
	 * Plan index kept while the account picker is open, so the purchase can resume once an account
	 * comes back.
	 */
	public Integer pendingPlanIndex;
	public RadioGroup plansGroup;
	public Button buyButton;
	public ProgressBar buyProgress;
	public WebView aboutWebView;
	public BillingHelper billingHelper;

	/**
	 * Server registration task for a purchase. It keeps the raw purchase JSON next to what the
	 * base task receives.
	 */
	public class RegisterPurchaseTask extends PurchaseVerifyTask
	{
		public String purchaseJson;
		public final ActivityManageSubscription activity = ActivityManageSubscription.this;

		public RegisterPurchaseTask(String purchaseData, String signature,
				String payload) {
			super(purchaseData, signature, payload);
			this.purchaseJson = purchaseData;
		}
	}

	/**
	 * Registration in flight, if any. registerPurchase replaces it and onDestroy cancels it.
	 */
	public RegisterPurchaseTask registerTask = null;

	/**
	 * Fetches subscription status and plan SKUs from the server. Its result drives the Play
	 * inventory query and the plan UI.
	 */
	public class QueryInventoryTask extends SubscriptionFetchTask
	{
		public QueryInventoryTask(String deviceId, String appName) {
			super(deviceId, appName);
		}

		/**
		 * A status other than 200 is turned into an exception, so the same catch below shows the
		 * error text for both HTTP failures and JSON failures.
		 */
		@Override
		public void onResult(Integer httpStatus, String httpMessage, Subscription subscription, JSONArray subscriptionSkus)
		{
			try
			{
				if(httpStatus == HttpURLConnection.HTTP_OK) {
					ActivityManageSubscription.this.queryResult = subscription;
					ActivityManageSubscription.this.plans = subscriptionSkus;

					// Rebuild SKU list for purchases query
					ArrayList<String> owned = new ArrayList<String>();
					// Every plan SKU is sent to the inventory query, so the listener can check
					// ownership for each one.
					for(int i = 0; i < plans.length(); i++) {
						owned.add(plans.getJSONObject(i).getString("sku"));
					}

					// Query our inventory
					BillingHelper helper = billingHelper;
					BillingHelper.QueryInventoryFinishedListener inventoryListener = new BillingHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(int responseCode, QueryInventoryResponse response)
						{
							if(response != null) {
								// Drop the plans from the first already purchased SKU onward
								int i = 0;
								// Finds the first plan the user already owns. For plans [A, B, C]
								// with B owned, i stops at 1. If nothing is owned, i reaches the
								// end and nothing is removed.
								while(i < plans.length()) {
									try {
										String sku = plans.getJSONObject(i).getString("sku");
										Purchase purchase = response.getPurchase(sku);
										if(purchase != null)
											break;
										i++;
									} catch(JSONException ex) {
										// do nothing
									}
								}
								// Removing at the same index pulls later items down, so [A, B, C]
								// with i = 1 becomes [A].
								while(i < plans.length()) {
									plans.remove(i);
								}
							}

							// Build plan choices
							for(int i = 0; i < plans.length(); i++) {
								try {
									// Uses the localized price from the Play inventory when it has
									// details for the SKU, and otherwise the server's "price"
									// string.
									SkuDetails skuDetails = billingHelper.getInventory().getSkuDetails(plans.getJSONObject(i).getString("sku"));

									CharSequence itemPrice = skuDetails != null ? skuDetails.getPrice() : plans.getJSONObject(i).getString("price");
									CharSequence planLabel = TextUtils.concat(plans.getJSONObject(i).getString("name"), ": ", itemPrice);

									// The plan index i is both the position and the value given to
									// CreateRadioChoice. onClick reads the checked id straight
									// back as an index into plans.
									ActivityManageSubscription.this.plansGroup.addView(ApplicationSmartRoute.CreateRadioChoice(ActivityManageSubscription.this, plansGroup, planLabel, i), i);
								} catch(Exception e1) {
									e1.printStackTrace();
								}
							}

							// Build reactivate choice
							if(ActivityManageSubscription.this.queryResult != null) {
								int subscriptionStatusResource;
								int subscriptionDetailsResource;
								// Maps the server status to a label and a detail text. Pending
								// shares Cancelled's texts, PastDue and Unpaid share texts, and
								// any unknown status is shown as cancelled.
								switch(ActivityManageSubscription.this.queryResult.Status){
									case SubscriptionFetchTask.SubscriptionStatusGrandfather:
										subscriptionStatusResource = R.string.subscription_status_ok;
										subscriptionDetailsResource = R.string.subscription_status_details_grandfather;
										break;
									case SubscriptionFetchTask.SubscriptionStatusActive:
										subscriptionStatusResource = R.string.subscription_status_ok;
										subscriptionDetailsResource = R.string.subscription_status_details_active;
										break;
									case SubscriptionFetchTask.SubscriptionStatusRead:
										subscriptionStatusResource = R.string.subscription_status_read;
										subscriptionDetailsResource = R.string.subscription_status_details_read;
										break;
									case SubscriptionFetchTask.SubscriptionStatusTrialing:
										subscriptionStatusResource = R.string.subscription_status_trialing;
										subscriptionDetailsResource = R.string.subscription_status_details_trialing;
										break;
									case SubscriptionFetchTask.SubscriptionStatusPending:
									case SubscriptionFetchTask.SubscriptionStatusCancelled:
										subscriptionStatusResource = R.string.subscription_status_cancelled;
										subscriptionDetailsResource = R.string.subscription_status_details_cancelled;
										break;
									case SubscriptionFetchTask.SubscriptionStatusMaintenance:
										subscriptionStatusResource = R.string.subscription_status_maintenance;
										subscriptionDetailsResource = R.string.subscription_status_details_maintenance;
										break;
									case SubscriptionFetchTask.SubscriptionStatusPastDue:
									case SubscriptionFetchTask.SubscriptionStatusUnpaid:
										subscriptionStatusResource = R.string.subscription_status_pastdue;
										subscriptionDetailsResource = R.string.subscription_status_details_pastdue;
										break;
									default:
										subscriptionStatusResource = R.string.subscription_status_cancelled;
										subscriptionDetailsResource = R.string.subscription_status_details_cancelled;
										break;
								}
								// The status choice goes one past the last plan. With two plans
								// left it gets position 2, and onClick treats a checked id of 2 as
								// the reactivate option.
								ActivityManageSubscription.this.plansGroup.addView(
										ApplicationSmartRoute.CreateRadioChoice(
												ActivityManageSubscription.this, plansGroup, getString(subscriptionStatusResource), plans.length()),
										plans.length());
								((TextView)findViewById(R.id.SubscriptionStatusDetails)).setText(subscriptionDetailsResource);

								// With a cancelled or pending subscription, the results and
								// active-only sections are hidden and the inactive section is
								// shown.
								if(ActivityManageSubscription.this.queryResult.Status == SubscriptionFetchTask.SubscriptionStatusCancelled
									|| ActivityManageSubscription.this.queryResult.Status == SubscriptionFetchTask.SubscriptionStatusPending)
								{
									findViewById(R.id.SubscriptionResults).setVisibility(View.GONE);
									findViewById(R.id.ShowWhileSubscriptionActive).setVisibility(View.GONE);
									findViewById(R.id.ShowWhileSubscriptionInactive).setVisibility(View.VISIBLE);
								}

								findViewById(R.id.CheckingSubscription).setVisibility(View.GONE);
							} else {
								ApplicationSmartRoute.showToast(ApplicationSmartRoute.appContext, R.string.generic_error, Toast.LENGTH_LONG, Gravity.CENTER);
							}
						}
					};
					// The Handler is created on the thread running onResult and given to the
					// runnable with the listener. The helper checks and the async flag are set
					// before the thread starts.
					Handler handler = new Handler();
					helper.checkNotDisposed();
					helper.checkSetupDone("queryInventory");
					helper.flagStartAsync("refresh inventory");
					new Thread(new QueryInventoryRunnable(helper, true, owned, inventoryListener, handler)).start();
				}
				else
					throw new Exception(httpMessage);
			}
			catch(Exception ex){
				// Reached by any failure above, including a non-200 response, so the checking
				// indicator is hidden and an error text is shown.
				ex.printStackTrace();
				findViewById(R.id.CheckingSubscription).setVisibility(View.GONE);
				((TextView)findViewById(R.id.SubscriptionStatusDetails)).setText(R.string.managesubscription_error);
			}
		}
	}

	public QueryInventoryTask queryTask = null;

	/**
	 * Serves three request codes. The billing flow is checked first, and handled stops its result
	 * from reaching the other branches or super.
	 */
	@Override
	public void onActivityResult(int requestCode,
									int resultCode, Intent data) {

		BillingHelper helper = billingHelper;
		boolean handled = false;
		if (!handled && requestCode == helper.requestCode) {
			// Result of the billing purchase flow
			helper.checkNotDisposed();
			helper.checkSetupDone("handleActivityResult");
			helper.flagEndAsync();
			// With no returned Intent, the listener gets -1002 and a null purchase.
			if (data == null) {
				helper.logError("Null data in IAB activity result.");
				BillingResult result = new BillingResult(-1002, "Null data in IAB result");
				if (helper.purchaseListener != null) {
					helper.purchaseListener.onIabPurchaseFinished(result, null);
				}
			} else {
				// RESPONSE_CODE may be missing, which is treated as 0, or it may be an Integer or
				// a Long. Any other type throws.
				Object responseCodeValue = data.getExtras().get("RESPONSE_CODE");
				int responseCode;
				if (responseCodeValue == null) {
					helper.logError("Intent with no response code, assuming OK (known issue)");
					responseCode = 0;
				} else if (responseCodeValue instanceof Integer) {
					responseCode = (Integer) responseCodeValue;
				} else if (responseCodeValue instanceof Long) {
					responseCode = (int) ((Long) responseCodeValue).longValue();
				} else {
					helper.logError("Unexpected type for intent response code.");
					helper.logError(responseCodeValue.getClass().getName());
					throw new RuntimeException("Unexpected type for intent response code: " + responseCodeValue.getClass().getName());
				}
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				// Success needs both RESULT_OK and response 0. Even then, purchase data and
				// signature must both be present and must parse, or the listener gets -1002 or
				// -1008.
				if (resultCode == RESULT_OK && responseCode == 0) {
					new StringBuilder("Extras: ").append(data.getExtras()).toString();
					String itemType = helper.purchasingItemType;
					if (purchaseData != null && dataSignature != null) {
						Purchase purchase;
						try {
							// Parsing uses the item type saved in the helper when the purchase
							// flow was started.
							purchase = new Purchase(itemType, purchaseData, dataSignature);
						} catch (JSONException parseException) {
							helper.logError("Failed to parse purchase data.");
							parseException.printStackTrace();
							BillingResult result = new BillingResult(-1002, "Failed to parse purchase data.");
							if (helper.purchaseListener != null) {
								helper.purchaseListener.onIabPurchaseFinished(result, null);
							}
							purchase = null;
						}
						if (purchase != null && helper.purchaseListener != null) {
							BillingResult result = new BillingResult(0, "Success");
							helper.purchaseListener.onIabPurchaseFinished(result, purchase);
						}
					} else {
						helper.logError("BUG: either purchaseData or dataSignature is null.");
						data.getExtras().toString();
						BillingResult result = new BillingResult(-1008, "IAB returned null purchaseData or dataSignature");
						if (helper.purchaseListener != null) {
							helper.purchaseListener.onIabPurchaseFinished(result, null);
						}
					}
				} else if (resultCode == RESULT_OK) {
					BillingHelper.getResponseDesc(responseCode);
					if (helper.purchaseListener != null) {
						BillingResult result = new BillingResult(responseCode, "Problem purchashing item.");
						helper.purchaseListener.onIabPurchaseFinished(result, null);
					}
				} else if (resultCode == RESULT_CANCELED) {
					BillingHelper.getResponseDesc(responseCode);
					// Cancel is reported as 1, which purchasePlan's listener ignores without
					// showing a toast.
					BillingResult result = new BillingResult(1, "User canceled.");
					if (helper.purchaseListener != null) {
						helper.purchaseListener.onIabPurchaseFinished(result, null);
					}
				} else {
					helper.logError("Purchase failed. Result code: " + Integer.toString(resultCode)
							+ ". Response: " + BillingHelper.getResponseDesc(responseCode));
					// Any other result code gives -1006. purchasePlan's listener treats this as an
					// abnormal failure and closes the activity.
					BillingResult result = new BillingResult(-1006, "Unknown purchase response.");
					if (helper.purchaseListener != null) {
						helper.purchaseListener.onIabPurchaseFinished(result, null);
					}
				}
			}
			handled = true;
		}
		// The reactivation screen has its own request code. When it succeeds, this activity passes
		// RESULT_OK to its caller and closes.
		if(!handled && requestCode == R.layout.reactivatesubscription) {
			if(resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else if(!handled && requestCode == REQUEST_CODE_ACCOUT_PICKER) {
			if(resultCode == RESULT_OK) {
				// A purchase resumes only if a non-empty account came back and a plan was waiting.
				// accountName is now set, so purchasePlan goes straight to billing this time.
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if(!TextUtils.isEmpty(accountName) && pendingPlanIndex != null) {
					purchasePlan(pendingPlanIndex);
				}
			}
			// Cleared on every picker result, including a cancel, so a later picker result cannot
			// buy a plan from before.
			pendingPlanIndex = null;
		}
		if (!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v)
	{
		// Buy does nothing until billing setup has created queryTask. The checked id is either a
		// plan index or plans.length(), which means the reactivate choice.
		if(v.getId() == R.id.Buy && queryTask != null){
			int selected = plansGroup.getCheckedRadioButtonId();
			if(selected != RadioGroup.NO_ID) {
				if(selected == plans.length()) {
					startActivityForResult(new Intent(this, ActivityReactivateSubscription.class), R.layout.reactivatesubscription);
				} else {
					purchasePlan(selected);
				}
			}
		}
	}

	/**
	 * Static path used by both WebViewClient error callbacks to switch to the static about text.
	 */
	public static void showStaticAbout(ActivityManageSubscription viewer)
	{
		viewer.showAboutFallback();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.managesubscription);

		aboutWebView = ((WebView)findViewById(R.id.AboutDynamic));
		// Links open inside the view. On load errors (both the Lollipop-and-later overload and the
		// older deprecated one) the static text is shown, and a finished page shows the web view
		// instead.
		aboutWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
			{
				showStaticAbout(ActivityManageSubscription.this);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return true;
			}
			@Override
			@SuppressWarnings("deprecation")
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				showStaticAbout(ActivityManageSubscription.this);
			}
			@Override
			public void onPageFinished(WebView view, String url)
			{
				findViewById(R.id.AboutChecking).setVisibility(View.GONE);
				aboutWebView.setVisibility(View.VISIBLE);
				findViewById(R.id.AboutStatic).setVisibility(View.GONE);
			}
		});

		// When offline, the static text is shown at once instead of loading the page.
		if(!ApplicationSmartRoute.isNetworkConnected()){
			showAboutFallback();
		} else {
			aboutWebView.loadUrl("https://www.appmaker.example/manage.html");
		}

		plansGroup = ((RadioGroup) findViewById(R.id.AvailablePlans));

		buyButton = ((Button)findViewById(R.id.Buy));
		buyButton.setOnClickListener(this);

		buyProgress = ((ProgressBar)findViewById(R.id.BuyProgress));

		// The checking indicator stays visible until billing setup fails or the server and
		// inventory queries finish.
		findViewById(R.id.CheckingSubscription).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.SubscriptionStatusDetails)).setText(R.string.managesubscription_checking);

		// Init Google Play Billing
		String base64EncodedPublicKey = "";
		// Creates the billing helper, which onActivityResult, purchasePlan and onDestroy later
		// read through billingHelper.
		billingHelper = new BillingHelper(this, base64EncodedPublicKey);
		billingHelper.checkNotDisposed();
		billingHelper.debugLog = false;

		BillingHelper helper = billingHelper;
		// Runs once billing setup finishes. A failure hides the checking indicator and shows the
		// no-service text for response 3, or a Play error for anything else. A success starts a
		// fresh server query.
		BillingHelper.SetupFinishedListener setupListener = new BillingHelper.SetupFinishedListener() {
			public void onSetupFinished(BillingResult result) {
				if(result.isFailure()) {
					findViewById(R.id.CheckingSubscription).setVisibility(View.GONE);
					// 3: billing unavailable
					if(result.response == 3) {
						((TextView) findViewById(R.id.SubscriptionStatusDetails)).setText(R.string.managesubscription_noservice);
					} else {
						((TextView)findViewById(R.id.SubscriptionStatusDetails)).setText(R.string.managesubscription_googleplay_error);
					}
					return;
				}

				// Any earlier query is cancelled first, so only one QueryInventoryTask updates
				// plans and the UI.
				QueryInventoryTask oldTask = queryTask;
				if(oldTask != null) {
					oldTask.cancel(true);
					queryTask = null;
				}

				// Query subscription status from our server
				queryTask = new QueryInventoryTask(ApplicationSmartRoute.deviceIdHashHex, ApplicationSmartRoute.appContext.getPackageName());
				queryTask.execute();
			}
		};

		helper.checkNotDisposed();
		// Setup may run only once per helper, so a helper that is already set up throws.
		if (helper.setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		helper.serviceConnection = new BillingServiceConnection(helper, setupListener);
		// Binds the Play billing service with an explicit package. If no service answers the
		// intent, the listener is called at once with response 3, and the UI shows the no-service
		// text.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!helper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
			// Async call, we'll continue setup later
			helper.context.bindService(serviceIntent, helper.serviceConnection, 1);
		} else {
			setupListener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Both tasks are cancelled before the helper is released, so their callbacks are not left
		// running against a disposed helper.
		QueryInventoryTask q = queryTask;
		if(q != null) {
			q.cancel(true);
			queryTask = null;
		}
		RegisterPurchaseTask r = registerTask;
		if(r != null) {
			r.cancel(true);
			registerTask = null;
		}
		BillingHelper helper = billingHelper;
		// The disposed flag makes this release run once per helper. The service is unbound only
		// when a connection and a context both exist.
		if (!helper.disposed) {
			helper.setupDone = false;
			if (helper.serviceConnection != null && helper.context != null) {
				helper.context.unbindService(helper.serviceConnection);
			}
			helper.disposed = true;
			helper.context = null;
			helper.serviceConnection = null;
			helper.service = null;
			helper.purchaseListener = null;
		}
		billingHelper = null;
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Checked on every resume, so the offline toast shows again each time the screen comes
		// back.
		if(!ApplicationSmartRoute.isNetworkConnected()){
			ApplicationSmartRoute.showToast(ActivityManageSubscription.this, R.string.generic_networkoffline, Toast.LENGTH_LONG, Gravity.CENTER);
		}
	}

	/**
	 * Hides the loading indicator and the web view, and shows the static about text.
	 */
	public final void showAboutFallback() {
		findViewById(R.id.AboutChecking).setVisibility(View.GONE);
		aboutWebView.setVisibility(View.GONE);
		findViewById(R.id.AboutStatic).setVisibility(View.VISIBLE);
	}

	/**
	 * selected is an index into plans. The developer payload carries the device id hash and, once
	 * known, the chosen account.
	 */
	public final void purchasePlan(int selected) {
		try {
			JSONObject product = plans.getJSONObject(selected);

			String sku = product.getString("sku");

			JSONObject purchaseInfo = new JSONObject();
			purchaseInfo.put("pkey", ApplicationSmartRoute.deviceIdHashHex);

			// Without an account, the index is kept and the picker opens. onActivityResult calls
			// this method again after an account is picked.
			if (TextUtils.isEmpty(accountName)) {
				pendingPlanIndex = selected;
				String[] accountTypes = new String[]{"com.google"};
				Intent intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, false, getString(R.string.managesubscription_choose_account), null, null, null);
				startActivityForResult(intent, REQUEST_CODE_ACCOUT_PICKER);
				return;
			}
			purchaseInfo.put("DeviceEmail", accountName);

			String payload = purchaseInfo.toString();
			// R.layout.managesubscription is passed as the request code for the purchase flow.
			billingHelper.launchPurchaseFlow(this, sku, R.layout.managesubscription, new BillingHelper.PurchaseFinishedListener() {
				/** Called to notify that an in-app purchase finished.
				 *
				 * @param result The result of the purchase.
				 * @param purchase The purchase information (null if failed)
				 */
				@Override
				public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
					// Failure codes: 3 shows the no-service toast, and 4, 7 or 8 show the
					// purchase-error toast. A cancel (1) returns without a message. Any other
					// code, such as -1006, shows a generic error and closes with RESULT_CANCELED.
					if(result.isFailure()) {
						switch(result.response) {
							case 3: { // billing unavailable
								ApplicationSmartRoute.showToast(null, R.string.managesubscription_noservice, Toast.LENGTH_LONG, Gravity.CENTER);
								return;
							}
							case 4: // item unavailable
							case 7: // item already owned
							case 8: { // item not owned
								ApplicationSmartRoute.showToast(null, R.string.managesubscription_purchase_error, Toast.LENGTH_LONG, Gravity.CENTER);
								return;
							}
							case 1: {
								// User canceled
								return;
							}
						}
						// Abnormal failure
						ApplicationSmartRoute.showToast(null, R.string.generic_error, Toast.LENGTH_LONG, Gravity.CENTER);
						setResult(RESULT_CANCELED);
						finish();
						return;
					}

					// Only a successful purchase gets here, and it goes on to the server for
					// registration.
					registerPurchase(purchase);
				}
			}, payload);
		} catch(JSONException objectParseException) {
			// A bad plan entry shows a generic error and sets RESULT_CANCELED, but the activity
			// stays open.
			objectParseException.printStackTrace();
			ApplicationSmartRoute.showToast(null, R.string.generic_error, Toast.LENGTH_LONG, Gravity.CENTER);
			setResult(RESULT_CANCELED);
		}
	}

	/**
	 * Returns false for a null purchase or if the optional JSON can't be built. Otherwise it swaps
	 * Buy for a progress bar, replaces any earlier registration and returns true once the new task
	 * starts.
	 */
	public boolean registerPurchase(Purchase purchase) {
		if(purchase == null)
			return false;
		buyButton.setVisibility(View.GONE);
		buyProgress.setVisibility(View.VISIBLE);

		RegisterPurchaseTask oldTask = registerTask;
		if(oldTask != null) {
			oldTask.cancel(true);
			registerTask = null;
		}

		JSONObject regOptional = new JSONObject();
		try {
			// The optional payload holds only the device model, for example "Maker Model1" from
			// the format "%s %s".
			regOptional.put("pmodel", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
		} catch(JSONException e1) {
			e1.printStackTrace();
			return false;
		}

		String regOptionalJson = regOptional.toString();
		registerTask = new RegisterPurchaseTask(purchase.originalJson, purchase.signature, regOptionalJson);
		registerTask.execute();
		return true;
	}

	/**
	 * Builds a mailto report holding device, app and version details, the device id hash, blank
	 * fields for the user to fill in, the server reply and the raw purchase JSON. A status of 404
	 * with "Not Found" gives "Server returned: Not Found (404)".
	 */
	public static void sendPurchaseErrorEmail(ActivityManageSubscription viewer, String purchaseJson, int httpStatus, String httpMessage)
	{
		String mailTo = viewer.getString(R.string.settings_about_mail_to);
		String deviceString = String.format("Device: %s %s\n", Build.MANUFACTURER, Build.MODEL);
		String appInfoString = viewer.getString(R.string.settings_about_appinfo);
		String disclaimerString = viewer.getString(R.string.disclaimer_version);
		String appVersionString = ApplicationSmartRoute.getAppVersionName();
		String deviceIdString = ApplicationSmartRoute.deviceIdHashHex;
		String hintUserInfo = viewer.getString(R.string.settings_about_mail_body_userinfo);
		String hintPhone = viewer.getString(R.string.subscriptionform_hint_phonebest);
		String hintFirstName = viewer.getString(R.string.subscriptionform_hint_firstname);
		String hintLastName = viewer.getString(R.string.subscriptionform_hint_lastname);
		String httpResponse = String.format("Server returned: %s (%d)", httpMessage, httpStatus);

		Intent send = new Intent(Intent.ACTION_SENDTO);
		Uri uri = Uri.fromParts("mailto", mailTo, null);
		send.setData(uri);
		send.putExtra(Intent.EXTRA_SUBJECT, "Unable to register purchase");
		send.putExtra(Intent.EXTRA_TEXT, deviceString + 
			appInfoString + "\n" +
			disclaimerString + appVersionString + "\nsn: " + deviceIdString + "\n\n" +
			hintUserInfo + "\n" +
			hintPhone + ": \n" + 
			hintFirstName + ": \n" + 
			hintLastName + ": \n\n" +
			httpResponse + "\n\nPurchase Data: \n" + purchaseJson + "\n");
		try {
			// Opened through a chooser. If no app can handle the mail intent, a short toast is
			// shown instead.
			viewer.startActivity(Intent.createChooser(send, viewer.getString(R.string.settings_about_mail_choose)));
		} catch (android.content.ActivityNotFoundException ex) {
		    ex.printStackTrace();
		    ApplicationSmartRoute.showToast(viewer, R.string.generic_noemail, Toast.LENGTH_SHORT, Gravity.CENTER);
		}
	}
}
