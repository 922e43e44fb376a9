/*
 * Wear settings screen that shows the notification toggles only when a content provider for the
 * add-on2 authority exists, and otherwise a download prompt. acquireContentProviderClient returns
 * null when no provider matches, so each client serves only as a presence check and is released at
 * once. Each toggle starts from the current ApplicationSmartRoute setting and gets its own click
 * listener. The border-crossing toggle also requires the second add-on authority.
 */
package com.albetia.smarttruckroute;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import app.ui.BorderCrossingToggleListener;
import app.ui.TurnNotifyToggleListener;
import app.ui.WearMarketClickListener;
import app.ui.WeighStationClickListener;

public class ActivityWear extends Activity
{
          @Override
          public void onCreate(Bundle savedInstanceState)
                    {
                    super.onCreate(savedInstanceState);

                    setContentView(R.layout.wear);
          
                    ContentProviderClient cp = getContentResolver().acquireContentProviderClient("com.albetia.smarttruckaddon2.provider");
                    // With no add-on2 provider, the screen shows the get-add-on block, hides the
                    // wear options and wires only the download button.
                    if (cp == null)
                              {
                              View no = findViewById(R.id.GetAddOn2);
                              no.setVisibility(View.VISIBLE);
                              no = findViewById(R.id.AddOnWear);
                              no.setVisibility(View.GONE);
                              
                              findViewById(R.id.DownloadAddOn2).setOnClickListener(new WearMarketClickListener(this));
                              }
                    else
                              {
                              // Released right away since only its existence matters; the
                              // visibility swap below is the reverse of the missing-provider
                              // branch.
                              cp.release();
                              
                              View no = findViewById(R.id.GetAddOn2);
                              no.setVisibility(View.GONE);
                              no = findViewById(R.id.AddOnWear);
                              no.setVisibility(View.VISIBLE);
                              
                              CheckedTextView turnNotify = (CheckedTextView)findViewById(R.id.NotifyTurnsToggle);
                              turnNotify.setChecked(ApplicationSmartRoute.isNotifyUpcomingTurn());
                              turnNotify.setOnClickListener(new TurnNotifyToggleListener(this));

                              CheckedTextView weighNotify = (CheckedTextView)findViewById(R.id.NotifyWeighStationToggle);
                              weighNotify.setChecked(ApplicationSmartRoute.isNotifyWeighStation());
                              weighNotify.setOnClickListener(new WeighStationClickListener(this));
                              
                              // This check sits inside the add-on2 branch, so the border toggle
                              // becomes visible only when both providers are present.
                              cp = getContentResolver().acquireContentProviderClient("com.albetia.smarttruckaddon.provider");
                              if (cp != null)
                                        {
                                        cp.release();
                                        
                                        CheckedTextView borderToggle = 
                                                  (CheckedTextView)findViewById(R.id.NotifyBorderToggle);
                                        borderToggle.setVisibility(View.VISIBLE);
                                        borderToggle.setChecked(ApplicationSmartRoute.isNotifyBorderCrossing());
                                        borderToggle.setOnClickListener(new BorderCrossingToggleListener(this));
                                        }
                              }
                    }
}
