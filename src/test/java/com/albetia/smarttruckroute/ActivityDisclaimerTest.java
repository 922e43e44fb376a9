/*
 * Follows the links from Settings through About to the Disclaimer screen, building each next
 * activity from the intent the previous one recorded. It checks that the TTEula link opens the
 * in-app web view on that link's address. It also checks that a PDF link with no app to handle it
 * leaves that page open, and that the GPlayAttribution link shows a non-empty legal notices
 * dialog.
 */
package com.albetia.smarttruckroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings → Disclaimer: the legal texts and their links in the in-app web view. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDisclaimerTest {
    /** A tap on the text's link, as LinkMovementMethod hands it on. */
    static void tapLink(TextView text) {
        // Fails unless the text holds exactly one clickable span, then calls that span's onClick
        // as a tap would, starting whatever the link starts.
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(text);
    }

    @Test
    public void legalTextsOpenTheirLinksInTheWebView() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class)).setup().get();
        settings.findViewById(R.id.Disclaimer).performClick();
        // getNextStartedActivity takes the intent the click recorded, so each screen is built from
        // exactly what its caller sent.
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        tapLink((TextView) about.findViewById(R.id.AboutDisclaimer));
        ActivityDisclaimer disclaimer = Robolectric.buildActivity(ActivityDisclaimer.class, shadowOf(about).getNextStartedActivity()).setup().get();

        tapLink((TextView) disclaimer.findViewById(R.id.TTEula));
        ActivityInterWeb web = Robolectric.buildActivity(ActivityInterWeb.class, shadowOf(disclaimer).getNextStartedActivity()).setup().get();
        WebView page = (WebView) web.findViewById(R.id.InterWebView);
        // The web view must have loaded the link's address unchanged.
        assertEquals("http://www.vendor.example/eula.htm", shadowOf(page).getLastLoadedUrl());
        // a PDF link on a device with no PDF viewer leaves the page open
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an activity that no installed app handles throws
        // ActivityNotFoundException, as on a device without a PDF viewer. The client must still
        // return true, meaning it handled the URL itself rather than letting the page load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://docs.example.com/eula.pdf"));
        assertFalse(web.isFinishing());

        tapLink((TextView) disclaimer.findViewById(R.id.GPlayAttribution));
        // The attribution link opens a dialog rather than an activity, so the test fetches it as
        // the latest alert dialog.
        AlertDialog notices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Legal Notices", shadowOf(notices).getTitle().toString());
        assertTrue(shadowOf(notices).getMessage().length() > 0);
    }
}
