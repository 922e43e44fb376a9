/*
 * Checks what the application's onCreate derives from the device id, the abbreviation tables it
 * fills, and how isUseMetric decides from the stored USEMETRIC key once the cached
 * useMetricSetting is reset to -1.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.MessageDigest;

import app.prefs.GeocoderClient;
import app.ui.Variant;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSmartRouteTest {

	@Test
	public void onCreateHashesTheDeviceIdAndFillsTheAbbreviations() throws Exception {
		ApplicationSmartRoute app = (ApplicationSmartRoute) RuntimeEnvironment.getApplication();
		assertEquals(app, ApplicationSmartRoute.appContext);
		// The id is written before onCreate is called again, since the hashes are computed there.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1c2d3e4f5a6b7c8d");
		app.onCreate();

		// The expected hash is MD5 of the id with "ttt" appended, read as an unsigned number. The
		// hex form is compared unpadded, and the decimal form keeps its last 15 digits with
		// leading zeros dropped; for example, last digits 000123456789012 give 123456789012.
		BigInteger md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest("1c2d3e4f5a6b7c8dttt".getBytes()));
		assertEquals(md5.toString(16), ApplicationSmartRoute.deviceIdHashHex);
		String decimal = md5.toString(10);
		assertEquals(decimal.substring(decimal.length() - 15).replaceFirst("^0+", ""),
				ApplicationSmartRoute.deviceIdHashDecimal);

		assertEquals("highway", ApplicationSmartRoute.streetAbbreviations.get("hwy"));
		String[] abbrv = app.getResources().getStringArray(R.array.unitedstatesabbrv_s);
		String[] full = app.getResources().getStringArray(R.array.unitedstatesfull_s);
		// The state table pairs the two string arrays by index and stores both sides lower-cased,
		// checked here on the first pair.
		assertEquals(full[0].toLowerCase(), ApplicationSmartRoute.stateAbbreviations.get(abbrv[0].toLowerCase()));
		assertEquals("state road", ApplicationSmartRoute.stateAbbreviations.get("sr"));
	}

	@Test
	public void metricIsOnWhileTheKeyExists() {
		// Each reset to -1 makes the next isUseMetric read storage instead of the cached value.
		ApplicationSmartRoute.useMetricSetting = -1;
		assertFalse(ApplicationSmartRoute.isUseMetric());
		ApplicationSmartRoute.setUseMetric(true);
		ApplicationSmartRoute.useMetricSetting = -1;
		assertTrue(ApplicationSmartRoute.isUseMetric());
		ApplicationSmartRoute.setUseMetric(false);
		// After setUseMetric(false), readPref finds no USEMETRIC key and returns false.
		assertFalse(GeocoderClient.readPref(ApplicationSmartRoute.appContext, "USEMETRIC", new Variant()));
		ApplicationSmartRoute.useMetricSetting = -1;
		assertFalse(ApplicationSmartRoute.isUseMetric());
		// Presence is what counts, not the stored value.
		GeocoderClient.writeBoolean(false, ApplicationSmartRoute.appContext, "USEMETRIC");
		ApplicationSmartRoute.useMetricSetting = -1;
		assertTrue(ApplicationSmartRoute.isUseMetric());
	}
}
