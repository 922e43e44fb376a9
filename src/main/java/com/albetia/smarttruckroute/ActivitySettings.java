/*
 * Shows and edits the app's settings: onCreate reads each stored preference through GeocoderClient
 * into check boxes, checked text views and labels, and routes most row clicks to the single
 * onClick switch. A click either toggles the row's check box, whose checked-change listener
 * attached in onCreate then reacts, or opens another activity, a dialog, a mail or SMS composer or
 * a browser page, often finishing this screen afterward. Three rows instead close the screen with
 * a view id as the result code for the caller. Device registration runs through two
 * DeviceSubscriptionTask subclasses whose status callbacks show dialogs and toasts, with the
 * registering flag keeping registration prompts from stacking.
 */
package com.albetia.smarttruckroute;

import app.prefs.GeocoderClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AutoZoomListener;
import app.ui.AutoZoomClickListener;
import app.ui.ShowBuildingsListener;
import app.ui.GpsQuickLockListener;
import app.ui.HeadUpCheckListener;
import app.ui.HeadUpTiltToggleListener;
import app.ui.PoiStore;
import app.ui.SatelliteToggleListener;
import app.ui.ScaleToggleListener;
import app.ui.TrafficSwitchListener;
import app.ui.SettingsCheckListener;
import app.ui.SettingsCheckListener2;
import app.ui.SettingsToggleListener;
import app.ui.SettingsFlagToggleListener;
import app.ui.AutoSyncToggleListener;
import app.ui.SettingsScrollListener;
import app.ui.Variant;
import app.ui.VoiceCommandToggleListener;
import app.ui.SettingsTrackingListener;
import app.ui.SimplifiedInstrListener;
import app.ui.SyncFavoritesToggleListener;
import app.ui.DeviceSubscriptionTask;
import app.ui.SettingsDialogCancelListener;
import app.ui.PhoneRegisterDialogListener;
import app.ui.VoiceToggleListener;

/**
 * One onClick switch on the view id serves every row that onCreate registers with
 * setOnClickListener(this); rows with their own listener classes bypass it.
 */
public class ActivitySettings extends Activity implements View.OnClickListener {

    /**
     * Brightness modes in the order a click cycles through them: MIN 0, USER 1, MAX 2, AUTO 3,
     * then back to MIN. AUTO is also the default when nothing is stored, and the bound of the
     * modulus in onClick.
     */
    private static final int BRIGHTNESS_AUTO = 3;
    private static final int BRIGHTNESS_MAX = 2;
    static final int BRIGHTNESS_USER = 1;
    private static final int BRIGHTNESS_MIN = 0;

    /**
     * Current brightness mode, loaded in onCreate from BRIGHTNESSMODE and advanced by the
     * BrightnessMode row, which writes it back after each step.
     */
    public int brightnessMode;
    /**
     * Icon and label of the brightness row; both are bound in onCreate before updateBrightnessView
     * is first called, because that method dereferences them.
     */
    public ImageView brightnessIcon;
    public TextView brightnessDesc;

    /**
     * Registration check started from the Register row with the hex device hash; the outcome
     * arrives as a status code in onStatusReceived.
     */
    public class RegisterTask extends DeviceSubscriptionTask {
        public RegisterTask(String sn) {
            super(sn);
        }

