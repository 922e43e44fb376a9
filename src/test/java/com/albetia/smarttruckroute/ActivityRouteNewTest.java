/*
 * Drives the launcher through its start-up chain and through each way it gets a destination.
 * start() replays a launch: it accepts About when shown, passes the voice-data check, waits for
 * loadTask to clear, and closes any Alerts screen, keeping the alert texts in alertsShown. Tests
 * then use recents, favorites, search, contacts, speech, geo, maps and navigation links, checking
 * the next started activity and the destination stored in RouteManager. @Before resets the
 * RouteManager and DestinationStore singletons and the store's reference count so each test starts
 * like a new process. Both hooks manage the local server through the app.server property.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.prefs.GeocoderClient;
import app.server.ReplacementServer;
import app.ui.Address2;
import app.ui.AddressSearchFragment;
import app.ui.DestinationStore;
import app.ui.FavoritesFragment;
import app.ui.RecentsFragment;
import app.ui.RouteManager;
import app.ui.Variant;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/** The launcher's jobs, from the launcher as the device starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivitySearchTest.NoResultGeocoder.class)
public class ActivityRouteNewTest {
    /**
     * The prefix of the extra keys the launcher puts on the intents it starts, such as DESTLABEL,
     * DESTLABEL2 and LOCLATLON.
     */
    static final String EXTRA_PREFIX = "com.albetia.smarttruckroute.extra.";
    ReplacementServer server;
    Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new ReplacementServer();
        // Set before any activity is built, so everything the launcher fetches goes to this
        // server.
        System.setProperty("app.server", server.start());
        RouteManager.instance = null;   // a fresh process: no route, no open destinations database
        DestinationStore.instance = null;
        // The count is reset together with the instance, so the first store opened in the test
        // starts from zero.
        DestinationStore.refCount = 0;
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("app.server");
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), ActivityRouteNew.class);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Kept so back() can cycle the same launcher instance from pause to resume.
     */
    ActivityController<ActivityRouteNew> controller;

    /** The launcher started by intent: About accepted, voice data checked, the init task done. */
    ActivityRouteNew start(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(ActivityRouteNew.class, intent).setup();
        final ActivityRouteNew routeNew = controller.get();
        idle();
        // peek leaves the intent in the queue. When it is About it is taken with
        // getNextStartedActivity, and the next intent is then read for the voice-data check.
        Intent next = shadowOf(routeNew).peekNextStartedActivity();   // later starts may show the alerts at once
        if (ActivityAbout.class.getName().equals(shownClass(next))) {
            accept(routeNew, shadowOf(routeNew).getNextStartedActivity());
            next = shadowOf(routeNew).getNextStartedActivity();
        }
        if (next != null && TextToSpeech.Engine.ACTION_CHECK_TTS_DATA.equals(next.getAction())) {
            // CHECK_VOICE_DATA_PASS reports voice data as installed, so the launcher goes on to
            // its init task.
            shadowOf(routeNew).receiveResult(next, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        }
        // The launcher sets loadTask back to null when the init task ends, and waitFor polls until
        // then.
        waitFor(new Callable<Boolean>() { public Boolean call() { return routeNew.loadTask == null; } });
        // Each call overwrites alertsShown, so a test that starts the launcher several times
        // checks each start on its own.
        alertsShown = closeAlerts(routeNew);
        return routeNew;
    }

    /** The texts of the Alerts screen the last start showed. */
    List<String> alertsShown;

    /** The Alerts screen the init task opened, if any: each alert read and closed, its result back to the launcher. */
    static List<String> closeAlerts(ActivityRouteNew routeNew) {
        // Returns an empty list when the next started activity is not the Alerts screen. Otherwise
        // it takes that intent, builds the screen from it, and presses Close until the screen
        // finishes, reading each alert's text before its click. It then returns the screen's
        // result to the launcher.
        List<String> shown = new ArrayList<String>();
        Intent started = shadowOf(routeNew).peekNextStartedActivity();
        if (!ActivityAlerts.class.getName().equals(shownClass(started)))
            return shown;
        shadowOf(routeNew).getNextStartedActivity();
        ActivityAlerts alerts = Robolectric.buildActivity(ActivityAlerts.class, started).setup().get();
        while (!alerts.isFinishing()) {
            shown.add(((TextView) alerts.findViewById(R.id.AlertsText)).getText().toString());
            alerts.findViewById(R.id.AlertsClose).performClick();
        }
        shadowOf(routeNew).receiveResult(started, shadowOf(alerts).getResultCode(), shadowOf(alerts).getResultIntent());
        return shown;
    }

    /** The About screen the launcher started: Accept, and its result back to the launcher. */
    static void accept(ActivityRouteNew routeNew, Intent about) {
        // Pressing Accept sets About's result, and handing that result to the launcher lets its
        // start chain go on.
        ActivityAbout screen = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
        screen.findViewById(R.id.AboutAccept).performClick();
        shadowOf(routeNew).receiveResult(about, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // The polling lives in ActivitySearchTest; this method only forwards to it.
        ActivitySearchTest.waitFor(done);
    }

    static <T extends Fragment> T page(ActivityRouteNew routeNew, Class<T> type) {
        // Returns the first attached fragment of the given type, and fails the test with an
        // AssertionError when the launcher shows none.
        for (Fragment f : routeNew.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type + " not shown");
    }

    static String shownClass(Intent started) {
        // Returns null when nothing was started or when the intent is implicit, such as the
        // voice-data check, so callers can compare with a class name without a null check.
        return started == null || started.getComponent() == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void firstStartShowsAboutAndAcceptLeadsToThreeTabs() throws Exception {
        // Built directly instead of through start(), so each step of the first launch can be
        // checked in order.
        final ActivityRouteNew routeNew = Robolectric.buildActivity(ActivityRouteNew.class, launcher()).setup().get();
        Intent about = shadowOf(routeNew).getNextStartedActivity();
        assertEquals(ActivityAbout.class.getName(), shownClass(about));
        accept(routeNew, about);

        // network and GPS are on, so the voice data check comes next; then the init task
        Intent tts = shadowOf(routeNew).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, tts.getAction());
        shadowOf(routeNew).receiveResult(tts, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        assertNotNull(routeNew.loadTask);
        // The init task shows a progress dialog while it runs, right after the voice-data result.
        assertTrue(routeNew.loadTask.progressDialog.isShowing());
        waitFor(new Callable<Boolean>() { public Boolean call() { return routeNew.loadTask == null; } });
        closeAlerts(routeNew);

        assertFalse(routeNew.isFinishing());
        TabHost tabs = (TabHost) routeNew.findViewById(R.id.DestTabHost);
        int[] titles = { R.string.routenew_closures, R.string.routenew_recent, R.string.routenew_favorites };
        // Tab tags are "1" to "3". The tab_title of each indicator reads closures, recent and
        // favorites, in that order.
        for (int i = 0; i < 3; i++)
            assertEquals(app.getString(titles[i]), ((TextView) shadowOf(shadowOf(tabs).getSpecByTag("" + (i + 1)))
                    .getIndicatorAsView().findViewById(R.id.tab_title)).getText().toString());
        // The pager opens on page 1, the recents, out of three pages.
        assertEquals(1, routeNew.destPager.getCurrentItem());
        assertEquals(3, routeNew.destPager.getAdapter().getCount());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());   // the first help tip
    }

    @Test
    public void backOnAboutClosesTheApp() {
        ActivityRouteNew routeNew = Robolectric.buildActivity(ActivityRouteNew.class, launcher()).setup().get();
        Intent about = shadowOf(routeNew).getNextStartedActivity();
        ActivityAbout screen = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
        screen.findViewById(R.id.AboutBack).performClick();
        shadowOf(routeNew).receiveResult(about, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The About screen's Back result makes the launcher finish.
        assertTrue(routeNew.isFinishing());
    }

    @Test
    public void oldRecentIsMovedAndTapRoutesToIt() throws Exception {
        // a recent kept in preferences by an earlier version
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("RECENTLABEL1", "Joliet, IL")
                .putLong("RECENTLAT1", 41524844L).putLong("RECENTLON1", -88078727L).commit();
        // start() moves the old entry: the recents page fills from the store and the old key is
        // gone from the preferences.
        final ActivityRouteNew routeNew = start(launcher());
        final RecentsFragment recents = page(routeNew, RecentsFragment.class);
        waitFor(new Callable<Boolean>() { public Boolean call() { return recents.recentsAdapter.getCount() == 1; } });
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("RECENTLABEL1"));

        ((ListView) recents.getView().findViewById(R.id.Recents)).performItemClick(null, 0, 0);
        // Tapping a recent sets the route destination in RouteManager, starts the map screen and
        // finishes the launcher. The E6 values pass through unchanged.
        assertTrue(routeNew.isFinishing());
        assertEquals(ActivityRouteViewProSupport.class.getName(), shownClass(shadowOf(routeNew).getNextStartedActivity()));
        Address2 dest = RouteManager.getInstance().routeInfo.destination;
        assertEquals("Joliet, IL", dest.address);
        assertEquals(41524844L, dest.latitudeE6);
        assertEquals(-88078727L, dest.longitudeE6);
    }

    static void longPress(ListView list, int position) {
        // Calls the list's long-click listener directly with a null view and id 0, which opens the
        // item's menu dialog for that position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
    }

    /** The launcher comes back to the front after a screen it started closed. */
    void back() {
        // Runs the launcher through the lifecycle that returning from another screen causes, then
        // idles so the work it posted on resume is done.
        controller.pause().stop().restart().start().resume();
        idle();
    }

    @Test
    public void favoriteAddedEditedWithTheMapPickerFilteredAndDeleted() throws Exception {
        // A recent is stored before the launcher starts, so the recents page shows one row.
        DestinationStore store = new DestinationStore(app);
        store.addRecent(null, "Joliet, IL", 41524844L, -88078727L);
        store.close();
        final ActivityRouteNew routeNew = start(launcher());
        final RecentsFragment recents = page(routeNew, RecentsFragment.class);
        waitFor(new Callable<Boolean>() { public Boolean call() { return recents.recentsAdapter.getCount() == 1; } });

        // add: the recent's long-press menu, "Add to favorites"
        longPress((ListView) recents.getView().findViewById(R.id.Recents), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent add = shadowOf(routeNew).getNextStartedActivity();
        ActivityFavorite favorite = Robolectric.buildActivity(ActivityFavorite.class, add).setup().get();
        favorite.findViewById(R.id.FavoriteSave).performClick();   // no label: not saved
        assertFalse(favorite.isFinishing());
        ((EditText) favorite.findViewById(R.id.FavoriteLabel)).setText("Station");
        favorite.findViewById(R.id.FavoriteSave).performClick();
        assertTrue(favorite.isFinishing());
        // The form's result reaches the launcher before back(), and the launcher then shows the
        // Favorites page.
        shadowOf(routeNew).receiveResult(add, shadowOf(favorite).getResultCode(), shadowOf(favorite).getResultIntent());
        back();
        assertEquals(2, routeNew.destPager.getCurrentItem());   // the Favorites page shows the new one
        final FavoritesFragment favorites = page(routeNew, FavoritesFragment.class);
        waitFor(new Callable<Boolean>() { public Boolean call() { return favorites.adapter.getCount() == 1; } });
        ListView list = (ListView) favorites.getView().findViewById(R.id.Favorites);

        // edit: long-press "Edit", a new label and a point picked on the map
        longPress(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent edit = shadowOf(routeNew).getNextStartedActivity();
        // The edit form opens filled in from the stored favorite, as the label check shows.
        favorite = Robolectric.buildActivity(ActivityFavorite.class, edit).setup().get();
        assertEquals("Station", ((EditText) favorite.findViewById(R.id.FavoriteLabel)).getText().toString());
        favorite.findViewById(R.id.FavoriteSelectButton).performClick();
        Intent pick = shadowOf(favorite).getNextStartedActivity();
        ActivitySelectFavorite picker = Robolectric.buildActivity(ActivitySelectFavorite.class, pick).setup().get();
        picker.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(41.53, -88.08), 15f, 0, 0)));   // the user pans the map
        picker.findViewById(R.id.SelectFavoriteOk).performClick();
        // The picker's result brings back the map centre, 41.53, as the favorite's new position.
        shadowOf(favorite).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        ((EditText) favorite.findViewById(R.id.FavoriteLabel)).setText("Amtrak");
        favorite.findViewById(R.id.FavoriteSave).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // save changes?
        idle();
        assertTrue(favorite.isFinishing());
        back();
        Cursor row = favorites.adapter.getCursor();
        assertTrue(row.moveToFirst());
        assertEquals("Amtrak", row.getString(1));
        // The 41.53 picked on the map is stored as 41530000 in E6.
        assertEquals(41530000L, row.getLong(3));

        // filter
        EditText filter = (EditText) favorites.getView().findViewById(R.id.FavoritesFilter);
        // The filter applies as it is typed: "zz" matches nothing, and the lower-case "amt"
        // matches "Amtrak".
        filter.setText("zz");
        assertEquals(0, favorites.adapter.getCount());
        filter.setText("amt");
        assertEquals(1, favorites.adapter.getCount());

        // delete
        longPress(list, 0);
        // Item 3 of the favorite's menu asks for confirmation, and the positive button confirms
        // the delete. idle() then runs the refresh before the count.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, favorites.adapter.getCount());
    }

    @Test
    public void searchResultBecomesTheRouteTarget() throws Exception {
        ActivityRouteNew routeNew = start(launcher());
        routeNew.findViewById(R.id.DestSearch).performClick();
        Intent started = shadowOf(routeNew).getNextStartedActivity();
        final ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, started).setup().get();
        final AddressSearchFragment address = ActivitySearchTest.page(search, AddressSearchFragment.class);
        ((EditText) search.findViewById(R.id.AddressEntry)).setText("Joliet");
        // Typing in the address field starts a search whose results arrive later, so the test
        // polls the adapter.
        waitFor(new Callable<Boolean>() { public Boolean call() { return address.resultsAdapter.getCount() > 0; } });
        ((ListView) search.findViewById(R.id.AddressResults)).performItemClick(null, 0, 0);
        // Tapping a result finishes the search with a result. Handed to the launcher, that result
        // sets the destination and starts the map screen.
        waitFor(new Callable<Boolean>() { public Boolean call() { return search.isFinishing(); } });
        shadowOf(routeNew).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        assertEquals(ActivityRouteViewProSupport.class.getName(), shownClass(shadowOf(routeNew).getNextStartedActivity()));
        Address2 dest = RouteManager.getInstance().routeInfo.destination;
        // The destination address joins the result's two lines with a newline; the latitude is
        // kept in E6.
        assertEquals("50 E Jefferson St\nJoliet, IL", dest.address);
        assertEquals(41524844L, dest.latitudeE6);
    }

    @Test
    public void pickedContactGoesToTheSearch() throws Exception {
        Robolectric.setupContentProvider(ActivityContactsTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        // The contacts provider from ActivityContactsTest supplies the rows, and the granted
        // permission lets the contact screen read them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // the device has a contacts app that picks postal addresses
        ResolveInfo contactsApp = new ResolveInfo();
        contactsApp.activityInfo = new ActivityInfo();
        contactsApp.activityInfo.packageName = "com.android.contacts";
        contactsApp.activityInfo.name = "Picker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/postal-address_v2"), contactsApp);
        ActivityRouteNew routeNew = start(launcher());

        routeNew.findViewById(R.id.DestContacts).performClick();
        Intent started = shadowOf(routeNew).getNextStartedActivity();
        ActivityContacts contacts = Robolectric.buildActivity(ActivityContacts.class, started).setup().get();
        ActivityContactsTest.names(contacts, 3);
        ((ListView) contacts.findViewById(R.id.Contacts)).performItemClick(null, 1, 0);
        shadowOf(routeNew).receiveResult(started, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

        // The picked contact is not routed at once: the launcher starts the search with the postal
        // address as DESTLABEL and the contact's name as DESTLABEL2.
        Intent search = shadowOf(routeNew).getNextStartedActivity();
        assertEquals(ActivitySearch.class.getName(), shownClass(search));
        assertEquals("50 E Jefferson St\nJoliet, IL 60432", search.getStringExtra(EXTRA_PREFIX + "DESTLABEL"));
        assertEquals("John Doe", search.getStringExtra(EXTRA_PREFIX + "DESTLABEL2"));
    }

    @Test
    public void routeTypeChosenIsSaved() throws Exception {
        ActivityRouteNew routeNew = start(launcher());
        Button type = (Button) routeNew.findViewById(R.id.RouteType);
        // "Truck (fastest)" is the text before any choice. Item 1 of the type dialog is saved
        // under ROUTETYPE with the value 8 and shown as "Truck (shortest)".
        assertEquals("Truck (fastest)", type.getText().toString());
        type.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Variant saved = new Variant();
        assertTrue(GeocoderClient.readPref(app, "ROUTETYPE", saved));
        assertEquals(8, saved.getInt());
        assertEquals("Truck (shortest)", type.getText().toString());
    }

    @Test
    public void geoLinkOffersTheCoordinatesAndRoutesThere() throws Exception {
        // A geo URI with coordinates in q gives a choice dialog of three items. Item 0 routes to
        // the point, with 41.524844 stored as 41524844 in E6.
        ActivityRouteNew routeNew = start(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=41.524844,-88.078727(Station)"))
                .setClass(app, ActivityRouteNew.class));
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, choices.getListView().getCount());
        shadowOf(choices).clickOnItem(0);
        assertEquals(ActivityRouteViewProSupport.class.getName(), shownClass(shadowOf(routeNew).getNextStartedActivity()));
        Address2 dest = RouteManager.getInstance().routeInfo.destination;
        assertEquals(41524844L, dest.latitudeE6);
        assertEquals(-88078727L, dest.longitudeE6);
    }

    @Test
    public void serverAlertsShownUntilClosedAndAgainAfterResetTips() throws Exception {
        // Expected in the order the server serves them, and compared as a whole with what each
        // start showed.
        List<String> all = Arrays.asList("I-80 EB at Joliet: the Des Plaines River bridge is down to one lane until June.",
                "Winter storm warning for northern Illinois and Indiana tonight.\r\nChains may be required on I-80.",
                "Weigh station data for Indiana was updated.",
                "A new version is available with faster rerouting.\r\nOpen the store to update.");   // stubs/data/alerts.txt
        ActivityRouteNew routeNew = start(launcher());
        assertEquals(all, alertsShown);
        assertFalse(routeNew.isFinishing());
        start(launcher());   // the closed alert and update are not shown again
        // subList(1, 3) holds the second and third alerts; the first and the fourth are not shown
        // again.
        assertEquals(all.subList(1, 3), alertsShown);

        // Reset tips in Settings makes every alert show again on the next start.
        Robolectric.buildActivity(ActivitySettings.class).setup().get().findViewById(R.id.ResetTips).performClick();
        start(launcher());
        assertEquals(all, alertsShown);

        // With the server stopped the init task gets no alerts, so no Alerts screen opens and the
        // list is empty.
        server.stop();
        start(launcher());
        assertTrue(alertsShown.isEmpty());
    }

    @Test
    public void recentDeletedThenAllCleared() throws Exception {
        DestinationStore store = new DestinationStore(app);
        store.addRecent(null, "Joliet, IL", 41524844L, -88078727L);
        store.addRecent(null, "Gary, IN", 41602000L, -87337000L);
        store.close();
        ActivityRouteNew routeNew = start(launcher());
        final RecentsFragment recents = page(routeNew, RecentsFragment.class);
        waitFor(new Callable<Boolean>() { public Boolean call() { return recents.recentsAdapter.getCount() == 2; } });
        ListView list = (ListView) recents.getView().findViewById(R.id.Recents);

        // Each menu action asks for confirmation; the positive button confirms it, and idle() runs
        // the refresh before the count. Deleting one of the two recents leaves one.
        longPress(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);   // Delete
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, recents.recentsAdapter.getCount());

        longPress(list, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);   // Delete all
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // "Delete all" removes the remaining recent, leaving the list empty.
        assertEquals(0, recents.recentsAdapter.getCount());
    }

    @Test
    public void searchResultShownOnTheMap() throws Exception {
        ActivityRouteNew routeNew = start(launcher());
        routeNew.findViewById(R.id.DestSearch).performClick();
        Intent started = shadowOf(routeNew).getNextStartedActivity();
        final ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, started).setup().get();
        final AddressSearchFragment address = ActivitySearchTest.page(search, AddressSearchFragment.class);
        ((EditText) search.findViewById(R.id.AddressEntry)).setText("Gary");
        waitFor(new Callable<Boolean>() { public Boolean call() { return address.resultsAdapter.getCount() > 0; } });
        // Choosing "Show on map" finishes the search. The launcher then starts the map screen with
        // LOCLATLON set to the result's point and leaves RouteManager's route unset.
        longPress((ListView) search.findViewById(R.id.AddressResults), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Show on map
        assertTrue(search.isFinishing());
        shadowOf(routeNew).receiveResult(started, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());

        Intent map = shadowOf(routeNew).getNextStartedActivity();
        assertEquals(ActivityRouteViewProSupport.class.getName(), shownClass(map));
        double[] at = map.getDoubleArrayExtra(EXTRA_PREFIX + "LOCLATLON");
        assertEquals(41.616263, at[0], 1e-6);
        assertEquals(-87.412813, at[1], 1e-6);
        assertNull(RouteManager.getInstance().routeInfo);   // shown, not routed
    }

    @Test
    public void spokenDestinationGoesToTheSearch() throws Exception {
        // the device has a speech recognizer
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.android.speech";
        recognizer.serviceInfo.name = "Recognizer";
        // The service is registered for RecognitionService.SERVICE_INTERFACE, so the launcher's
        // speech button finds a recognizer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
        ActivityRouteNew routeNew = start(launcher());

        routeNew.findViewById(R.id.DestSpeak).performClick();
        Intent speak = shadowOf(routeNew).getNextStartedActivity();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speak.getAction());
        ArrayList<String> heard = new ArrayList<String>();
        heard.add("joliet illinois");
        heard.add("juliet illinois");
        // Two hypotheses come back, and only the first, "joliet illinois", becomes the search
        // text.
        shadowOf(routeNew).receiveResult(speak, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));

        Intent search = shadowOf(routeNew).getNextStartedActivity();
        assertEquals(ActivitySearch.class.getName(), shownClass(search));
        assertEquals("joliet illinois", search.getStringExtra(EXTRA_PREFIX + "DESTLABEL"));
    }

    @Test
    public void tollSettingSavedAndConfirmedBeforeRouting() throws Exception {
        DestinationStore store = new DestinationStore(app);
        store.addRecent(null, "Joliet, IL", 41524844L, -88078727L);
        store.close();
        ActivityRouteNew routeNew = start(launcher());
        routeNew.findViewById(R.id.RouteConfig).performClick();
        // Item 1 of the route-configuration dialog is saved under ROUTECONFIG as 1. The route
        // built later carries the same value in its config.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Variant saved = new Variant();
        assertTrue(GeocoderClient.readPref(app, "ROUTECONFIG", saved));
        assertEquals(1, saved.getInt());

        final RecentsFragment recents = page(routeNew, RecentsFragment.class);
        waitFor(new Callable<Boolean>() { public Boolean call() { return recents.recentsAdapter.getCount() == 1; } });
        ((ListView) recents.getView().findViewById(R.id.Recents)).performItemClick(null, 0, 0);
        assertFalse(routeNew.isFinishing());   // the toll warning asks first
        // Confirming the toll warning starts the map screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(ActivityRouteViewProSupport.class.getName(), shownClass(shadowOf(routeNew).getNextStartedActivity()));
        assertEquals(1, RouteManager.getInstance().routeInfo.config);
    }

    @Test
    public void vehicleSettingsFromTheMenu() throws Exception {
        ActivityRouteNew routeNew = start(launcher());
        // The key-up of the menu key opens the launcher's menu dialog, where item 2 starts the
        // vehicle settings.
        routeNew.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);   // Vehicle
        Intent started = shadowOf(routeNew).getNextStartedActivity();
        assertEquals(ActivityVehicleSettings.class.getName(), shownClass(started));
        ActivityVehicleSettings vehicle = Robolectric.buildActivity(ActivityVehicleSettings.class, started).setup().get();
        // Leaving the vehicle settings with back hands its result to the launcher, and the
        // launcher stays open.
        vehicle.onBackPressed();
        shadowOf(routeNew).receiveResult(started, shadowOf(vehicle).getResultCode(), shadowOf(vehicle).getResultIntent());
        assertFalse(routeNew.isFinishing());
    }

    @Test
    public void mapsLinkWithAnAddressOpensTheSearch() throws Exception {
        ActivityRouteNew routeNew = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://maps.google.com/maps?daddr=50+E+Jefferson+St,+Joliet,+IL")).setClass(app, ActivityRouteNew.class));
        Intent search = shadowOf(routeNew).getNextStartedActivity();
        assertEquals(ActivitySearch.class.getName(), shownClass(search));
        // The daddr value is decoded: plus signs become spaces, and the address goes to the search
        // instead of being routed.
        assertEquals("50 E Jefferson St, Joliet, IL", search.getStringExtra(EXTRA_PREFIX + "DESTLABEL"));
    }

    @Test
    public void navigationLinkWithCoordinatesRoutesAtOnce() throws Exception {
        ActivityRouteNew routeNew = start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:q=41.616263,-87.412813")).setClass(app, ActivityRouteNew.class));
        // A navigation URI with coordinates skips the search. The destination is set at once, and
        // its address text is the coordinates as written in the link.
        assertEquals(ActivityRouteViewProSupport.class.getName(), shownClass(shadowOf(routeNew).getNextStartedActivity()));
        Address2 dest = RouteManager.getInstance().routeInfo.destination;
        assertEquals(41616263L, dest.latitudeE6);
        assertEquals("41.616263,-87.412813", dest.address);
    }

    @Test
    public void networkOffAsksThenGoesOnWithTheChecks() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the launcher shows the network-off message after About is
        // accepted.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityRouteNew routeNew = Robolectric.buildActivity(ActivityRouteNew.class, launcher()).setup().get();
        accept(routeNew, shadowOf(routeNew).getNextStartedActivity());

        AlertDialog networkOff = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.generic_networkoff), shadowOf(networkOff).getMessage().toString());
        networkOff.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // open the network settings
        idle();
        Intent settings = shadowOf(routeNew).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
        // Returning from network settings with RESULT_CANCELED does not stop the start chain.
        shadowOf(routeNew).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // GPS is on: the voice data check is next
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(routeNew).getNextStartedActivity().getAction());
    }
}
