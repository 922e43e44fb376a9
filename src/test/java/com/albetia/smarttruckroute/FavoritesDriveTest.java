/*
 * Runs the Favorites page's cloud sync end to end against a ReplacementServer: backup, delete with
 * and without uploading, restore, disconnect, reconnect after the file is trashed, sync switched
 * on from Settings, and an edit uploaded by the sync service. Each test begins with two favorites
 * in the DestinationStore, a device account and AsyncTasks run inline; start() brings the launcher
 * past its first screens. Dialogs are driven through the newest AlertDialog, so each helper acts
 * on whatever dialog the previous step opened. The favorites file is read from the drive folder in
 * the app's files directory.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TabHost;

import app.prefs.GeocoderClient;
import app.server.ReplacementServer;
import app.ui.DestinationStore;
import app.ui.FavoritesFragment;
import app.ui.RouteManager;
import app.ui.Variant;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Favorites in the cloud: the Favorites page's sync button, the settings switch
 * and the edit upload, on the local Drive replacement, the sign-in stand-in and a device account.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesDriveTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ReplacementServer server;
    /**
     * Kept so a test can pause, stop, restart and resume the launcher around the settings screen.
     */
    private ActivityController<ActivityRouteNew> controller;

    @Before
    public void deviceWithAccount() throws Exception {
        server = new ReplacementServer();
        System.setProperty("app.server", server.start());
        RouteManager.instance = null;   // a fresh process
        // refCount goes to 0 together with the instance, so nothing from an earlier test in this
        // JVM carries over into the store opened below.
        DestinationStore.instance = null;
        DestinationStore.refCount = 0;
        // AsyncTasks run inline on the calling thread, so work started by a click finishes within
        // that click or the following idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A com.google account on the device for the sign-in to use.
        shadowOf(AccountManager.get(app)).addAccount(new Account("driver@example.com", "com.google"));
        DestinationStore store = new DestinationStore(app);
        // The last argument (3, or null for the second favorite) comes back after a restore in
        // column 5: the id of drawable poi_0000_0003 for the first, null for the second.
        store.addFavorite("Home yard", "100 Main St, Chicago", 41878113L, -87629799L, 3);
        store.addFavorite("Truck stop", "I-80 exit 5", 41500000L, -88000000L, null);
        store.close();
    }

    @After
    public void stopServer() {
        // Drive sync is a stored setting, so it is switched off for later tests.
        ApplicationSmartRoute.setGoogleDrive(false);
        server.stop();
        System.clearProperty("app.server");
    }

    @Test
    public void backupClearRestoreAndDisconnect() throws Exception {
        ActivityRouteNew routeNew = start();
        FavoritesFragment favorites = favoritesPage(routeNew);
        assertEquals(2, favorites.adapter.getCount());

        // not connected: the button connects, the app finds or makes its file, then shows the menu
        favorites.syncButton.performClick();
        // The connect runs through the looper; afterwards the drive setting is on and the drive
        // menu is the newest dialog.
        idle();
        assertTrue(ApplicationSmartRoute.isGoogleDrive());
        driveMenu(0);   // back up, after the confirmation
        yes(ShadowAlertDialog.getLatestAlertDialog());
        // Both the success toast and the label as a JSON field in the file show that the backup
        // happened.
        assertEquals(app.getString(R.string.favorite_backup_success), ShadowToast.getTextOfLatestToast());
        assertTrue(driveFile().contains("\"label\":\"Home yard\""));

        // delete all, and no upload of that
        longPress(favorites, 0, 4);
        // Confirms menu item 4, delete all; the sync prompt that follows is cancelled, so the
        // drive still holds both favorites for the restore below.
        yes(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.favorite_syncchanges), shadowOf(prompt).getTitle().toString());
        prompt.cancel();
        assertEquals(0, favorites.adapter.getCount());

        favorites.syncButton.performClick();
        driveMenu(1);   // restore
        idle();
        // The restore brings back both entries the cancelled prompt left on the drive.
        assertEquals(2, favorites.adapter.getCount());
        // Column 1 is the label and column 5 the icon, in the order the favorites were added.
        Cursor row = favorites.adapter.getCursor();
        row.moveToFirst();
        assertEquals("Home yard", row.getString(1));
        assertEquals(Integer.toString(R.drawable.poi_0000_0003), row.getString(5));
        row.moveToNext();
        assertEquals("Truck stop", row.getString(1));
        assertNull(row.getString(5));

        favorites.syncButton.performClick();
        driveMenu(2);   // turn sync off: the sign-in token is revoked
        idle();
        assertFalse(ApplicationSmartRoute.isGoogleDrive());
        // Disconnecting drops the page's client and sends a revoke request, which the server
        // logged.
        assertNull(favorites.driveClient);
        assertTrue(server.requests.contains("/o/oauth2/revoke"));

        // the file put in Drive's trash: sync turned on again backs up to a new file
        Variant trashedId = new Variant();
        // The pref holds "DriveId:" followed by the file's name in the drive folder; the file's
        // metadata sits beside it in a .properties file whose trashed flag is flipped here by text
        // replacement.
        GeocoderClient.readPref(app, "DRIVEFAVORITES", trashedId);
        Path trashed = new File(new File(app.getFilesDir(), "drive"), trashedId.getString().substring("DriveId:".length()) + ".properties").toPath();
        Files.write(trashed, new String(Files.readAllBytes(trashed), StandardCharsets.UTF_8).replace("trashed=false", "trashed=true").getBytes(StandardCharsets.UTF_8));
        favorites.syncButton.performClick();
        idle();
        driveMenu(0);
        yes(ShadowAlertDialog.getLatestAlertDialog());
        Variant id = new Variant();
        GeocoderClient.readPref(app, "DRIVEFAVORITES", id);
        // A different id shows that a new file was made instead of the trashed one being reused.
        assertFalse(trashedId.getString().equals(id.getString()));
        assertTrue(driveFile().contains("\"label\":\"Truck stop\""));
    }

    @Test
    public void localDeleteUploadsWhenTheSyncPromptIsAccepted() throws Exception {
        FavoritesFragment favorites = favoritesPage(start());
        favorites.syncButton.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();   // the Drive menu

        longPress(favorites, 1, 3);   // delete "Truck stop"
        yes(ShadowAlertDialog.getLatestAlertDialog());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.favorite_syncchanges), shadowOf(prompt).getTitle().toString());
        // Accepting the prompt uploads at once: the file keeps Home yard and no longer holds Truck
        // stop.
        yes(prompt);
        assertTrue(driveFile().contains("Home yard"));
        assertFalse(driveFile().contains("Truck stop"));
    }

    @Test
    public void syncTurnedOnInSettingsConnectsOnTheFavoritesPage() throws Exception {
        ActivityRouteNew routeNew = start();
        // A menu-key release opens the launcher's menu as a list dialog.
        routeNew.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);   // Settings
        Intent settingsIntent = shadowOf(routeNew).getNextStartedActivity();
        controller.pause().stop();   // covered by the settings screen
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, settingsIntent).setup().get();
        settings.findViewById(R.id.SyncFavorites).performClick();
        // The sync row finishes Settings itself, so no Back press is needed.
        assertTrue(settings.isFinishing());
        controller.restart();
        // The result arrives between restart and resume, with no data intent.
        shadowOf(routeNew).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), null);
        controller.resume();
        idle();

        // On resume the launcher moves its pager to page 2, connects, writes the file (it already
        // holds Truck stop) and shows the drive menu.
        assertEquals(2, routeNew.destPager.getCurrentItem());
        assertTrue(ApplicationSmartRoute.isGoogleDrive());
        assertTrue(driveFile().contains("Truck stop"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.favorite_menu_gdrive_title), shadowOf(menu).getTitle().toString());
    }

    @Test
    public void editedFavoriteIsUploadedByTheService() throws Exception {
        ActivityRouteNew routeNew = start();
        FavoritesFragment favorites = favoritesPage(routeNew);
        favorites.syncButton.performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();   // the Drive menu

        longPress(favorites, 0, 2);   // edit "Home yard"
        Intent edit = shadowOf(routeNew).getNextStartedActivity();
        // The edit screen is built from the intent the long press started.
        ActivityFavorite favorite = Robolectric.buildActivity(ActivityFavorite.class, edit).setup().get();
        favorite.labelInput.setText("Home yard north");
        favorite.findViewById(R.id.FavoriteSave).performClick();
        yes(ShadowAlertDialog.getLatestAlertDialog());   // save changes
        yes(ShadowAlertDialog.getLatestAlertDialog());   // sync changes
        assertTrue(favorite.isFinishing());

        // Saving leaves a service start queued; the test builds SyncFavoritesIntentService from
        // that intent and runs onHandleIntent on the test thread.
        Intent sync = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(SyncFavoritesIntentService.class, sync).create().get().onHandleIntent(sync);
        assertTrue(driveFile().contains("\"label\":\"Home yard north\""));
    }

    /** The launcher as the device starts it; About accepted; the voice-data check left open. */
    private ActivityRouteNew start() {
        controller = Robolectric.buildActivity(ActivityRouteNew.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityRouteNew.class)).setup();
        ActivityRouteNew routeNew = controller.get();
        idle();
        // The first started activity is the About screen; accepting it and handing its result back
        // lets the launcher go on, and the loop below drains whatever else it started.
        Intent about = shadowOf(routeNew).getNextStartedActivity();
        ActivityAbout screen = Robolectric.buildActivity(ActivityAbout.class, about).setup().get();
        screen.findViewById(R.id.AboutAccept).performClick();
        shadowOf(routeNew).receiveResult(about, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        while (shadowOf(routeNew).getNextStartedActivity() != null) {
        }
        return routeNew;
    }

    private static FavoritesFragment favoritesPage(ActivityRouteNew routeNew) {
        ((TabHost) routeNew.findViewById(R.id.DestTabHost)).setCurrentTabByTag("3");
        idle();
        for (Fragment f : routeNew.getSupportFragmentManager().getFragments())
            if (f instanceof FavoritesFragment) return (FavoritesFragment) f;
        throw new AssertionError("no Favorites page");
    }

    private static void longPress(FavoritesFragment favorites, int position, int menuItem) {
        ListView list = (ListView) favorites.getView().findViewById(R.id.Favorites);
        // Calls the long-click listener directly with a null view and id 0, then picks entry
        // menuItem of the dialog it opened.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
    }

    private static void driveMenu(int item) {
        // Picks an item of the newest dialog; no idle follows, so callers idle themselves where
        // the choice starts queued work.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
    }

    /** The favorites file the app keeps on the Drive replacement, by the id it stored. */
    private String driveFile() throws Exception {
        Variant id = new Variant();
        // Fails the test if no drive id was stored; the file name is the id without its "DriveId:"
        // prefix.
        assertTrue(GeocoderClient.readPref(app, "DRIVEFAVORITES", id));
        File file = new File(new File(app.getFilesDir(), "drive"), id.getString().substring("DriveId:".length()));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The dialog's positive button; its listener runs from the main looper. */
    private static void yes(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
