/*
 * Vehicle profile screen: onCreate finds every value label and registers this activity as the
 * click listener of each selector row. onResume reads the app's metric setting and then either
 * flips the checkbox, which fires its listener, or calls refreshViews directly. refreshViews
 * rebuilds the shared vehicle field and writes each label, using the label helper methods for the
 * list-type settings. onClick opens one dialog per setting and hands the clicked id, the edit
 * fields or the adapter to separate listener classes. Back press calls vehicle.save and returns
 * RESULT_OK and finishes only when save reports true.
 */
package com.albetia.smarttruckroute;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.DismissKeyboardListener;
import app.ui.VehicleClassListener;
import app.ui.VehicleIconPickListener;
import app.ui.VehicleSettingsCheckListener;
import app.ui.VehicleSettingsClickListener;
import app.ui.VehicleSettingsDialogListener;
import app.ui.VehicleTypeClickListener;
import app.ui.Vehicle;

import java.util.Locale;

/**
 * Implements OnClickListener itself, so the single onClick below serves every selector row
 * registered in onCreate and tells them apart by view id.
 */
public final class ActivityVehicleSettings extends Activity implements View.OnClickListener
{
          /**
           * True when the activity was launched with the FROMSETTINGS extra set; onResume shows a
           * one-time toast and then clears it, so later resumes stay silent.
           */
          public boolean fromSettings;
          
          /**
           * Replaced on every refreshViews call and null until the first one, which is why
           * onBackPressed checks for null. The label methods and onClick use it without a check,
           * so they rely on onResume having refreshed it first.
           */
          public Vehicle vehicle;
          
          /**
           * Copied from the application setting in onResume before any refresh. refreshViews
           * passes it to the Vehicle constructor, and onClick uses it to choose m/cm or ft/in
           * splitting and the unit labels.
           */
          public boolean useMetric;
          
          public CheckBox metricCheckBox;
          
          /**
           * Value labels found in onCreate and rewritten by every refreshViews call; they must all
           * be assigned before the first refresh in onResume or setText throws.
           */
          public TextView heightView, lengthView, widthView, weightView,
            hazmatView, axleView, trailerView, couplingView, maxSpeedView;
          
          /**
           * Loaded in onCreate from Vehicle.getAvatarResource; after that only a reset in
           * refreshViews changes it here.
           */
          public ImageView avatarView;
          
          /**
           * Adapter for the avatar picker where each item is a drawable resource id, drawn into
           * the ImageView with id AvatarImage inside the given item layout.
           */
          public class avatarAdapter extends ArrayAdapter<Integer>
          {
                    /**
                     * Item layout kept so getView can inflate it itself for each new row.
                     */
                    public final int layoutResId;

