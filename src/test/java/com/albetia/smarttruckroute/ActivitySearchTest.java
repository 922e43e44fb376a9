/*
 * Drives the search screen under Robolectric through both of its pages: on the address page typed
 * text is geocoded and a tapped result is returned to the caller, and on the POI page a category
 * pick and a filter narrow the list before a tap returns the chosen place. The nested shadow
 * answers both listener-based Geocoder calls with an empty list at once. waitFor spins the main
 * looper until a condition holds, and page finds a page's fragment. Both tests use these two
 * helpers to reach asynchronous results and the fragments' fields.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui.AddressSearchFragment;
import app.ui.PoiSearchFragment;
import app.ui.SearchTask;

/** The search screen, started as the New Route screen (address page) and the map (POI page) start it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivitySearchTest.NoResultGeocoder.class)
public class ActivitySearchTest {

    /** The device's geocoder finds nothing (Robolectric's waits 15 s on a name), so SearchTask asks app.geo.GeocoderClient. */
    @Implements(Geocoder.class)
    public static class NoResultGeocoder {
        /**
         * Replaces the listener-based name lookup; the empty list reaches the listener
         * synchronously, before this method returns, so no lookup waits on the platform.
         */
        @Implementation
        protected void getFromLocationName(String name, int max, double lowerLeftLat, double lowerLeftLon,
                double upperRightLat, double upperRightLon, Geocoder.GeocodeListener listener) {
            listener.onGeocode(new ArrayList<Address>());
        }

        /**
         * Reverse lookup by coordinates gets the same empty answer, so a place name for a
         * position, like the POI page's location label, cannot come from the platform geocoder.
         */
        @Implementation
        protected void getFromLocation(double lat, double lon, int max, Geocoder.GeocodeListener listener) {
            listener.onGeocode(new ArrayList<Address>());
        }
    }

    /**
     * Polls the condition, and between polls runs the tasks queued on the main looper and sleeps
     * 20 ms. Fails with "timed out" once more than 15000 ms have passed since the call. The
     * condition is checked before the deadline, so one that already holds returns at once, without
     * idling.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Results posted back to the main thread from other threads are only delivered here;
            // without this idle they would stay queued and the condition would never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Returns the first fragment of the given class that the activity's support fragment manager
     * holds. If there is none it throws an AssertionError naming the class, so a missing page
     * fails the test instead of yielding null.
     */
    static <T extends Fragment> T page(ActivitySearch search, Class<T> type) {
        for (Fragment f : search.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type + " not shown");
    }

    @Test
    public void typedAddressIsGeocodedAndTapReturnsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ActivityRouteNew.startSearch(null, null)
        final ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, new Intent(app, ActivitySearch.class)).setup().get();
        // With no start page extra the pager opens on page 0, the address page.
        assertEquals(0, search.pager.getCurrentItem());
        final AddressSearchFragment page = page(search, AddressSearchFragment.class);
        EditText entry = (EditText) search.findViewById(R.id.AddressEntry);

        entry.setText("Jo"); // too short: no lookup
        assertNull(page.searchTask);

        entry.setText("Joliet"); // platform geocoder finds nothing, the geocoder client finds the station
        // The lookup completes asynchronously, so the test waits for the adapter to fill instead
        // of asserting right after setText.
        waitFor(new Callable<Boolean>() { public Boolean call() { return page.resultsAdapter.getCount() > 0; } });
        assertEquals(1, page.resultsAdapter.getCount());
        // formatAddress renders the Address as two lines, street then city and state, joined by a
        // newline.
        assertEquals("50 E Jefferson St\nJoliet, IL", SearchTask.formatAddress(page.resultsAdapter.getItem(0)));

        // tap: the label starts with a house number, so it is looked up once more before finishing
        ListView results = (ListView) search.findViewById(R.id.AddressResults);
        // Item 0 is the only result; the further lookup the tap starts is asynchronous, hence the
        // wait for finishing below.
        results.performItemClick(null, 0, 0);
        waitFor(new Callable<Boolean>() { public Boolean call() { return search.isFinishing(); } });
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("50 E Jefferson St\nJoliet, IL", result.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL"));
        // The clean label is the display label with its newline turned into a comma and a space.
        assertEquals("50 E Jefferson St, Joliet, IL", result.getStringExtra("com.albetia.smarttruckroute.extra.DESTCLEANLABEL"));
        // Coordinates are compared to within 1e-9 degrees, so they must come through the result
        // intent essentially unchanged.
        assertEquals(41.524844, result.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0), 1e-9);
        assertEquals(-88.078727, result.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLON", 0), 1e-9);
    }

    /**
     * Copies each adapter item's title in list order, so a whole result list can be compared with
     * one assertEquals.
     */
    static List<String> titles(PoiSearchFragment page) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < page.adapter.getCount(); i++) out.add(page.adapter.getItem(i).title);
        return out;
    }

    @Test
    public void truckStopsNearThePlaceThenShowerFilter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the map's "search POI" menu: page 1, centred on the map centre
        final ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class, new Intent(app, ActivitySearch.class)
                .putExtra("com.albetia.smarttruckroute.extra.STARTPAGE", 1)
                .putExtra("com.albetia.smarttruckroute.extra.DESTLAT", 41.60)
                .putExtra("com.albetia.smarttruckroute.extra.DESTLON", -87.42)).setup().get();
        // STARTPAGE 1 opens the POI page directly, and DESTLAT/DESTLON give the position the
        // search is centred on.
        assertEquals(1, search.pager.getCurrentItem());
        final PoiSearchFragment page = page(search, PoiSearchFragment.class);
        // the position is reverse geocoded to the nearest place, which labels the location button
        waitFor(new Callable<Boolean>() { public Boolean call() { return page.latitude != null; } });
        final Button location = (Button) search.findViewById(R.id.PoiSearchLoc);
        assertEquals("Gary, IN", location.getText().toString());

        search.findViewById(R.id.PoiSearchCat).performClick();
        AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
        int truckStops = -1;
        // Finds the list index of category 9522 in the page's type array instead of hard-coding
        // its position; truckStops stays -1 if the type is absent.
        for (int i = 0; i < page.resultsType.length; i++) if (page.resultsType[i] == 9522) truckStops = i;
        shadowOf(categories).clickOnItem(truckStops);
        // Runs the search queued by the category click before the adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Gary (2 km) and Joliet (55 km) lie in the box; Ottawa (120 km west) does not
        List<String> both = new ArrayList<String>();
        // The comparison is order-sensitive: Gary first, then Joliet.
        both.add("Gary Travel Center");
        both.add("Joliet Fuel Plaza");
        assertEquals(both, titles(page));

        // filter: only truck stops with showers (Joliet's shower count is unknown)
        search.findViewById(R.id.PoiSearchFilter).performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // Checks item 0 and confirms with the positive button; the idle then lets the filtered
        // list reach the adapter.
        shadowOf(filter).clickOnItem(0);
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> showers = new ArrayList<String>();
        showers.add("Gary Travel Center");
        assertEquals(showers, titles(page));

        // tap: route to the truck stop, with its POI id
        ((ListView) search.findViewById(R.id.PoiSearchResults)).performItemClick(null, 0, 0);
        // No waitFor here: unlike the address tap, a POI tap has finished the activity by the time
        // performItemClick returns.
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent result = shadowOf(search).getResultIntent();
        assertEquals("Gary Travel Center", result.getStringExtra("com.albetia.smarttruckroute.extra.DESTLABEL2"));
        // The POI id comes back as a long extra; a missing extra would read as the default 0 and
        // fail.
        assertEquals(952201L, result.getLongExtra("com.albetia.smarttruckroute.extra.POIID", 0));
        // DESTLAT equals 41.60, the latitude the search was opened with.
        assertEquals(41.60, result.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0), 1e-9);
    }
}
