/*
 * Routes a click on the About screen's back control to the activity's onBackPressed, so it acts
 * like the system back key.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute.ActivityAbout;

public class AboutBackClickListener implements View.OnClickListener {

        public final ActivityAbout about;

        public AboutBackClickListener(ActivityAbout about) {
            this.about = about;
        }

        @Override
        public void onClick(View v) {
            about.onBackPressed();
        }
}
