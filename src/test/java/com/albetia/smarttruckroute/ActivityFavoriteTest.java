/*
 * Drives the favorite form from its intent extras through the map picker to the save, then reads
 * the stored row back through DestinationStore. Coordinates come in as E6 longs and go to the
 * picker as double extras. They come back as the map centre, are shown on the latitude button with
 * six decimals, and are stored again as E6 longs.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ui.DestinationStore;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

@RunWith(RobolectricTestRunner.class)
public class ActivityFavoriteTest {
    @Test
    public void favoriteSavedFromFormIsStoredWithIconAndPickedPosition() {
        Application app = RuntimeEnvironment.getApplication();
        // as the recents' "Add to favorites" starts it: label, address, E6 coordinates
        Intent intent = new Intent(app, ActivityFavorite.class)
                .putExtra("com.albetia.smarttruckroute.extra.DESTLABEL2", "Home yard")
                .putExtra("com.albetia.smarttruckroute.extra.DESTLABEL", "100 Main St, Chicago")
                .putExtra("com.albetia.smarttruckroute.extra.DESTLAT", 41878113L)
                .putExtra("com.albetia.smarttruckroute.extra.DESTLON", -87629799L);
        // The E6 latitude 41878113 is shown as 41878113 / 1e6 = 41.878113, with six decimals.
        ActivityFavorite favorite = Robolectric.buildActivity(ActivityFavorite.class, intent).setup().get();
        assertEquals("41.878113", favorite.latButton.getText().toString());

        // the map picker gets the position as doubles and returns the map centre as strings
        favorite.findViewById(R.id.FavoriteSelectButton).performClick();
        // The picker is started for a result, so its intent is taken from the for-result queue and
        // used to build the picker screen.
        Intent pick = shadowOf(favorite).getNextStartedActivityForResult().intent;
        assertEquals(41.878113, pick.getDoubleExtra("lat", 0), 1e-9);
        ActivitySelectFavorite picker = Robolectric.buildActivity(ActivitySelectFavorite.class, pick).setup().get();
        // the user drags the map
        picker.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(41.90000049, -87.65), 15f, 0, 0)));
        picker.findViewById(R.id.SelectFavoriteOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // receiveResult hands the picker's result intent to the form, as the framework would after
        // the picker finishes.
        shadowOf(favorite).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("41.900000", favorite.latButton.getText().toString());

        // The icon toggle is switched on before an icon is picked. The stored icon is then checked
        // in column 5 as the drawable's resource id written as a decimal string.
        favorite.showIconToggle.setChecked(true);
        favorite.findViewById(R.id.FavoriteIcon3).performClick();
        favorite.findViewById(R.id.FavoriteSave).performClick();
        assertTrue(favorite.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(favorite).getResultCode());

        DestinationStore store = new DestinationStore(app);
        // A search for "Home" finds the saved row. Columns 2 to 5 hold the address, the latitude
        // E6, the longitude E6 and the icon, and a count of 1 shows that the save wrote a single
        // row.
        Cursor cursor = store.searchFavorites("Home");
        assertTrue(cursor.moveToFirst());
        assertEquals("100 Main St, Chicago", cursor.getString(2));
        assertEquals(41900000L, cursor.getLong(3));
        assertEquals(-87650000L, cursor.getLong(4));
        assertEquals(Integer.toString(R.drawable.poi_0000_0003), cursor.getString(5));
        assertEquals(1, cursor.getCount());
        cursor.close();
        store.close();
    }
}
