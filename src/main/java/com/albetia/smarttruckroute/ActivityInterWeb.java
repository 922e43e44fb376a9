/*
 * Shows the web page whose address arrives in the URI extra, inside a WebView with JavaScript
 * turned on. Links to PDFs go to an external viewer, and other links load in the same view.
 * Without a network connection an error dialog opens instead, and cancelling that dialog closes
 * the activity.
 */
package com.albetia.smarttruckroute;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActivityInterWeb extends Activity {
	public final void showServerError() {
		// The dialog has no buttons, so only cancelling it, for example with back, finishes the
		// activity.
		ApplicationSmartRoute.createAlertDialogBuilder(this, true).setTitle(R.string.generic_servererrortitle).setMessage(R.string.generic_servererror).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		}).show();
	}
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.interweb);
		WebView webView = (WebView) findViewById(R.id.InterWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Clearing history and cache keeps earlier pages and cached content from being reused.
		webView.clearHistory();
		webView.clearCache(true);
		// Both onReceivedError overloads report a failed page load, so it is shown on older and
		// newer API levels alike; a failed image or other part of the page is not reported.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				if (request.isForMainFrame())
					reportLoadError(ActivityInterWeb.this);
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				reportLoadError(ActivityInterWeb.this);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The check looks only at the end of the URL, so a PDF link with a query string
				// after ".pdf" loads in the WebView.
				if (url.endsWith(".pdf")) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						// No installed app can view the PDF, so the link is ignored.
					}
				} else
					view.loadUrl(url);
				// Returning true means this client handles every link itself, through the external
				// viewer or through loadUrl.
				return true;
			}
		});
		Intent intent = getIntent();
		if (intent.hasExtra("com.albetia.smarttruckroute.extra.URI")) {
			if (ApplicationSmartRoute.isNetworkConnected()) {
				webView.loadUrl(intent.getStringExtra("com.albetia.smarttruckroute.extra.URI"));
			} else {
				showServerError();
			}
		} else {
			// Without a URI extra there is nothing to show, so the activity closes at once.
			finish();
		}
	}
	/**
	 * Lets the anonymous WebViewClient show the same error dialog.
	 */
	public static void reportLoadError(ActivityInterWeb activity) {
		activity.showServerError();
	}
}
