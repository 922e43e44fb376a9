// Stand-in for the Google Maps GoogleMap (no renderer): keeps the shapes, camera, map type, settings and listeners it is given.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<Polyline> polylines = new ArrayList<Polyline>();
    public final List<Circle> circles = new ArrayList<Circle>();
    public final List<GroundOverlay> groundOverlays = new ArrayList<GroundOverlay>();
    public final UiSettings uiSettings = new UiSettings();
    public final int[] padding = new int[4];
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    public int mapType = MAP_TYPE_NORMAL;
    /**
     * These flags are only stored; with no renderer, nothing is drawn differently.
     */
    public boolean trafficEnabled, buildingsEnabled = true, indoorEnabled = true;
    public OnCameraChangeListener onCameraChangeListener;
    public OnMapClickListener onMapClickListener;
    public OnMapLongClickListener onMapLongClickListener;
    public OnMarkerClickListener onMarkerClickListener;
    public InfoWindowAdapter infoWindowAdapter;

    private final SupportMapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CancelableCallback pendingCallback;
    private int nextId;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public final CameraPosition getCameraPosition() { return camera; }
    public final float getMinZoomLevel() { return 2f; }
    /**
     * Fixed at 21 here, whereas the real map's maximum depends on the map type and on where the
     * camera is.
     */
    public final float getMaxZoomLevel() { return 21f; }
    public final UiSettings getUiSettings() { return uiSettings; }
    public final int getMapType() { return mapType; }
    public final void setMapType(int type) { mapType = type; }
    public final boolean isTrafficEnabled() { return trafficEnabled; }
    public final void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public final void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }
    public final void setIndoorEnabled(boolean enabled) { indoorEnabled = enabled; }
    public final void setOnCameraChangeListener(OnCameraChangeListener listener) { onCameraChangeListener = listener; }
    public final void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }
    public final void setOnMapLongClickListener(OnMapLongClickListener listener) { onMapLongClickListener = listener; }
    public final void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClickListener = listener; }
    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextId++, options, markers);
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public final GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(options, groundOverlays);
        groundOverlays.add(overlay);
        return overlay;
    }

    public final void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
        groundOverlays.clear();
    }

    public final Projection getProjection() {
        View view = fragment.getView();
        float density = (view != null ? view.getResources() : Resources.getSystem()).getDisplayMetrics().density;
        return new Projection(camera, view != null ? view.getWidth() : 0, view != null ? view.getHeight() : 0, padding, density);
    }

    /** The camera jumps at once; the change listener hears of it on the next main-loop turn. */
    public final void moveCamera(CameraUpdate update) {
        stopAnimation();
        camera = apply(update);
        handler.post(this::notifyCameraChange);
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /** The "animation" lands at once and finishes on the next main-loop turn, unless stopped before. */
    public final void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        stopAnimation();
        camera = apply(update);
        pendingCallback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyCameraChange();
                if (callback != null && pendingCallback == callback) {
                    pendingCallback = null;
                    callback.onFinish();
                }
            }
        });
    }

    public final void stopAnimation() {
        CancelableCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            callback.onCancel();
        }
    }

    private void notifyCameraChange() {
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
        }
    }

    private CameraPosition apply(CameraUpdate update) {
        CameraPosition next = update.position;
        if (update.bounds != null) {
            // Fit the bounds in the view less the padding: one zoom step doubles the scale.
            Projection projection = getProjection();
            android.graphics.Point sw = projection.toScreenLocation(update.bounds.southwest);
            android.graphics.Point ne = projection.toScreenLocation(update.bounds.northeast);
            View view = fragment.getView();
            // With no laid-out view, the width here is 0 or less, so step is not above 0 and the
            // zoom stays as it was; the real map throws when a bounds update is applied before
            // layout.
            int width = (view != null ? view.getWidth() : 0) - 2 * update.padding;
            int height = (view != null ? view.getHeight() : 0) - 2 * update.padding;
            double step = Math.min(width / (double) Math.max(1, ne.x - sw.x), height / (double) Math.max(1, sw.y - ne.y));
            float zoom = step > 0 ? camera.zoom + (float) (Math.log(step) / Math.log(2)) : camera.zoom;
            LatLng center = projection.fromScreenLocation(new android.graphics.Point((sw.x + ne.x) / 2, (sw.y + ne.y) / 2));
            next = new CameraPosition(center, zoom, 0f, 0f);
        } else if (next == null) {
            next = new CameraPosition(camera.target, camera.zoom + update.zoomBy, camera.tilt, camera.bearing);
        }
        float zoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), next.zoom));
        return new CameraPosition(next.target, zoom, next.tilt, next.bearing);
    }
}
