/*
 * Fills the odometer database with meters for two regions, opens the per-region list, and checks
 * the miles shown, the total, the effect of a row tap, and the text file shared for the checked
 * rows. The region content provider is registered before the list loads so that region labels such
 * as "IL, US" resolve. The AsyncTask executor is replaced with a direct one, so the load runs on
 * the calling thread.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.addon.RegionProvider;
import app.ui.OdometerDbHelper;

@RunWith(RobolectricTestRunner.class)
public class ActivityOdometerListTest {
    @Test
    public void listsMilesPerRegionAndExportsTheCheckedRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the odometer add-on is installed: its regions fill the table, the service adds the meters
        Robolectric.setupContentProvider(RegionProvider.class, RegionProvider.AUTHORITY);
        OdometerDbHelper odometers = new OdometerDbHelper(app);
        // 16093.44 m is 10 miles at 1609.344 m each, and 8046.72 m is 5 miles. The list shows them
        // with one decimal, and the total is 15.0 mi.
        odometers.addMeters("US", "IL", 16093.44f);
        odometers.addMeters("US", "IN", 8046.72f);
        odometers.close();

        // With Runnable::run as the executor, each paused AsyncTask runs inline, so after setup
        // and one idle the adapter already holds both rows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // as the odometer screen's "View all" starts it
        ActivityOdometerList list = Robolectric.buildActivity(ActivityOdometerList.class, new Intent(app, ActivityOdometerList.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.adapter.getCount());
        assertEquals("IL, US", list.adapter.getItem(0).entry.getLocationLabel());
        assertEquals("10.0 mi", list.adapter.getItem(0).entry.formatMiles());
        assertEquals("5.0 mi", list.adapter.getItem(1).entry.formatMiles());
        assertEquals("15.0 mi", list.totalMilesText.getText().toString());

        ((ListView) list.findViewById(R.id.OdoList)).performItemClick(null, 1, 0);
        // After the tap on row 1 the total covers only that row, 5.0 mi, and the check-all box
        // still reads checked. The export below also holds only the IN row.
        assertEquals("5.0 mi", list.totalMilesText.getText().toString());
        assertTrue(list.checkAllBox.isChecked());

        list.actionButton.performClick();
        // Item 0 of the action dialog starts a share intent wrapped in a chooser, and its
        // EXTRA_STREAM points at the written file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // Lines are separated by CRLF and columns by two tabs. 5 miles shows as 5 × 1.609344 =
        // 8.04672, written as 8.0 km.
        assertEquals("Miles by state and province\r\nIN, US\t\t5.0 mi\t\t8.0 km\r\nTotal\t\t5.0 mi\t\t8.0 km",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
