/*
 * Keeps process-wide state for a truck navigation app and exposes it through static helpers, most
 * of which read the application context captured in onCreate. On/off settings are read lazily from
 * GeocoderClient preferences into int caches and written back only when they change.
 * updateLocation decides whether an incoming fix replaces the stored best location, and
 * getLastLocation hands out copies of it. Speech flows through speakAbbreviated, which expands
 * street, direction and route abbreviations using the maps filled in onCreate, then speakText,
 * which takes audio focus; each finished utterance calls scheduleSpeechRelease, whose timer task
 * releases focus unless more speech starts first. Small dialog, toast, geometry and bitmap helpers
 * complete the class.
 */
package com.albetia.smarttruckroute;

import app.prefs.GeocoderClient;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.VoiceCommandPatterns;
import app.ui.AudioFocusReleaseTask;
import app.ui.Variant;
import app.ui.RouteManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

/**
 * Helpers that touch appContext must not run before onCreate has assigned it, or they fail on a
 * null context.
 */
public final class ApplicationSmartRoute extends Application {
    /**
     * The 120-second window used by updateLocation: a fix more than this newer replaces the stored
     * one whatever its accuracy, and one more than this older is rejected outright.
     */
    public static final long significantTimeDeltaMillis = TimeUnit.SECONDS.toMillis(120);
    /**
     * Null until onCreate runs; it holds the application context, so it can be kept for the whole
     * process.
     */
    public static Context appContext;
    /**
     * Both hash strings stay empty when onCreate finds no identifier or MD5 is unavailable.
     */
    public static String deviceIdHashHex = "";
    public static String deviceIdHashDecimal = "";
    /**
     * Parses the timestamps handed to formatDate; Locale.US keeps digit and field parsing
     * independent of the device locale.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * The one toast on screen; both toast helpers cancel it first, so a new message replaces the
     * old one instead of queueing behind it.
     */
    public static Toast currentToast = null;
    /**
     * The fix most recently accepted by updateLocation; it stores the caller's object itself, and
     * getLastLocation returns copies.
     */
    public static Location lastLocation = null;
    public static final long threeMinutesMillis = TimeUnit.SECONDS.toMillis(180);
    public static final long tenSecondsMillis = TimeUnit.SECONDS.toMillis(10);
    public static float savedZoom = -1.0f;
    public static boolean followMode = true;
    /**
     * Cached settings use -1 for "not yet read", then 0 or 1 after the first read or write. Each
     * getter hits GeocoderClient at most once.
     */
    public static int autoRerouteSetting = -1;
    public static int cycleNavPanelLeftSetting = -1;
    public static int cycleNavPanelSetting = -1;
    public static int rawGpsSetting = -1;
    public static int announceBorderCrossingSetting = -1;
    public static int notifyUpcomingTurnSetting = -1;
    public static int notifyWeighStationSetting = -1;
    public static int notifyBorderCrossingSetting = -1;
    public static int warnExceedingSpeedLimitSetting = -1;
    /**
     * Unlike the on/off caches, this holds an index into speed_limit_settings once read, with -1
     * still meaning not read.
     */
    public static int speedLimitSetting = -1;
    public static int googleDriveSetting = -1;
    public static int useMetricSetting = -1;
    /**
     * Null while speech is off; setTtsEnabled(true) creates it, and setTtsEnabled(false) or a
     * failed initialization shuts it down and clears it.
     */
    public static TextToSpeech textToSpeech = null;
    /**
     * The pending audio-focus release; speakText and setTtsEnabled(false) cancel it so focus is
     * not dropped during new speech.
     */
    public static Timer speechTimer = null;
    /**
     * 0 means speech is off, -1 means the engine is initializing and text is queued, 1 means
     * ready; speakAbbreviated drops text in state 0.
     */
    public static int ttsState = 0;
    /**
     * Non-null only between engine creation and its onInit callback, which replays and then
     * discards the queued texts.
     */
    public static ArrayList<String> pendingUtterances = null;
    /**
     * Keys are lowercase because speakAbbreviated lowercases each word before the lookup; values
     * are what the speech engine reads aloud.
     */
    public static HashMap<String, String> streetAbbreviations = new HashMap<>();
    /**
     * Maps a lowercase route prefix to the spoken name used before the route number.
     */
    public static HashMap<String, String> stateAbbreviations = new HashMap<>();
    public static String versionName = null;
    public static String osVersionTag = null;
    /**
     * One cache slot per service type 0 to 5, in the same order as the key switches in
     * isTruckServiceEnabled and setTruckService.
     */
    public static int[] truckServiceSettings = new int[] {-1, -1, -1, -1, -1, -1};
    /**
     * Slot 1 caches the diesel-only filter maintained by setShowDieselOnly.
     */
    public static int[] filterSettings = new int[] {-1, -1, -1};

    /**
     * routetypes_s and routetypes_i are parallel arrays: the position of the value in the int
     * array picks the name. A value not in the array, such as a stale stored one, yields the first
     * name rather than null.
     */
    public static String getRouteTypeName(int routeType) {
        Resources resources = appContext.getResources();
        String[] routeTypeNames = resources.getStringArray(R.array.routetypes_s);
        int[] routeTypeValues = resources.getIntArray(R.array.routetypes_i);
        for (int i = 0; i < routeTypeValues.length; i++) {
            if (routeTypeValues[i] == routeType) {
                return routeTypeNames[i];
            }
        }
        return routeTypeNames[0];
    }

