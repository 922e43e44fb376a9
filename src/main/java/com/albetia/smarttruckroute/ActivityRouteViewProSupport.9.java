package com.albetia.smarttruckroute;

import support.library.appcompat.app.SupportActivityBase;
import support.library.core.app.ActivityHelper;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.speech.RecognitionListener;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.TruckRoute;
import app.common.util.text.BooleanSettingWriter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The route view screen reacts to location, map, speech, layout and route tracker callbacks;
 * onStatus turns each tracker state into panel text, dialogs and camera moves.
 */
public class ActivityRouteViewProSupport extends SupportActivityBase implements View.OnClickListener,
    LocationListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener,
    GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener, RecognitionListener,
    ViewTreeObserver.OnGlobalLayoutListener, TTSupportMapFragment.TouchStateListener,
    RouteTracker.RouteListener {

    public View contentView;
    public FrameLayout overlayFrame;
    public GoogleMap map;
    public final List<GroundOverlay> groundOverlays = new ArrayList<>();
    public Marker endMarker, currentMarker;
    public Marker endMarker2;
    public Marker destinationMarker;
    public Marker startMarker;
    public Marker[] markers;
    public Float lastSpeedValue;
    public boolean autoCenter = true, autoZoomHigher = false;
    public TruckRoute route;
    public RouteTracker routeController;
    public String errorMessage, afterNextSignSubtext;
    public Float afterNextSignDistance;

    public TextView distanceText, etaText, distanceText2;

    public LinearLayout routeInfoPanel, bottomPanel, bottomPanel2, actionBar;
    public ImageView actionBarMoreLeft, actionBarMoreRight;
    public TTMarqueeTextView instructionText2;
    public ImageView directionIcon, laneAssistImage;
    public TextView instructionText;
    public ProgressBar autoRerouteProgress;

    public AlphaAnimation fadeAnimation;
    public Spanned blankText;
    public ImageView compassIcon;

    /**
     * Starts empty rather than null; state 2 fills it and state 17 empties it again.
     */
    public String pendingQuery = "";
    public final float[] distanceResult = new float[1];
    /**
     * True until the first subscription failure has opened the subscription screen directly.
     */
    public boolean firstSubscriptionPrompt = true;
    public boolean layoutPending = false;

    /**
     * The state value chooses the branch and status gives its outcome, where 0 means success in
     * states 2, 5 and 6. type refines it, and message is optional text that may be null.
     */
    @Override
    public void onStatus(int state, int status, int type, String message) {
        switch (state) {
            case 1:
                // While a reroute is queued, the waiting, requesting and processing messages are
                // suppressed so they do not overwrite the rerouting display set by state 17.
                if (!routeController.rerouteQueued) {
                    distanceText.setText(R.string.routeview_waitingforlock);
                    bottomPanel.setVisibility(View.VISIBLE);
                }
                return;
            case 2:
            {
                // A new request drops the per-route cached values so nothing from the previous
                // route is shown.
                errorMessage = null;
                lastSpeedValue = null;
                afterNextSignSubtext = null;
                afterNextSignDistance = null;
                ApplicationSmartRoute.showToast(null, 0, Toast.LENGTH_SHORT, Gravity.CENTER);
                // On status 0 the instruction panel is blanked and lane assist hidden before the
                // new route arrives.
                if (status == 0) {
                    if (bottomPanel2.getVisibility() == View.VISIBLE) {
                        playAnimation(bottomPanel2, fadeAnimation);
                    }
                    instructionText2.setText(blankText);
                    directionIcon.setImageResource(R.drawable.direction_exit);
                    instructionText.setText(blankText);
                    distanceText2.setText(blankText);
                    etaText.setText(blankText);
                    laneAssistImage.setVisibility(View.INVISIBLE);
                }
                // The tile size selects the wording family (1–2 car, 7–10 truck, 13–14 city bus,
                // anything else generic). hasRouteData picks the "via" variant of each.
                switch (routeController.tileSize) {
                    case 1:
                    case 2:
                        // The "created" text is stored in pendingQuery for later use, while
                        // distanceText shows the "requesting" text right away.
                        pendingQuery = getString(routeController.hasRouteData()
                                ? R.string.routeview_carroutevia_created
                                : R.string.routeview_carroute_created);
                        distanceText.setText(routeController.hasRouteData()
                                ? R.string.routeview_requestingcar_via
                                : R.string.routeview_requestingcar);
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        pendingQuery = getString(routeController.hasRouteData()
                                ? R.string.routeview_truckroutevia_created
                                : R.string.routeview_truckroute_created);
                        distanceText.setText(routeController.hasRouteData()
                                ? R.string.routeview_requestingtruck_via
                                : R.string.routeview_requestingtruck);
                        break;
                    case 13:
                    case 14:
                        pendingQuery = getString(routeController.hasRouteData()
                                ? R.string.routeview_citybusroutevia_created
                                : R.string.routeview_citybusroute_created);
                        distanceText.setText(routeController.hasRouteData()
                                ? R.string.routeview_requestingcitybus_via
                                : R.string.routeview_requestingcitybus);
                        break;
                    default:
                        pendingQuery = getString(routeController.hasRouteData()
                                ? R.string.routeview_routevia_created
                                : R.string.routeview_route_created);
                        distanceText.setText(routeController.hasRouteData()
                                ? R.string.routeview_requesting_via
                                : R.string.routeview_requesting);
                        break;
                }
                bottomPanel.setVisibility(View.VISIBLE);
                autoRerouteProgress.setVisibility(View.GONE);
                return;
            }
            case 3:
                if (!routeController.rerouteQueued) {
                    String requesting;
                    switch (routeController.tileSize) {
                        case 1:
                        case 2:
                            requesting = getString(routeController.hasRouteData()
                                    ? R.string.routeview_requestingcar_via
                                    : R.string.routeview_requestingcar);
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            requesting = getString(routeController.hasRouteData()
                                    ? R.string.routeview_requestingtruck_via
                                    : R.string.routeview_requestingtruck);
                            break;
                        case 13:
                        case 14:
                            requesting = getString(routeController.hasRouteData()
                                    ? R.string.routeview_requestingcitybus_via
                                    : R.string.routeview_requestingcitybus);
                            break;
                        default:
                            requesting = getString(routeController.hasRouteData()
                                    ? R.string.routeview_requesting_via
                                    : R.string.routeview_requesting);
                            break;
                    }
                    String text = BooleanSettingWriter.startBuilder(requesting)
                            .append(type == 1 ? "\u2026" : "").toString();
                    distanceText.setText(text);
                    bottomPanel.setVisibility(View.VISIBLE);
                }
                return;
            case 4:
                if (!routeController.rerouteQueued) {
                    // Tile sizes above 6 cover the truck and city bus families and show
                    // "analyzing"; lower values show "processing".
                    if (routeController.tileSize > 6) {
                        distanceText.setText(R.string.routeview_analyzing);
                    } else {
                        distanceText.setText(R.string.routeview_processing);
                    }
                    bottomPanel.setVisibility(View.VISIBLE);
                }
                return;
            case 5:
            case 6:
                if (status == 0) {
                    // A status of 0 triggers the overlay frame's click handler and reports event
                    // 13.
                    overlayFrame.performClick();
                    ActivityHelper.reportEvent(this, 13);
                } else {
                    // The instruction panel is cleared only when no steps remain, so an earlier
                    // route with steps stays on screen after a failed request.
                    if (!RouteManager.getInstance().hasSteps()) {
                        instructionText2.setText(blankText);
                        directionIcon.setImageResource(R.drawable.direction_exit);
                        instructionText.setText(blankText);
                        distanceText2.setText(blankText);
                        etaText.setText(blankText);
                        if (bottomPanel2.getVisibility() == View.VISIBLE) {
                            playAnimation(bottomPanel2, fadeAnimation);
                        }
                    }
                    // Status -2 and 1 get a titled dialog, with the given message when present. 2
                    // maps the type to a route error text, -3 and -4 lead to the subscription
                    // screen, and any other status shows the message only if one was supplied.
                    if (status == -2) {
                        if (message == null) {
                            AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, false);
                            b
                                .setTitle(R.string.generic_deviceerrortitle)
                                .setMessage(R.string.generic_deviceerror)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        } else {
                            AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, false);
                            b
                                .setTitle(R.string.generic_deviceerrortitle)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        }
                    } else if (status == 1) {
                        if (message == null) {
                            AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, false);
                            b
                                .setTitle(R.string.generic_servererrortitle)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        } else {
                            AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, false);
                            b
                                .setTitle(R.string.generic_servererrortitle)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        }
                    } else if (status == 2) {
                        int msg = R.string.generic_routeerror;

                        // Errors without a specific explanation offer to send a report by e-mail
                        boolean offerReport = true;
                        // Types not listed keep the generic route error text and still offer a
                        // report.
                        switch (type) {
                            case 11:
                                msg = R.string.generic_routeerror11;
                                break;
                            case 12:
                                msg = R.string.generic_routeerror12;
                                offerReport = false;
                                break;
                            case 15:
                                msg = R.string.generic_routeerror15;
                                break;
                            case 24:
                                msg = R.string.generic_routeerror24;
                                offerReport = false;
                                break;
                            case 25:
                                msg = R.string.generic_routeerror25;
                                offerReport = false;
                                break;
                            case 26:
                                msg = R.string.generic_routeerror26;
                                offerReport = false;
                                break;
                            case 27:
                                msg = R.string.generic_routeerror27;
                                offerReport = false;
                                break;
                            case 28:
                                msg = R.string.generic_routeerror28;
                                offerReport = false;
                                break;
                            case 29:
                                msg = R.string.generic_routeerror29;
                                offerReport = false;
                                break;
                        }

                        // Errors with a specific explanation get a plain dialog that can be
                        // cancelled.
                        if (!offerReport) {
                            AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, false);
                            AlertDialog d = b
                                    .setMessage(msg)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .create();
                            d.show();
                        } else {
                            AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, true);
                            DialogInterface.OnClickListener okButton = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String email = getString(R.string.settings_about_mail_to);
                                    // Locale.US keeps the digits in the subject and the coordinate
                                    // lines in ASCII form whatever the device locale.
                                    String subject = String.format(Locale.US, "Route Error #%d", type);
                                    StringBuilder sb = BooleanSettingWriter.startBuilder("\n");
                                    sb.append(getString(R.string.subscriptionform_hint_phonebest));
                                    sb.append(":\n");
                                    sb.append("\n\n");
                                    sb.append(getString(R.string.settings_about_mail_body_enterinfo));
                                    sb.append("\n\n\n");
                                    // Coordinates are held as integer millionths of a degree, so
                                    // 40123456 is written as 40.123456; the raw integers follow on
                                    // the A and B lines.
                                    sb.append(String.format(Locale.US, "%.6f %.6f %.6f %.6f\n",
                                            (double) routeController.startLatitudeE6 / 1000000d,
                                            (double) routeController.startLongitudeE6 / 1000000d,
                                            (double) routeController.endLatitudeE6 / 1000000d,
                                            (double) routeController.endLongitudeE6 / 1000000d));
                                    sb.append(String.format(Locale.US, "A: %d, %d\n", routeController.startLatitudeE6, routeController.startLongitudeE6));
                                    sb.append(String.format(Locale.US, "B: %d, %d\n", routeController.endLatitudeE6, routeController.endLongitudeE6));
                                    sb.append(String.format(Locale.US, "Type: %d, Cfg: %d\n", routeController.tileSize, routeController.maxDeviation));
                                    // Extra vehicle fields go into the report only for tile sizes
                                    // above 6, and HazMat only when mode is non-zero.
                                    if (routeController.tileSize > 6) {
                                        sb.append(String.format(Locale.US, "H: %d, L: %d, W: %d\n", routeController.minSegment, routeController.maxSegment, routeController.searchRadius));
                                        sb.append(String.format(Locale.US, "Wt: %d\n", routeController.bearingTolerance));
                                        int hazMat = routeController.mode;
                                        if (hazMat != 0) {
                                            sb.append(String.format(Locale.US, "HazMat: %d\n", hazMat));
                                        }
                                    }
                                    // A bearing of exactly -1 means no current heading, so speed
                                    // and direction are left out of the report entirely.
                                    if (routeController.currentBearing != -1.0f) {
                                        // Reported speed in hundredths of a mile per hour, since
                                        // 2.2369363 converts metres per second to miles per hour,
                                        // so 10 m/s gives round(10 × 2.2369363 × 100) = 2237.
                                        sb.append(String.format(Locale.US, "Spd: %d\n", Math.round(routeController.currentSpeed * 2.2369363f * 100f)));
                                        // Adding 360 before the modulo keeps the bearing in 0..359
                                        // even when it is negative or rounds up to 360: -90 gives
                                        // 270, and 359.6 rounds to 720, then 0.
                                        sb.append(String.format(Locale.US, "Dir: %d\n", Math.round(routeController.currentBearing + 360f) % 360));
                                    }
                                    sb.append("\n\n").append(String.format("Device: %s %s\n", Build.MANUFACTURER, Build.MODEL));
                                    sb.append(getString(R.string.settings_about_appinfo)).append(": ").append(getString(R.string.disclaimer_version)).append(ApplicationSmartRoute.getAppVersionName()).append("\n");
                                    sb.append("sn: ").append(ApplicationSmartRoute.deviceIdHash).append("\n");

                                    Intent i = new Intent(Intent.ACTION_SENDTO);
                                    i.setData(Uri.fromParts("mailto", email, null));
                                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                                    i.putExtra(Intent.EXTRA_TEXT, sb.toString());
                                    // Without any app able to handle a mailto intent the chooser
                                    // start throws ActivityNotFoundException, and a toast is shown
                                    // instead.
                                    try {
                                        startActivity(Intent.createChooser(i, getString(R.string.settings_about_mail_choose)));
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                        ApplicationSmartRoute.showToast(ActivityRouteViewProSupport.this, R.string.generic_noemail, Toast.LENGTH_SHORT, Gravity.CENTER);
                                    }
                                }
                            };

                            // This dialog cannot be cancelled and has only the Yes button, so it
                            // closes only through the e-mail action.
                            AlertDialog d = b
                                    .setMessage(msg)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.yes, okButton)
                                    .create();
                            d.setCanceledOnTouchOutside(false);
                            d.show();
                        }
                    } else if (status == -3) {
                        // The first subscription failure opens the subscription screen at once;
                        // later ones ask first.
                        if (firstSubscriptionPrompt) {
                            // The current route info is copied into route before leaving for the
                            // subscription screen, on all three paths.
                            route = RouteManager.getInstance().routeInfo;
                            firstSubscriptionPrompt = false;
                            // All three subscription paths use the same request code, so one
                            // result handler covers them.
                            startActivityForResult(new Intent(this, ActivityManageSubscription.class), 61444);
                        } else {
                            AlertDialog d = ApplicationSmartRoute.createAlertDialogBuilder(this, true)
                                    .setMessage(R.string.generic_subscriptionnew)
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            route = RouteManager.getInstance().routeInfo;
                                            startActivityForResult(new Intent(ActivityRouteViewProSupport.this, ActivityManageSubscription.class), 61444);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            RouteManager.getInstance().refreshState();
                                        }
                                    })
                                    .create();
                            d.setCanceledOnTouchOutside(false);
                            d.show();
                        }
                    } else if (status == -4) {
                        AlertDialog d = ApplicationSmartRoute.createAlertDialogBuilder(this, true)
                            .setMessage(R.string.generic_subscriptionexpired)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        route = RouteManager.getInstance().routeInfo;
                                        startActivityForResult(new Intent(ActivityRouteViewProSupport.this, ActivityManageSubscription.class), 61444);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        RouteManager.getInstance().refreshState();
                                    }
                                })
                            .create();
                        d.setCanceledOnTouchOutside(false);
                        d.show();
                    } else if (message != null) {
                        AlertDialog.Builder b = ApplicationSmartRoute.createAlertDialogBuilder(this, false);
                        AlertDialog d = b
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                        d.setCanceledOnTouchOutside(false);
                        d.show();
                    }
                }
                break;
            case 17:
                // State 17 starts a reroute. It clears the pending text and cached values, shows
                // the rerouting text with the spinner, and hides the bottom panel.
                pendingQuery = "";
                errorMessage = null;
                lastSpeedValue = null;
                afterNextSignSubtext = null;
                afterNextSignDistance = null;
                instructionText2.setText(R.string.routeview_panel_rerouting);
                directionIcon.setImageResource(R.drawable.direction_exit);
                instructionText.setText(blankText);
                distanceText2.setText(blankText);
                etaText.setText(blankText);
                laneAssistImage.setVisibility(View.INVISIBLE);
                bottomPanel.setVisibility(View.GONE);
                autoRerouteProgress.setVisibility(View.VISIBLE);
                return;
            case 18:
                break;
            case 19:
                refreshRouteView();
                return;
            case 20:
                // State 20 reapplies the zoom dependent display at the current camera zoom.
                updateForZoom(map.getCameraPosition().zoom, null);
                return;
            default:
                return;
        }

        // Only states 5, 6 and 18 break out of the switch to reach this shared tail; every other
        // state returns early.
        autoRerouteProgress.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        // The route is redrawn only on a status of 0; error statuses still refresh the location
        // and the listener below.
        if (status == 0) {
            drawRoute();
        }

        Location loc = ApplicationSmartRoute.getLastLocation();
        updateForLocation(loc);

        RouteManager manager = RouteManager.getInstance();
        // Without a route controller, the camera move, the destination check and the listener
        // update are all skipped.
        if (routeController != null) {
            // Only for state 18, with follow mode on and a speed of at most 4.4704 m/s (10 mph),
            // does the camera snap to the fix with its zoom and tilt kept. It then feeds the new
            // visible bounds to the tracker.
            if (state == 18 && ApplicationSmartRoute.defaultEnabled && loc != null && loc.getSpeed() <= 4.4704f) {
                CameraPosition pos = map.getCameraPosition();
                moveCameraTo(loc.getLatitude(), loc.getLongitude(), pos.zoom, pos.tilt, loc.getBearing(), false, null);
                routeController.onLocationUpdate(loc, map.getProjection().getVisibleRegion().latLngBounds);
            } else if (state == 5) {
                // The destination distance check runs for state 5 only, not state 6.
                TruckRoute routeInfo = manager.routeInfo;
                if (routeInfo != null && routeInfo.destination.hasNearest()) {
                    // The shared one-element buffer receives the distance in metres without
                    // allocating a new array on each call.
                    float[] dist = distanceResult;
                    Location.distanceBetween(routeInfo.destination.getLatitude(), routeInfo.destination.getLongitude(), routeInfo.destination.getNearestLatitude(), routeInfo.destination.getNearestLongitude(), dist);
                    // The warning appears only when the destination lies more than 60 m from its
                    // nearest routable point. Feet use 3.28084 per metre, so 100 m reads "328 ft".
                    if (dist[0] > 60f) {
                        final String formatted = ApplicationSmartRoute.isUseMetric() ? String.format(Locale.getDefault(), "%.0f meters", dist[0]) : String.format(Locale.getDefault(), "%.0f ft", dist[0] * 3.28084f);
                        final LatLng lla = new LatLng(routeInfo.destination.getLatitude(), routeInfo.destination.getLongitude());
                        final LatLng llb = new LatLng(routeInfo.destination.getNearestLatitude(), routeInfo.destination.getNearestLongitude());
                        AlertDialog d = ApplicationSmartRoute.createAlertDialogBuilder(this, true)
                            .setTitle(R.string.generic_warning)
                            .setMessage(getString(R.string.routeview_destination_alert, formatted))
                            .setPositiveButton(R.string.generic_verify, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing defaultEnabled here stops the state 18 branch above
                                    // from recentring the camera while the user checks both
                                    // points.
                                    ApplicationSmartRoute.defaultEnabled = false;
                                    ActivityRouteViewProSupport.applyFollowMode(ActivityRouteViewProSupport.this, false);
                                    // Bounds padding is 0, so both points would sit on the screen
                                    // edge; the zoom out by 1.5 after the animation finishes
                                    // leaves margin around them. A cancelled animation skips that
                                    // zoom.
                                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(
                                        new LatLngBounds.Builder()
                                            .include(lla)
                                            .include(llb)
                                        .build(), 0), new GoogleMap.CancelableCallback() {
                                            @Override
                                            public void onFinish() {
                                                map.animateCamera(CameraUpdateFactory.zoomBy(-1.5f));
                                            }

                                            @Override
                                            public void onCancel() {
                                            }
                                        });
                                }
                            }).create();
                        d.setCanceledOnTouchOutside(false);
                        d.show();
                    }
                }
            }
            routeController.updateRoutingListener();
        }
    }

}
