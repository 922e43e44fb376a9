/*
 * Checks that hiding a category on the point-of-interest screen writes a zoom of -1 for it in
 * PoiStore and lowers the shown count, and that a second tap restores the category's zoom. zoomOf
 * opens its own PoiStore, reads column 2 of the category's first row, and closes both the cursor
 * and the store each time.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.PoiStore;

@RunWith(RobolectricTestRunner.class)
public class ActivityPoiShowTest {
    private static int zoomOf(Application app, int category) {
        PoiStore store = new PoiStore(app);
        Cursor cursor = store.queryCategory(category);
        assertTrue(cursor.moveToFirst());
        int zoom = cursor.getInt(2);
        cursor.close();
        store.close();
        return zoom;
    }

    @Test
    public void categoryHiddenOnScreenIsHiddenForItsStore() {
        Application app = RuntimeEnvironment.getApplication();
        // as the settings screen opens it
        ActivityPoiShow show = Robolectric.buildActivity(ActivityPoiShow.class, new Intent(app, ActivityPoiShow.class)).setup().get();
        TextView shown = (TextView) show.findViewById(R.id.PoiShown);
        // The label reads shown categories over all categories: 4 of 9 at the start.
        assertEquals("4 / 9", shown.getText().toString());

        Cursor rows = show.poiAdapter.getCursor();
        // The row holding category 9522 is found by scanning the adapter's cursor; moveToPosition
        // returns false past the last row, which ends the loop.
        int truckStops = -1;
        for (int i = 0; rows.moveToPosition(i); i++)
            if (rows.getInt(1) == 9522)
                truckStops = i;
        ListView list = (ListView) show.findViewById(R.id.PoiShow);
        list.performItemClick(null, truckStops, show.poiAdapter.getItemId(truckStops));

        // -1 is stored for the hidden category, and the label drops from 4 / 9 to 3 / 9.
        assertEquals(-1, zoomOf(app, 9522));
        assertEquals("3 / 9", shown.getText().toString());
        // shown again at its layer zoom
        list.performItemClick(null, truckStops, show.poiAdapter.getItemId(truckStops));
        // The second tap writes 7 back, not -1 again.
        assertEquals(7, zoomOf(app, 9522));
    }
}
