/*
 * Checks that the via-editing screen lists the vias of the route held by the RouteManager
 * singleton, removes the tapped via once its confirmation dialog's positive button is pressed, and
 * still returns RESULT_OK when it finishes. The route and its steps go into the shared singleton
 * before the activity is built, because the screen reads them from there and not from the intent.
 * The @After hook then clears the route so later tests in the same process start without one.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui.Address2;
import app.ui.Placemark;
import app.ui.RouteManager;
import app.ui.TruckRoute;

import com.google.android.gms.maps.model.LatLng;

@RunWith(RobolectricTestRunner.class)
public class ActivityEditViaTest {
    /**
     * RouteManager.getInstance() is process-wide, so a route left set here would still be there
     * for the next test run in the same JVM.
     */
    @After
    public void noRoute() {
        RouteManager.getInstance().setRouteInfo(null);
    }

    private static Placemark step(String name, int direction, double lat, double lon) {
        Placemark p = new Placemark();
        p.name = name;
        p.setDirectionId(direction);
        p.point = new LatLng(lat, lon);
        return p;
    }

    @Test
    public void removesTheTappedViaFromTheCurrentRoute() {
        Application app = RuntimeEnvironment.getApplication();
        // the current route: Chicago via Joliet and Gary, as its steps stand after loading
        TruckRoute route = new TruckRoute(new Address2(41878113L, -87629799L, "Chicago", "Chicago"), 1, 0, false, null);
        // Address2 takes the coordinates as E6 longs; Joliet's 41525031 is 41.525031 degrees, the
        // same point as its step below.
        route.addVia(new Address2(41525031L, -88081725L, "Joliet", "Joliet"), null);
        route.addVia(new Address2(41593370L, -87346427L, "Gary", "Gary"), null);
        RouteManager router = RouteManager.getInstance();
        router.setRouteInfo(route);
        // Four steps are filled in by hand, two of them named and placed like the vias. The list
        // is expected to show 2 rows, the via count, not the four steps.
        router.steps = new ArrayList<Placemark>();
        router.steps.add(step("Head east", 1, 41.6, -88.2));
        router.steps.add(step("Joliet", 12, 41.525031, -88.081725));
        router.steps.add(step("Gary", 12, 41.59337, -87.346427));
        router.steps.add(step("Chicago", 10, 41.878113, -87.629799));

        // as the map menu starts it for a result
        ActivityEditVia edit = Robolectric.buildActivity(ActivityEditVia.class, new Intent(app, ActivityEditVia.class)).setup().get();
        // Position 0 is Joliet, the first via added. Removing it leaves Gary at index 0, which is
        // what the assertions check.
        ListView list = (ListView) edit.findViewById(R.id.EditVias);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog click posted, so the route and the
        // adapter are checked after the removal has taken effect.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, route.getViaCount());
        assertEquals("Gary", route.getVia(0).label);
        assertEquals(1, list.getAdapter().getCount());
        // Removing a via keeps the screen open. Only the explicit finish below ends it, and the
        // result code is read after that.
        assertFalse(edit.isFinishing());
        edit.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
    }
}
