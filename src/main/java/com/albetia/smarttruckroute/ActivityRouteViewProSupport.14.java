package com.albetia.smarttruckroute;

import a.b.c.a.d;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.speech.RecognitionListener;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import app.connection.TrackerConnector;
import app.ui.FuelQuery;
import app.ui.MarkerManager;
import app.ui.MileMarkerQuery;
import app.ui.Placemark;
import app.ui.PoiDatabase;
import app.ui.RestAreaItem;
import app.ui.RestAreaQuery;
import app.ui.RestStopQuery;
import app.ui.RouteManager;
import app.ui.RouteTracker;
import app.ui.TruckStopItem;
import app.ui.TruckStopQuery;
import app.ui.WeatherDatabase;
import app.ui.WeatherItem;
import app.ui.WeatherLoadTask;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Map screen that also handles location, click, route, layout, camera, map click, marker,
 * touch-state and speech recognition callbacks.
 */
public class ActivityRouteViewProSupport extends d implements LocationListener, View.OnClickListener, RouteTracker.RouteListener, ViewTreeObserver.OnGlobalLayoutListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, GoogleMap.OnMapLongClickListener, GoogleMap.OnMarkerClickListener, TTSupportMapFragment.TouchStateListener, RecognitionListener {

    public TrackerConnector bitmapHelper;

    public LinearLayout contentLayout;

    public GoogleMap map;
    public SparseArray<MarkerManager> groupsByType;
    public PoiDatabase compassHelper;
    public WeatherDatabase alertHelper;
    public MileMarkerQuery parkingQuery;
    public RestAreaQuery exitIndex;
    public RestStopQuery destStore;
    public TruckStopQuery instructionStore;
    public FuelQuery mapLayerHelper;
    /**
     * While this is non-null, reloadMapMarkers starts no further weather load.
     */
    public WeatherLoadTask alertLoaderTask;
    public Marker startMarker;
    public Marker endMarker;
    public Marker currentMarker;
    public Location lastLocation;
    public String lastRoadName;
    public String lastQuery;
    public String etaLabel;
    public String distanceText4;
    public String destLabel;
    public List<String> pendingIds = new ArrayList<>();
    public String pendingQuery = "";
    public boolean arrowMode = true;
    public boolean autoCenter = true;
    public boolean autoZoomHigher = false;
    public boolean infoShown = false;
    public boolean followLocation = false;
    public boolean cameraMoved = false;
    public boolean downAndHoldToSpeak = true;

    public int lastRouteIndex = -1;

