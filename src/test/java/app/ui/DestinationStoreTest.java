/*
 * Checks the store of recent and favorite destinations by reading its SQLite tables through the
 * store's helper database, with the same query and delete calls the screens use. Recents must come
 * back newest first, and adding a place already listed must reuse its row. A favorite with the
 * same label, address and coordinates must be updated in place, must be found by a word prefix,
 * and must be counted correctly after a delete.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DestinationStoreTest {

    // the recents list query of RecentsFragment.loadRecents
    static Cursor recents(DestinationStore store) {
        // Rows are ordered by seq descending and capped at 10; the tests read column 1 (lbl) and
        // column 2 (addr) by index.
        return store.helper.getReadableDatabase().query("recents", new String[]{"_id", "lbl", "addr", "lat", "lon"},
                null, null, null, null, "seq DESC", Integer.toString(10));
    }

    @Test
    public void recentsListNewestFirstAndReuseTheirRow() throws Exception {
        DestinationStore store = new DestinationStore(RuntimeEnvironment.getApplication());
        assertTrue(store.addRecent("Home", "1 Main St", 41500000L, -88100000L));
        // Short pauses keep the three adds apart in time before their order is checked.
        Thread.sleep(5);
        assertTrue(store.addRecent(null, "2 Oak Ave", 41600000L, -87400000L));
        Thread.sleep(5);
        // the same place again only moves it to the top
        assertTrue(store.addRecent("Home", "1 Main St", 41500000L, -88100000L));

        Cursor c = recents(store);
        // Three adds give only two rows, because the third add matched the first place and moved
        // it instead of inserting a new row.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Home", c.getString(1));
        long homeId = c.getLong(0);
        c.moveToNext();
        // The second row was added with a null label, so the test identifies it by its address in
        // column 2.
        assertEquals("2 Oak Ave", c.getString(2));
        c.close();

        // delete as RecentDeleteListener does
        store.helper.getWritableDatabase().delete("recents", "_id = ?", new String[]{Long.toString(homeId)});
        c = recents(store);
        // Only the other row remains, because the delete matched the reused row's _id.
        assertEquals(1, c.getCount());
        c.close();
        store.close();
    }

    @Test
    public void favoritesAreUpdatedInPlaceSearchedAndDeleted() {
        DestinationStore store = new DestinationStore(RuntimeEnvironment.getApplication());
        assertTrue(store.addFavorite("Yard", "5 Dock Rd", 41520000L, -88070000L, 3));
        assertTrue(store.addFavorite("Big Joe's", null, 41600000L, -87390000L, null));
        // same coordinates, label and address: the icon of the existing row changes
        assertTrue(store.addFavorite("Yard", "5 Dock Rd", 41520000L, -88070000L, 5));
        // Three adds give two rows, because the third add matched the first row on label, address
        // and coordinates.
        assertEquals(2, store.countFavorites());

        Cursor c = store.searchFavorites("jo"); // matches a word after a space
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Big Joe's", c.getString(1));
        c.close();

        c = store.searchFavorites(null); // all, by label
        c.moveToFirst();
        // Both rows come back sorted by label, so the label starting with B comes before Yard.
        assertEquals("Big Joe's", c.getString(1));
        c.moveToNext();
        assertEquals("Yard", c.getString(1));
        // Column 5 must hold, as text, the drawable id that matches icon 5 from the later add,
        // which shows the update replaced the icon 3 given at insert.
        assertEquals(Integer.toString(com.albetia.smarttruckroute.R.drawable.poi_0000_0005), c.getString(5));
        long yardId = c.getLong(0);
        c.close();

        // delete as FavoriteDeleteClickListener does
        store.helper.getWritableDatabase().delete("favorites", "_id = ?", new String[]{Long.toString(yardId)});
        assertEquals(1, store.countFavorites());
        store.close();
    }
}