    /**
     * The position of a route type value in routetypes_i; an unknown value gives the first.
     */
    public static int routeTypeIndex(int routeType) {
        int[] routeTypeValues = appContext.getResources().getIntArray(R.array.routetypes_i);
        for (int i = 0; i < routeTypeValues.length; i++) {
            if (routeTypeValues[i] == routeType) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The route type value for a type name stored by older versions; an unknown name gives the
     * first value.
     */
    public static int routeTypeIndexFromName(String routeTypeName) {
        Resources resources = appContext.getResources();
        String[] routeTypeNames = resources.getStringArray(R.array.routetypes_s);
        int[] routeTypeValues = resources.getIntArray(R.array.routetypes_i);
        for (int i = 0; i < routeTypeNames.length; i++) {
            if (routeTypeNames[i].equals(routeTypeName)) {
                return routeTypeValues[i];
            }
        }
        return routeTypeValues[0];
    }

    /**
     * The name is fetched once and cached; a failed lookup caches an empty string, so the package
     * manager is not asked again.
     */
    public static String getAppVersionName() {
        if (versionName == null) {
            try {
                PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                versionName = "";
            }
        }
        return versionName;
    }

    /**
     * Keeps an index inside speed_limit_settings; with five entries, -3 gives 0, 7 gives 4 and 2
     * stays 2.
     */
    public static int clampSpeedLimitIndex(int index) {
        if (index < 0) {
            return 0;
        }
        String[] speedLimitValues = appContext.getResources().getStringArray(R.array.speed_limit_settings);
        int maxIndex = speedLimitValues.length - 1;
        if (index > maxIndex) {
            return maxIndex;
        }
        return index;
    }

    /**
     * Only the presence of the key counts, and its stored value is never read; setCycleNavPanel
     * removes the key to turn the option off. Left and right panels have separate caches.
     */
    public static boolean getCycleNavPanel(boolean left) {
        if (left) {
            if (cycleNavPanelLeftSetting == -1) {
                Variant variant = new Variant();
                if (GeocoderClient.readPref(appContext, "CYCLENAVPANELLEFT", variant)) {
                    cycleNavPanelLeftSetting = 1;
                } else {
                    cycleNavPanelLeftSetting = 0;
                }
            }
            return cycleNavPanelLeftSetting == 1;
        }
        if (cycleNavPanelSetting == -1) {
            Variant variant = new Variant();
            if (GeocoderClient.readPref(appContext, "CYCLENAVPANEL", variant)) {
                cycleNavPanelSetting = 1;
            } else {
                cycleNavPanelSetting = 0;
            }
        }
        return cycleNavPanelSetting == 1;
    }

    /**
     * This setter always writes, even when the cache already matches; isAutoReroute also calls it
     * to persist the default.
     */
    public static void setAutoReroute(boolean autoReroute) {
        if (autoReroute) {
            GeocoderClient.writeBoolean(true, appContext, "AUTOREROUTE");
            autoRerouteSetting = 1;
        } else {
            GeocoderClient.writeBoolean(false, appContext, "AUTOREROUTE");
            autoRerouteSetting = 0;
        }
    }

    /**
     * On writes the key and off removes it, which matches isUseMetric testing only for presence;
     * writes are skipped when the cache already holds the requested state.
     */
    public static void setUseMetric(boolean useMetric) {
        if (useMetric) {
            if (useMetricSetting != 1) {
                GeocoderClient.writeBoolean(true, appContext, "USEMETRIC");
                useMetricSetting = 1;
            }
        } else if (useMetricSetting != 0) {
            GeocoderClient.removePref(appContext, "USEMETRIC");
            useMetricSetting = 0;
        }
    }

    /**
     * A missing key means reroute is on, and that default is written back through setAutoReroute
     * so later reads find a stored value.
     */
    public static boolean isAutoReroute() {
        if (autoRerouteSetting == -1) {
            Variant variant = new Variant();
            if (GeocoderClient.readPref(appContext, "AUTOREROUTE", variant)) {
                if (variant.getBool()) {
                    autoRerouteSetting = 1;
                } else {
                    autoRerouteSetting = 0;
                }
            } else {
                setAutoReroute(true);
            }
        }
        return autoRerouteSetting == 1;
    }

    /**
     * When enabling, the stored VOICE preference decides whether the engine starts, with an absent
     * preference counting as on; if voice is off it returns true without starting speech.
     * Disabling always shuts the engine down. The result is false only when the engine is still
     * initializing.
     */
    public static boolean setVoiceEnabled(boolean enable) {
        if (enable) {
            Variant variant = new Variant();
            if (!GeocoderClient.readPref(appContext, "VOICE", variant)) {
                variant.setBool(true);
            }
            if (variant.getBool()) {
                return setTtsEnabled(true);
            }
            return true;
        }
        return setTtsEnabled(false);
    }

    /**
     * Presence of USEMETRIC means metric; the value itself is not read.
     */
    public static boolean isUseMetric() {
        if (useMetricSetting == -1) {
            Variant variant = new Variant();
            if (GeocoderClient.readPref(appContext, "USEMETRIC", variant)) {
                useMetricSetting = 1;
            } else {
                useMetricSetting = 0;
            }
        }
        return useMetricSetting == 1;
    }

    /**
     * With no ConnectivityManager at all it reports connected; only a null or disconnected active
     * network gives false.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An absent preference means on; that default is cached but not written back. The two getters
     * that follow use the same rule.
     */
    public static boolean isNotifyBorderCrossing() {
        if (notifyBorderCrossingSetting == -1) {
            Variant variant = new Variant();
            if (GeocoderClient.readPref(appContext, "NOTIFYBORDERCROSSING", variant)) {
                notifyBorderCrossingSetting = variant.getBool() ? 1 : 0;
            } else {
                notifyBorderCrossingSetting = 1;
            }
        }
        return notifyBorderCrossingSetting == 1;
    }

    public static boolean isNotifyUpcomingTurn() {
        if (notifyUpcomingTurnSetting == -1) {
            Variant variant = new Variant();
            if (GeocoderClient.readPref(appContext, "NOTIFYUPCOMINGTURN", variant)) {
                notifyUpcomingTurnSetting = variant.getBool() ? 1 : 0;
            } else {
                notifyUpcomingTurnSetting = 1;
            }
        }
        return notifyUpcomingTurnSetting == 1;
    }

    public static boolean isNotifyWeighStation() {
        if (notifyWeighStationSetting == -1) {
            Variant variant = new Variant();
            if (GeocoderClient.readPref(appContext, "NOTIFYWEIGHSTATION", variant)) {
                notifyWeighStationSetting = variant.getBool() ? 1 : 0;
            } else {
                notifyWeighStationSetting = 1;
            }
        }
        return notifyWeighStationSetting == 1;
    }

    /**
     * Presence of RAWGPS turns raw mode on, which makes updateLocation accept every fix.
     */
    public static boolean isRawGps() {
        if (rawGpsSetting == -1) {
            Variant variant = new Variant();
            if (GeocoderClient.readPref(appContext, "RAWGPS", variant)) {
                rawGpsSetting = 1;
            } else {
                rawGpsSetting = 0;
            }
        }
        return rawGpsSetting == 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is stored before anything else so the static helpers can use it from here
        // on.
        appContext = getApplicationContext();
        RouteManager.getInstance();
        // The identifier comes from the first usable source: the secure Android ID, then the
        // telephony device id, then the Wi-Fi MAC address. A null, empty or specially listed value
        // moves on to the next source.
        String deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
        if (deviceId == null || deviceId.length() == 0 || deviceId.equalsIgnoreCase("9774d56d682e549c")) {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
            deviceId = telephonyManager != null ? telephonyManager.getDeviceId() : null;
            if (deviceId == null || deviceId.length() == 0 || deviceId.equalsIgnoreCase("000000000000000")) {
                WifiManager wifiManager = (WifiManager) getSystemService("wifi");
                deviceId = wifiManager != null ? wifiManager.getConnectionInfo().getMacAddress() : null;
            }
        }
        // Derive hex and decimal forms of an MD5 hash of the device identifier
        if (deviceId != null && deviceId.length() > 0) {
            try {
                String salted = deviceId + "ttt";
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(salted.getBytes(), 0, salted.length());
                // Signum 1 reads the digest as a positive number. toString(16) drops leading
                // zeros, so the hex form can be shorter than 32 characters; the decimal form keeps
                // only the last 15 decimal digits (mod 10^15), also without leading zeros.
                BigInteger hashInt = new BigInteger(1, messageDigest.digest());
                deviceIdHashHex = hashInt.toString(16);
                deviceIdHashDecimal = hashInt.mod(new BigInteger("1000000000000000")).toString(10);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        // Values with letters separated by spaces make the engine read each letter rather than a
        // word.
        streetAbbreviations.put("n", "north");
        streetAbbreviations.put("ne", "north east");
        streetAbbreviations.put("e", "east");
        streetAbbreviations.put("se", "south east");
        streetAbbreviations.put("s", "south");
        streetAbbreviations.put("sw", "south west");
        streetAbbreviations.put("w", "west");
        streetAbbreviations.put("nw", "north west");
        streetAbbreviations.put("arpt", "airport");
        streetAbbreviations.put("assn", "association");
        streetAbbreviations.put("ave", "avenue");
        streetAbbreviations.put("bia", "b i a");
        streetAbbreviations.put("blvd", "boulevard");
        streetAbbreviations.put("brg", "bridge");
        streetAbbreviations.put("bus", "business");
        streetAbbreviations.put("cir", "circle");
        streetAbbreviations.put("co", "company");
        streetAbbreviations.put("ct", "court");
        streetAbbreviations.put("ctr", "center");
        streetAbbreviations.put("dr", "drive");
        streetAbbreviations.put("exd", "extended");
        streetAbbreviations.put("expy", "expressway");
        streetAbbreviations.put("ext", "extension");
        streetAbbreviations.put("fwy", "freeway");
        streetAbbreviations.put("hwy", "highway");
        streetAbbreviations.put("immclt", "immaculate");
        streetAbbreviations.put("intl", "international");
        streetAbbreviations.put("ln", "lane");
        streetAbbreviations.put("mt", "mount");
        streetAbbreviations.put("pky", "parkway");
        streetAbbreviations.put("pkwy", "parkway");
        streetAbbreviations.put("tpke", "turnpike");
        streetAbbreviations.put("pl", "place");
        streetAbbreviations.put("plz", "plaza");
        streetAbbreviations.put("pt", "point");
        streetAbbreviations.put("rd", "road");
        streetAbbreviations.put("rt", "route");
        streetAbbreviations.put("rte", "route");
        streetAbbreviations.put("skwy", "skyway");
        streetAbbreviations.put("sq", "square");
        streetAbbreviations.put("st", "street");
        streetAbbreviations.put("svc", "service");
        streetAbbreviations.put("ter", "terrace");
        streetAbbreviations.put("thwy", "throughway");
        streetAbbreviations.put("trl", "trail");
        streetAbbreviations.put("us", "u s");
        streetAbbreviations.put("wp", "waypoint");
        streetAbbreviations.put("rv", "R V");
        streetAbbreviations.put("via", "vie ah");


        // Two non-state prefixes are seeded first; the state pairs then come from parallel
        // resource arrays, so unitedstatesfull_s must be at least as long as unitedstatesabbrv_s.
        // Both sides are lowercased to match the lowercased words.
        stateAbbreviations.put("us", "u s");
        stateAbbreviations.put("sr", "state road");
        String[] unitedStatesAbbrv = appContext.getResources().getStringArray(R.array.unitedstatesabbrv_s);
        String[] unitedStatesFull = appContext.getResources().getStringArray(R.array.unitedstatesfull_s);
        for (int i = 0; i < unitedStatesAbbrv.length; i++) {
            stateAbbreviations.put(unitedStatesAbbrv[i].toLowerCase(), unitedStatesFull[i].toLowerCase());
        }
    }

    /**
     * Returning a copy keeps callers that change the fix, for example with setBearing, from
     * altering the stored location.
     */
    public static Location getLastLocation() {
        if (lastLocation == null) {
            return null;
        }
        return copyLocation(lastLocation);
    }

    /**
     * Writes the older boolean key, which getSpeedLimit consults only when the newer index key is
     * absent.
     */
    public static void setWarnExceedingSpeedLimit(boolean warn) {
        if (warn) {
            if (warnExceedingSpeedLimitSetting != 1) {
                GeocoderClient.writeBoolean(true, appContext, "WARNEXCEEDINGSPEEDLIMIT");
                warnExceedingSpeedLimitSetting = 1;
            }
        } else if (warnExceedingSpeedLimitSetting != 0) {
            GeocoderClient.writeBoolean(false, appContext, "WARNEXCEEDINGSPEEDLIMIT");
            warnExceedingSpeedLimitSetting = 0;
        }
    }

    /**
     * serviceType must lie within 0 to 5, the length of truckServiceSettings, because the cache is
     * indexed before the switch runs. An absent preference means the service is hidden.
     */
    public static boolean isTruckServiceEnabled(int serviceType) {
        if (truckServiceSettings[serviceType] == -1) {
            String settingKey;
            switch (serviceType) {
                case 0:
                    settingKey = "SHOWTRUCKSHOWERS";
                    break;
                case 1:
                    settingKey = "SHOWTRUCKTSE";
                    break;
                case 2:
                    settingKey = "SHOWTRUCKWIFI";
                    break;
                case 3:
                    settingKey = "SHOWTRUCKREPAIR";
                    break;
                case 4:
                    settingKey = "SHOWTRUCKSCALES";
                    break;
                case 5:
                    settingKey = "SHOWTRUCKWASH";
                    break;
                default:
                    return false;
            }
            Variant variant = new Variant();
            if (GeocoderClient.readPref(appContext, settingKey, variant)) {
                truckServiceSettings[serviceType] = variant.getBool() ? 1 : 0;
            } else {
                truckServiceSettings[serviceType] = 0;
            }
        }
        return truckServiceSettings[serviceType] == 1;
    }


    /**
     * An absent key reads as off, which matches setGoogleDrive removing the key to turn the option
     * off.
     */
    public static boolean isGoogleDrive() {
        if (googleDriveSetting == -1) {
            Variant variant = new Variant();
            if (GeocoderClient.readPref(appContext, "GOOGLEDRIVE", variant)) {
                googleDriveSetting = variant.getBool() ? 1 : 0;
            } else {
                googleDriveSetting = 0;
            }
        }
        return googleDriveSetting == 1;
    }


    /**
     * The result is an index into speed_limit_settings. The newer key stores that index and is
     * clamped on read. Without it, the older boolean decides, and an absent boolean counts as on:
     * on maps to the last index (4 with five entries) and off maps to 0. The fallback is cached
     * but not written back.
     */
    public static int getSpeedLimit() {
        if (speedLimitSetting == -1) {
            Variant variant = new Variant();
            if (GeocoderClient.readPref(appContext, "WARNEXCEEDINGSPEEDLIMITNEW", variant)) {
                speedLimitSetting = clampSpeedLimitIndex(variant.getInt());
            } else {
                boolean warnEnabled;
                if (warnExceedingSpeedLimitSetting == -1) {
                    Variant warnVariant = new Variant();
                    if (GeocoderClient.readPref(appContext, "WARNEXCEEDINGSPEEDLIMIT", warnVariant)) {
                        warnExceedingSpeedLimitSetting = warnVariant.getBool() ? 1 : 0;
                    } else {
                        warnExceedingSpeedLimitSetting = 1;
                    }
                }
                warnEnabled = warnExceedingSpeedLimitSetting == 1;
                speedLimitSetting = warnEnabled ? appContext.getResources().getStringArray(R.array.speed_limit_settings).length - 1 : 0;
            }
        }
        return speedLimitSetting;
    }

    /**
     * Null removes the preference. 1 is stored as 1 and any other value, such as 2, is stored as
     * 0.
     */
    public static void setUserRegistered(Integer registered) {
        if (registered == null) {
            GeocoderClient.removePref(appContext, "USER_REGISTERED");
        } else {
            GeocoderClient.writePref(appContext, "USER_REGISTERED", new Variant(registered == 1 ? 1 : 0));
        }
    }


    /**
     * Announcements default to on when the preference is absent, as with the notify getters.
     */
    public static boolean isAnnounceBorderCrossing() {
        if (announceBorderCrossingSetting == -1) {
            Variant variant = new Variant();
            if (GeocoderClient.readPref(appContext, "ANNOUNCEBORDERCROSSING", variant)) {
                announceBorderCrossingSetting = variant.getBool() ? 1 : 0;
            } else {
                announceBorderCrossingSetting = 1;
            }
        }
        return announceBorderCrossingSetting == 1;
    }


    /**
     * The cache is updated before the write, and nothing is written when the value is unchanged.
     */
    public static void setShowDieselOnly(boolean showDieselOnly) {
        if (showDieselOnly) {
            if (filterSettings[1] != 1) {
                filterSettings[1] = 1;
                GeocoderClient.writeBoolean(true, appContext, "SHOWDIESELONLY");
            }
        } else if (!showDieselOnly) {
            if (filterSettings[1] != 0) {
                filterSettings[1] = 0;
                GeocoderClient.writeBoolean(false, appContext, "SHOWDIESELONLY");
            }
        }
    }


    /**
     * Null, empty or all-zero dates give an empty string, an unparsable one gives null, and
     * anything else is reformatted as a long date in the device's locale.
     */
    public static String formatDate(String dateStr) {
        if (dateStr != null && dateStr.length() > 0) {
            try {
                if (!dateStr.contains("0000-00-00")) {
                    java.util.Date date = dateFormat.parse(dateStr);
                    return DateFormat.getLongDateFormat(appContext).format(date);
                }
                return "";
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }
        }
        return "";
    }

    /**
     * Returns whether the fix replaced lastLocation. The first fix is always taken, raw GPS mode
     * takes every fix, and otherwise time and accuracy decide.
     */
    public static boolean updateLocation(Location newLocation) {
        if (newLocation == null) {
            return false;
        }
        if (lastLocation == null) {
            lastLocation = newLocation;
            return true;
        } else if (isRawGps()) {
            // setBearing makes the fix report a bearing, so a fix without one is stored as heading
            // 0.
            if (!newLocation.hasBearing() && newLocation.getBearing() == 0.0f) {
                newLocation.setBearing(0.0f);
            }
            lastLocation = newLocation;
            return true;
        } else {
            // Positive when the new fix is later; see getTimeDeltaMillis for how the platform
            // level changes the clock used.
            long timeDiff = getTimeDeltaMillis(newLocation, lastLocation);
            boolean isSignificantlyNewer = timeDiff > significantTimeDeltaMillis;
            boolean isSignificantlyOlder = timeDiff < -significantTimeDeltaMillis;
            boolean isNewer = timeDiff > 0;

            if (isSignificantlyNewer) {
                // The previous heading is kept when the new fix has none, or when both have one
                // but the new speed is under 0.89408 m/s, where the new bearing would replace a
                // known heading.
                if ((!newLocation.hasBearing() && lastLocation.hasBearing()) ||
                        (newLocation.hasBearing() && lastLocation.hasBearing() && newLocation.getSpeed() < 0.89408f)) {
                    newLocation.setBearing(lastLocation.getBearing());
                }
                lastLocation = newLocation;
                return true;
            } else if (isSignificantlyOlder) {
                return false;
            } else {
                // getAccuracy is a radius, so a larger value is worse; the cast truncates, so 12.6
                // against 12.0 gives 0 and counts as equal.
                int accuracyDiff = (int) (newLocation.getAccuracy() - lastLocation.getAccuracy());
                boolean isLessAccurate = accuracyDiff > 0;
                boolean isMoreAccurate = accuracyDiff < 0;
                boolean isMuchLessAccurate = accuracyDiff > 200;

                String newProvider = newLocation.getProvider();
                String currentProvider = lastLocation.getProvider();
                boolean isSameProvider = (newProvider == null) ? (currentProvider == null) : newProvider.equals(currentProvider);

                // A fix is taken if it is more accurate, or newer and not less accurate, or newer
                // from the same provider and at most 200 m worse. For example, a fix 10 s newer
                // with accuracy 150 against 20 differs by 130 and is accepted only from the same
                // provider.
                if (isMoreAccurate || (isNewer && !isLessAccurate) || (isNewer && !isMuchLessAccurate && isSameProvider)) {
                    if ((!newLocation.hasBearing() && lastLocation.hasBearing()) ||
                            (newLocation.hasBearing() && lastLocation.hasBearing() && newLocation.getSpeed() < 0.89408f)) {
                        newLocation.setBearing(lastLocation.getBearing());
                    }
                    lastLocation = newLocation;
                    return true;
                }
                return false;
            }
        }
    }


    /**
     * Null means the preference was never written or was removed by setUserRegistered(null).
     */
    public static Integer getUserRegistered() {
        Variant variant = new Variant();
        if (GeocoderClient.readPref(appContext, "USER_REGISTERED", variant)) {
            return variant.getInt();
        }
        return null;
    }

    /**
     * Passing 0 for both text and duration only cancels the current toast. A null context falls
     * back to appContext.
     */
    public static void showToast(Context context, int textResId, int duration, int gravity) {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
        if (textResId == 0 && duration == 0) {
            return;
        }

        Context toastContext = context != null ? context : appContext;
        if (toastContext == null) {
            return;
        }

        currentToast = Toast.makeText(toastContext, textResId, duration);
        currentToast.setGravity(gravity, 0, 0);

        // The toast's built-in message view is enlarged to 20 sp and centered.
        TextView messageView = (TextView) currentToast.getView().findViewById(android.R.id.message);
        messageView.setTextSize(20.0f);
        messageView.setGravity(Gravity.CENTER);

        currentToast.show();
    }

    /**
     * Unlike showToast there is no fallback to appContext, so a null context only cancels the
     * current toast.
     */
    public static void showToastText(Context context, String text, int duration, int gravity) {
        if (currentToast != null) {
            currentToast.cancel();
            currentToast = null;
        }
        if (context == null) {
            return;
        }
        currentToast = Toast.makeText(context, text, duration);
        currentToast.setGravity(gravity, 0, 0);

        TextView messageView = (TextView) currentToast.getView().findViewById(android.R.id.message);
        messageView.setTextSize(20.0f);
        messageView.setGravity(Gravity.CENTER);

        currentToast.show();
    }

    public static void speakResource(int textResId, boolean interrupt) {
        speakAbbreviated(appContext.getResources().getString(textResId), interrupt);
    }

    /**
     * Splits on single spaces after lowercasing with Locale.US. Each word is a street
     * abbreviation, a route id matched by routeIdPattern, or copied as is, and every word is
     * followed by a space.
     */
    public static void speakAbbreviated(String input, boolean interruptCurrent) {
        if (textToSpeech == null) return;

        String[] words = input.toLowerCase(Locale.US).split(" ");
        StringBuilder spokenText = new StringBuilder();

        for (String word : words) {
            String expansion = streetAbbreviations.get(word);
            if (expansion != null) {
                spokenText.append(expansion);
            } else {
                Matcher matcher = VoiceCommandPatterns.routeIdPattern.matcher(word);
                if (matcher.find()) {
                    String prefix = matcher.group(1);
                    String stateName = stateAbbreviations.get(prefix);

                    // A prefix missing from stateAbbreviations is spoken as "route" for rt,
                    // otherwise as its first letter plus, for a two-letter prefix, the second
                    // letter after a space, so xy becomes "x y".
                    if (stateName == null) {
                        if (prefix.compareToIgnoreCase("rt") == 0) {
                            spokenText.append("route");
                        } else {
                            spokenText.append(prefix.charAt(0));
                            if (prefix.length() == 2) {
                                spokenText.append(" ");
                                spokenText.append(prefix.charAt(1));
                            }
                        }
                    } else {
                        spokenText.append(stateName);
                    }
                    spokenText.append(" ");

                    String routeNumber = matcher.group(2);
                    // a1a gets a fixed spoken form. A three-character number that numericPattern
                    // matches has its first character split off, so 101 becomes "1 01".
                    if (routeNumber.equals("a1a")) {
                        routeNumber = "A 1 A";
                    } else if (routeNumber.length() == 3 && VoiceCommandPatterns.numericPattern.matcher(routeNumber).find()) {
                        routeNumber = routeNumber.charAt(0) + " " + routeNumber.substring(1);
                    }
                    spokenText.append(routeNumber);
                } else {
                    spokenText.append(word);
                }
            }
            spokenText.append(" ");
        }

        // Text is spoken at once when the engine is ready, queued while it initializes, and
        // dropped when speech is off.
        if (ttsState == 1) {
            speakText(spokenText.toString(), interruptCurrent);
        } else if (ttsState == -1 && pendingUtterances != null) {
            pendingUtterances.add(spokenText.toString());
        }
    }

    /**
     * cycleLeft turns the option on or off, and isLeftPanel chooses which panel's key and cache
     * are used. Off removes the key, matching the presence test in getCycleNavPanel.
     */
    public static void setCycleNavPanel(boolean cycleLeft, boolean isLeftPanel) {
        if (isLeftPanel) {
            if (cycleLeft) {
                if (cycleNavPanelLeftSetting != 1) {
                    GeocoderClient.writeBoolean(true, appContext, "CYCLENAVPANELLEFT");
                    cycleNavPanelLeftSetting = 1;
                }
            } else if (cycleNavPanelLeftSetting != 0) {
                GeocoderClient.removePref(appContext, "CYCLENAVPANELLEFT");
                cycleNavPanelLeftSetting = 0;
            }
        } else if (cycleLeft) {
            if (cycleNavPanelSetting != 1) {
                GeocoderClient.writeBoolean(true, appContext, "CYCLENAVPANEL");
                cycleNavPanelSetting = 1;
            }
        } else if (cycleNavPanelSetting != 0) {
            GeocoderClient.removePref(appContext, "CYCLENAVPANEL");
            cycleNavPanelSetting = 0;
        }
    }

    /**
     * An unknown type returns before the cache array is touched. Otherwise the cache is set before
     * the write, and nothing is written when the value is unchanged.
     */
    public static void setTruckService(int serviceType, boolean enabled) {
        String settingKey;
        switch (serviceType) {
            case 0:
                settingKey = "SHOWTRUCKSHOWERS";
                break;
            case 1:
                settingKey = "SHOWTRUCKTSE";
                break;
            case 2:
                settingKey = "SHOWTRUCKWIFI";
                break;
            case 3:
                settingKey = "SHOWTRUCKREPAIR";
                break;
            case 4:
                settingKey = "SHOWTRUCKSCALES";
                break;
            case 5:
                settingKey = "SHOWTRUCKWASH";
                break;
            default:
                return;
        }
        if (enabled) {
            if (truckServiceSettings[serviceType] != 1) {
                truckServiceSettings[serviceType] = 1;
                GeocoderClient.writeBoolean(true, appContext, settingKey);
            }
        } else if (truckServiceSettings[serviceType] != 0) {
            truckServiceSettings[serviceType] = 0;
            GeocoderClient.writeBoolean(false, appContext, settingKey);
        }
    }


    @SuppressLint({"NewApi"})
    public static Location copyLocation(Location source) {
        Location target = new Location(source.getProvider());
        target.setProvider(source.getProvider());
        target.setTime(source.getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            target.setElapsedRealtimeNanos(source.getElapsedRealtimeNanos());
        }
        target.setLatitude(source.getLatitude());
        target.setLongitude(source.getLongitude());
        if (source.hasAltitude() || source.getAltitude() != 0.0d) {
            target.setAltitude(source.getAltitude());
        }
        if (source.hasSpeed() || source.getSpeed() != 0.0f) {
            target.setSpeed(source.getSpeed());
        }
        if (source.hasBearing() || source.getBearing() != 0.0f) {
            target.setBearing(source.getBearing());
        }
        if (source.hasAccuracy() || source.getAccuracy() != 0.0f) {
            target.setAccuracy(source.getAccuracy());
        }
        Bundle extras = source.getExtras();
        if (extras != null) {
            target.setExtras(new Bundle(extras));
        }
        return target;
    }

    @SuppressLint({"NewApi"})
    public static boolean setTtsEnabled(boolean enable) {
        if (enable) {
            if (ttsState == -1) {
                return false;
            }
            if (textToSpeech == null) {
                ttsState = -1;
                pendingUtterances = new ArrayList<>();
                textToSpeech = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // onInit can arrive after setTtsEnabled(false) has cleared the engine; the
                        // null check then skips setup, but the queue is still discarded below.
                        if (ApplicationSmartRoute.textToSpeech != null) {
                            if (status == TextToSpeech.SUCCESS) {
                                ApplicationSmartRoute.textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                    @Override
                                    public void onDone(String utteranceId) {
                                        ApplicationSmartRoute.scheduleSpeechRelease();
                                    }

                                    @Override
                                    public void onError(String utteranceId) {
                                        ApplicationSmartRoute.scheduleSpeechRelease();
                                    }

                                    @Override
                                    public void onStart(String utteranceId) {
                                    }
                                });
                                // The state becomes 1 before the replay, and replayed texts use
                                // QUEUE_ADD, so they play in the order they were queued.
                                ApplicationSmartRoute.ttsState = 1;
                                if (ApplicationSmartRoute.pendingUtterances != null) {
                                    for (int i = 0; i < ApplicationSmartRoute.pendingUtterances.size(); i++) {
                                        ApplicationSmartRoute.speakText(ApplicationSmartRoute.pendingUtterances.get(i), false);
                                    }
                                }
                            } else {
                                ApplicationSmartRoute.textToSpeech.shutdown();
                                ApplicationSmartRoute.textToSpeech = null;
                                ApplicationSmartRoute.ttsState = 0;
                            }
                        }
                        // The queue is discarded whether initialization succeeded or failed, so
                        // pendingUtterances is null again once onInit returns.
                        if (ApplicationSmartRoute.pendingUtterances != null) {
                            ApplicationSmartRoute.pendingUtterances.clear();
                            ApplicationSmartRoute.pendingUtterances = null;
                        }
                    }
                });
            } else {
                return true;
            }
        } else {
            // Uses the same class lock as scheduleSpeechRelease and speakText's timer block, so a
            // release timer cannot be created while the engine is shut down.
            synchronized (ApplicationSmartRoute.class) {
                if (textToSpeech != null) {
                    if (speechTimer != null) {
                        speechTimer.cancel();
                        speechTimer = null;
                    }
                    ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(null);
                    textToSpeech.setOnUtteranceProgressListener(null);
                    textToSpeech.shutdown();
                    textToSpeech = null;
                    ttsState = 0;
                }
            }
            if (pendingUtterances != null) {
                pendingUtterances.clear();
                pendingUtterances = null;
            }
        }
        return true;
    }

    @SuppressLint({"NewApi"})
    public static long getTimeDeltaMillis(Location newLocation, Location oldLocation) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (LocationManager.GPS_PROVIDER.equals(newLocation.getProvider()) && !LocationManager.GPS_PROVIDER.equals(oldLocation.getProvider())) {
                return 1L;
            }
            if (LocationManager.GPS_PROVIDER.equals(newLocation.getProvider()) || !LocationManager.GPS_PROVIDER.equals(oldLocation.getProvider())) {
                return newLocation.getTime() - oldLocation.getTime();
            }
            return 0L;
        }
        return TimeUnit.NANOSECONDS.toMillis(newLocation.getElapsedRealtimeNanos() - oldLocation.getElapsedRealtimeNanos());
    }

    @SuppressLint({"NewApi"})
    public static boolean isLocationFresh(Location location, int maxAgeSeconds) {
        if (location == null) {
            return false;
        }
        long ageNanos;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            long ageMillis = System.currentTimeMillis() + 0 - location.getTime();
            ageNanos = TimeUnit.SECONDS.toMillis(maxAgeSeconds);
            if (ageMillis < ageNanos) {
                return true;
            }
        } else {
            ageNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
            long maxAgeNanos = TimeUnit.SECONDS.toNanos(maxAgeSeconds);
            if (ageNanos < maxAgeNanos) {
                return true;
            }
        }
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            Location lastLoc = getLastLocation();
            if (lastLoc == null || !location.getProvider().equals(lastLoc.getProvider())
                    || location.getTime() != lastLoc.getTime()
                    || location.getLatitude() != lastLoc.getLatitude()
                    || location.getLongitude() != lastLoc.getLongitude()) {
                return false;
            }
            return true;
        }
        return false;
    }

    @SuppressLint({"NewApi"})
    public static void playSilence(long durationMillis) {
        if (textToSpeech != null && ttsState == 1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                textToSpeech.playSilence(durationMillis, TextToSpeech.QUEUE_ADD, null);
            } else {
                textToSpeech.playSilentUtterance(durationMillis, TextToSpeech.QUEUE_ADD, null);
            }
        }
    }

    @SuppressLint({"NewApi"})
    public static void speakText(String text, boolean interruptCurrent) {
        synchronized (ApplicationSmartRoute.class) {
            if (speechTimer != null) {
                speechTimer.cancel();
                speechTimer = null;
            }
        }
        try {
            if (text.trim().length() > 0) {
                AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                // Transient focus with ducking lets other audio play on at lower volume. The fixed
                // utterance id is what makes onDone and onError fire and schedule the release; if
                // speak reports ERROR, focus is given back at once.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceId");
                    if (TextToSpeech.ERROR == textToSpeech.speak(text, interruptCurrent ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, params)) {
                        audioManager.abandonAudioFocus(null);
                    }
                } else {
                    if (TextToSpeech.ERROR == textToSpeech.speak(text, interruptCurrent ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "utteranceId")) {
                        audioManager.abandonAudioFocus(null);
                    }
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Blank text is passed without focus or an utterance id, so no release is
                // scheduled; with interruptCurrent it still flushes the queue.
                textToSpeech.speak(text, interruptCurrent ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
            } else {
                textToSpeech.speak(text, interruptCurrent ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The AudioFocusReleaseTask runs 1500 ms after an utterance ends unless speakText cancels it
     * first, so back-to-back phrases keep focus. At most one timer exists at a time.
     */
    public static synchronized void scheduleSpeechRelease() {
        // A callback that arrives after the engine was turned off leaves no timer behind.
        if (textToSpeech == null) {
            return;
        }
        if (speechTimer != null) {
            speechTimer.cancel();
            speechTimer = null;
        }
        speechTimer = new Timer();
        speechTimer.schedule(new AudioFocusReleaseTask(), 1500);
    }

    /**
     * Off removes the key rather than writing false; isGoogleDrive reads an absent key as off.
     */
    public static void setGoogleDrive(boolean enabled) {
        if (enabled) {
            if (googleDriveSetting != 1) {
                GeocoderClient.writeBoolean(true, appContext, "GOOGLEDRIVE");
                googleDriveSetting = 1;
            }
        } else if (googleDriveSetting != 0) {
            GeocoderClient.removePref(appContext, "GOOGLEDRIVE");
            googleDriveSetting = 0;
        }
    }


    // Great-circle destination point from a start point, bearing and distance
    public static boolean computeDestination(double startLat, double startLon, float bearing, float distance, Double radiusMeters, double[] result) {
        // result receives latitude then longitude in degrees; an array shorter than two is
        // rejected without computing.
        if (result == null || result.length < 2) {
            return false;
        }
        double latRad = Math.toRadians(startLat);
        double lonRad = Math.toRadians(startLon);
        // Normalizes bearings such as -90 to 270.
        double bearingRad = Math.toRadians((bearing + 360.0f) % 360.0f);
        // Distance must be in the same unit as the radius, which defaults to 6371009 meters.
        double earthRadius = (radiusMeters == null) ? 6371009.0 : radiusMeters.doubleValue();

        // Example: start (0, 0), bearing 90 and distance radius times pi/2 give an angle of pi/2,
        // so destLat is asin(0) = 0 and destLon is atan2(1, 0) = 90 degrees.
        double angularDistance = distance / earthRadius;

        double destLat = Math.asin(
                Math.sin(latRad) * Math.cos(angularDistance) +
                        Math.cos(latRad) * Math.sin(angularDistance) * Math.cos(bearingRad)
        );

        double destLon = lonRad + Math.atan2(
                Math.cos(latRad) * (Math.sin(angularDistance) * Math.sin(bearingRad)),
                Math.cos(angularDistance) - Math.sin(latRad) * Math.sin(destLat)
        );

        result[0] = Math.toDegrees(destLat);
        // Longitude is not wrapped, so it can fall outside -180 to 180.
        result[1] = Math.toDegrees(destLon);
        return true;
    }

    /**
     * With addCancelButton, both releasing the menu key and the Cancel button cancel the dialog;
     * key events other than menu release are left to default handling.
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Context context, boolean addCancelButton) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (addCancelButton) {
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode != KeyEvent.KEYCODE_MENU || event.getAction() != KeyEvent.ACTION_UP) {
                        return false;
                    }
                    dialog.cancel();
                    return true;
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        return builder;
    }

    /**
     * One radio button for a choice list: its text is label and its id is id, which the group
     * reports back as the checked id. The caller adds it to the group.
     */
    public static RadioButton CreateRadioChoice(Context context, RadioGroup group, CharSequence label, int id) {
        RadioButton choice = new RadioButton(context);
        choice.setText(label);
        choice.setId(id);
        return choice;
    }

    /**
     * A SecurityException from missing location permission is printed, and the request then has no
     * effect.
     */
    public static void requestLocationUpdates(LocationManager locationManager, String provider, long minTime, float minDistance, LocationListener listener) {
        try {
            locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The same rule applies: without permission nothing is removed and the exception is printed.
     */
    public static void removeLocationUpdates(LocationManager locationManager, LocationListener listener) {
        try {
            locationManager.removeUpdates(listener);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Returns null both when the provider has no fix and when permission is missing.
     */
    public static Location getLastKnownLocation(LocationManager locationManager, String provider) {
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Size comes from the trimmed lines: the widest line's width and the summed line heights, plus
     * 8 px so text sits 4 px from each edge. Text is bold at 16 scaled by screen density.
     */
    public static Bitmap createTextBitmap(Context context, String text) {
        String[] lines = text.split("\n");
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.density = context.getResources().getDisplayMetrics().density;
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setTextSize(16.0f * textPaint.density);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(-16777097);

        int maxWidth = 0;
        int maxHeight = 0;
        Rect bounds = new Rect();

        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].trim();
            textPaint.getTextBounds(lines[i], 0, lines[i].length(), bounds);
            maxWidth = Math.max(maxWidth, Math.abs(bounds.width()));
            maxHeight += Math.abs(bounds.height());
        }

        Bitmap bitmap = Bitmap.createBitmap(maxWidth + 8, maxHeight + 8, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);

        Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.BLACK);
        // A 1 px black outline is drawn first, then a translucent white fill (alpha 160) inside
        // it.
        canvas.drawRect(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), borderPaint);

        borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        borderPaint.setARGB(160, 255, 255, 255);
        canvas.drawRect(1.0f, 1.0f, canvas.getWidth() - 1, canvas.getHeight() - 1, borderPaint);

        for (int i = 0; i < lines.length; i++) {
            // Baselines are evenly spaced with integer division: a 48 px bitmap with two lines
            // puts them at 20 and 44.
            canvas.drawText(lines[i], 4.0f, (canvas.getHeight() / lines.length) * (i + 1) - 4, textPaint);
        }
        return bitmap;
    }



    public static void doNothing() {
    }
}