    /**
     * Rebuilds the markers of every layer from queryLayers(2) for the given zoom. It does nothing
     * unless followLocation is set. Every layer type it reads must have a MarkerManager in
     * groupsByType.
     */
    public final void reloadMapMarkers(float zoom, Projection projection) {
        if (!followLocation) {
            return;
        }

        // manually initialize projection
        if (projection == null) {
            // A null projection is replaced by the map's current one, so callers without a
            // projection may pass null.
            projection = map.getProjection();
        }

        // update markers for all types
        Cursor typeCursor = compassHelper.queryLayers(2);

        // Holds the current layer's cursor across iterations, so the finally block can close it if
        // a query or read throws.
        Cursor cursor = null;

        try {
            // calculate max zoom
            float maxZoom = map.getMaxZoomLevel();

            // calculate bounds
            LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;

            // iterate types
            while (typeCursor.moveToNext()) {
                // retrieve type properties
                int type = typeCursor.getInt(1);

                int minZoom = typeCursor.getInt(2);

                // Type 10000000 becomes visible two zoom levels earlier than its stored minimum.
                // -1 is left alone, so it still means maximum zoom only.
                if (type == 10000000 && minZoom != -1) {
                    minZoom -= 2;
                }

                // With an active route, every layer that has a set minimum needs three more levels
                // before the full viewport query runs. Below that, the route-only branch further
                // down is used. Example: type 10000000 stored at 8 becomes 8 - 2 + 3 = 9.
                if (minZoom != -1 && RouteManager.getInstance().hasSteps()) {
                    minZoom += 3;
                }

                // -1 means the layer shows only from the maximum zoom level
                float showZoom = minZoom == -1 ? maxZoom : minZoom;

                // retrieve marker manager
                MarkerManager manager = groupsByType.get(type);

                if (zoom >= showZoom) {
                    // Regular markers are aged before this pass adds any new ones.
                    manager.ageRegularMarkers();

                    if (type == 10000000) {
                        // Bounds are passed as north latitude, west longitude, south latitude,
                        // east longitude. Every queryBounds and queryRouteBounds call below uses
                        // this order.
                        cursor = alertHelper.queryBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                bounds.southwest.latitude, bounds.northeast.longitude);

                        long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

                        // Both values are in seconds, so column 14 must hold epoch seconds, and 30
                        // minutes gives a threshold of 1800. A row stamped 2000 seconds ago is
                        // queued for reload; one stamped 1800 seconds ago is not.
                        long trustDelta = TimeUnit.MINUTES.toSeconds(30L);

                        ArrayList<Integer> idList = new ArrayList<>();

                        while (cursor.moveToNext()) {
                            long id = cursor.getLong(0);
                            String name = cursor.getString(1);
                            double latitude = cursor.getDouble(2);
                            double longitude = cursor.getDouble(3);
                            Integer icon = cursor.isNull(4) ? null : cursor.getInt(4);
                            long detailTime = cursor.isNull(10) ? 0L : cursor.getLong(10);
                            Double detailValue = cursor.isNull(11) ? null : cursor.getDouble(11);
                            Integer detailCode = cursor.isNull(12) ? null : cursor.getInt(12);
                            String detailText = cursor.isNull(13) ? null : cursor.getString(13);

                            // entries older than the trust delta are reloaded from the service
                            if (currentTime - cursor.getLong(14) > trustDelta) {
                                idList.add(Integer.valueOf(WeatherDatabase.fromStoredTime(id)));
                            }

                            // Rows without an icon get no marker but can still be queued above. At
                            // most 128 markers per layer are added, and ids already present are
                            // left untouched.
                            if (icon != null
                                    && (!manager.containsMarker(id) && manager.markerCount() < 128)) {
                                WeatherItem item = new WeatherItem(map, name, latitude, longitude, icon);
                                item.setSortKey(Long.valueOf(id));
                                item.setConditions(detailTime, detailValue.doubleValue(), detailCode.intValue(),
                                        detailText);
                                manager.addMarker(id, item);
                            }
                        }

                        // generate listing of ids to load from the service
                        if (idList.size() > 0 && alertLoaderTask == null) {
                            alertLoaderTask = new WeatherLoadTask(idList) {
                                @Override
                                public void onCancelled() {
                                    alertLoaderTask = null;
                                }
                            };

                            alertLoaderTask.execute();
                        }
                    } else {
                        if (type == 9522) {
                            cursor = instructionStore.queryBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        } else if (type == 10000002) {
                            cursor = destStore.queryBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        } else if (type == 9710) {
                            cursor = mapLayerHelper.queryBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        } else if (type == 5540) {
                            cursor = exitIndex.queryBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        } else if (type == 10000001) {
                            cursor = parkingQuery.queryBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        } else {
                            cursor = compassHelper.queryBounds(type,
                                    bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        }

                        if (type == 5540) {
                            // pendingIds is emptied at the start of every type 5540 pass, in
                            // either branch.
                            pendingIds.clear();
                        }

                        // process cursor items
                        while (cursor.moveToNext()) {
                            Placemark marker;

                            long id = cursor.getLong(0);

                            // replace a nameless rest area once a name is available
                            if (type == 5540) {
                                // Only an existing marker with a null or empty title is removed,
                                // and only when the row now has a name, so it is rebuilt below.
                                Placemark existing = (RestAreaItem) manager.getMarker(id);

                                if (existing != null && ((existing.title == null
                                        || existing.title.isEmpty()) && !cursor.isNull(1))) {
                                    manager.removeMarker(id);
                                }
                            }

                            // The cap is checked before the filters and before any marker object
                            // is built, so a full layer skips every new row.
                            if (manager.containsMarker(id) || manager.markerCount() >= 128) {
                                continue;
                            }

                            // create new marker if it doesn't exist yet
                            if (type == 9522) {
                                // Columns 10 to 14 map 0 to false and any other value to true. SQL
                                // NULL becomes null, meaning unknown.
                                Boolean diesel = cursor.isNull(10) ? null
                                        : (cursor.getInt(10) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean DEF = cursor.isNull(11) ? null
                                        : (cursor.getInt(11) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean CAT = cursor.isNull(12) ? null
                                        : (cursor.getInt(12) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean dumpTrailer = cursor.isNull(13) ? null
                                        : (cursor.getInt(13) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean showers = cursor.isNull(14) ? null
                                        : (cursor.getInt(14) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Integer parking = cursor.isNull(15) ? null : cursor.getInt(15);

                                // Each enabled filter drops stops whose attribute is unknown
                                // (null) or false; for parking, 0 counts the same as unknown. A
                                // stop must pass every enabled filter to get a marker.
                                if (ApplicationSmartRoute.isFilterEnabled(0)
                                        && (parking == null || parking == 0)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isFilterEnabled(1)
                                        && (DEF == null || !DEF)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isFilterEnabled(2)
                                        && (diesel == null || !diesel)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isFilterEnabled(3)
                                        && (dumpTrailer == null || !dumpTrailer)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isFilterEnabled(4)
                                        && (CAT == null || !CAT)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isFilterEnabled(5)
                                        && (showers == null || !showers)) {
                                    continue;
                                }

                                TruckStopItem truckstop = new TruckStopItem(map, cursor.getString(1),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));

                                // Column 9 is passed as an empty string when NULL, while columns 5
                                // to 8 are passed as read. The same holds for every marker kind
                                // below.
                                truckstop.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));

                                truckstop.setStatus(diesel, DEF, CAT, dumpTrailer, showers, parking);

                                marker = truckstop;
                            } else if (type == 5540) {
                                marker = new RestAreaItem(map, cursor.getString(1),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));

                                marker.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));
                            } else if (type == 10000001) {
                                // The mile marker title is built from the routeview_milemarker
                                // string with column 1 filled in.
                                marker = new Placemark(map, getString(R.string.routeview_milemarker,
                                        cursor.getString(1)),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4),
                                        48, 0.5f, 1.0f);

                                marker.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));
                            } else {
                                marker = new Placemark(map, cursor.getString(1),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));

                                marker.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));
                            }

                            marker.setSortKey(Long.valueOf(id));

                            // add marker to manager and map
                            manager.addMarker(id, marker);
                        }

                        if (type == 5540) {
                            pendingIds.size();
                        }
                    }
                } else if (minZoom != -1 && RouteManager.getInstance().hasSteps()) {
                    // fetch cursor for route based content
                    boolean hideLayer = false;

                    if (type == 9522) {
                        cursor = instructionStore.queryRouteBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                bounds.southwest.latitude, bounds.northeast.longitude);
                    } else if (type == 5540) {
                        // Along the route, types 5540 and 10000001 need zoom 11 or more, and
                        // generic categories need 6 or more. Types 9522, 10000002 and 9710 have no
                        // zoom floor in this branch.
                        if (zoom < 11) {
                            hideLayer = true;
                        } else {
                            cursor = exitIndex.queryRouteBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        }
                    } else if (type == 10000002) {
                        cursor = destStore.queryRouteBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                bounds.southwest.latitude, bounds.northeast.longitude);
                    } else if (type == 9710) {
                        cursor = mapLayerHelper.queryRouteBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                bounds.southwest.latitude, bounds.northeast.longitude);
                    } else if (type == 10000001) {
                        if (zoom < 11) {
                            hideLayer = true;
                        } else {
                            cursor = parkingQuery.queryRouteBounds(bounds.northeast.latitude, bounds.southwest.longitude,
                                    bounds.southwest.latitude, bounds.northeast.longitude);
                        }
                    } else if (zoom < 6) {
                        // restrict poi categories to higher zoom levels
                        hideLayer = true;
                    } else {
                        cursor = compassHelper.queryRouteBounds(type,
                                bounds.northeast.latitude, bounds.southwest.longitude,
                                bounds.southwest.latitude, bounds.northeast.longitude);
                    }

                    // A hidden layer has its markers cleared, and transient aging below still runs
                    // afterwards.
                    if (hideLayer) {
                        manager.clear();
                    } else {
                        if (type == 5540) {
                            pendingIds.clear();
                        }

                        // process cursor items
                        while (cursor.moveToNext()) {
                            Placemark marker;

                            long id = cursor.getLong(0);

                            // replace a nameless rest area once a name is available
                            if (type == 5540) {
                                Placemark existing = (RestAreaItem) manager.getMarker(id);

                                if (existing != null && ((existing.title == null
                                        || existing.title.isEmpty()) && !cursor.isNull(1))) {
                                    manager.removeMarker(id);
                                }
                            }

                            // promoteMarker returns true for an id already held, which is then
                            // kept instead of rebuilt. In this branch the 128 marker cap applies
                            // only to type 5540; other layers are not capped here.
                            if (manager.promoteMarker(id) || (type == 5540 && manager.markerCount() >= 128)) {
                                continue;
                            }

                            // create new marker if it doesn't exist yet
                            if (type == 9522) {
                                Boolean diesel = cursor.isNull(10) ? null
                                        : (cursor.getInt(10) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean DEF = cursor.isNull(11) ? null
                                        : (cursor.getInt(11) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean CAT = cursor.isNull(12) ? null
                                        : (cursor.getInt(12) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean dumpTrailer = cursor.isNull(13) ? null
                                        : (cursor.getInt(13) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Boolean showers = cursor.isNull(14) ? null
                                        : (cursor.getInt(14) == 0 ? Boolean.FALSE : Boolean.TRUE);
                                Integer parking = cursor.isNull(15) ? null : cursor.getInt(15);

                                if (ApplicationSmartRoute.isFilterEnabled(0)
                                        && (parking == null || parking == 0)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isFilterEnabled(1)
                                        && (DEF == null || !DEF)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isFilterEnabled(2)
                                        && (diesel == null || !diesel)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isFilterEnabled(3)
                                        && (dumpTrailer == null || !dumpTrailer)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isFilterEnabled(4)
                                        && (CAT == null || !CAT)) {
                                    continue;
                                } else if (ApplicationSmartRoute.isFilterEnabled(5)
                                        && (showers == null || !showers)) {
                                    continue;
                                }

                                TruckStopItem truckstop = new TruckStopItem(map, cursor.getString(1),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));

                                truckstop.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));

                                truckstop.setStatus(diesel, DEF, CAT, dumpTrailer, showers, parking);

                                marker = truckstop;
                            } else if (type == 5540) {
                                marker = new RestAreaItem(map, cursor.getString(1),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));

                                marker.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));
                            } else if (type == 10000001) {
                                marker = new Placemark(map, getString(R.string.routeview_milemarker,
                                        cursor.getString(1)),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4),
                                        48, 0.5f, 1.0f);

                                marker.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));
                            } else {
                                marker = new Placemark(map, cursor.getString(1),
                                        cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));

                                marker.setDetails(cursor.getString(5),
                                        cursor.getString(6), cursor.getString(7), cursor.getString(8),
                                        cursor.isNull(9) ? "" : cursor.getString(9));
                            }

                            marker.setSortKey(Long.valueOf(id));

                            // add marker to manager and map
                            manager.addTransientMarker(id, marker);
                        }

                        if (type == 5540) {
                            pendingIds.size();
                        }
                    }

                    // Aging runs after this pass's markers are promoted or added, and also after a
                    // clear.
                    manager.ageTransientMarkers();
                } else {
                    // Reached when zoom is below the layer's threshold and either the route has no
                    // steps or the layer's minimum is -1.
                    manager.clear();
                }

                // close out used cursor
                if (cursor != null) {
                    // Each layer's cursor is closed before the next layer is queried.
                    cursor.close();

                    // Cleared so the finally block does not close the same cursor a second time.
                    cursor = null;
                }
            }
        } finally {
            // On an exception, only the cursor of the layer being processed can still be open
            // here.
            if (cursor != null) {
                cursor.close();
            }

            if (typeCursor != null) {
                typeCursor.close();
            }
        }
    }
}