                    public avatarAdapter(Context context, int resource, Integer[] objects)
                              {
                              super(context, resource, objects);
                              layoutResId = resource;
                              }
                    
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent)
                    {
                    LinearLayout view;
                    // A recycled row is reused as is and only its image changes. A new row is a
                    // LinearLayout wrapper with the item layout inflated into it (attachToRoot
                    // true), so the cast on reuse holds as long as every recycled view came from
                    // this adapter.
                    if (convertView == null)
                              {                   
                              view = new LinearLayout(getContext());

                              LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                              inflater.inflate(layoutResId, view, true);
                              }
                    else
                              view = (LinearLayout)convertView;

                    // The item layout must contain an ImageView with id AvatarImage; otherwise
                    // findViewById returns null and the next line throws.
                    final ImageView img = (ImageView)view.findViewById(R.id.AvatarImage);
                    img.setImageResource(getItem(position).intValue());
                    
                    return view;
                    }
          }
          
          @Override
          public void onBackPressed()
                    {
                    // Save is attempted only when a vehicle exists. A null vehicle or a false
                    // result from save falls to the default back handling, which finishes without
                    // setting a result. A true result reports RESULT_OK to the caller before
                    // finishing.
                    if (vehicle == null || vehicle.save(this) == false)
                              super.onBackPressed();
                    else
                              {
                              setResult(RESULT_OK);
                              finish();
                              }
                    }
          
          /**
           * Maps hazMat 1 to 9 to the string with the same digit, while 0 and every value outside
           * 1..9 fall to the hazmat0 string. The hazmat dialog in onClick lists the same ten
           * strings in index order, so a stored value n is preselected as entry n.
           */
          public final String hazmatLabel()
                    {
                    switch (vehicle.hazMat)
                              {
                              case 7:
                                        return getResources().getString(R.string.vehiclesettings_hazmat7);
                              case 8:
                                        return getResources().getString(R.string.vehiclesettings_hazmat8);
                              case 9:
                                        return getResources().getString(R.string.vehiclesettings_hazmat9);
                              case 3:
                                        return getResources().getString(R.string.vehiclesettings_hazmat3);
                              case 4:
                                        return getResources().getString(R.string.vehiclesettings_hazmat4);
                              case 5:
                                        return getResources().getString(R.string.vehiclesettings_hazmat5);
                              case 1:
                                        return getResources().getString(R.string.vehiclesettings_hazmat1);
                              case 2:
                                        return getResources().getString(R.string.vehiclesettings_hazmat2);
                              case 6:
                                        return getResources().getString(R.string.vehiclesettings_hazmat6);
                              default:
                                        return getResources().getString(R.string.vehiclesettings_hazmat0);
                              }
                    }
          
          /**
           * A max speed of 0 shows the 'off' string. Any other value formats the km/h or mph
           * field, chosen by the vehicle's own isMetric flag, with formatValue argument 2.
           */
          public final String maxSpeedLabel()
                    {
                    if (vehicle.getMaxSpeed() == 0)
                              return getResources().getString(R.string.vehiclesettings_maxspeed_off);
                    else
                              return vehicle.formatValue(
                                  vehicle.isMetric ? vehicle.maxSpeedKmh : vehicle.maxSpeedMph, 2);
                    }
          
          /**
           * 0 shows the 'none' string and 1 or 2 show the digit itself. 3 and any other value,
           * negatives included, show the trailer_3 string. These four outcomes match the four
           * entries of the trailer dialog, which is indexed by the same field.
           */
          public final String trailerLabel()
                    {
                    switch (vehicle.trailers)
                              {
                              case 0:
                                        return getResources().getString(R.string.vehiclesettings_trailer_none);
                              case 1:
                              case 2:
                                        return Integer.toString(vehicle.trailers);
                              default:
                                        return getResources().getString(R.string.vehiclesettings_trailer_3);
                              }
                    }
          
          /**
           * The coupling dialog lists its two entries in the same order, fifth wheel first, so
           * index 0 corresponds to hasFifthWheel true.
           */
          public final String couplingLabel()
                    {
                    if (vehicle.hasFifthWheel)
                              return getResources().getString(R.string.vehiclesettings_coupling_5thwheel);
                    else
                              return getResources().getString(R.string.vehiclesettings_coupling_other);
                    }
          
          /**
           * Dispatches on the clicked view id, and ids not listed do nothing. Each dialog comes
           * from ApplicationSmartRoute.createAlertDialogBuilder, and the picked value is handled
           * by the listener passed to it, not in this method.
           */
          @Override
          public void onClick(View v)
                    {
                    AlertDialog dialog;
                    int value;
                    String title;

                    switch (v.getId())
                              {
                              // Reset asks for confirmation first; only the OK button rebuilds the
                              // vehicle from defaults.
                              case R.id.VehicleDefaults:
                                        dialog = ApplicationSmartRoute.createAlertDialogBuilder(this, true)
                                                  .setTitle(R.string.vehiclesettings_reset_title)
                                                  .setMessage(R.string.vehiclesettings_reset)
                                                  .setPositiveButton(android.R.string.ok,
                                                            new DialogInterface.OnClickListener()
                                                              {
                                                              @Override
                                                              public void onClick(DialogInterface dialog, int which)
                                                                        {
                                                                        // refreshViews(true) builds the Vehicle with its
                                                                        // second argument false and also resets the avatar;
                                                                        // the long toast is shown after that rebuild.
                                                                        refreshViews(true);
                                                                        ApplicationSmartRoute.showToast(
                                                                                  ActivityVehicleSettings.this,
                                                                                  R.string.vehiclesettings_resetwarning,
                                                                                  Toast.LENGTH_LONG,
                                                                                  Gravity.CENTER);
                                                                        }
                                                              })
                                                  .create();
                                        // Touching outside does not dismiss the dialog, so the
                                        // confirmation is left only through its button or Back.
                                        dialog.setCanceledOnTouchOutside(false);
                                        dialog.show();
                                        break;
                              case R.id.VehicleAvatarSelector:
                                        // Seven selectable drawables whose array positions are the
                                        // picker's item positions; the first entry is also the
                                        // default that a reset restores in refreshViews.
                                        Integer avatars[] =
                                          { R.drawable.tt_button_heading,
                                            R.drawable.tt_button_heading_1,
                                            R.drawable.tt_button_heading_2,
                                            R.drawable.tt_button_heading_3,
                                            R.drawable.tt_button_heading_4,
                                            R.drawable.tt_button_heading_5,
                                            R.drawable.tt_button_heading_6 };
                                        avatarAdapter adapter =
                                                  new avatarAdapter(this,
                                                            R.layout.avatar_item,
                                                            avatars);
                                        // The listener is given the adapter as well as the
                                        // activity, so it can map the tapped position back to a
                                        // drawable id through getItem.
                                        dialog =
                                                  ApplicationSmartRoute.createAlertDialogBuilder(this, true)
                                                            .setAdapter(adapter, new VehicleIconPickListener
                                                                      (this, adapter))
                                                            .setTitle(R.string.vehiclesettings_avatar_choose)
                                                            .show();
                                        break;
                              case R.id.VehicleHeightSelector:
                              case R.id.VehicleLengthSelector:
                              case R.id.VehicleWidthSelector:
                              case R.id.VehicleWeightSelector:
                              case R.id.VehicleAxleSelector:
                              case R.id.VehicleMaxSpeedSelector:
                                        // The root is passed only so inflation uses its layout
                                        // params; attachToRoot false keeps the content off the
                                        // screen until the dialog takes it as its view.
                                        ViewGroup layout =
                                              (ViewGroup)findViewById(R.id.VehicleSettingsRoot);
                                        View content = getLayoutInflater().inflate(R.layout.value_entry, layout, false);
                                        final EditText item1 =
                                                  (EditText)content.findViewById(R.id.editText_value1);
                                        final EditText item2 =
                                                  (EditText)content.findViewById(R.id.editText_value2);
                                        final TextView unitDigits =
                                                  (TextView)content.findViewById(R.id.textView_unit1);
                                        final TextView unitDigits2 =
                                                  (TextView)content.findViewById(R.id.textView_unit2);
                                        // First pass picks the title and the starting value in
                                        // stored units: the cm field when vehicle.isMetric is
                                        // true, otherwise the imperial field. The default branch
                                        // cannot be reached under the outer case labels, but Java
                                        // needs title and value definitely assigned.
                                        switch (v.getId())
                                                  {
                                                  case R.id.VehicleHeightSelector:
                                                            title = getResources().getString(R.string.vehiclesettings_height);
                                                            value = vehicle.isMetric ? vehicle.heightCm : vehicle.height;
                                                            break;
                                                  case R.id.VehicleLengthSelector:
                                                            title = getResources().getString(R.string.vehiclesettings_length);
                                                            value = vehicle.isMetric ? vehicle.lengthCm : vehicle.length;
                                                            break;
                                                  case R.id.VehicleWidthSelector:
                                                            title = getResources().getString(R.string.vehiclesettings_width);
                                                            value = vehicle.isMetric ? vehicle.widthCm : vehicle.width;
                                                            break;
                                                  case R.id.VehicleWeightSelector:
                                                            title = getResources().getString(R.string.vehiclesettings_weight);
                                                            // The conditional is a double because of 100.0, so
                                                            // the cast truncates: weight 80000 gives 800, and
                                                            // 80050 also gives 800.
                                                            value = (int)(vehicle.isMetric ? vehicle.weightKg : (vehicle.weight / 100.0));
                                                            break;
                                                  case R.id.VehicleAxleSelector:
                                                            title = getResources().getString(R.string.vehiclesettings_axle);
                                                            value = vehicle.axles;
                                                            break;
                                                  case R.id.VehicleMaxSpeedSelector:
                                                            title = getResources().getString(R.string.vehiclesettings_maxspeed);
                                                            value = vehicle.getMaxSpeed();
                                                            break;
                                                  default:
                                                            title = "";
                                                            value = 0;
                                                            break;
                                                  }
                                          // Second pass fills the fields according to useMetric.
                                          // Lengths are split across two fields: metric 412
                                          // becomes 4 m and 12 cm, and imperial 162 becomes 13 ft
                                          // and 6 in, using integer division and remainder.
                                          switch (v.getId())
                                                  {
                                                  case R.id.VehicleHeightSelector:
                                                  case R.id.VehicleLengthSelector:
                                                  case R.id.VehicleWidthSelector:
                                                            if (useMetric)
                                                                      {
                                                                      item1.setText(String.format(Locale.getDefault(), "%d", value / 100));
                                                                      item2.setText(String.format(Locale.getDefault(), "%d", value % 100));
                                                                      unitDigits.setText("m");
                                                                      unitDigits2.setText("cm");
                                                                      }
                                                            else
                                                                      {
                                                                      item1.setText(String.format(Locale.getDefault(), "%d", value / 12));
                                                                      item2.setText(String.format(Locale.getDefault(), "%d", value % 12));
                                                                      unitDigits.setText("ft");
                                                                      unitDigits2.setText("in");
                                                                      }
                                                            break;
                                                  // Single-number settings hide the second row, so
                                                  // item2 keeps whatever text the layout inflated
                                                  // with.
                                                  case R.id.VehicleWeightSelector:
                                                            View row = content.findViewById(R.id.linearLayout2);
                                                            row.setVisibility(View.GONE);
                                                            item1.setText(String.format(Locale.getDefault(), "%d", value));
                                                            if (useMetric)
                                                                      unitDigits.setText("kg");
                                                            else
                                                                      unitDigits.setText("lb");
                                                            break;
                                                  // Axles are a plain count, so the unit label is
                                                  // hidden as well as the second row.
                                                  case R.id.VehicleAxleSelector:
                                                            row = content.findViewById(R.id.linearLayout2);
                                                            row.setVisibility(View.GONE);
                                                            unitDigits.setVisibility(View.GONE);
                                                            item1.setText(String.format(Locale.getDefault(), "%d", value));
                                                            break;
                                                  case R.id.VehicleMaxSpeedSelector:
                                                            row = content.findViewById(R.id.linearLayout2);
                                                            row.setVisibility(View.GONE);
                                                            if (useMetric)
                                                                      unitDigits.setText("km/h");
                                                            else
                                                                      unitDigits.setText("mph");
                                                            item1.setText(String.format(Locale.getDefault(), "%d", value));
                                                            break;
                                                  }

                                        // Moving the cursor to the end of each field makes typing
                                        // continue after the current digits instead of in front of
                                        // them.
                                        item1.setSelection(item1.getText().length());
                                        item2.setSelection(item2.getText().length());

                                        // The OK listener receives both fields plus the clicked
                                        // id, because all six settings share this one dialog
                                        // layout and the id is what tells them apart. The Cancel
                                        // listener receives the same two fields.
                                        dialog =
                                                  ApplicationSmartRoute.createAlertDialogBuilder(this, true)
                                                            .setPositiveButton(android.R.string.ok,
                                                                      new VehicleSettingsClickListener(
                                                                                this, item1, item2, v.getId()))
                                                            .setNegativeButton(android.R.string.cancel,
                                                                      new DismissKeyboardListener(
                                                                                this, item1, item2))
                                                            .setTitle(title)
                                                            .setView(content)
                                                            .create();
                                        dialog.setCanceledOnTouchOutside(false);
                                        // Asks for the soft keyboard to open together with the
                                        // dialog so a number can be typed at once.
                                        dialog.getWindow().setSoftInputMode(
                                          android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                        dialog.show();
                                        break;
                              case R.id.VehicleHazmatSelector:
                                        final Resources res = getResources();
                                        // The stored class is used directly as the checked index
                                        // into the ten strings below, where entry n is the hazmat
                                        // n string, matching hazmatLabel.
                                        value = vehicle.hazMat;
                                        String[] hazClasses = {
                                                  res.getString(R.string.vehiclesettings_hazmat0),
                                                  res.getString(R.string.vehiclesettings_hazmat1),
                                                  res.getString(R.string.vehiclesettings_hazmat2),
                                                  res.getString(R.string.vehiclesettings_hazmat3),
                                                  res.getString(R.string.vehiclesettings_hazmat4),
                                                  res.getString(R.string.vehiclesettings_hazmat5),
                                                  res.getString(R.string.vehiclesettings_hazmat6),
                                                  res.getString(R.string.vehiclesettings_hazmat7),
                                                  res.getString(R.string.vehiclesettings_hazmat8),
                                                  res.getString(R.string.vehiclesettings_hazmat9) };
                                        dialog =
                                                  ApplicationSmartRoute.createAlertDialogBuilder(this, true)
                                                            .setSingleChoiceItems(
                                                                      hazClasses, value,
                                                                      new VehicleClassListener(this))
                                                            .setTitle(R.string.vehiclesettings_hazmat)
                                                            .show();
                                        break;
                              case R.id.VehicleTrailerSelector:
                                        final Resources resTrail = getResources();
                                        // The stored count is the checked index into the four
                                        // entries, in the same order trailerLabel uses: none, 1,
                                        // 2, then the trailer_3 string.
                                        value = vehicle.trailers;
                                        String[] trailerClasses = {
                                                  resTrail.getString(R.string.vehiclesettings_trailer_none),
                                                  "1", "2",
                                                  resTrail.getString(R.string.vehiclesettings_trailer_3) };
                                        dialog =
                                                  ApplicationSmartRoute.createAlertDialogBuilder(this, true)
                                                            .setSingleChoiceItems(
                                                                      trailerClasses, value,
                                                                      new VehicleSettingsDialogListener(this))
                                                            .setTitle(R.string.vehiclesettings_trailer)
                                                            .show();
                                        break;
                              case R.id.VehicleCouplingSelector:
                                        final Resources resCoupling = getResources();
                                        String[] couplingTypes =
                                          { resCoupling.getString(R.string.vehiclesettings_coupling_5thwheel),
                                          resCoupling.getString(R.string.vehiclesettings_coupling_other) };
                                        // Index 0 is fifth wheel and 1 is other, matching
                                        // couplingTypes; the same starting index is also handed to
                                        // the listener.
                                        value = vehicle.hasFifthWheel ? 0 : 1;
                                        dialog =
                                                  ApplicationSmartRoute.createAlertDialogBuilder(this, true)
                                                            .setSingleChoiceItems(
                                                                      couplingTypes, value,
                                                                      new VehicleTypeClickListener(this, value))
                                                            .setTitle(R.string.vehiclesettings_coupling)
                                                            .show();
                                        break;
                              }
                    }

          /**
           * Static entry point that forwards to refreshViews on the given activity; passing true
           * resets the values and the avatar.
           */
          public static void refreshSettings(ActivityVehicleSettings activity, boolean defaults)
          {
          activity.refreshViews(defaults);
          }
          
          public final void refreshViews(boolean defaults)
          {
          // A new Vehicle replaces the old one on every refresh. Passing !defaults means a reset
          // calls with false, and useMetric must already hold the current setting, which onResume
          // reads first.
          vehicle = new Vehicle(this, !defaults, useMetric);

          // Each length label shows the cm or imperial field according to the vehicle's own
          // isMetric flag, formatted with argument 0; weight below uses argument 1.
          heightView.setText(vehicle.formatValue(
            vehicle.isMetric ? vehicle.heightCm : vehicle.height, 0));
          lengthView.setText(vehicle.formatValue(
            vehicle.isMetric ? vehicle.lengthCm : vehicle.length, 0));
          widthView.setText(vehicle.formatValue(
            vehicle.isMetric ? vehicle.widthCm : vehicle.width, 0));
          weightView.setText(vehicle.formatValue(
            vehicle.isMetric ? vehicle.weightKg : vehicle.weight, 1));
          hazmatView.setText(hazmatLabel());
          axleView.setText(String.format(Locale.getDefault(), "%d", vehicle.axles));
          trailerView.setText(trailerLabel());
          couplingView.setText(couplingLabel());
          maxSpeedView.setText(maxSpeedLabel());
          
          // Only a reset touches the avatar. It stores the first picker drawable through
          // Vehicle.setAvatar and shows it; a normal refresh leaves the current image alone.
          if (defaults)
                    {
                    Vehicle.setAvatar(this, R.drawable.tt_button_heading);
                    avatarView.setImageResource(R.drawable.tt_button_heading);
                    }
          }

          /**
           * Runs before onResume, which needs the checkbox and every TextView found here. Each
           * selector row gets this activity as its click listener.
           */
          @Override
          public void onCreate(Bundle savedInstanceState)
                    {
                    super.onCreate(savedInstanceState);
                    setContentView(R.layout.vehicle_settings);

                    Intent intent = getIntent();
                    // Read once per creation; only a launch carrying this extra as true leads to
                    // the trucks-only toast in onResume.
                    fromSettings = intent.getBooleanExtra("com.albetia.smarttruckroute.extra.FROMSETTINGS", false);
                    
                    metricCheckBox = (CheckBox)findViewById(R.id.VehicleUseMetric);
                    // The listener gets the activity so a checked-state change can act on this
                    // screen.
                    metricCheckBox.setOnCheckedChangeListener(new VehicleSettingsCheckListener(this));
                    
                    View button = findViewById(R.id.VehicleDefaults);
                    button.setOnClickListener(this);
                    button =
                              findViewById(R.id.VehicleAvatarSelector);
                    button.setOnClickListener(this);
                    
                    avatarView = (ImageView)findViewById(R.id.VehicleAvatar);
                    // The initial avatar comes from the stored setting here, because refreshViews
                    // sets the image only on a reset.
                    avatarView.setImageResource(Vehicle.getAvatarResource(this));
                    
                    button = findViewById(R.id.VehicleHeightSelector);
                    button.setOnClickListener(this);
                    
                    heightView = (TextView)findViewById(R.id.VehicleHeight);
                    
                    button = findViewById(R.id.VehicleLengthSelector);
                    button.setOnClickListener(this);

                    lengthView = (TextView)findViewById(R.id.VehicleLength);
                    
                    button = findViewById(R.id.VehicleWidthSelector);
                    button.setOnClickListener(this);
                    
                    widthView = (TextView)findViewById(R.id.VehicleWidth);
                    
                    button = findViewById(R.id.VehicleWeightSelector);
                    button.setOnClickListener(this);
                    
                    weightView = (TextView)findViewById(R.id.VehicleWeight);
                    
                    button = findViewById(R.id.VehicleHazmatSelector);
                    button.setOnClickListener(this);

                    hazmatView = (TextView)findViewById(R.id.VehicleHazMat);
                    
                    button = findViewById(R.id.VehicleAxleSelector);
                    button.setOnClickListener(this);
                    
                    axleView = (TextView)findViewById(R.id.VehicleAxle);
                    
                    button = findViewById(R.id.VehicleTrailerSelector);
                    button.setOnClickListener(this);
                    
                    trailerView = (TextView)findViewById(R.id.VehicleTrailer);

                    button = findViewById(R.id.VehicleCouplingSelector);
                    button.setOnClickListener(this);
                    
                    couplingView = (TextView)findViewById(R.id.VehicleCoupling);
                    
                    button = findViewById(R.id.VehicleMaxSpeedSelector);
                    button.setOnClickListener(this);

                    maxSpeedView = (TextView)findViewById(R.id.VehicleMaxSpeed);
                    }
          
          @Override
          public void onPause()
                    {
                    ApplicationSmartRoute.showToast(null, 0, 0, Gravity.CENTER);
                    super.onPause();
                    }
          
          @Override
          public void onResume()
                    {
                    // The toast appears on the first resume after a launch from settings. Clearing
                    // the flag keeps it from showing again when the activity resumes later.
                    if (fromSettings)
                              {
                              ApplicationSmartRoute.showToast
                                        (this, R.string.vehiclesettings_fortrucksonly, Toast.LENGTH_SHORT, Gravity.CENTER);
                              fromSettings = false;
                              }
                    // The setting is re-read on every resume before either branch, so the rebuilt
                    // Vehicle and the entry dialogs follow any change made elsewhere.
                    useMetric = ApplicationSmartRoute.isUseMetric();
                    boolean isChecked = metricCheckBox.isChecked();
                    // setChecked fires OnCheckedChangeListener only when the state actually
                    // changes. When the box already matches the setting, nothing would fire, so
                    // refreshViews is called directly instead.
                    if (isChecked != useMetric)
                              metricCheckBox.setChecked(useMetric); // triggers the listener
                    else
                              refreshViews(false);
                    super.onResume();
                    }
}
