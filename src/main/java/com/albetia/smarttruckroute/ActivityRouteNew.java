/*
 * Lets the user pick a truck-route destination by typed search, speech, contacts or the pages
 * behind three tabs, and turns the pick into a route stored in the RouteManager singleton. Without
 * a FROMSETTINGS extra, the first onResume runs a startup chain (version screen, network, GPS,
 * voice data, then the init task), and each step continues from a dialog listener or an
 * onActivityResult code. Search results come back under 61441, and the result code chooses between
 * routing, adding a via, saving a favorite or just showing the place. Routing goes through
 * routeTo, then a toll confirmation, then a height check, then finishWithRoute, reading the
 * ROUTETYPE and ROUTECONFIG preferences. On back, an existing route is rebuilt with the current
 * settings and replaced if it changed.
 */
package com.albetia.smarttruckroute;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.prefs.GeocoderClient;
import app.ui.Variant;
import app.ui.PoiStore;
import app.ui.Address2;
import app.ui.BaseProgressTask;
import app.ui.DestinationStore;
import app.ui.GasStationCache;
import app.ui.HttpFetcher;
import app.ui.MileMarkerDatabase;
import app.ui.RestStopQuery;
import app.ui.RouteButtonListener;
import app.ui.RouteEditClickListener;
import app.ui.RouteManager;
import app.ui.RouteNewClickListener;
import app.ui.RouteNewClickListener2;
import app.ui.RouteTabListener;
import app.ui.RouteUpgradeClickListener;
import app.ui.TruckRoute;
import app.ui.TruckStopQuery;
import app.ui.Vehicle;
import app.ui.VoiceSearchClickListener;
import app.ui.WeatherDatabase;
import app.ui.WeighStationCache;
import app.util.BooleanSettingWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRouteNew extends FragmentActivity {

	/**
	 * Kept in step with destPager: PageChangeListener moves the tab when the page changes, and tab
	 * positions 0 to 2 match the three pager pages.
	 */
	TabHost destTabHost;
	public ViewPager destPager;
	private Button routeTypeButton;

	private DestPagerAdapter pagerAdapter;

	/**
	 * The running init task; startInit cancels and replaces it, and onDestroy cancels it.
	 */
	public RouteNewTask loadTask;
	/**
	 * True unless the launching intent carries FROMMAP set to true; it decides whether a finished
	 * choice opens the route view or only sets a result for the caller.
	 */
	public boolean fromMap;
	public boolean dialogShowing;
	public boolean dialogShown;

	/**
	 * Both flags are fixed once in onCreate, and setupViews hides the matching button when one is
	 * false.
	 */
	private boolean speechAvailable;
	private boolean contactsAvailable;

	/**
	 * Only loaded when fromMap is false; onBackPressed compares it with a route rebuilt from the
	 * current settings.
	 */
	private TruckRoute currentRoute;
	/**
	 * A view id passed as FROMSETTINGS, or -1 when absent; onResume acts on it once and then sets
	 * it to 0.
	 */
	private int fromSettingsCode;

	/**
	 * Set only when no FROMSETTINGS code came in, and cleared by startAfterSetup, so the startup
	 * chain runs at most once per activity instance.
	 */
	private boolean showStartupPrompt = false;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.routenew);

		Intent intent = getIntent();
		// A missing FROMMAP extra reads as false, so fromMap is true then; only an explicit true
		// makes this screen edit the current route.
		fromMap = !intent.getBooleanExtra("com.albetia.smarttruckroute.extra.FROMMAP", false);
		if (!fromMap) {
			RouteManager session = RouteManager.getInstance();
			currentRoute = session.routeInfo;
		}
		fromSettingsCode = intent.getIntExtra("com.albetia.smarttruckroute.extra.FROMSETTINGS", -1);
		if (fromSettingsCode == -1)
			showStartupPrompt = true;

		speechAvailable = SpeechRecognizer.isRecognitionAvailable(this);
		// True when at least one installed activity can pick a postal address from the contacts.
		contactsAvailable =
			!(getPackageManager().queryIntentActivities
			(new Intent(Intent.ACTION_PICK).setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE), 0).size() <= 0);

		setupViews();
	}

	@Override
	protected void onResume () {
		Variant v = new Variant();
		// readPref returns false when no value is stored; the first entry of routetypes_i then
		// becomes the default route type.
		if (!GeocoderClient.readPref(this, "ROUTETYPE", v)) {
			v.setInt(getResources().getIntArray(R.array.routetypes_i)[0]);
			GeocoderClient.writePref(this, "ROUTETYPE", v);
		}
		// A stored route type may be a name string rather than an int; getInt then throws
		// ClassCastException, and the name is converted with routeTypeIndexFromName and written
		// back as an int so later reads take the normal path.
		try {
			showRouteTypeText(ApplicationSmartRoute.getRouteTypeName(v.getInt()));
		}
		catch (ClassCastException e) {
			v.setInt(ApplicationSmartRoute.routeTypeIndexFromName(v.getString()));
			GeocoderClient.writePref(this, "ROUTETYPE", v);
			showRouteTypeText(ApplicationSmartRoute.getRouteTypeName(v.getInt()));
		}

		// A missing toll setting defaults to 0, the value for which routeTo shows no toll warning.
		if (!GeocoderClient.readPref(this, "ROUTECONFIG", v)) {
			v.setInt(0);
			GeocoderClient.writePref(this, "ROUTECONFIG", v);
		}

		// The codes are the ones ActivitySettings returns (the map passes them on as FROMSETTINGS).
		switch (fromSettingsCode) {

			case R.id.RoutingStatus:
				showRouteTypeDialog();
				break;

			case R.id.TotalOdo:
				showRouteConfigDialog();
				break;

			case R.id.VehicleAvatar:
				openVehicleSettings();
				break;

			// Turning favorites sync on in the settings is finished on the Favorites page.
			case R.id.SyncFavoritesToggle:
				selectTab(2);
				// Uses the same request and result codes that onActivityResult forwards for
				// request 61443, so the Favorites page sees one shape either way.
				pagerAdapter.getFragment(2).onActivityResult(61443, fromSettingsCode, null);
				break;

			// Only reached with the startup prompt still pending when FROMSETTINGS was absent; any
			// other unmatched code does nothing.
			default:
				if (showStartupPrompt)
					startAfterSetup();
				break;
		}
		// Cleared so a later resume falls to the default branch, where the already cleared
		// showStartupPrompt stops the chain from running again.
		fromSettingsCode = 0;
		super.onResume();
	}

	@Override
	protected void onPause() {
		ApplicationSmartRoute.showToast(null, 0, 0, 0);
		super.onPause();
	}

	@Override
	protected void onDestroy () {
		// The task holds a reference to this activity, so it is cancelled and dropped when the
		// activity goes away.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

			// Speech recognition result: the first entry of EXTRA_RESULTS, the best match, starts
			// a text search; an empty or missing list does nothing.
			case 61440:
				if (resultCode == RESULT_OK) {
					ArrayList<String> x = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (x != null && x.size() > 0)
						startSearch(x.get(0), null);
				}
				break;

			// Result from ActivitySearch, started by startSearch. Missing coordinates read as 0,
			// and the building variant is used only when both building extras are present.
			case 61441:
				if (data != null) {
					Address2 rv;
					if (data.hasExtra("com.albetia.smarttruckroute.extra.BLDGLAT") &&
						data.hasExtra("com.albetia.smarttruckroute.extra.BLDGLON")) {
						rv = new Address2(
							data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0d),
							data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLON", 0d),
							data.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL"),
							data.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL2"),
							data.getDoubleExtra("com.albetia.smarttruckroute.extra.BLDGLAT", 0d),
							data.getDoubleExtra("com.albetia.smarttruckroute.extra.BLDGLON", 0d)
						);
					}
					else {
						rv = new Address2(
							data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0d),
							data.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLON", 0d),
							data.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL"),
							data.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL2")
						);
					}
					// The result code picks the action: RESULT_OK or 1 routes to the place, 4 adds
					// it as a via, 3 opens the favorite editor (back as 61449), 2 shows or returns
					// the place.
					if (resultCode == RESULT_OK || resultCode == 1)
						addDestination(rv);
					else if (resultCode == 4)
						addVia(rv);
					else if (resultCode == 3) {
						startActivityForResult(
							new Intent(this, ActivityFavorite.class)
								.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", rv.label)
								.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", rv.address)
								.putExtra("com.albetia.smarttruckroute.extra.DESTLAT", rv.latitudeE6)
								.putExtra("com.albetia.smarttruckroute.extra.DESTLON", rv.longitudeE6),
							61449
						);
					}
					else if (resultCode == 2) {
						// The ternary boxes the id to a Long, so returnDestination gets null when
						// no POIID extra was sent.
						returnDestination(rv,
							data.hasExtra("com.albetia.smarttruckroute.extra.POIID")
								? data.getLongExtra("com.albetia.smarttruckroute.extra.POIID", 0L)
								: null
						);
					}
				}
				break;

			// A contact chosen in ActivityContacts starts a search with its two labels.
			case 61442:
				if (resultCode == RESULT_OK)
					startSearch(
						data.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL"),
						data.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL2")
					);
				break;

			// ActivitySettings returns a view id as its result code; the branches match the
			// FROMSETTINGS handling in onResume.
			case 61443:
				switch (resultCode) {

					case R.id.RoutingStatus:
						showRouteTypeDialog();
						break;

					case R.id.TotalOdo:
						showRouteConfigDialog();
						break;

					case R.id.VehicleAvatar:
						openVehicleSettings();
						break;

					// The Favorites page waits for this code under this request.
					case R.id.SyncFavoritesToggle:
						selectTab(2);
						pagerAdapter.getFragment(2).onActivityResult(requestCode, resultCode, data);
						break;
				}
				break;

			case 61444:
				if (resultCode == RESULT_OK)
					ApplicationSmartRoute.showToast(this, R.string.routenew_changes, Toast.LENGTH_SHORT, Gravity.CENTER);
				break;

			// The About screen from checkVersion: OK goes on to the network check, and any other
			// result closes this screen.
			case 61445:
				if (resultCode == RESULT_OK)
					checkNetwork();
				else
					finish();
				break;

			// Back from the location settings; the voice check follows whatever the result.
			case 61446:
				checkVoiceData();
				break;

			// Text-to-speech data check. Only below Ice Cream Sandwich does a failed check turn
			// voice off and ask for an install; the dialog has no buttons, and cancelling it runs
			// startInit. Otherwise voice is switched on and init starts.
			case 61447:
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
					resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
					GeocoderClient.writePref(this, "VOICE", new Variant(false));
					new AlertDialog.Builder(this)
						.setMessage(R.string.routenew_voiceinstall)
						.setOnCancelListener(new VoiceInstallCancelListener(this))
						.show();
				}
				else {
					GeocoderClient.writePref(this, "VOICE", new Variant(true));
					startInit();
				}
				break;

			// Back from the wireless settings; the GPS check follows whatever the result.
			case 61448:
				checkGps();
				break;

			case 61449:
				if (resultCode == RESULT_OK)
					selectTab(2);	// the Favorites page, where the new favorite is
				break;

			// Re-reads the launching intent; with a null argument handleIntentUri takes the
			// intent's own data, or updates the startup flags when it is not a view intent.
			case 61450:
				handleIntentUri(null);
				break;

			// Forwarded to the Favorites page only when the adapter and that fragment exist.
			case 61451:
				if (pagerAdapter != null) {
					Fragment f = pagerAdapter.getFragment(2);
					if (f != null)
						f.onActivityResult(requestCode, resultCode, data);
				}
				break;
		}
	}

	@Override
	public void onBackPressed () {
		//  If working on existing route, save changes and try to keep it
		if (currentRoute != null) {
			Variant type = new Variant();
			GeocoderClient.readPref(this, "ROUTETYPE", type);
			Variant config = new Variant();
			GeocoderClient.readPref(this, "ROUTECONFIG", config);

			// The route is rebuilt from the current type and config with the same destination, vias,
			// avoid points and simplified-instructions flag; a different hashCode means the settings
			// changed since it was loaded.
			TruckRoute r = new TruckRoute(
				currentRoute.destination, type.getInt(), config.getInt(), currentRoute.routeLess,
				new Vehicle(this, true, ApplicationSmartRoute.isUseMetric()));
			// Vias are copied in order with a null second argument, the same way addVia adds them.
			int n = currentRoute.getViaCount();
			for (int i = 0; i < n; ++i)
				r.addVia(currentRoute.getVia(i), null);
			n = currentRoute.getAvoidCount();
			for (int i = 0; i < n; ++i)
				r.addAvoid(currentRoute.getAvoid(i));

			// Equal hash codes mean the settings still match, and back proceeds with no change to
			// the stored route.
			if (r.hashCode() != currentRoute.hashCode()) {
				Vehicle opts = r.getVehicle();
				// A non-zero toll setting asks first; the early return keeps the screen until the
				// dialog is answered, and "no" leaves it open.
				if (config.getInt() != 0) {
					new AlertDialog.Builder(this)
						.setMessage(R.string.routenew_tollwarning)
						.setPositiveButton(android.R.string.yes,
							new TollWarningPositiveListener(this, r, opts))
						.setNegativeButton(android.R.string.no,
							new TollWarningCancelListener(this))
						.show();
					return;
				}
				// Route types below 7 skip the vehicle height check, as in routeWithHeightCheck.
				if (r.type < 7 ||
					!opts.isTooTall()) {
					// The route is cleared before the new one is set, as every route change in
					// this class does.
					RouteManager s = RouteManager.getInstance();
					s.setRouteInfo(null);
					s.setRouteInfo(r);
					setResult(RESULT_OK);
				}
				else {
					// The warning can't be cancelled and has only OK, so the rebuilt route is
					// saved once it is acknowledged.
					new AlertDialog.Builder(this)
						.setTitle(R.string.routenew_heightwarning_title)
						.setCancelable(false)
						.setMessage(opts.isMetric ?
							R.string.routenew_heightwarning_metric : R.string.routenew_heightwarning)
						.setPositiveButton(android.R.string.ok,
							new HeightWarningConfirmListener(this, r))
						.show();
					return;
				}
			}
		}
		super.onBackPressed();
	}

	/**
	 * Lets the dialog listeners complete the back navigation without running the route comparison
	 * in onBackPressed again, which would show the same dialogs once more.
	 */
	void callBackPressedSuper () {
		super.onBackPressed();
	}

	@Override
	public boolean onSearchRequested () {
		// Opens an empty search; returning true marks the search key as handled.
		startSearch(null, null);
		return true;
	}

	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event) {
		// The menu key opens this screen's own settings list instead of an options menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showSettingsMenu();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void setupViews () {

		//  Search controls
		if (speechAvailable)
			findViewById(R.id.DestSpeak).setOnClickListener(new VoiceSearchClickListener(this));
		else
			findViewById(R.id.DestSpeak).setVisibility(View.GONE);
		findViewById(R.id.DestSearch).setOnClickListener(new RouteNewClickListener2(this));
		if (contactsAvailable)
			findViewById(R.id.DestContacts).setOnClickListener(new RouteNewClickListener(this));
		else
			findViewById(R.id.DestContacts).setVisibility(View.GONE);
		findViewById(R.id.RouteView).setOnClickListener(new RouteUpgradeClickListener(this));

		//  Tabs
		destTabHost = (TabHost)findViewById(R.id.DestTabHost);
		destTabHost.setup();

		// Tab specs "1" to "3" hold, in order, closures, recent and favorites, which match pager
		// positions 0 to 2.
		View ti = getLayoutInflater().inflate(R.layout.tab_indicator, null, false);
		((TextView)ti.findViewById(R.id.tab_title)).setText(R.string.routenew_closures);
		destTabHost.addTab(
			destTabHost.newTabSpec("1")
				.setIndicator(ti)
				.setContent(new DestTabContent(this, this)));

		ti = getLayoutInflater().inflate(R.layout.tab_indicator, null, false);
		((TextView)ti.findViewById(R.id.tab_title)).setText(R.string.routenew_recent);
		destTabHost.addTab(
			destTabHost.newTabSpec("2")
				.setIndicator(ti)
				.setContent(new DestTabContent(this, this)));

		ti = getLayoutInflater().inflate(R.layout.tab_indicator, null, false);
		((TextView)ti.findViewById(R.id.tab_title)).setText(R.string.routenew_favorites);
		destTabHost.addTab(
			destTabHost.newTabSpec("3")
				.setIndicator(ti)
				.setContent(new DestTabContent(this, this)));

		destTabHost.setOnTabChangedListener(new RouteTabListener(this));

		//  Pages
		pagerAdapter = new DestPagerAdapter(this, getSupportFragmentManager());

		destPager = (ViewPager)findViewById(R.id.DestView);
		// With three pages, a limit of two keeps every page loaded whichever one is shown.
		destPager.setOffscreenPageLimit(2);
		destPager.setAdapter(pagerAdapter);
		destPager.setOnPageChangeListener(new PageChangeListener(this));

		// The Recent page opens first.
		selectTab(1);

		//  Route options
		routeTypeButton = (Button)findViewById(R.id.RouteType);
		routeTypeButton.setOnClickListener(new RouteButtonListener(this));
		findViewById(R.id.RouteConfig).setOnClickListener(new RouteEditClickListener(this));
	}

	/**
	 * Either label may be null; the search result comes back under 61441.
	 */
	public void startSearch (String c, String s) {
		Intent x = new Intent(this, ActivitySearch.class);
		if (c != null)
			x.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", c);
		if (s != null)
			x.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", s);
		startActivityForResult(x, 61441);
	}

	public final void openContacts () {
		startActivityForResult(
			new Intent(this, ActivityContacts.class),
			61442
		);
	}


	final void showSettingsMenu () {
		new AlertDialog.Builder(this)
			.setItems(R.array.routenew_menusettings, new SettingsMenuListener(this))
			.setOnKeyListener(new SettingsMenuKeyListener(this))
			.setTitle(R.string.routenew_setting)
			.show();
	}


	public final void showRouteTypeDialog () {
		Variant v = new Variant();
		GeocoderClient.readPref(this, "ROUTETYPE", v);
		// The stored value is a route type, not a list position; routeTypeIndex turns it into the
		// checked position, and RouteTypeChoiceListener maps a position back through routetypes_i.
		int i = ApplicationSmartRoute.routeTypeIndex(v.getInt());
		Resources res = getResources();
		new AlertDialog.Builder(this)
			.setSingleChoiceItems(
				new ChoiceListAdapter(
					this,
					this,
					res.getStringArray(R.array.routetypes_s),
					res.getStringArray(R.array.routetypesdesc_s)
				),
				i, new RouteTypeChoiceListener(this, i)
			)
			.setOnKeyListener(new RouteTypeKeyListener(this))
			.setTitle(R.string.routenew_type)
			.show();
	}

	/**
	 * Splits at the first "(" only. For "Fast (toll)", sp is "Fast " and "toll)", and the button
	 * shows "<b>Fast </b><small><i>(toll)</i></small>"; text without "(" is all bold.
	 */
	private void showRouteTypeText (String value) {
		String[] sp = value.split("[(]", 2);
		if (sp.length > 1)
			routeTypeButton.setText(Html.fromHtml("<b>" + sp[0] + "</b><small><i>(" + sp[1] + "</i></small>"));
		else
			routeTypeButton.setText(Html.fromHtml("<b>" + value + "</b>"));
	}


	public final void showRouteConfigDialog () {
		Variant v = new Variant();
		GeocoderClient.readPref(this, "ROUTECONFIG", v);
		// ROUTECONFIG is used as the checked list position directly.
		int i = v.getInt();
		Resources res = getResources();
		new AlertDialog.Builder(this)
			.setSingleChoiceItems(
				new ChoiceListAdapter(
					this,
					this,
					res.getStringArray(R.array.routeconfig_s),
					res.getStringArray(R.array.routeconfigdesc_s)
				),
				i,
				new RouteConfigChoiceListener(this, i)
			)
			.setOnKeyListener(new RouteConfigKeyListener(this))
			.setTitle(R.string.routenew_tollsetting)
			.show();
	}


	final void openVehicleSettings () {
		Variant v = new Variant();
		GeocoderClient.readPref(this, "ROUTETYPE", v);

		Intent x = new Intent(this, ActivityVehicleSettings.class);
		// FROMSETTINGS is sent only for route types below 7; the result comes back as 61444, which
		// shows a toast on OK.
		if (v.getInt() < 7)
			x.putExtra("com.albetia.smarttruckroute.extra.FROMSETTINGS", true);

		startActivityForResult(x, 61444);
	}


	final void openHelp () {
		// Opens the help page in the in-app web activity rather than an external browser.
		Uri uri = new Uri.Builder()
			.scheme("http")
			.authority("www.vendor.example")
			.path("/truckrouting/help.htm")
			.build();
		startActivity(
			new Intent(this, ActivityInterWeb.class)
				.putExtra("com.albetia.smarttruckroute.extra.URI", uri.toString())
		);
	}


	/**
	 * The flag is cleared before the chain starts, so a resume during the chain does not start it
	 * again.
	 */
	private void startAfterSetup () {
		showStartupPrompt = false;
		checkVersion();
	}

	/**
	 * The About screen is shown when LASTVERSION is missing or differs from the running version
	 * name; it answers under 61445. Otherwise the chain goes straight to the network check.
	 */
	private void checkVersion () {
		boolean prompt;
		Variant v = new Variant();
		if (!GeocoderClient.readPref(this, "LASTVERSION", v))
			prompt = true;
		else
			prompt = !ApplicationSmartRoute.getAppVersionName().equals(v.getString());
		if (prompt)
			startActivityForResult(
				new Intent(this, ActivityAbout.class), 61445);
		else
			checkNetwork();
	}

	/**
	 * Both answers of the dialog continue the chain: "yes" through the wireless settings (back as
	 * 61448), "no" straight to checkGps.
	 */
	private void checkNetwork () {
		if (ApplicationSmartRoute.isNetworkConnected())
			checkGps();
		else
			new AlertDialog.Builder(this)
				.setMessage(R.string.generic_networkoff)
				.setPositiveButton(android.R.string.yes, new NetworkOffPositiveListener(this))
				.setNegativeButton(android.R.string.no, new NetworkOffNegativeListener(this))
				.show();
	}

	final void checkGps () {
		LocationManager service = (LocationManager)getSystemService(LOCATION_SERVICE);
		// Only the GPS provider is checked; "yes" opens the location settings (back as 61446), and
		// "no" goes on to the voice check.
		boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (enabled)
			checkVoiceData();
		else
			new AlertDialog.Builder(this)
				.setMessage(R.string.generic_gpsoff)
				.setPositiveButton(android.R.string.yes, new GpsOffPositiveListener(this))
				.setNegativeButton(android.R.string.no, new GpsOffNegativeListener(this))
				.show();
	}


	/**
	 * Any stored VOICE value, true or false, skips the check, so it runs only until a value has
	 * been written.
	 */
	final void checkVoiceData () {
		Variant v = new Variant();
		if (GeocoderClient.readPref(this, "VOICE", v))
			startInit();
		else {
			try {
				// The result comes back under 61447; with no activity for the check, voice is
				// turned off and init starts at once.
				startActivityForResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), 61447);
			}
			catch (ActivityNotFoundException x) {
				x.printStackTrace();
				ApplicationSmartRoute.showToast(this, R.string.generic_novoice, Toast.LENGTH_SHORT, Gravity.CENTER);
				GeocoderClient.writePref(this, "VOICE", new Variant(false));
				startInit();
			}
		}
	}


	/**
	 * Nothing runs when fromMap is false, so editing an existing route never starts the init task.
	 */
	final void startInit () {
		if (fromMap) {
			if (loadTask != null)
				loadTask.cancel(true);
			// Any earlier task was cancelled above; the new one has no title and shows the init
			// message.
			loadTask = new RouteNewTask(this, this, null, getResources().getString(R.string.generic_init));
			loadTask.execute();
		}
	}


	public void handleIntentUri (Uri uri) {
		try {
			Address2 target = null;
			String label = null;

			// Runs for an explicit URI (the retry below) or when the activity was started with
			// ACTION_VIEW; other starts go to updateDataFlags.
			if (uri != null || Intent.ACTION_VIEW.equals(getIntent().getAction())) {
				// "+" is rewritten as %20 so that query values decode "+" as a space.
				uri = Uri.parse((uri == null ? getIntent().getData().toString() : uri.toString()).replace("+", "%20"));

				try {
					// matches() needs the whole URI to begin with a navigation scheme, geo:, or
					// one of two web map prefixes; group 6 is set only for geo:.
					Matcher m = Pattern.compile("(((google\\.navigation)|" +
						"(smarttruckroute\\.navigation))|((geo:)|(((http)|(https))://" +
						"((maps\\.google\\.com/maps)|((www\\.)?vendor\\.example/)))))(.+)",
						Pattern.CASE_INSENSITIVE)
						.matcher(uri.toString());
					// Stays false unless a geo: URI gives no daddr; coordinates then open choices
					// instead of routing straight away.
					boolean geo = false;	//  Flag for coordinate search instead of routing
					if (m.matches()) {
						boolean geoScheme = m.group(6) != null;

						//  Look for a destination first
						label = uri.getQueryParameter("daddr");

						//  Otherwise a location search
						if (label == null) {
							label = uri.getQueryParameter("q");
							if (label == null)
								label = uri.getQueryParameter("ll");
							geo = geoScheme;
						}


						//  Got something, check for coordinates
						if (label != null) {
							Matcher m2 = Pattern.compile("(loc:)?((.+)@)?((-?([0-8]?[0-9])|90)(\\.[0-9]+)?)" +
								"(\\s*,\\s*|(\\s+))((-?((1[0-7][0-9])|(0?[0-9]?[0-9])|180))(\\.[0-9]+)?).*",
								Pattern.CASE_INSENSITIVE)
								.matcher(label);
							if (m2.matches()) {

								label = m2.group(3);
								String lat = m2.group(4);
								String lon = m2.group(10);

								if (!geo) {
									//  Use as destination, named by its coordinates if unnamed
									if (lat != null && lon != null) {
										if (label == null)
											label = String.format("%s,%s", lat, lon);
									}
									else {
										String geocode = uri.getQueryParameter("geocode");
										if (geocode != null) {
											String[] parts = geocode.split(",");
											if (parts.length == 3) {
												lat = parts[1];
												lon = parts[2];
												if (label == null)
													label = String.format("%s,%s", lat, lon);
											}
										}
									}
									// Coordinates found become a destination directly; text
									// without coordinates falls through to a search below.
									if (lat != null && lon != null)
										target = new Address2(
											Double.parseDouble(lat), Double.parseDouble(lon), label, null);
								}
								//  Search around coordinates
								else if (showCoordinateChoices(lat, lon, label))
									label = null;
							}
						}
					}

					// Coordinates route at once, other text opens the search screen, and a shown
					// choice dialog (label set to null) does neither.
					if (target != null)
						addDestination(target);
					else if (label != null)
						startSearch(label, null);
				}
				//  Opaque URIs can't be queried, retry them as hierarchical ones; the query of
				//  geo:lat,lon?q=... follows its own "?", which becomes "&" so q is found
				catch (UnsupportedOperationException f) {
					f.printStackTrace();
					String scheme = uri.getScheme();
					handleIntentUri(Uri.parse(
						uri.toString().replaceFirst(scheme + ":", scheme + ":///?").replaceFirst("(:///\\?[^?]*)\\?", "$1&")));
				}
	        }
	        //  Otherwise update the startup flags
	        else
				updateDataFlags();
		}
		catch (Exception e) {
			// Any other failure, such as a missing intent URI or unparsable numbers, is printed
			// and the intent is ignored.
			e.printStackTrace();
		}
	}


	private void updateDataFlags () {
		// Each showHelp call returns whether it stopped the sequence; the next call is tried only
		// while every earlier one returned false.
		boolean cont = GeocoderClient.showHelp(this, 6);

		//  Check Recents for updates
        if (!cont) {
			DestinationStore s = new DestinationStore(ApplicationSmartRoute.appContext);
			cont = s.countRecents() > 0L ? GeocoderClient.showHelp(this, 1) : cont;
			// Parsed as (!cont && favorites > 0) ? showHelp(0) : cont, so favorites are tried only
			// when the recents step did not stop.
			cont = !cont && s.countFavorites() > 0L ? GeocoderClient.showHelp(this, 0) : cont;
			s.close();
			// Help 14 is the fallback when none of 6, 1 or 0 stopped the sequence.
			if (!cont)
				GeocoderClient.showHelp(this, 14);
		}

		PoiStore s = new PoiStore(ApplicationSmartRoute.appContext);
		Cursor c = null;
		try {
			c = s.queryCategory(5540);
			// Flag 7 follows whether the first row's third column is -1; otherwise flag 8 is
			// marked for an unset route type or one above 7, unless the voice state is 3, which
			// clears it.
			if (c.moveToFirst() && c.getInt(2) == -1)
				GeocoderClient.showHelp(this, 7);
			else {
				GeocoderClient.markHelpShown(this, 7);
				if (ApplicationSmartRoute.ttsState != 3) {
					Variant v = new Variant();
					if (GeocoderClient.readPref(this, "ROUTETYPE", v)) {
						if (v.getInt() > 7)
							GeocoderClient.showHelp(this, 8);
					}
					else
						GeocoderClient.showHelp(this, 8);
				}
				else
					GeocoderClient.markHelpShown(this, 8);
			}
		}
		finally {
			// The cursor is closed even when reading it throws.
			if (c != null)
				c.close();
		}
		s.close();
	}


	//  Offer choices for the coordinates; true if a dialog was shown
	private boolean showCoordinateChoices (String lat, String lon, String label) {
		String[] choices = null;
		String loc = null;
		// A bare position titles the list "lat,lon" and offers intentchoices3_s; a named one is
		// titled with the name and offers intentchoices2_s.
		if (label == null) {
			if (lat != null && lon != null) {
				loc = String.format("%s,%s", lat, lon);
				choices = getResources().getStringArray(R.array.intentchoices3_s);
			}
		}
		else {
			loc = label;
			if (lat != null && lon != null)
				choices = getResources().getStringArray(R.array.intentchoices2_s);
		}
		if (choices != null) {
			final double lat2 = Double.parseDouble(lat);
			final double lon2 = Double.parseDouble(lon);
			final String label2 = loc;
			new AlertDialog.Builder(this)
				.setTitle(loc)
				.setItems(
					choices,
					new CoordinateChoiceListener(this, lat2, lon2, label2)
				)
				.show();
			// True tells handleIntentUri to drop the label, so no search starts behind the dialog.
			return true;
		}
		else
			return false;
	}


	/**
	 * The place is first saved to the recents, then routed; the recent entry stays even if the
	 * toll dialog is declined.
	 */
	public final void addDestination (Address2 d) {
		DestinationStore s = new DestinationStore(ApplicationSmartRoute.appContext);
		s.addRecent(d.label, d.address, d.latitudeE6, d.longitudeE6);
		s.close();
		routeTo(d);
	}


	/**
	 * The Variants are handed to the toll listener as they are, so a "yes" routes with the values
	 * read here.
	 */
	void routeTo (Address2 d) {

		Variant v = new Variant();
		GeocoderClient.readPref(this, "ROUTETYPE", v);

		Variant v1 = new Variant();
		GeocoderClient.readPref(this, "ROUTECONFIG", v1);

		//  Confirm toll settings
		if (v1.getInt() != 0)
			new AlertDialog.Builder(this)
				.setMessage(R.string.routenew_tollwarning)
				.setPositiveButton(android.R.string.yes,
					new TollRouteConfirmListener(this, d, v, v1))
				.setNegativeButton(android.R.string.no, new TollRouteCancelListener(this))
				.show();
		else
			routeWithHeightCheck(d, v.getInt(), v1.getInt());
	}

	/**
	 * The vehicle is built with the current metric setting, and its isMetric picks the wording of
	 * the warning.
	 */
	private void routeWithHeightCheck (Address2 d, int type, int config) {

		//  Route and warn of any missing config
		Vehicle opts = new Vehicle(this, true, ApplicationSmartRoute.isUseMetric());
		// Route types below 7 never get the height warning; higher types get it only for a vehicle
		// that is too tall.
		if (type < 7 ||
			!opts.isTooTall())
			finishWithRoute(d, type, config, opts);
		else
			new AlertDialog.Builder(this)
				.setTitle(R.string.routenew_heightwarning_title)
				.setCancelable(false)
				.setMessage(opts.isMetric ?
					R.string.routenew_heightwarning_metric : R.string.routenew_heightwarning)
				.setPositiveButton(android.R.string.ok,
					new HeightRouteConfirmListener(this, d, type, config, opts))
				.show();
	}

	final void finishWithRoute (Address2 d, int type, int config, Vehicle opts) {
		// Simplified instructions stay off when the preference is absent, as on the map.
		Variant simplified = new Variant();
		if (!GeocoderClient.readPref(this, "SIMPLIFIEDINSTR", simplified))
			simplified.setBool(false);
		// Replacing the route in the singleton is what the route view or the calling screen picks
		// up.
		RouteManager s = RouteManager.getInstance();
		s.setRouteInfo(null);
		s.setRouteInfo(new TruckRoute(d, type, config, simplified.getBool(), opts));
		// From the map, the route view is started before this screen finishes; otherwise RESULT_OK
		// tells the caller the stored route changed.
		if (fromMap)
			startActivity(
				new Intent(
					ApplicationSmartRoute.appContext,
					ActivityRouteViewProSupport.class)
			);
		else
			setResult(RESULT_OK);
		finish();
	}


	/**
	 * Needs a current route in RouteManager, since its destination is read without a null check.
	 */
	public void addVia (Address2 d) {

		boolean ok = true;
		RouteManager s = RouteManager.getInstance();
		TruckRoute r = s.routeInfo;
		// Places are compared by hash code: a via equal to the destination is refused with a
		// toast.
		if (r.destination.hashCode() == d.hashCode()) {
			ApplicationSmartRoute.showToastText(this, getString(R.string.routeview_viaisdest, d.getDisplayLabel()), Toast.LENGTH_LONG, Gravity.CENTER);
			ok = false;
		}
		else if (r.getViaCount() > 0) {
			// Only the last via is compared, so a repeat that isn't adjacent is allowed.
			if (r.getVia(r.getViaCount() - 1).hashCode() == d.hashCode()) {
				ApplicationSmartRoute.showToastText(this, getString(R.string.routeview_duplicatevia, d.getDisplayLabel()), Toast.LENGTH_LONG, Gravity.CENTER);
				ok = false;
			}
			else if (r.getViaCount() >= 10) {
				ApplicationSmartRoute.showToastText(this, getString(R.string.routeview_vialimit), Toast.LENGTH_LONG, Gravity.CENTER);
				ok = false;
			}
		}

		if (ok) {
			//  Save to recents
			DestinationStore store = new DestinationStore(ApplicationSmartRoute.appContext);
			store.addRecent(d.label, d.address, d.latitudeE6, d.longitudeE6);
			store.close();

			// The via is added to the shared route object in place, then the route is set again so
			// the change is published the same way as a new route.
			r.addVia(d, null);
			s.setRouteInfo(null);
			s.setRouteInfo(r);
			if (fromMap)
				startActivity(
					new Intent(
						ApplicationSmartRoute.appContext,
						ActivityRouteViewProSupport.class)
				);
			else
				setResult(RESULT_OK);
			finish();
		}
	}


	/**
	 * The label goes first in LOCLABEL; POIID and building coordinates are added only when
	 * present.
	 */
	public void returnDestination (Address2 d, Long poiId) {
		// LOCLABEL carries the label first, then the address.
		String[] label = new String[] { d.label, d.address };
		// From the map, the place is shown in the route view; otherwise it goes back to the caller
		// with result code 2.
		if (fromMap) {
			//  Show the location in the route view
			Intent intent = new Intent(ApplicationSmartRoute.appContext, ActivityRouteViewProSupport.class);
			intent.putExtra("com.albetia.smarttruckroute.extra.LOCLATLON", new double[] { d.getLatitude(), d.getLongitude() });
			intent.putExtra("com.albetia.smarttruckroute.extra.LOCLABEL", label);
			if (poiId != null)
				intent.putExtra("com.albetia.smarttruckroute.extra.POIID", poiId.longValue());

			//  Push building coordinates too if available
			if (d.hasBldgCoordinates())
				intent.putExtra("com.albetia.smarttruckroute.extra.BLDGLOCLATLON",
					new double[] { d.getBldgLatitude(), d.getBldgLongitude() });
			startActivity(intent);
		}
		else {
			Intent intent = new Intent();
			intent.putExtra("com.albetia.smarttruckroute.extra.LOCLATLON", new double[] { d.getLatitude(), d.getLongitude() });
			intent.putExtra("com.albetia.smarttruckroute.extra.LOCLABEL", label);
			if (poiId != null)
				intent.putExtra("com.albetia.smarttruckroute.extra.POIID", poiId.longValue());

			//  Push building coordinates too if available
			if (d.hasBldgCoordinates())
				intent.putExtra("com.albetia.smarttruckroute.extra.BLDGLOCLATLON",
					new double[] { d.getBldgLatitude(), d.getBldgLongitude() });
			setResult(2, intent);
		}
		finish();
	}


	public void selectTab (int index) {
		// Moving the pager also moves the tab through PageChangeListener.
		destPager.setCurrentItem(index, true);
	}


	/**
	 * The start-up init behind its progress dialog: the first open of each POI database builds it
	 * from the bundled assets, then the app's server is asked for the current alert texts.
	 */
	public static class RouteNewTask extends BaseProgressTask {
		public final ActivityRouteNew activity;
		public String alertMessage;
		public String warningMessage;
		public String noticeMessage;
		public String[] detailMessages;

		public RouteNewTask (Context context, ActivityRouteNew activity, String title, String message) {
			super(context, title, message);
			this.activity = activity;
		}

		@Override
		public void doWork () {
			Context c = ApplicationSmartRoute.appContext;
			PoiStore poi = new PoiStore(c);
			poi.mPoiDbHelper.getWritableDatabase();
			poi.close();
			TruckStopQuery truckStops = new TruckStopQuery(c);
			truckStops.helper.getWritableDatabase();
			truckStops.close();
			RestStopQuery scales = new RestStopQuery(c);
			scales.helper.getWritableDatabase();
			scales.close();
			WeighStationCache weighStations = new WeighStationCache(c);
			weighStations.helper.getWritableDatabase();
			weighStations.close();
			GasStationCache gas = new GasStationCache(c);
			gas.helper.getWritableDatabase();
			gas.close();
			MileMarkerDatabase mileMarkers = new MileMarkerDatabase(c);
			mileMarkers.helper.getWritableDatabase();
			mileMarkers.close();
			WeatherDatabase weather = new WeatherDatabase(c);
			weather.helper.getWritableDatabase();
			// The weather database is let go with release rather than close.
			weather.release();
			fetchAlerts(c);
		}

		/**
		 * Sends the alert and the update the user closed (stored with "|" for line ends) and keeps
		 * the texts the server answers; the update goes to detailMessages[1]. No answer leaves all
		 * of them null.
		 */
		void fetchAlerts (Context c) {
			final HttpFetcher fetcher = new HttpFetcher();
			// Three endpoints are registered on one fetcher, with the same parameters for each.
			fetcher.addUrl("https://api1.example/truckroutes2/services/getAlerts.php");
			fetcher.addUrl("https://api2.example/truckroutes2/services/getAlerts.php");
			fetcher.addUrl("https://api3.example/truckroutes2/services/getAlerts.php");
			Variant seenAlert = new Variant("");
			Variant seenUpdate = new Variant("");
			GeocoderClient.readPref(c, "ALERTEVERYONE", seenAlert);
			GeocoderClient.readPref(c, "ALERTUPDATE", seenUpdate);
			// The user id is a hashed device id; seenalert and seenupdate send the stored texts,
			// which start as "" when no value has been read.
			BooleanSettingWriter.addParam("userid", ApplicationSmartRoute.deviceIdHashHex, fetcher.params.params);
			BooleanSettingWriter.addParam("seenalert", seenAlert.getString(), fetcher.params.params);
			BooleanSettingWriter.addParam("seenupdate", seenUpdate.getString(), fetcher.params.params);
			fetcher.connectTimeout = 500;
			fetcher.readTimeout = 1000;
			fetcher.readBody = true;
			// Nothing is parsed when the request fails, so all the messages stay null.
			if (fetcher.execute()) {
				try {
					JSONObject answer = new JSONObject(fetcher.getResponse());
					// optString with a null default leaves a field null when the server leaves out
					// its key.
					alertMessage = answer.optString("alert", null);
					warningMessage = answer.optString("warning", null);
					noticeMessage = answer.optString("notice", null);
					// detailMessages is made only when "update" is present, with index 0 left
					// null.
					if (answer.has("update"))
						detailMessages = new String[] { null, answer.getString("update") };
				} catch (JSONException e) {
					// Fields set before a parse error keep their values; a body that isn't JSON
					// leaves all of them null.
					e.printStackTrace();
				}
			}
		}
	}

	static class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		final ActivityRouteNew activity;

		PageChangeListener (ActivityRouteNew activity) {
			this.activity = activity;
		}

		@Override
		public void onPageSelected (int position) {
			// Swiping the pager selects the tab with the same position.
			activity.destTabHost.setCurrentTab(position);
		}
	}

	static class SettingsMenuListener implements DialogInterface.OnClickListener {
		final ActivityRouteNew activity;

		SettingsMenuListener (ActivityRouteNew activity) {
			this.activity = activity;
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
			// In the order of routenew_menusettings.
			switch (which) {
				case 0:
					activity.showRouteTypeDialog();
					break;
				case 1:
					activity.showRouteConfigDialog();
					break;
				case 2:
					activity.openVehicleSettings();
					break;
				case 3:
					// ActivitySettings answers under 61443 with the id of the chosen setting.
					activity.startActivityForResult(new Intent(activity, ActivitySettings.class), 61443);
					break;
				case 4:
					activity.openHelp();
					break;
			}
		}
	}

	/**
	 * The menu key that opens the menu closes a dialog again.
	 */
	static class SettingsMenuKeyListener implements DialogInterface.OnKeyListener {
		SettingsMenuKeyListener (ActivityRouteNew activity) {
		}

		@Override
		public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the release of the menu key closes the dialog, matching onKeyUp, which opens
			// the menu on release.
			if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
				dialog.cancel();
				return true;
			}
			return false;
		}
	}

	/**
	 * Behaves exactly like SettingsMenuKeyListener for the route type dialog.
	 */
	static class RouteTypeKeyListener extends SettingsMenuKeyListener {
		RouteTypeKeyListener (ActivityRouteNew activity) {
			super(activity);
		}
	}

	/**
	 * Behaves exactly like SettingsMenuKeyListener for the toll setting dialog.
	 */
	static class RouteConfigKeyListener extends SettingsMenuKeyListener {
		RouteConfigKeyListener (ActivityRouteNew activity) {
			super(activity);
		}
	}

	/**
	 * Saves the type value at the chosen position of routetypes_i; the checked item only closes.
	 */
	static class RouteTypeChoiceListener implements DialogInterface.OnClickListener {
		final ActivityRouteNew activity;
		final int checked;

		RouteTypeChoiceListener (ActivityRouteNew activity, int checked) {
			this.activity = activity;
			this.checked = checked;
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
			if (which != checked) {
				// The list position is mapped back to a type value, the reverse of routeTypeIndex
				// in showRouteTypeDialog; the button text changes at once.
				int type = activity.getResources().getIntArray(R.array.routetypes_i)[which];
				GeocoderClient.writePref(activity, "ROUTETYPE", new Variant(type));
				activity.showRouteTypeText(ApplicationSmartRoute.getRouteTypeName(type));
			}
			dialog.dismiss();
		}
	}

	/**
	 * ROUTECONFIG is the chosen position itself.
	 */
	static class RouteConfigChoiceListener implements DialogInterface.OnClickListener {
		final ActivityRouteNew activity;
		final int checked;

		RouteConfigChoiceListener (ActivityRouteNew activity, int checked) {
			this.activity = activity;
			this.checked = checked;
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
			// Picking the already checked position writes nothing.
			if (which != checked)
				GeocoderClient.writePref(activity, "ROUTECONFIG", new Variant(which));
			dialog.dismiss();
		}
	}

	static class VoiceInstallCancelListener implements DialogInterface.OnCancelListener {
		final ActivityRouteNew activity;

		VoiceInstallCancelListener (ActivityRouteNew activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel (DialogInterface dialog) {
			// Cancelling the voice install prompt still runs init, with voice already turned off.
			activity.startInit();
		}
	}

	/**
	 * The network settings come back as 61448, which goes on with the GPS check.
	 */
	static class NetworkOffPositiveListener implements DialogInterface.OnClickListener {
		final ActivityRouteNew activity;

		NetworkOffPositiveListener (ActivityRouteNew activity) {
			this.activity = activity;
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
			try {
				// With no wireless settings screen, the chain goes straight to the GPS check.
				activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 61448);
			}
			catch (ActivityNotFoundException x) {
				x.printStackTrace();
				activity.checkGps();
			}
		}
	}

	static class NetworkOffNegativeListener implements DialogInterface.OnClickListener {
		final ActivityRouteNew activity;

		NetworkOffNegativeListener (ActivityRouteNew activity) {
			this.activity = activity;
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
			activity.checkGps();
		}
	}

	/**
	 * The location settings come back as 61446, which goes on with the voice data check.
	 */
	static class GpsOffPositiveListener implements DialogInterface.OnClickListener {
		final ActivityRouteNew activity;

		GpsOffPositiveListener (ActivityRouteNew activity) {
			this.activity = activity;
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
			try {
				// With no location settings screen, a toast explains and the chain goes on to the
				// voice check.
				activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 61446);
			}
			catch (ActivityNotFoundException x) {
				x.printStackTrace();
				ApplicationSmartRoute.showToast(activity, R.string.generic_nolocationsettings, Toast.LENGTH_SHORT, Gravity.CENTER);
				activity.checkVoiceData();
			}
		}
	}

	static class GpsOffNegativeListener implements DialogInterface.OnClickListener {
		final ActivityRouteNew activity;

		GpsOffNegativeListener (ActivityRouteNew activity) {
			this.activity = activity;
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
			// Declining to turn on GPS does not stop the startup chain.
			activity.checkVoiceData();
		}
	}

	/**
	 * Bare coordinates offer intentchoices3_s (route, show, add to favorites), a named place
	 * intentchoices2_s (route to the coordinates, search the name); the item count tells them apart.
	 */
	static class CoordinateChoiceListener implements DialogInterface.OnClickListener {
		final ActivityRouteNew activity;
		final double lat;
		final double lon;
		final String label;

		CoordinateChoiceListener (ActivityRouteNew activity, double lat, double lon, String label) {
			this.activity = activity;
			this.lat = lat;
			this.lon = lon;
			this.label = label;
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
			Address2 d = new Address2(lat, lon, label, null);
			// Position 0 routes in both lists. A list of fewer than 3 items is intentchoices2_s,
			// where 1 searches the name; in the three-item list 1 shows the place and 2 opens the
			// favorite editor, answered as 61449.
			if (which == 0)
				activity.addDestination(d);
			else if (((AlertDialog)dialog).getListView().getCount() < 3)
				activity.startSearch(label, null);
			else if (which == 1)
				activity.returnDestination(d, null);
			else
				activity.startActivityForResult(
					new Intent(activity, ActivityFavorite.class)
						.putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", d.address)
						.putExtra("com.albetia.smarttruckroute.extra.DESTLAT", d.latitudeE6)
						.putExtra("com.albetia.smarttruckroute.extra.DESTLON", d.longitudeE6),
					61449
				);
		}
	}

	static class TollRouteConfirmListener implements DialogInterface.OnClickListener {
		final ActivityRouteNew activity;
		final Address2 destination;
		final Variant type;
		final Variant config;

		TollRouteConfirmListener (ActivityRouteNew activity, Address2 destination, Variant type, Variant config) {
			this.activity = activity;
			this.destination = destination;
			this.type = type;
			this.config = config;
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
			// Goes on to the height check with the type and toll setting read when the dialog was
			// built.
			activity.routeWithHeightCheck(destination, type.getInt(), config.getInt());
		}
	}

	/**
	 * No route is made; the screen stays for another choice. Also used on back.
	 */
	static class TollRouteCancelListener implements DialogInterface.OnClickListener {
		TollRouteCancelListener (ActivityRouteNew activity) {
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
		}
	}

	/**
	 * The same no-op as TollRouteCancelListener; on back, "no" leaves the screen open and the
	 * stored route unchanged.
	 */
	static class TollWarningCancelListener extends TollRouteCancelListener {
		TollWarningCancelListener (ActivityRouteNew activity) {
			super(activity);
		}
	}

	static class HeightRouteConfirmListener implements DialogInterface.OnClickListener {
		final ActivityRouteNew activity;
		final Address2 destination;
		final int type;
		final int config;
		final Vehicle opts;

		HeightRouteConfirmListener (ActivityRouteNew activity, Address2 destination, int type, int config, Vehicle opts) {
			this.activity = activity;
			this.destination = destination;
			this.type = type;
			this.config = config;
			this.opts = opts;
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
			// Routes with the vehicle captured when the warning was shown.
			activity.finishWithRoute(destination, type, config, opts);
		}
	}

	/**
	 * Tolls confirmed on back: the height warning of onBackPressed still applies.
	 */
	static class TollWarningPositiveListener implements DialogInterface.OnClickListener {
		final ActivityRouteNew activity;
		final TruckRoute route;
		final Vehicle opts;

		TollWarningPositiveListener (ActivityRouteNew activity, TruckRoute route, Vehicle opts) {
			this.activity = activity;
			this.route = route;
			this.opts = opts;
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
			// Without a height issue, the confirm listener is called directly to save the route
			// and go back at once.
			if (route.type < 7 || !opts.isTooTall())
				new HeightWarningConfirmListener(activity, route).onClick(dialog, which);
			else
				new AlertDialog.Builder(activity)
					.setTitle(R.string.routenew_heightwarning_title)
					.setCancelable(false)
					.setMessage(opts.isMetric ?
						R.string.routenew_heightwarning_metric : R.string.routenew_heightwarning)
					.setPositiveButton(android.R.string.ok,
						new HeightWarningConfirmListener(activity, route))
					.show();
		}
	}

	/**
	 * Saves the rebuilt route and finishes the back navigation.
	 */
	static class HeightWarningConfirmListener implements DialogInterface.OnClickListener {
		final ActivityRouteNew activity;
		final TruckRoute route;

		HeightWarningConfirmListener (ActivityRouteNew activity, TruckRoute route) {
			this.activity = activity;
			this.route = route;
		}

		@Override
		public void onClick (DialogInterface dialog, int which) {
			RouteManager s = RouteManager.getInstance();
			s.setRouteInfo(null);
			s.setRouteInfo(route);
			activity.setResult(RESULT_OK);
			// Finishes back through the superclass, so onBackPressed does not compare the routes
			// again and show the dialogs once more.
			activity.callBackPressedSuper();
		}
	}
}
