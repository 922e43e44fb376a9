/*
 * Builds a truck route request, sends it in the background and turns the outcome into tracker
 * status posts on the UI thread. onPreExecute posts a start status. doInBackground stops the
 * tracker's bounding and lane-assist tasks, fills an HttpFetcher with location, vehicle and client
 * parameters, and fetches until the server's leading number can be parsed. RouteStatusCallback
 * passes each fetch status through publishUpdate to onProgressUpdate. onPostExecute then either
 * starts loading the saved route file or resets the tracker's routing and navigation flags.
 * readRouteResponse splits a response into its status text and a compressed route file.
 */
package app.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;

import app.util.BooleanSettingWriter;

/**
 * Background route request. It sends the constructor values as parameters and repeats the fetch
 * until a numeric status arrives, the fetch fails or the task is cancelled. On status 0 it loads the saved route
 * through the tracker. onPostExecute casts this to RouteTracker.RerouteTask, so every subclass
 * must be one.
 */
public abstract class RouteRequestTask extends AsyncTask<Void, Integer, Integer> {

    public final int bearing;
    public final int speed;
    public final Context context;
    /**
     * Holds the server text for status 2, or a fallback error string chosen in onPostExecute; it
     * is passed to postStatus when the route file is missing.
     */
    public String message;
    /**
     * Status text checked after each fetch; while it is null the loop fetches again.
     */
    public String response;
    public final long startLatitude;
    public final long startLongitude;
    public final long endLatitude;
    public final long endLongitude;
    public final long[] viaLatitudes;
    public final long[] viaLongitudes;
    public final long[] avoidLatitudes;
    public final long[] avoidLongitudes;
    public final int drivingOptions;
    public final int avoidTollRoad;
    public final int vehicleHeight;
    public final int vehicleLength;
    public final int vehicleWidth;
    public final int vehicleWeight;
    public final int vehicleAxles;
    public final int vehicleTrailers;
    public final boolean routeLess;
    /**
     * Stored as 1 or 0 so it can be sent as a number.
     */
    public final int vehicle5thWheel;
    public final int hazmat;
    public final String requestType;

    public RouteRequestTask(Context context, long startLatitude,
                            long startLongitude, long endLatitude, long endLongitude,
                            long[] viaLatitudes, long[] viaLongitudes, long[] avoidLatitudes,
                            long[] avoidLongitudes, int drivingOptions, int avoidTollRoad,
                            int vehicleHeight, int vehicleLength, int vehicleWidth,
                            int vehicleWeight, int vehicleAxles,
                            int vehicleTrailers, boolean vehicle5thWheel, int hazmat, float speed,
                            float bearing, int requestTypeCode, boolean routeLess) {
        this.context = context;
        this.startLatitude = startLatitude;
        this.startLongitude = startLongitude;
        this.endLatitude = endLatitude;
        this.endLongitude = endLongitude;
        this.viaLatitudes = viaLatitudes;
        this.viaLongitudes = viaLongitudes;
        this.avoidLatitudes = avoidLatitudes;
        this.avoidLongitudes = avoidLongitudes;
        this.drivingOptions = drivingOptions;
        this.avoidTollRoad = avoidTollRoad;
        this.vehicleHeight = vehicleHeight;
        this.vehicleLength = vehicleLength;
        this.vehicleWidth = vehicleWidth;
        this.vehicleWeight = vehicleWeight;
        this.vehicleAxles = vehicleAxles;
        this.vehicleTrailers = vehicleTrailers;
        this.vehicle5thWheel = vehicle5thWheel ? 1 : 0;
        this.hazmat = hazmat;

        this.routeLess = routeLess;
        // m/s to mph, in hundredths
        if (speed > 0) {
            // Example: 10 m/s × 2.2369363 = 22.369 mph, × 100 = 2236.9, which rounds to 2237. Zero
            // or negative speeds are stored as 0, and that later keeps speed and bearing out of
            // the request.
            this.speed = Math.round((speed * 2.2369363f) * 100f);
        } else {
            this.speed = 0;
        }
        // -1 means there is no bearing. Adding 360 before rounding brings angles from -360 upward
        // into 0–359: -90 becomes 270, 370 becomes 730 and then 10, and 359.6 rounds to 720 and
        // then 0.
        if (bearing != -1) {
            bearing += 360f;
            this.bearing = Math.round(bearing) % 360;
        } else {
            this.bearing = -1;
        }

        switch (requestTypeCode) {
            case 1:
                this.requestType = "r";
                break;
            case 2:
                this.requestType = "m";
                break;
            default:
                this.requestType = "n";
                break;
        }
    }

    /**
     * publishProgress is protected in AsyncTask, so callbacks in this package that are not
     * subclasses reach it through this static wrapper.
     */
    public static void publishUpdate(RouteRequestTask task, Integer[] values) {
        task.publishProgress(values);
    }

