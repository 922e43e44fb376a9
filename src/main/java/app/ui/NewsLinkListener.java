/*
 * On a click, builds an http URI from a fixed authority and path, then starts ActivityInterWeb
 * from the alerts activity, passing the URI's string form as an extra.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.albetia.smarttruckroute.ActivityAlerts;
import com.albetia.smarttruckroute.ActivityInterWeb;

public class NewsLinkListener implements View.OnClickListener {
    public final ActivityAlerts alerts;

    public NewsLinkListener(ActivityAlerts alerts) {
        this.alerts = alerts;
    }

    @Override
    public void onClick(View v) {
        Uri uri = new Uri.Builder().scheme("http").authority("news.example").path("/news").build();
        alerts.startActivity(new Intent(alerts, ActivityInterWeb.class).putExtra("com.albetia.smarttruckroute.extra.URI", uri.toString()));
    }
}
