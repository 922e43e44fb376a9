/*
 * Checks GeocoderClient against Robolectric's default shared preferences and dialogs. The tests
 * cover three things: reading each stored type into a Variant with the matching tag, a missing or
 * removed key leaving the Variant as it was, and a help tip that shows only once.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.albetia.smarttruckroute.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.ui.Variant;

@RunWith(RobolectricTestRunner.class)
public class GeocoderClientTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void readFillsTheTypeTheKeyHolds() {
		// commit writes synchronously, so each readPref below sees these values at once.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("HEADUP", false).putFloat("ODOMETER", 12.5f).putInt("ROUTETYPE", 7)
				.putLong("RECENTLAT1", 41878113L).putString("ROUTETYPE2", "Truck").commit();
		Variant v = new Variant();
		assertTrue(GeocoderClient.readPref(context, "HEADUP", v));
		assertEquals(1, v.type);
		assertFalse(v.getBool());
		assertTrue(GeocoderClient.readPref(context, "ODOMETER", v));
		assertEquals(2, v.type);
		// Read from the field, because Variant has no float getter.
		assertEquals(12.5f, v.floatValue, 0f);
		assertTrue(GeocoderClient.readPref(context, "ROUTETYPE", v));
		assertEquals(7, v.getInt());
		assertTrue(GeocoderClient.readPref(context, "RECENTLAT1", v));
		assertEquals(41878113L, v.getLong());
		// A String stays a String: the launcher relies on getInt() failing for a legacy ROUTETYPE.
		assertTrue(GeocoderClient.readPref(context, "ROUTETYPE2", v));
		assertEquals("Truck", v.getString());
	}

	@Test
	public void readOfAMissingKeyIsFalseAndLeavesTheValue() {
		// The int 3 set here must survive the failed read.
		Variant v = new Variant(3);
		assertFalse(GeocoderClient.readPref(context, "VEHICLEAXLE", v));
		assertEquals(3, v.getInt());
		GeocoderClient.writePref(context, "VEHICLEAXLE", new Variant(5));
		// After removePref the key is gone again, so the read below returns false just as for a
		// key never written.
		GeocoderClient.removePref(context, "VEHICLEAXLE");
		assertFalse(GeocoderClient.readPref(context, "VEHICLEAXLE", v));
	}

	@Test
	public void aTipIsShownOnceOnly() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The application context is not an Activity, so no dialog appears and tip 3 stays unseen.
		assertFalse(GeocoderClient.showHelp(context, 3));
		assertTrue(GeocoderClient.showHelp(activity, 3));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getResources().getStringArray(R.array.showtips)[3],
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// OK cancels the dialog, and its cancel listener records SHOWNTIP3; idling the main looper
		// lets the queued dialog messages run before the checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		// The SHOWNTIP3 key now exists, so the same activity gets false.
		assertFalse(GeocoderClient.showHelp(activity, 3));

		// markHelpShown stores SHOWNTIP4 without any dialog, so showHelp refuses tip 4.
		GeocoderClient.markHelpShown(activity, 4);
		assertFalse(GeocoderClient.showHelp(activity, 4));
	}
}
