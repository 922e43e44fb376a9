/*
 * Opens each point-of-interest store over the app's bundled data and checks which rows a query
 * over one fixed box returns. Most results are compared as sorted name lists, so the stores' own
 * row order does not matter. Row order is checked only for the truck-stop query, which is read by
 * position and expected sorted by name. Some stores also get an id lookup: a generated category
 * id, a weigh station, and a weather row outside the box.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each POI store builds its database from the shipped assets and answers a bounds query. */
@RunWith(RobolectricTestRunner.class)
public class PoiStoresTest {
    // The I-80 stretch from Minooka to Gary; the Ottawa/Utica/Iowa City rows lie outside.
    static final double N = 41.70, W = -88.30, S = 41.40, E = -87.20;

    /**
     * Collects column 1 of every row, closes the cursor and sorts the list, so the comparison does
     * not depend on the store's row order; a null name among several rows would make the sort
     * fail.
     */
    static List<String> names(Cursor c) {
        List<String> out = new ArrayList<String>();
        while (c.moveToNext()) out.add(c.getString(1));
        c.close();
        Collections.sort(out);
        return out;
    }

    /**
     * Sorts the expected names the same way, so both lists line up.
     */
    static List<String> list(String... s) {
        List<String> out = new ArrayList<String>();
        Collections.addAll(out, s);
        Collections.sort(out);
        return out;
    }

    @Test
    public void storesBuildFromAssetsAndAnswerBoundsQueries() {
        Context ctx = RuntimeEnvironment.getApplication();

        PoiStore poi = new PoiStore(ctx);
        // Each category id is queried separately over the same box, and only rows of that category
        // inside it come back.
        assertEquals(list("Lakeside Distribution Center", "Prairie Freight Warehouse"), names(poi.queryPois(424990, N, W, S, E)));
        assertEquals(list("I-80 Truck Parking EB Exit 130"), names(poi.queryPois(9720, N, W, S, E)));
        assertEquals(list("Calumet Truck Sales"), names(poi.queryPois(9719, N, W, S, E)));
        assertEquals(list("I-80 Rest Area EB"), names(poi.queryPois(7897, N, W, S, E)));
        // the zero id of a distribution center is replaced by a generated one
        assertEquals(424990, poi.getCategoryId(1800000000L));
        poi.close();

        WeighStationCache weigh = new WeighStationCache(ctx);
        // The stations for both directions fall inside the box.
        assertEquals(list("I-80 Weigh Station EB", "I-80 Weigh Station WB"), names(weigh.findStationsInBounds(N, W, S, E)));
        assertTrue(weigh.hasStation(1400000001L));
        weigh.close();

        TruckStopQuery trucks = new TruckStopQuery(ctx);
        // This cursor is read by position, unlike the others, so its row order and its column
        // layout up to index 15 are part of what is checked.
        Cursor c = trucks.queryPointsInRect(N, W, S, E);
        assertEquals(2, c.getCount());
        c.moveToFirst(); // sorted by name: Gary first
        assertEquals("Gary Travel Center", c.getString(1));
        assertEquals(8, c.getInt(15)); // showers
        c.moveToNext();
        assertEquals("Joliet Fuel Plaza", c.getString(1));
        assertEquals(0, c.getInt(10)); // no WiFi
        assertTrue(c.isNull(11)); // idle reduction unknown
        assertTrue(c.isNull(15)); // no shower count
        c.close();
        trucks.close();

        RestStopQuery cat = new RestStopQuery(ctx);
        assertEquals(list("CAT Scale at Gary Travel Center"), names(cat.queryPoisInBounds(N, W, S, E)));
        cat.close();

        // The station without a name reads back as an empty string, which sorts first in the
        // expected list.
        GasStationCache gas = new GasStationCache(ctx);
        // a station without a name is kept too
        assertEquals(list("", "Cicero Gas Mart", "Larkin Avenue Fuel"), names(gas.queryByRect(N, W, S, E)));
        gas.close();

        MileMarkerDatabase miles = new MileMarkerDatabase(ctx);
        // Mile markers are named by their number as text, so they are compared as strings.
        assertEquals(list("118", "119", "120"), names(miles.queryPoisInArea(N, W, S, E)));
        miles.close();

        WeatherDatabase weather = new WeatherDatabase(ctx);
        // Weather rows are keyed by the id that toStoredId derives from the source id, so both the
        // query result and the exists lookup go through toStoredId.
        c = weather.queryNearby(N, W, S, E);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(WeatherDatabase.toStoredId(4898846), c.getLong(0));
        c.close();
        assertTrue(weather.exists(WeatherDatabase.toStoredId(4887398))); // seeded, outside the box
        // The weather store is shut with release rather than close.
        weather.release();
    }
}