    /**
     * Returns the tracker that owns this request.
     */
    protected abstract RouteTracker getTracker();

    @Override
    public Integer doInBackground(Void[] params) {
        RouteTracker tracker = getTracker();
        // Stop the tracker's running tasks before requesting a new route
        if (tracker.boundingTask != null) {
            tracker.boundingTask.cancel(true);
            try {
                // After cancel, get() reports the cancellation as an exception, which is only
                // printed. The field is then cleared so the tracker no longer refers to the
                // stopped task.
                tracker.boundingTask.get();
            } catch (CancellationException e1) {
                e1.printStackTrace();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            } catch (ExecutionException e1) {
                e1.printStackTrace();
            }
            tracker.boundingTask = null;
        }
        if (tracker.laneAssistTask != null) {
            tracker.laneAssistTask.cancel(true);
            try {
                tracker.laneAssistTask.get();
            } catch (CancellationException e1) {
                e1.printStackTrace();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            } catch (ExecutionException e1) {
                e1.printStackTrace();
            }
            tracker.laneAssistTask = null;
        }

        // Cleared at the start so the fallback text in onPostExecute is used only when this run
        // got no server message.
        message = null;
        HttpFetcher fetcher = new HttpFetcher();
        fetcher.addUrl("https://main.route-api.example/truckroutes2/request.php");
        fetcher.addUrl("https://backup.route-api.example/truckroutes2/request.php");
        fetcher.addUrl("https://mirror.dyn-route.example/truckroutes2/request.php");
        fetcher.addUrl("https://mirror2.dyn-route.example/truckroutes2/request.php");
        fetcher.connectTimeout = 1000;
        fetcher.readTimeout = 30000;
        fetcher.readBody = true;
        BooleanSettingWriter.addParam("serial", ApplicationSmartRoute.deviceIdHashHex, fetcher.params.params);
        BooleanSettingWriter.addParam("platform", "android", fetcher.params.params);
        BooleanSettingWriter.addParam("startLatitude", Long.toString(startLatitude), fetcher.params.params);
        BooleanSettingWriter.addParam("startLongitude", Long.toString(startLongitude), fetcher.params.params);
        BooleanSettingWriter.addParam("endLatitude", Long.toString(endLatitude), fetcher.params.params);
        BooleanSettingWriter.addParam("endLongitude", Long.toString(endLongitude), fetcher.params.params);
        // Via points are sent only when both arrays are non-null, non-empty and the same length;
        // otherwise the parameter is left out. Each point becomes "lat,lon" and points are joined
        // with the "|" separator, so latitudes {1,3} and longitudes {2,4} give "1,2|3,4".
        if (viaLatitudes != null && viaLongitudes != null && viaLatitudes.length > 0 && viaLatitudes.length == viaLongitudes.length) {
            String viaParam = null;
            for (int i = 0; i < viaLatitudes.length; i++) {
                if (viaParam == null) {
                    StringBuffer srb = new StringBuffer();
                    viaParam = srb.append(Long.toString(viaLatitudes[i])).append(",").append(Long.toString(viaLongitudes[i])).toString();
                } else {
                    StringBuilder sb4 = BooleanSettingWriter.withSeparator(viaParam, "|");
                    viaParam = sb4.append(Long.toString(viaLatitudes[i])).append(",").append(Long.toString(viaLongitudes[i])).toString();
                }
            }
            BooleanSettingWriter.addParam("via", viaParam, fetcher.params.params);
        }
        // Avoid points follow the same rules and the same "lat,lon|lat,lon" format as via points.
        if (avoidLatitudes != null && avoidLongitudes != null && avoidLatitudes.length > 0 && avoidLatitudes.length == avoidLongitudes.length) {
            String avoidParam = null;
            for (int i = 0; i < avoidLatitudes.length; i++) {
                if (avoidParam == null) {
                    StringBuffer srb = new StringBuffer();
                    avoidParam = srb.append(Long.toString(avoidLatitudes[i])).append(",").append(Long.toString(avoidLongitudes[i])).toString();
                } else {
                    StringBuilder sb4 = BooleanSettingWriter.withSeparator(avoidParam, "|");
                    avoidParam = sb4.append(Long.toString(avoidLatitudes[i])).append(",").append(Long.toString(avoidLongitudes[i])).toString();
                }
            }
            BooleanSettingWriter.addParam("avoid", avoidParam, fetcher.params.params);
        }
        BooleanSettingWriter.addParam("drivingOptions", Integer.toString(drivingOptions), fetcher.params.params);
        BooleanSettingWriter.addParam("avoidTollRoad", Integer.toString(avoidTollRoad), fetcher.params.params);
        // Vehicle dimensions, axles, trailers, fifth wheel and hazmat are sent only when
        // drivingOptions is above 6; at 6 or below none of them are sent.
        if (drivingOptions > 6) {
            BooleanSettingWriter.addParam("vehicleHeight", Integer.toString(vehicleHeight), fetcher.params.params);
            BooleanSettingWriter.addParam("vehicleLength", Integer.toString(vehicleLength), fetcher.params.params);
            BooleanSettingWriter.addParam("vehicleWidth", Integer.toString(vehicleWidth), fetcher.params.params);
            BooleanSettingWriter.addParam("vehicleWeight", Integer.toString(vehicleWeight), fetcher.params.params);
            BooleanSettingWriter.addParam("vehicleAxles", Integer.toString(vehicleAxles), fetcher.params.params);
            BooleanSettingWriter.addParam("vehicleTrailers", Integer.toString(vehicleTrailers), fetcher.params.params);
            BooleanSettingWriter.addParam("vehicle5thWheel", Integer.toString(vehicle5thWheel), fetcher.params.params);
            BooleanSettingWriter.addParam("hazmat", Integer.toString(hazmat), fetcher.params.params);
        }
        // Speed and bearing are sent together or not at all: speed 0 or bearing -1 leaves both
        // out.
        if (speed > 0 && bearing != -1) {
            BooleanSettingWriter.addParam("speed", Integer.toString(speed), fetcher.params.params);
            BooleanSettingWriter.addParam("bearing", Integer.toString(bearing), fetcher.params.params);
        }
        BooleanSettingWriter.addParam("format", "kmz", fetcher.params.params);

        String requestType = this.requestType;
        QueryBuilder.NameValuePair np = new QueryBuilder.NameValuePair("requesttype", requestType);
        fetcher.params.params.add(np);

        String versionName = ApplicationSmartRoute.getAppVersionName();
        BooleanSettingWriter.addParam("client", versionName, fetcher.params.params);
        String os = ApplicationSmartRoute.osVersionTag;
        // The OS tag is built once and cached in a static field, e.g. "A30" on API level 30.
        // Locale.US keeps the digits in ASCII whatever the device locale is.
        if (os == null) {
            os = String.format(Locale.US, "A%d", Build.VERSION.SDK_INT);
            ApplicationSmartRoute.osVersionTag = os;
        }
        BooleanSettingWriter.addParam("os", os, fetcher.params.params);
        if (routeLess) {
            BooleanSettingWriter.addParam("routeLess", "1", fetcher.params.params);
        }
        // The listener's finish callback turns each fetch's status into a progress update of this
        // task.
        fetcher.reader = new RouteXmlLoadCallback(this);
        fetcher.listener = new RouteStatusCallback(this);
        Integer result;
        // Retry until the server answers with a parsable status, the fetch fails or the task is cancelled
        while (!isCancelled()) {
            boolean success = fetcher.execute();
            if (!success) {
                break;
            }
            // If the task is cancelled during the fetch, it returns -1 at once without reading the
            // response.
            if (isCancelled()) {
                return -1;
            }
            String response = this.response;
            if (response == null) {
                // A null response sends the same request again on the next pass.
                continue;
            }
            try {
                // Only the first comma splits, so "2,17,x" gives status 2 and message "17,x".
                String[] parts = response.split(",", 2);
                long resultCode = Long.parseLong(parts[0]);
                // Negative statuses other than -3 and -4 all become 1. The values -3, -4, 0, 2 and
                // any other non-negative status are returned as the server sent them.
                if (resultCode < 0) {
                    if (resultCode != -3 && resultCode != -4) {
                        return 1;
                    }
                } else if (resultCode == 2) {
                    message = parts[1];
                }
                result = (int) resultCode;
                return result;
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
        }
        // Reached when the loop ends by cancellation (-1) or by a failed fetch (-2).
        result = isCancelled() ? -1 : -2;
        return result;
    }

    @Override
    public void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Default detail, kept when status 2 carries text that does not parse as an integer.
        int statusDetail = 1;
        // Fallback texts are used only when the server gave none: -2 means the fetch failed and 1
        // means a server-side error.
        if (result == -2 && message == null) {
            message = context.getResources().getString(R.string.generic_error);
        } else if (result == 1 && message == null) {
            message = context.getResources().getString(R.string.generic_servererror);
        }
        final String message2 = message;
        final RouteTracker.RerouteTask task = (RouteTracker.RerouteTask) this;
        RouteTracker tracker = getTracker();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Recorded for every result, whether it succeeded or not.
        tracker.lastCheckTime = elapsedRealtime;
        RouteManager manager = RouteManager.getInstance();
        // Status 0 means a route arrived. Any pending route load is cancelled, and a new
        // FileRouteLoader reads ttroute.xml with this task's reroute mode and becomes the
        // tracker's pending task.
        if (result == 0) {
            try {
                AsyncTask asyncTask = tracker.pendingTask;
                if (asyncTask != null) {
                    tracker.pendingTask.cancel(true);
                }
                InputStream inputStream = ApplicationSmartRoute.appContext.openFileInput("ttroute.xml");
                RouteTracker.FileRouteLoader routeXmlLoadTask = tracker.new FileRouteLoader((FileInputStream) inputStream, task.rerouteMode);
                tracker.pendingTask = routeXmlLoadTask;
                routeXmlLoadTask.execute();
            } catch (FileNotFoundException e1) {
                // Without the saved file, the tracker leaves routing mode and keeps navigating
                // only if the current route still has steps. It then posts result -2 with status
                // 5, or 18 when a reroute was queued, and clears the queued flag.
                e1.printStackTrace();
                RouteTracker.setRouting(tracker, false);
                int stepCount = manager.getStepCount();
                if (stepCount > 0) {
                    RouteTracker.setNavigating(tracker, true);
                } else {
                    RouteTracker.setNavigating(tracker, false);
                }
                manager.refreshState();
                final int code = 5;
                tracker.postStatus(!tracker.rerouteQueued ? code : 18, -2, 0, message2);
                tracker.rerouteQueued = false;
            }
        } else {
            // Any non-zero result ends routing in the same way as the missing-file case.
            RouteTracker.setRouting(tracker, false);
            int stepCount = manager.getStepCount();
            if (stepCount > 0) {
                RouteTracker.setNavigating(tracker, true);
            } else {
                RouteTracker.setNavigating(tracker, false);
            }

            // With status 2, the server text (e.g. "17") becomes the numeric detail; every other
            // result sends 0.
            if (result == 2) {
                try {
                    statusDetail = Integer.parseInt(message2);
                } catch (NumberFormatException e1) {
                    e1.printStackTrace();
                }
            } else {
                statusDetail = 0;
            }
            // -3/-4 keep the route: the map copies it before the subscription screen (the
            // dialog's cancel refreshes the state itself).
            if (result == -3 || result == -4) manager.routeChanged = false;
            else manager.refreshState();
            // Uses the same choice between 5 and 18 as the missing-file branch, passes the raw
            // result, then clears the queued flag.
            tracker.postStatus(!tracker.rerouteQueued ? 5 : 18, result, statusDetail, null);
            tracker.rerouteQueued = false;
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        String requestType = this.requestType;
        // The letters map back to numbers differently from the constructor. "r" (constructor code
        // 1) becomes 2 and posts status 17 instead of 2. "m" (code 2) becomes 1, and "n" becomes
        // 0.
        int requestCode = requestType.compareTo("m") == 0 ? 1 : requestType.compareTo("r") == 0 ? 2 : 0;

        if (requestCode == 2) {
            getTracker().postStatus(17, 0, 0, null);
        } else {
            getTracker().postStatus(2, requestCode, 0, null);
        }
    }

    @Override
    public void onProgressUpdate(Integer[] values) {
        // Any non-zero fetch status, such as 200, becomes detail 1; only 0 gives 0.
        int appError = values[0] != 0 ? 1 : 0;

        getTracker().postStatus(3, 0, appError, null);
    }

    /**
     * Reads the status text; a leading "0" means a gzip-compressed route follows,
     * which is written to the given file.
     */
    public static String readRouteResponse(RouteRequestTask task,
                                           InputStream inputStream, String filename) throws IOException {
        StringBuilder response = new StringBuilder();

        boolean fileOutput = false;
        // Bytes are read one at a time, and each becomes one char. The check runs before
        // appending, so after a leading '0' is stored, the next byte read ends the loop and is not
        // kept; decompression starts with the byte after it. Text that does not start with '0',
        // such as "2,17" or "-3", is read to the end and returned whole.
        while (true) {
            int ch = inputStream.read();
            if (ch == -1)
                break;
            String responseOutput = response.toString();
            if ((responseOutput).equals("0")) {
                fileOutput = true;
                break;
            } else {
                response.append((char) ch);
            }
        }
        if (fileOutput) {
            // A 128 KiB copy buffer. MODE_PRIVATE creates the file, or overwrites an earlier one,
            // as a file private to the app.
            byte buffer[] = new byte[131072];
            FileOutputStream fileOutputStream = task.context.openFileOutput(filename, Context.MODE_PRIVATE);
            // The nested finally blocks close the gzip stream and then the file even if
            // decompression throws; the IOException still reaches the caller.
            try {
                GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
                try {
                    int n;
                    while ((n = gzipInputStream.read(buffer, 0, 131072)) != -1) {
                        fileOutputStream.write(buffer, 0, n);
                    }
                    fileOutputStream.flush();
                } finally {
                    gzipInputStream.close();
                }
            } finally {
                fileOutputStream.close();
            }
        }
        // Returns "0" for a route response; otherwise returns the full text.
        return response.toString();
    }
}