        @Override
        public void onStatusReceived(int status) {
            switch (status) {
            case 200: {
                // bring up the registration dialog
                if (!registering) {
                    // Stays false when showRegistrationDialog declines because the activity is
                    // finishing or destroyed, so a later status can still open the prompt.
                    registering = showRegistrationDialog(ActivitySettings.this);
                }
                break;
            }
            // Status 401: the prompt shown carries the already-registered warning. The user is
            // marked registered and may start a fresh registration or cancel.
            case 401: {
                if (!registering) {
                    // Stored before the user answers, so the registered state holds even when they
                    // cancel the prompt.
                    ApplicationSmartRoute.setUserRegistered(1);

                    // offer to register this device anew
                    AlertDialog newDevicePrompt = ApplicationSmartRoute.createAlertDialogBuilder(
                                                                                       ActivitySettings.this,true)
                            .setMessage(R.string.warning_registration_already)
                            .setCancelable(false)
                            .setNegativeButton(android.R.string.cancel,
                                               new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       // Cancel clears the guard so the Register row can
                                                       // open a prompt again.
                                                       registering = false;
                                                   }
                                               })
                            .setPositiveButton(R.string.action_register_new,
                                               new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int which) {
                                                       // Keeps the guard true only if the phone dialog
                                                       // actually opened.
                                                       registering = showRegistrationDialog(ActivitySettings.this);
                                                   }
                                               })
                            .create();
                    newDevicePrompt.setCanceledOnTouchOutside(false);
                    // Set before show so any status arriving while the prompt is up skips both
                    // dialog branches instead of stacking another.
                    registering = true;
                    newDevicePrompt.show();
                }
                break;
            }
            // Status 404 only shows the not-subscribed toast and leaves the registering guard as
            // it was.
            case 404: {
                Toast.makeText(ActivitySettings.this, R.string.warning_registration_not_subscribed,
                    Toast.LENGTH_SHORT).show();
                break;
            }
            // Every other status, whatever its value, only shows the generic failure toast.
            default: {
                Toast.makeText(ActivitySettings.this, R.string.warning_registration_fail, Toast.LENGTH_SHORT).show();
                break;
            }
            }
        }
    }

    /**
     * Registration request that carries the phone number alongside the device hash; status 200
     * shows success and marks the user registered, anything else shows the failure toast.
     */
    public class RegisterWithPhoneTask extends DeviceSubscriptionTask {
        public RegisterWithPhoneTask(String sn, String phone) {
            super(sn, phone);
        }

        @Override
        public void onStatusReceived(int status) {
            switch (status) {
            case 200: {
                Toast.makeText(ActivitySettings.this, R.string.warning_registration_success, Toast.LENGTH_SHORT).show();
                ApplicationSmartRoute.setUserRegistered(1);
                break;
            }
            default: {
                Toast.makeText(ActivitySettings.this, R.string.warning_registration_fail, Toast.LENGTH_SHORT).show();
                break;
            }
            }
        }
    }

    /**
     * Guard against opening a second registration prompt. It is set from showRegistrationDialog's
     * result and by the 401 prompt, and cleared by that prompt's cancel button.
     */
    public boolean registering = false;

    /**
     * Maps a brightness mode to its label and icon. Values 0, 1 and 2 get their own pair; 3 and
     * any other value show the automatic pair, so a stored out-of-range number still renders. For
     * example mode 1 shows the user label and icon.
     */
    public final void updateBrightnessView(int brightness) {
        switch (brightness) {
        case BRIGHTNESS_MIN: {
            brightnessDesc.setText(R.string.settings_map_brightness_desc_min);
            brightnessIcon.setImageResource(R.drawable.ic_button_brightness_min);
            break;
        }
        case BRIGHTNESS_USER: {
            brightnessDesc.setText(R.string.settings_map_brightness_desc_user);
            brightnessIcon.setImageResource(R.drawable.ic_button_brightness_user);
            break;
        }
        case BRIGHTNESS_MAX: {
            brightnessDesc.setText(R.string.settings_map_brightness_desc_max);
            brightnessIcon.setImageResource(R.drawable.ic_button_brightness_max);
            break;
        }
        case BRIGHTNESS_AUTO:
        default: {
            brightnessDesc.setText(R.string.settings_map_brightness_desc_auto);
            brightnessIcon.setImageResource(R.drawable.ic_button_brightness_auto);
            break;
        }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == R.id.VoiceToggle) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                GeocoderClient.writeBoolean(true, this, "VOICE");
            }
            else {
                GeocoderClient.writeBoolean(false, this, "VOICE");
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent i = null;

        switch (v.getId()) {
        case R.id.DataUsage: {
            i = new Intent();
            boolean startedSuccess = true;
            // Explicit component for the system settings app's data usage screen; devices without
            // that activity throw ActivityNotFoundException at startActivity.
            i.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            try {
                startActivity(i);
                // Runs only when the launch succeeded, so on failure this screen stays open behind
                // the unsupported-feature dialog.
                finish();
            }
            catch (ActivityNotFoundException e) {
                e.printStackTrace();
                startedSuccess = false;
            }

            if (!startedSuccess) {
                ApplicationSmartRoute.createAlertDialogBuilder(this,true)
                        .setTitle(R.string.settings_about_datausage_nosupport)
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
            break;
        }
        case R.id.Disclaimer: {
            i = new Intent(this, ActivityAbout.class);

            // indicate we came from the options menu
            i.putExtra("com.albetia.smarttruckroute.extra.FROMMENU", true);
            startActivity(i);
            finish();
            break;
        }
        case R.id.Metric: {
            ((CheckBox)findViewById(R.id.MetricToggle)).toggle();
            break;
        }
        case R.id.Odometer: {
            i = new Intent(this, ActivityOdometer.class);
            startActivity(i);
            finish();
            break;
        }
        case R.id.VoiceCommands: {
            // FIRSTSPEECHRECOGNITION is written false before the help page opens, so it is cleared
            // even if the page later fails to load.
            Variant settings = new Variant(false);
            GeocoderClient.writePref(this, "FIRSTSPEECHRECOGNITION", settings);

            Uri.Builder builder = new Uri.Builder().scheme("http").authority("appvendor.example")
                    .path("/voice-commands.htm");
            Uri uri = builder.build();

            i = new Intent(getApplicationContext(), ActivityInterWeb.class);
            i.putExtra("com.albetia.smarttruckroute.extra.URI", uri.toString());
            startActivity(i);
            finish();
            break;
        }
        case R.id.ResetTips: {
            // reset all the tips and our several notification messages
            int tip = 0;
            // Removes SHOWNTIP0 up to SHOWNTIP(n-1), where n is the length of the showtips array;
            // with 5 tips that is SHOWNTIP0 through SHOWNTIP4. The toast is shown after the loop,
            // once every key is gone.
            for (int lastTip = getResources().getStringArray(R.array.showtips).length - 1; tip <= lastTip; tip++) {
                GeocoderClient.removePref(this, new StringBuilder("SHOWNTIP").append(Integer.toString(tip)).toString());
            }

            ApplicationSmartRoute.showToast(this, R.string.settings_about_resettips_notify, Toast.LENGTH_SHORT, Gravity.CENTER);
            // The reset also clears these two notification keys, so those messages can appear
            // again.
            GeocoderClient.removePref(this, "ALERTEVERYONE");
            GeocoderClient.removePref(this, "ALERTUPDATE");
            break;
        }
        case R.id.Routing: {
            // Closes with R.id.RoutingStatus as the result code and no Intent data; what happens
            // next is up to the calling activity.
            setResult(R.id.RoutingStatus);
            finish();
            break;
        }
        case R.id.SimplifiedInstr: {
            ((CheckBox)findViewById(R.id.SimplifiedInstrToggle)).toggle();
            break;
        }
        case R.id.SpeedWarningNew: {
            // Single-choice list preselected with the index from getSpeedLimit(), so the current
            // setting appears checked.
            ApplicationSmartRoute.createAlertDialogBuilder(this,true)
                    .setSingleChoiceItems(R.array.speed_limit_settings, ApplicationSmartRoute.getSpeedLimit(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // the first item turns the speed limit warning off
                                    if (which == 0) {
                                        ApplicationSmartRoute.setWarnExceedingSpeedLimit(false);
                                    }
                                    else {
                                        ApplicationSmartRoute.setWarnExceedingSpeedLimit(true);
                                    }
                                    // The chosen index is clamped by clampSpeedLimitIndex, kept in
                                    // speedLimitSetting and persisted under
                                    // WARNEXCEEDINGSPEEDLIMITNEW through the application context.
                                    int speedLimit = ApplicationSmartRoute.speedLimitSetting = ApplicationSmartRoute.clampSpeedLimitIndex(which);
                                    GeocoderClient.writePref(ApplicationSmartRoute.appContext, "WARNEXCEEDINGSPEEDLIMITNEW", new Variant(speedLimit));
                                    // A single-choice dialog stays open after a pick, so it is
                                    // closed here by hand.
                                    dialog.dismiss();
                                }
                            })
                    .setTitle(R.string.speed_limit_title).show();
            break;
        }
        case R.id.Support: {
            ApplicationSmartRoute.createAlertDialogBuilder(this,true)
                    .setItems(R.array.support_actions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i;

                            // Item 0 composes a mail and item 1 an SMS. Any other index does
                            // nothing, but the screen still closes afterward.
                            switch (which) {
                            case 0: { // e-mail
                                String toAddress = getString(R.string.settings_about_mail_to);
                                String subject = getString(R.string.settings_about_mail_subject);
                                i = new Intent(Intent.ACTION_SENDTO);
                                // A mailto: URI with ACTION_SENDTO limits the chooser to mail apps
                                // and pre-fills the support address.
                                i.setData(Uri.fromParts("mailto", toAddress, null));
                                i.putExtra(Intent.EXTRA_SUBJECT, subject);

                                // The body is a fill-in template: phone line, space for the
                                // question, the user's first and last name, then device, app
                                // version and the hex device hash.
                                StringBuilder body = new StringBuilder("\n").append(getString(R.string.subscriptionform_hint_phonebest))
                                        .append(":\n");

                                // reserve space for the question
                                body.append("\n\n");
                                body.append(getString(R.string.settings_about_mail_body_enterquestion))
                                        .append("\n\n\n");

                                // add some information about our user
                                body.append(getString(R.string.settings_about_mail_body_userinfo))
                                        .append("\n");
                                body.append(getString(R.string.subscriptionform_hint_firstname)).append(": ")
                                        .append("\n");
                                body.append(getString(R.string.subscriptionform_hint_lastname)).append(": ")
                                        .append("\n\n");

                                // add some information about the app
                                String device = String.format("Device: %s %s\n", android.os.Build.MANUFACTURER, android.os.Build.MODEL);
                                body.append(device).append(getString(R.string.settings_about_appinfo)).append(": ").append(getString(R.string.disclaimer_version))
                                        .append(ApplicationSmartRoute.getAppVersionName()).append("\n").append("sn: ")
                                        .append(ApplicationSmartRoute.deviceIdHashHex).append("\n");

                                i.putExtra(Intent.EXTRA_TEXT, body.toString());
                                try {
                                    // The chooser always appears, even with a single mail app.
                                    // With no mail app at all the launch throws, and a toast is
                                    // shown instead.
                                    startActivity(Intent.createChooser(i, getString(R.string.settings_about_mail_choose)));
                                }
                                catch (android.content.ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    ApplicationSmartRoute.showToast(ActivitySettings.this, R.string.generic_noemail, Toast.LENGTH_SHORT, Gravity.CENTER);
                                }
                                break;
                            }
                            case 1: { // sms
                                String phoneNumber = getString(R.string.settings_about_sms_to);
                                // SMS body starts with "v" plus the version name and the device
                                // hash, then the prompt to enter a question.
                                StringBuilder body = new StringBuilder("v").append(ApplicationSmartRoute.getAppVersionName())
                                        .append("\n").append("sn: ").append(ApplicationSmartRoute.deviceIdHashHex).append("\n\n")
                                        .append(getString(R.string.settings_about_sms_body_enterquestion));

                                i = new Intent();
                                i.setData(Uri.parse("sms:" + phoneNumber));
                                // The number and body go into extras as well as the sms: URI, so
                                // the composer receives them through either path.
                                i.putExtra("address", phoneNumber);
                                i.putExtra("sms_body", body.toString());
                                i.putExtra(Intent.EXTRA_TEXT, body.toString());

                                // Before KitKat the generic SMS/MMS view type is used; setType
                                // clears the data set above, so there the number reaches the
                                // composer only through the address extra.
                                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                                    i.setAction(Intent.ACTION_VIEW);
                                    i.setType("vnd.android-dir/mms-sms");
                                }
                                else {
                                    // From KitKat on, ACTION_SENDTO keeps the sms: URI. The intent
                                    // is pinned to the default SMS app when one is reported; with
                                    // null, any matching app may handle it.
                                    i.setAction(Intent.ACTION_SENDTO);

                                    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(ActivitySettings.this);
                                    if (defaultSmsPackageName != null) {
                                        i.setPackage(defaultSmsPackageName);
                                    }
                                }
                                try {
                                    startActivity(i);
                                }
                                catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                    ApplicationSmartRoute.showToast(ActivitySettings.this, R.string.generic_nosms, Toast.LENGTH_SHORT, Gravity.CENTER);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                            }
                            // Runs after every item, including the default branch and a failed
                            // launch, so picking anything closes the settings screen.
                            ActivitySettings.this.finish();
                        }
                    }).setTitle(R.string.settings_about_support_ask).show();
            break;
        }
        case R.id.SyncFavorites: {
            ((CheckBox)findViewById(R.id.SyncFavoritesToggle)).toggle();
            break;
        }
        case R.id.TellAFriend: {
            String subject = getString(R.string.settings_tellafriend_mail_subject);

            StringBuilder body = new StringBuilder("\n").append(getString(R.string.settings_tellafriend_mail_body));

            i = new Intent(Intent.ACTION_SENDTO);
            i.setData(Uri.fromParts("mailto", "", null));
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_TEXT, body.toString());
            try {
                // Unlike most other launching rows, this one leaves the settings screen open after
                // starting the chooser.
                startActivity(Intent.createChooser(i, getString(R.string.settings_about_tellfriend_mail_choose)));
            }
            catch (android.content.ActivityNotFoundException e) {
                e.printStackTrace();
                ApplicationSmartRoute.showToast(this, R.string.generic_noemail, Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            break;
        }
        case R.id.Register: {
            // Starts the registration check in the background; its result arrives in
            // RegisterTask.onStatusReceived.
            RegisterTask registerTask = new RegisterTask(ApplicationSmartRoute.deviceIdHashHex);
            registerTask.execute();
            break;
        }
        case R.id.Vehicle: {
            // Like Routing and Tolls, closes with a view id as the result code for the caller to
            // act on.
            setResult(R.id.VehicleAvatar);
            finish();
            break;
        }
        case R.id.Voice: {
            ((CheckBox)findViewById(R.id.VoiceToggle)).toggle();
            break;
        }
        case R.id.Wear: {
            i = new Intent(this, ActivityWear.class);
            startActivity(i);
            finish();
            break;
        }
        case R.id.AutoReroute: {
            ((CheckBox)findViewById(R.id.AutoRerouteToggle)).toggle();
            break;
        }
        case R.id.AutoZoom: {
            ((CheckBox)findViewById(R.id.AutoZoomToggle)).toggle();
            break;
        }
        case R.id.BrightnessMode: {
            // Advances modulo BRIGHTNESS_AUTO + 1 = 4, cycling 0, 1, 2, 3, 0. For example from
            // AUTO 3 the next value is 4 % 4 = 0, MIN. The label and icon update before the new
            // mode is stored.
            brightnessMode += 1;
            brightnessMode %= BRIGHTNESS_AUTO + 1;
            updateBrightnessView(brightnessMode);

            Variant settings = new Variant(brightnessMode);
            GeocoderClient.writePref(this, "BRIGHTNESSMODE", settings);
            break;
        }
        case R.id.Buildings: {
            ((CheckBox)findViewById(R.id.BuildingsToggle)).toggle();
            break;
        }
        case R.id.GPSQuickLock: {
            ((CheckBox)findViewById(R.id.GPSQuickLockToggle)).toggle();
            break;
        }
        case R.id.HeadUp: {
            // Only turning head-up off asks for confirmation; turning it on happens silently.
            CheckBox cb = (CheckBox)findViewById(R.id.HeadUpToggle);
            cb.toggle();
            if (!cb.isChecked()) {
                // OK has no listener and just dismisses, leaving the box unchecked; the cancel
                // listener re-checks it, while back presses and outside touches are blocked by the
                // two cancel settings.
                AlertDialog finalChoicePrompt = ApplicationSmartRoute.createAlertDialogBuilder(this,true)
                        .setTitle(R.string.settings_uncheck_head_up)
                        .setMessage(R.string.settings_uncheck_head_up_desc)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ((CheckBox)findViewById(R.id.HeadUpToggle)).setChecked(true);
                            }
                        })
                        .create();
                finalChoicePrompt.setCanceledOnTouchOutside(false);
                finalChoicePrompt.show();
            }
            break;
        }
        case R.id.MarqueeInstr: {
            ((CheckBox)findViewById(R.id.MarqueeInstrToggle)).toggle();
            break;
        }
        case R.id.DisplayPOI: {
            i = new Intent(this, ActivityPoiShow.class);
            startActivity(i);
            finish();
            break;
        }
        case R.id.Satellite: {
            ((CheckBox)findViewById(R.id.SatelliteToggle)).toggle();
            // The state is read after toggling, so the data usage warning appears only when
            // satellite imagery is being turned on; traffic and weather follow the same rule.
            CheckBox cb = (CheckBox)findViewById(R.id.SatelliteToggle);
            if (cb.isChecked()) {
                ApplicationSmartRoute.showToast(this, R.string.settings_increased_data_usage, Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            break;
        }
        case R.id.Scale: {
            ((CheckBox)findViewById(R.id.ScaleToggle)).toggle();
            break;
        }
        case R.id.Traffic: {
            ((CheckBox)findViewById(R.id.TrafficToggle)).toggle();
            CheckBox cb = (CheckBox)findViewById(R.id.TrafficToggle);
            if (cb.isChecked()) {
                ApplicationSmartRoute.showToast(this, R.string.settings_increased_data_usage, Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            break;
        }
        case R.id.Weather: {
            CheckBox cb = (CheckBox)findViewById(R.id.WeatherToggle);
            cb.toggle();

            if (cb.isChecked()) {
                ApplicationSmartRoute.showToast(this, R.string.settings_increased_data_usage, Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            break;
        }
        case R.id.Subscription: {
            i = new Intent(this, ActivityManageSubscription.class);
            startActivity(i);
            finish();
            break;
        }
        case R.id.Tolls: {
            // Closes with R.id.TotalOdo as the result code for the caller.
            setResult(R.id.TotalOdo);
            finish();
            break;
        }
        case R.id.Tracking: {
            Variant pinSettings = new Variant();

            // Tracking stays locked until TRACKINGPIN holds true; once unlocked, the row only
            // toggles the tracking box.
            if (GeocoderClient.readPref(this, "TRACKINGPIN", pinSettings) && pinSettings.getBool()) {
                CheckBox cb = (CheckBox)findViewById(R.id.TrackingToggle);
                cb.toggle();
            }
            else {
                // While locked, a plain text field inside the dialog collects the unlock PIN.
                final EditText pinAnswer = new EditText(this);

                ApplicationSmartRoute.createAlertDialogBuilder(this,true)
                        .setTitle(R.string.settings_routing_tracking)
                        .setMessage(R.string.settings_routing_tracking_unlock)
                        .setView(pinAnswer)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // check the pin that unlocks tracking
                                String pin = pinAnswer.getText().toString();

                                // The entry is compared to a fixed string. On a match the unlock
                                // is stored and the hidden tracking controls become visible, but
                                // the tracking box itself is not changed on this tap. Any other
                                // entry closes the dialog with no message.
                                if (pin.equals("02108")) {
                                    GeocoderClient.writeBoolean(true, ApplicationSmartRoute.appContext, "TRACKINGPIN");
                                    findViewById(R.id.TrackingToggle).setVisibility(View.VISIBLE);
                                    findViewById(R.id.TrackingInterval).setVisibility(View.VISIBLE);
                                }
                            }
                        })
                        .show();
            }

            break;
        }
        case R.id.TrackingInterval: {
            ApplicationSmartRoute.createAlertDialogBuilder(this,true)
                    .setTitle(R.string.settings_routing_tracking_selectinterval)
                    .setItems(R.array.tracking_intervals,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The 'which' argument contains the index position
                                    // of the selected item
                                    String[] trackingIntervals = getResources().getStringArray(R.array.tracking_intervals);
                                    // Each array entry must parse as an integer; for example an
                                    // entry "60" stores 60 under TRACKINGINTERVAL and the button
                                    // label is rebuilt from settings_routing_tracking_interval
                                    // with that number.
                                    Variant settings = new Variant(Integer.parseInt(trackingIntervals[which]));
                                    GeocoderClient.writePref(ApplicationSmartRoute.appContext, "TRACKINGINTERVAL", settings);

                                    TextView intervalLabel = (TextView)findViewById(R.id.TrackingInterval);
                                    intervalLabel.setText(getString(R.string.settings_routing_tracking_interval, settings.getInt()));
                                }
                            })
                    .show();

            break;
        }
        case R.id.TrackingHelp: {
            Intent internetIntent;

            try {
                // The tracking introduction page opens in an external browser; without one, a
                // toast reports it and the screen stays.
                Uri.Builder builder = new Uri.Builder().scheme("http").authority("appvendor.example")
                        .path("/track/tracking-introduction.html");
                Uri uri = builder.build();
                internetIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(internetIntent);
            }
            catch (ActivityNotFoundException e) {
                e.printStackTrace();
                ApplicationSmartRoute.showToast(this, R.string.generic_nobrowser, Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            break;
        }
        default: {
            break;
        }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        Variant settings = new Variant();
        // Rows that only navigate or open dialogs share this activity's onClick.
        findViewById(R.id.Routing).setOnClickListener(this);
        findViewById(R.id.Tolls).setOnClickListener(this);
        findViewById(R.id.Vehicle).setOnClickListener(this);

        findViewById(R.id.Disclaimer).setOnClickListener(this);
        findViewById(R.id.TellAFriend).setOnClickListener(this);
        findViewById(R.id.Register).setOnClickListener(this);
        findViewById(R.id.Support).setOnClickListener(this);
        findViewById(R.id.VoiceCommands).setOnClickListener(this);
        findViewById(R.id.DataUsage).setOnClickListener(this);
        findViewById(R.id.ResetTips).setOnClickListener(this);
        findViewById(R.id.Odometer).setOnClickListener(this);
        findViewById(R.id.SpeedWarningNew).setOnClickListener(this);

        // The Wear row and its bar are made visible, and the row clickable, only on API 18
        // (JELLY_BEAN_MR2) and later; below that they keep their layout visibility.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            View wearBar = findViewById(R.id.Wear);
            wearBar.setVisibility(View.VISIBLE);
            wearBar.setOnClickListener(this);

            findViewById(R.id.WearBar).setVisibility(View.VISIBLE);
        }

        CheckedTextView voiceCommandsHide = (CheckedTextView)findViewById(R.id.VoiceCommandsHide);
        voiceCommandsHide.setOnClickListener(new VoiceCommandToggleListener(this));
        if (GeocoderClient.readPref(this, "VOICECOMMANDHIDE", settings)) {
            voiceCommandsHide.setChecked(true);
        }
        else {
            voiceCommandsHide.setChecked(false);
        }

        // Map
        brightnessIcon = (ImageView)findViewById(R.id.BrightnessModeToggle);
        brightnessDesc = (TextView)findViewById(R.id.BrightnessModeCurrent);
        findViewById(R.id.BrightnessMode).setOnClickListener(this);

        // load default settings
        if (!GeocoderClient.readPref(this, "BRIGHTNESSMODE", settings)) {
            settings.setInt(BRIGHTNESS_AUTO);
        }

        // set the default brightness descriptions
        brightnessMode = settings.getInt();
        updateBrightnessView(brightnessMode);

        // automatic zoom
        CheckBox autoZoom = (CheckBox)findViewById(R.id.AutoZoomToggle);
        // The listener is attached before setChecked, so loading a stored value that differs from
        // the layout state fires it once; most toggles below follow this order.
        autoZoom.setOnCheckedChangeListener(new AutoZoomListener(this));
        if (!GeocoderClient.readPref(this, "AUTOZOOM", settings)) {
            settings.setBool(true);
        }
        autoZoom.setChecked(settings.getBool());
        findViewById(R.id.AutoZoom).setOnClickListener(this);

        CheckedTextView higherZoomToggle = (CheckedTextView)findViewById(R.id.HigherZoomToggle);

        // settings still holds the AUTOZOOM value here, so this check must come before the
        // AUTOZOOMHIGHER read overwrites the buffer. While auto zoom is off, the higher-zoom
        // option is disabled and drawn in the same color at half alpha.
        if (settings.getBool()) {
            higherZoomToggle.setEnabled(true);
            higherZoomToggle.setTextColor(0xFFF79431);
        }
        else {
            higherZoomToggle.setEnabled(false);
            higherZoomToggle.setTextColor(0x7FF79431);
        }

        // The higher-zoom option defaults to off.
        if (!GeocoderClient.readPref(this, "AUTOZOOMHIGHER", settings)) {
            settings.setBool(false);
        }
        higherZoomToggle.setChecked(settings.getBool());
        higherZoomToggle.setOnClickListener(new AutoZoomClickListener(this));

        // show buildings
        CheckBox showBuildings = ((CheckBox)findViewById(R.id.BuildingsToggle));
        showBuildings.setOnCheckedChangeListener(new ShowBuildingsListener(this));
        if (GeocoderClient.readPref(this, "SHOWBUILDINGS", settings)) {
            showBuildings.setChecked(settings.getBool());
        }
        else {
            showBuildings.setChecked(true);
        }
        findViewById(R.id.Buildings).setOnClickListener(this);

        // quick GPS lock
        CheckBox useGpsQuickLock = ((CheckBox)findViewById(R.id.GPSQuickLockToggle));
        useGpsQuickLock.setOnCheckedChangeListener(new GpsQuickLockListener(this));
        if (GeocoderClient.readPref(this, "GPSQUICKLOCK", settings)) {
            useGpsQuickLock.setChecked(settings.getBool());
        }
        else {
            useGpsQuickLock.setChecked(true);
        }
        findViewById(R.id.GPSQuickLock).setOnClickListener(this);

        // head up view
        CheckBox headUpToggle = (CheckBox)findViewById(R.id.HeadUpToggle);
        headUpToggle.setOnCheckedChangeListener(new HeadUpCheckListener(this));
        // Head-up defaults to on when no value is stored.
        if (!GeocoderClient.readPref(this, "HEADUP", settings)) {
            settings.setBool(true);
        }
        headUpToggle.setChecked(settings.getBool());
        findViewById(R.id.HeadUp).setOnClickListener(this);

        CheckedTextView tiltToggle = (CheckedTextView)findViewById(R.id.TiltToggle);

        // settings still holds HEADUP here; tilt is enabled only while head-up is on, and the
        // check has to run before HEADUPTILT overwrites the buffer.
        if (settings.getBool()) {
            tiltToggle.setEnabled(true);
            tiltToggle.setTextColor(0xFFF79431);
        }
        else {
            tiltToggle.setEnabled(false);
            tiltToggle.setTextColor(0x7FF79431);
        }

        // Tilt defaults to on when no value is stored.
        if (!GeocoderClient.readPref(this, "HEADUPTILT", settings)) {
            settings.setBool(true);
        }
        tiltToggle.setChecked(settings.getBool());
        tiltToggle.setOnClickListener(new HeadUpTiltToggleListener(this));

        // point of interests
        findViewById(R.id.DisplayPOI).setOnClickListener(this);

        // satellite imagery
        CheckBox satelliteImagery = ((CheckBox)findViewById(R.id.SatelliteToggle));
        satelliteImagery.setOnCheckedChangeListener(new SatelliteToggleListener(this));
        // The stored boolean is shown (the map's voice command stores false rather than removing
        // the key). Without the key the box keeps its layout state.
        if (GeocoderClient.readPref(this, "SHOWSATELLITE", settings)) {
            satelliteImagery.setChecked(settings.getBool());
        }
        findViewById(R.id.Satellite).setOnClickListener(this);

        // show scale
        CheckBox showScale = ((CheckBox)findViewById(R.id.ScaleToggle));
        showScale.setOnCheckedChangeListener(new ScaleToggleListener(this));
        // With no stored value the scale is shown; traffic below defaults to hidden.
        if (GeocoderClient.readPref(this, "SHOWSCALE", settings)) {
            showScale.setChecked(settings.getBool());
        }
        else {
            showScale.setChecked(true);
        }
        findViewById(R.id.Scale).setOnClickListener(this);

        // show traffic
        CheckBox showTraffic = ((CheckBox)findViewById(R.id.TrafficToggle));
        showTraffic.setOnCheckedChangeListener(new TrafficSwitchListener(this));
        if (GeocoderClient.readPref(this, "SHOWTRAFFIC", settings)) {
            showTraffic.setChecked(settings.getBool());
        }
        else {
            showTraffic.setChecked(false);
        }
        findViewById(R.id.Traffic).setOnClickListener(this);

        // show weather
        CheckBox weatherToggle = (CheckBox)findViewById(R.id.WeatherToggle);
        weatherToggle.setOnCheckedChangeListener(new SettingsCheckListener(this));
        // The weather state comes from the POI store rather than a preference: column 2 of the
        // first row for category 10000000 equal to -1 means off, anything else on. With no row,
        // the box keeps its layout state.
        PoiStore poiDatabase = new PoiStore(ApplicationSmartRoute.appContext);
        Cursor cursor = null;
        try {
            cursor = poiDatabase.queryCategory(10000000);
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getInt(2) == -1) {
                    weatherToggle.setChecked(false);
                }
                else {
                    weatherToggle.setChecked(true);
                }
            }
        }
        finally {
            // Cursor and store are closed in finally, so they are released even when the query
            // throws.
            if (cursor != null) {
                cursor.close();
            }
            poiDatabase.close();
        }
        findViewById(R.id.Weather).setOnClickListener(this);

        CheckBox autoRerouteToggle = (CheckBox)findViewById(R.id.AutoRerouteToggle);
        autoRerouteToggle.setOnCheckedChangeListener(new SettingsCheckListener2(this));
        // Auto reroute state comes from the application rather than a preference read here.
        autoRerouteToggle.setChecked(ApplicationSmartRoute.isAutoReroute());
        findViewById(R.id.AutoReroute).setOnClickListener(this);

        findViewById(R.id.Subscription).setOnClickListener(this);

        CheckedTextView panelLeft = (CheckedTextView)findViewById(R.id.CycleToggleLeft);
        // getCycleNavPanel(true) and getCycleNavPanel(false) supply the left and right panel
        // flags, each with its own click listener.
        panelLeft.setChecked(ApplicationSmartRoute.getCycleNavPanel(true));
        panelLeft.setOnClickListener(new SettingsToggleListener(this));

        CheckedTextView panelRight = (CheckedTextView)findViewById(R.id.CycleToggleRight);
        panelRight.setChecked(ApplicationSmartRoute.getCycleNavPanel(false));
        panelRight.setOnClickListener(new SettingsFlagToggleListener(this));

        // Here the box is checked before its listener is attached, so loading does not fire
        // AutoSyncToggleListener; SyncFavorites below uses the same order.
        CheckBox unitsToggle = (CheckBox)findViewById(R.id.MetricToggle);
        unitsToggle.setChecked(ApplicationSmartRoute.isUseMetric());
        unitsToggle.setOnCheckedChangeListener(new AutoSyncToggleListener(this));
        findViewById(R.id.Metric).setOnClickListener(this);

        CheckBox marqueeToggle = (CheckBox)findViewById(R.id.MarqueeInstrToggle);
        marqueeToggle.setOnCheckedChangeListener(new SettingsScrollListener(this));
        // Scrolling instructions default to checked when no value is stored.
        if (!GeocoderClient.readPref(this, "DISABLESCROLLINGINSTR", settings)) {
            settings.setBool(true);
        }
        marqueeToggle.setChecked(settings.getBool());
        findViewById(R.id.MarqueeInstr).setOnClickListener(this);

        // Voice
        CheckBox voiceToggle = (CheckBox)findViewById(R.id.VoiceToggle);
        voiceToggle.setOnCheckedChangeListener(new VoiceToggleListener(this));
        // Without a stored VOICE value the box keeps its layout state.
        if (GeocoderClient.readPref(this, "VOICE", settings)) {
            voiceToggle.setChecked(settings.getBool());
        }
        findViewById(R.id.Voice).setOnClickListener(this);

        Button trackingIntervalButton = (Button)findViewById(R.id.TrackingInterval);
        trackingIntervalButton.setOnClickListener(this);
        // The tracking interval defaults to 60 when nothing is stored.
        if (!GeocoderClient.readPref(this, "TRACKINGINTERVAL", settings)) {
            settings.setInt(60);
        }
        trackingIntervalButton.setText(getString(R.string.settings_routing_tracking_interval, settings.getInt()));

        TextView desc = (TextView)findViewById(R.id.TrackingDesc);
        // The description ends with the decimal form of the device hash, while the about text
        // below shows the hex form.
        desc.setText(getString(R.string.settings_routing_tracking_desc) + " " + ApplicationSmartRoute.deviceIdHashDecimal);

        CheckBox trackingToggle = (CheckBox)findViewById(R.id.TrackingToggle);
        trackingToggle.setOnCheckedChangeListener(new SettingsTrackingListener(this));
        if (GeocoderClient.readPref(this, "TRACKINGPIN", settings) && settings.getBool()) {
            // tracking is unlocked, show its controls
            trackingToggle.setVisibility(View.VISIBLE);
            trackingIntervalButton.setVisibility(View.VISIBLE);

            // only if it is visible should you load the tracking setting
            if (GeocoderClient.readPref(this, "TRACKING", settings)) {
                trackingToggle.setChecked(settings.getBool());
            }
        }
        findViewById(R.id.Tracking).setOnClickListener(this);
        findViewById(R.id.TrackingHelp).setOnClickListener(this);

        CheckBox simplifiedInstrToggle = (CheckBox)findViewById(R.id.SimplifiedInstrToggle);
        simplifiedInstrToggle.setOnCheckedChangeListener(new SimplifiedInstrListener(this));
        // Simplified instructions default to off when no value is stored.
        if (GeocoderClient.readPref(this, "SIMPLIFIEDINSTR", settings)) {
            simplifiedInstrToggle.setChecked(settings.getBool());
        }
        else {
            simplifiedInstrToggle.setChecked(false);
        }
        findViewById(R.id.SimplifiedInstr).setOnClickListener(this);

        CheckBox syncFavoritesToggle = (CheckBox)findViewById(R.id.SyncFavoritesToggle);

        // Favorite sync state comes from isGoogleDrive() in the application.
        syncFavoritesToggle.setChecked(ApplicationSmartRoute.isGoogleDrive());
        syncFavoritesToggle.setOnCheckedChangeListener(new SyncFavoritesToggleListener(this));
        findViewById(R.id.SyncFavorites).setOnClickListener(this);

        StringBuilder versionStringBuilder = new StringBuilder( getString(R.string.disclaimer_version)).append(ApplicationSmartRoute.getAppVersionName()).append(
                "\n").append("sn: ");

        // group the serial number in blocks of four characters
        String serial = ApplicationSmartRoute.deviceIdHashHex;
        // Grouping applies only when the length is a multiple of four; for example "A1B2C3D4"
        // becomes "A1B2-C3D4", while other lengths are shown unchanged.
        if (serial.length() % 4 == 0) {
            String grouped = "";
            for (int r = 0; r < serial.length(); r += 4) {
                if (grouped.length() > 0) {
                    grouped = new StringBuilder( grouped ).append("-").toString();
                }
                grouped = new StringBuilder( grouped ).append(serial.substring(r, r + 4)).toString();
            }
            serial = grouped;
        }

        versionStringBuilder.append(serial);

        TextView aboutText = (TextView)findViewById(R.id.AppInfo);
        aboutText.setText(versionStringBuilder.toString());
    }

    @Override
    public void onPause() {
        // dismiss any pending toast
        ApplicationSmartRoute.showToast(null, 0, 0, Gravity.CENTER);

        super.onPause();
    }

    /**
     * Opens the phone-number registration dialog and returns true only if it was shown. It returns
     * false without side effects when the activity is finishing or, on API 17 and later where
     * isDestroyed exists, already destroyed, because a dialog needs a live window.
     */
    public static boolean showRegistrationDialog(final ActivitySettings parent) {
        boolean newRegistrationStarted = false;

        if (parent.isFinishing() == false
                && (android.os.Build.VERSION.SDK_INT < 17 || parent.isDestroyed() == false)) {
            // Inflated with a throwaway LinearLayout as parent so layout params resolve, without
            // attaching the view to it.
            View layout = parent.getLayoutInflater().inflate(R.layout.phone_entry,
                    new LinearLayout(parent), false);
            final EditText phoneEntry = (EditText)layout.findViewById(R.id.editText_phone);

            final AlertDialog alertDialog = ApplicationSmartRoute.createAlertDialogBuilder(parent,true)
                    .setTitle(R.string.warning_registration_title)
                    .setMessage(R.string.warning_registration_body)
                    .setCancelable(false)
                    .setPositiveButton(R.string.action_register, null)
                    .setNegativeButton(android.R.string.cancel, new SettingsDialogCancelListener(parent))
                    .setView(layout)
                    .create();
            alertDialog.setOnShowListener(new PhoneRegisterDialogListener(parent, alertDialog, phoneEntry));
            phoneEntry.setHint(R.string.warning_registration_phone_hint);

            alertDialog.setCanceledOnTouchOutside(false);
            Window window = alertDialog.getWindow();
            if (window != null) {
                // Keeps the soft keyboard hidden when the dialog first opens, even though it
                // contains a text field.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
            alertDialog.show();
            newRegistrationStarted = true;
        }

        return newRegistrationStarted;
    }
}
