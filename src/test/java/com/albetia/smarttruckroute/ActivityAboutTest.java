/*
 * Opens the About screen and checks its two exits. Accepting finishes with RESULT_OK and stores
 * the app version under LASTVERSION; going back finishes with RESULT_CANCELED and stores nothing.
 * When the screen is started with the from-menu extra, the accept button is hidden.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.GeocoderClient;
import app.ui.Variant;

@RunWith(RobolectricTestRunner.class)
public class ActivityAboutTest {
    @Test
    public void acceptStoresVersionAndReturnsOk() {
        Application app = RuntimeEnvironment.getApplication();
        // first run: the launcher starts it for a result without extras
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, new Intent(app, ActivityAbout.class)).setup().get();
        // The click runs the button's handler synchronously, so its results can be checked right
        // away.
        about.findViewById(R.id.AboutAccept).performClick();

        assertTrue(about.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
        Variant version = new Variant();
        // readPref fills the Variant and returns whether the key was found.
        assertTrue(GeocoderClient.readPref(app, "LASTVERSION", version));
        assertEquals(ApplicationSmartRoute.getAppVersionName(), version.getString());
    }

    @Test
    public void backCancelsAndMenuShowsNoAccept() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, new Intent(app, ActivityAbout.class)).setup().get();
        about.findViewById(R.id.AboutBack).performClick();
        assertTrue(about.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(about).getResultCode());
        // Robolectric gives each test a fresh application, so the value stored by the other test
        // cannot affect this check.
        assertFalse(GeocoderClient.readPref(app, "LASTVERSION", new Variant()));

        ActivityAbout fromMenu = Robolectric.buildActivity(ActivityAbout.class, new Intent(app, ActivityAbout.class)
                .putExtra("com.albetia.smarttruckroute.extra.FROMMENU", true)).setup().get();
        // The button is GONE rather than merely invisible, so it takes up no space.
        assertEquals(View.GONE, fromMenu.findViewById(R.id.AboutAccept).getVisibility());
    }
}
