/*
 * Lets the user pick a point-of-interest category and lists matching places in a box around a
 * center, which is either a destination passed in the intent or the device's location. A location
 * from requestLocation or onLocationChanged is handed to a LocationLookupTask; its onPostExecute
 * labels the location button and calls searchNearby with the found address's coordinates.
 * searchNearby picks a distance and a data source by category code, builds two corners and passes
 * the cursor to populateResults, which turns rows into markers for PoiAdapter. State shared across
 * these steps is the center (latitude, longitude), poiSearchType and the six truck stop filter
 * flags, which are loaded from and saved to application settings. Each new lookup task is preceded
 * by cancelGeocoding, so at most one is kept.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import java.util.Iterator;
import java.util.List;
import app.prefs.GeocoderClient;

public class PoiSearchFragment
  extends Fragment
  implements LocationListener
{
  public PoiAdapter adapter;
  public Button categoryButton;
  /**
   * Output buffers that computeDestination fills on every search; each holds the two coordinates
   * of one corner of the search box.
   */
  public final double[] deNECorner = new double[2];
  public final double[] deSWCorner = new double[2];
  public LocationLookupTask geocodeTask;
  /**
   * One flag per item of the truck stop filter dialog, indexed the same way as
   * isTruckServiceEnabled; populateResults maps them to cursor columns in its own order.
   */
  public final boolean[] truckStopFilters = { false, false, false, false, false, false };
  /**
   * Center of the last search; both are null while a location is being acquired or looked up,
   * which makes searchNearby with null arguments return early.
   */
  public Double latitude;
  public Button locationButton;
  /**
   * Compound drawables of the location button in left, top, right, bottom order; slot 0 is shown
   * while locating and slot 2 when idle, both placed on the right.
   */
  public Drawable[] locationDrawables;
  public Double longitude;
  public PoiStore poiDatabase;
  public ImageButton poiFilterButton;
  /**
   * Category code of the current search, -1 before any is chosen; populateResults uses it to
   * decide the kind of marker built for each row.
   */
  public int poiSearchType = -1;
  public ProgressBar progressBar;
  public View progressView;
  public ListView resultsList;
  /**
   * Parallel arrays of category names and codes, filled once by loadResultNames.
   */
  public String[] resultsName;
  public int[] resultsType;
  /**
   * Index into resultsType of the chosen category, not its code; saved in onSaveInstanceState and
   * replayed through selectCategory.
   */
  public int selectedPoiType = -1;
  /**
   * Set by setUserVisibleHint; gates the help screen and the count toast shown after a search.
   */
  public boolean visibleToUser = false;
  
  /**
   * Item clicks on the location choices are handled by LocationChoiceListener.
   */
  public static void showLocationSearchDialog(PoiSearchFragment fragment)
  {
    ApplicationSmartRoute.createAlertDialogBuilder(fragment.getActivity(), true).setItems(R.array.search_location, new LocationChoiceListener(fragment)).setTitle(R.string.search_location_choose).show();
  }
  
  public final void cancelGeocoding()
  {
    // Cancelling with interruption and dropping the reference lets a replacement task start;
    // onPostExecute checks isCancelled, so a stale lookup neither updates the button nor runs a
    // search.
    if (geocodeTask != null)
    {
      geocodeTask.cancel(true);
      geocodeTask = null;
    }
  }
  
  public final void loadResultNames()
  {
    // Already loaded. A query with no rows leaves both arrays null, so the next call queries
    // again.
    if ((resultsName != null) && (resultsType != null)) {
      return;
    }
    Cursor cursor = null;
    try
    {
      // Column 1 holds the category code and column 3 its display name.
      cursor = poiDatabase.queryCategories(1);
      int count = cursor.getCount();
      if (count > 0)
      {
        resultsName = new String[count];
        resultsType = new int[count];
        int i = 0;
        while (cursor.moveToNext())
        {
          int type = cursor.getInt(1);
          resultsName[i] = cursor.getString(3);
          resultsType[i] = type;
          i++;
        }
      }
    }
    catch (Exception e)
    {
      // A failed query is only logged; callers then see null arrays and ignore the selection.
      e.printStackTrace();
    }
    finally
    {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
  
  /**
   * Rebuilds the adapter from the cursor. Columns 1 to 4 feed the marker constructor, column 0 the
   * sort key and columns 5 to 9 the details, with a null column 9 becoming an empty string.
   */
  public final void populateResults(Cursor cursor)
  {
    adapter.clear();
    if ((cursor != null) && (cursor.moveToFirst()))
    {
      do
      {
        // The marker kind follows the field poiSearchType, not the category actually queried, so
        // callers set that field before searching.
        int type = poiSearchType;
        MapMarker marker;
        if (type == 5540)
        {
          marker = new RestAreaItem(cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));
        }
        else if (type == 9522)
        {
          // Columns 10..14 hold nullable yes/no truck stop services
          Boolean service1;
          if (cursor.isNull(10)) {
            service1 = null;
          } else {
            service1 = cursor.getInt(10) == 0 ? Boolean.FALSE : Boolean.TRUE;
          }
          Boolean service2;
          if (cursor.isNull(11)) {
            service2 = null;
          } else {
            service2 = cursor.getInt(11) == 0 ? Boolean.FALSE : Boolean.TRUE;
          }
          Boolean service3;
          if (cursor.isNull(12)) {
            service3 = null;
          } else {
            service3 = cursor.getInt(12) == 0 ? Boolean.FALSE : Boolean.TRUE;
          }
          Boolean service4;
          if (cursor.isNull(13)) {
            service4 = null;
          } else {
            service4 = cursor.getInt(13) == 0 ? Boolean.FALSE : Boolean.TRUE;
          }
          Boolean service5;
          if (cursor.isNull(14)) {
            service5 = null;
          } else {
            service5 = cursor.getInt(14) == 0 ? Boolean.FALSE : Boolean.TRUE;
          }
          Integer serviceLevel;
          try
          {
            // Column 15 is a nullable service level kept as null when absent; filter 0 only tests
            // it against zero.
            serviceLevel = cursor.isNull(15) ? null : Integer.valueOf(cursor.getInt(15));
          }
          catch (NumberFormatException e)
          {
            e.printStackTrace();
            serviceLevel = null;
          }
          // Skip truck stops lacking any service required by the filter
          if (((truckStopFilters[0]) && ((serviceLevel == null) || (serviceLevel.intValue() == 0))) || ((truckStopFilters[1]) && ((service2 == null) || (service2 == Boolean.FALSE))) || ((truckStopFilters[2]) && ((service1 == null) || (service1 == Boolean.FALSE))) || ((truckStopFilters[3]) && ((service4 == null) || (service4 == Boolean.FALSE))) || ((truckStopFilters[4]) && ((service3 == null) || (service3 == Boolean.FALSE))) || ((truckStopFilters[5]) && ((service5 == null) || (service5 == Boolean.FALSE)))) {
            // Flag 0 needs a non-zero column 15, flag 1 column 11, flag 2 column 10, flag 3 column
            // 13, flag 4 column 12 and flag 5 column 14, with null counting as missing. For
            // example, with only flag 1 set, a row whose column 11 is null or 0 is skipped;
            // continue in a do-while still evaluates moveToNext in the loop condition.
            continue;
          }
          TruckStopItem truckStop = new TruckStopItem(cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));
          marker = truckStop;
          truckStop.setStatus(service1, service2, service3, service4, service5, serviceLevel);
        }
        else if (type == 10000001)
        {
          // Mile marker rows get their title wrapped in the routeview_milemarker format string.
          marker = new MapMarker(getString(R.string.routeview_milemarker, cursor.getString(1)), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));
        }
        else
        {
          marker = new MapMarker(cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getInt(4));
        }
        marker.sortKey = cursor.getLong(0);
        marker.setDetails(cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.isNull(9) ? "" : cursor.getString(9));
        adapter.add(marker);
      } while (cursor.moveToNext());
      adapter.notifyDataSetChanged();
      // The count can be zero even though the cursor had rows, when the truck stop filter dropped
      // every one; that case uses the nopoisnearby2 message.
      int count = adapter.getCount();
      if (count == 0)
      {
        ApplicationSmartRoute.showToastText(getActivity(), String.format(getResources().getString(R.string.generic_nopoisnearby2), new Object[] { categoryButton.getText(), locationButton.getText() }), Toast.LENGTH_LONG, Gravity.CENTER);
        return;
      }
      resultsList.setSelection(0);
      if (visibleToUser)
      {
        GeocoderClient.showHelp(getActivity(), 4);
        // The count toast is skipped for category 5540 while the progress view is not visible.
        if ((poiSearchType != 5540) || (progressView.getVisibility() == View.VISIBLE)) {
          ApplicationSmartRoute.showToastText(getActivity(), String.format(getResources().getString(R.string.generic_numpoisnearby), new Object[] { Integer.valueOf(count) }), Toast.LENGTH_SHORT, Gravity.BOTTOM);
        }
      }
      return;
    }
    // The cursor was null or empty; the plain message appears only when a category is set.
    if (poiSearchType != -1) {
      ApplicationSmartRoute.showToastText(getActivity(), String.format(getResources().getString(R.string.generic_nopoisnearby), new Object[] { categoryButton.getText(), locationButton.getText() }), Toast.LENGTH_LONG, Gravity.CENTER);
    }
  }
  
  /**
   * Clears the center, then refreshes the shared last location from the network and then the GPS
   * provider's last known fix. A fix that passes isLocationFresh with 60 is looked up at once;
   * otherwise the button shows the acquiring state and network updates are requested with no
   * minimum time or distance, leaving the rest to onLocationChanged.
   */
  public final void requestLocation()
  {
    latitude = null;
    longitude = null;
    LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
    ApplicationSmartRoute.updateLocation(ApplicationSmartRoute.getLastKnownLocation(locationManager, LocationManager.NETWORK_PROVIDER));
    ApplicationSmartRoute.updateLocation(ApplicationSmartRoute.getLastKnownLocation(locationManager, LocationManager.GPS_PROVIDER));
    Location lastLocation = ApplicationSmartRoute.getLastLocation();
    if (ApplicationSmartRoute.isLocationFresh(lastLocation, 60))
    {
      cancelGeocoding();
      geocodeTask = new LocationLookupTask(ApplicationSmartRoute.appContext, lastLocation.getLatitude(), lastLocation.getLongitude());
      return;
    }
    progressBar.setVisibility(View.VISIBLE);
    locationButton.setCompoundDrawables(null, null, locationDrawables[0], null);
    locationButton.setText(R.string.search_location_acquiring);
    ApplicationSmartRoute.requestLocationUpdates(locationManager, LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this);
  }
  
  /**
   * Given coordinates replace the stored center; null arguments reuse it and return early when
   * none is known, as during a lookup. A category of -1 stores the coordinates but searches
   * nothing.
   */
  public final void searchNearby(Double newLatitude, Double newLongitude, int categoryCode)
  {
    if ((newLatitude != null) && (newLongitude != null))
    {
      latitude = newLatitude;
      longitude = newLongitude;
    }
    else if ((latitude == null) || (longitude == null))
    {
      return;
    }
    if (categoryCode == -1) {
      return;
    }
    double centerLat = latitude.doubleValue();
    double centerLon = longitude.doubleValue();
    // Search distance depends on the category
    float distance;
    if (categoryCode == 5540) {
      distance = 4828.0F;
    } else if ((categoryCode == 9522) || (categoryCode == 9710) || (categoryCode == 424990) || (categoryCode == 10000002)) {
      distance = 120700.0F;
    } else {
      // Categories 9522, 9710, 424990 and 10000002 get the widest box and 5540 the narrowest;
      // every other code, including 10000001, gets the middle one.
      distance = 32186.0F;
    }
    // Bearings 45 and 225 place the two corners on opposite sides of the center along one
    // diagonal, each the chosen distance away, so together they bound a box around it.
    ApplicationSmartRoute.computeDestination(centerLat, centerLon, 45.0F, distance, null, deNECorner);
    ApplicationSmartRoute.computeDestination(centerLat, centerLon, 225.0F, distance, null, deSWCorner);
    Cursor cursor = null;
    try
    {
      // Five codes read from their own stores, each opened and closed around its query; any other
      // code goes to poiDatabase with the code as a filter. Every query takes the corner values in
      // the same order: NE first, SW second, SW first, NE second.
      if (categoryCode == 9710)
      {
        WeighStationCache weighStations = new WeighStationCache(ApplicationSmartRoute.appContext);
        cursor = weighStations.findStationsInBounds(deNECorner[0], deSWCorner[1], deSWCorner[0], deNECorner[1]);
        weighStations.close();
      }
      else if (categoryCode == 10000002)
      {
        RestStopQuery restStops = new RestStopQuery(ApplicationSmartRoute.appContext);
        cursor = restStops.queryPoisInBounds(deNECorner[0], deSWCorner[1], deSWCorner[0], deNECorner[1]);
        restStops.close();
      }
      else if (categoryCode == 9522)
      {
        TruckStopQuery truckStops = new TruckStopQuery(ApplicationSmartRoute.appContext);
        cursor = truckStops.queryPointsInRect(deNECorner[0], deSWCorner[1], deSWCorner[0], deNECorner[1]);
        truckStops.close();
      }
      else if (categoryCode == 5540)
      {
        GasStationCache gasStations = new GasStationCache(ApplicationSmartRoute.appContext);
        cursor = gasStations.queryByRect(deNECorner[0], deSWCorner[1], deSWCorner[0], deNECorner[1]);
        gasStations.close();
      }
      else if (categoryCode == 10000001)
      {
        MileMarkerDatabase mileMarkers = new MileMarkerDatabase(ApplicationSmartRoute.appContext);
        cursor = mileMarkers.queryPoisInArea(deNECorner[0], deSWCorner[1], deSWCorner[0], deNECorner[1]);
        mileMarkers.close();
      }
      else
      {
        cursor = poiDatabase.queryPois(categoryCode, deNECorner[0], deSWCorner[1], deSWCorner[0], deNECorner[1]);
      }
      // populateResults reads every row before the cursor is closed below.
      populateResults(cursor);
    }
    catch (Throwable e)
    {
      // On any failure the cursor is closed and the error rethrown; the normal path closes it
      // after populateResults.
      if (cursor != null) {
        cursor.close();
      }
      throw e;
    }
    cursor.close();
  }
  
  /**
   * position is an index in the category list. Out-of-range or negative positions, and a missing
   * list, are ignored.
   */
  public final void selectCategory(int position)
  {
    // Names load lazily, so the first selection triggers the category query.
    loadResultNames();
    if ((resultsName == null) || (resultsType == null) || (position < 0) || (position >= resultsType.length)) {
      return;
    }
    selectedPoiType = position;
    progressView.setVisibility(View.GONE);
    poiSearchType = resultsType[position];
    categoryButton.setText(resultsName[position]);
    // The filter button only applies to truck stops (9522), matching the guard in
    // showFilterDialog.
    if (poiSearchType != 9522) {
      poiFilterButton.setVisibility(View.GONE);
    } else {
      poiFilterButton.setVisibility(View.VISIBLE);
    }
    // Null coordinates reuse the stored center; while a lookup runs this returns early, and the
    // lookup's onPostExecute then searches with the new poiSearchType.
    searchNearby(null, null, poiSearchType);
  }
  
  public final void showFilterDialog()
  {
    if (poiSearchType != 9522) {
      return;
    }
    // A copy of the flags as they were before the dialog goes to the OK listener, while the live
    // array supplies the dialog's checked items.
    boolean[] previousFlags = truckStopFilters.clone();
    AlertDialog.Builder builder = ApplicationSmartRoute.createAlertDialogBuilder(getActivity(), false);
    AlertDialog dialog = builder.setMultiChoiceItems(R.array.search_truckstop_details, truckStopFilters, new FilterItemListener(this)).setTitle(R.string.search_poi_filter_desc).setCancelable(false).setPositiveButton(android.R.string.ok, new FilterOkListener(this, previousFlags)).create();
    // With setCancelable(false) and no closing on outside touches, the OK button is the only way
    // to dismiss the dialog.
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The store outlives view recreation and is closed only in onDestroy.
    if (poiDatabase == null) {
      poiDatabase = new PoiStore(ApplicationSmartRoute.appContext);
    }
    View view = inflater.inflate(R.layout.poisearch, container, false);
    locationButton = ((Button)view.findViewById(R.id.PoiSearchLoc));
    locationDrawables = locationButton.getCompoundDrawables();
    // Only the right slot is used, starting with the idle drawable from slot 2.
    locationButton.setCompoundDrawables(null, null, locationDrawables[2], null);
    locationButton.setSingleLine();
    locationButton.setOnClickListener(new LocationClickListener(this));
    progressBar = ((ProgressBar)view.findViewById(R.id.PoiSearchLocProgress));
    resultsList = ((ListView)view.findViewById(R.id.PoiSearchResults));
    adapter = new PoiAdapter(getActivity());
    resultsList.setAdapter(adapter);
    resultsList.setOnItemClickListener(new ResultClickListener(this));
    resultsList.setOnItemLongClickListener(new DestinationLongClickListener(this));
    categoryButton = ((Button)view.findViewById(R.id.PoiSearchCat));
    categoryButton.setOnClickListener(new CategoryClickListener(this));
    poiFilterButton = ((ImageButton)view.findViewById(R.id.PoiSearchFilter));
    poiFilterButton.setOnClickListener(new FilterClickListener(this));
    progressView = view.findViewById(R.id.PoiSearchProgress);
    // Filters start from the six saved settings and are written back in onPause.
    for (int i = 0; i < 6; i++) {
      truckStopFilters[i] = ApplicationSmartRoute.isTruckServiceEnabled(i);
    }
    Intent intent = getActivity().getIntent();
    // A destination passed in the intent is looked up directly instead of the device location;
    // both extras must be present.
    if ((intent.hasExtra("com.albetia.smarttruckroute.extra.DESTLAT")) && (intent.hasExtra("com.albetia.smarttruckroute.extra.DESTLON")))
    {
      double destLat = intent.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLAT", 0.0D);
      double destLon = intent.getDoubleExtra("com.albetia.smarttruckroute.extra.DESTLON", 0.0D);
      cancelGeocoding();
      geocodeTask = new LocationLookupTask(ApplicationSmartRoute.appContext, destLat, destLon);
    }
    else
    {
      requestLocation();
    }
    // Restores the category index saved by onSaveInstanceState, which searches once a center is
    // known.
    if ((savedInstanceState != null) && (savedInstanceState.containsKey("com.albetia.smarttruckroute.extra.URI"))) {
      selectCategory(savedInstanceState.getInt("com.albetia.smarttruckroute.extra.URI"));
    }
    return view;
  }
  
  @Override
  public void onDestroy()
  {
    // Stops updates that requestLocation may have registered, before the lookup and store are
    // released.
    ApplicationSmartRoute.removeLocationUpdates((LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE), this);
    cancelGeocoding();
    if (poiDatabase != null)
    {
      poiDatabase.close();
      poiDatabase = null;
    }
    super.onDestroy();
  }
  
  @Override
  public void onLocationChanged(Location location)
  {
    // A fix that updateLocation rejects falls back to the shared last location when it passes the
    // freshness check with 60; if neither qualifies, updates keep arriving.
    boolean accepted = ApplicationSmartRoute.updateLocation(location);
    Location chosenLocation = null;
    if (!accepted)
    {
      location = ApplicationSmartRoute.getLastLocation();
      if (ApplicationSmartRoute.isLocationFresh(location, 60)) {
        chosenLocation = location;
      }
    }
    else
    {
      chosenLocation = location;
    }
    if (chosenLocation != null)
    {
      // The first usable fix ends the updates, so one request starts one lookup.
      ApplicationSmartRoute.removeLocationUpdates((LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE), this);
      cancelGeocoding();
      geocodeTask = new LocationLookupTask(ApplicationSmartRoute.appContext, chosenLocation.getLatitude(), chosenLocation.getLongitude());
    }
  }
  
  @Override
  public void onPause()
  {
    // Persists the filter flags under the same six indices read in onCreateView.
    for (int i = 0; i < 6; i++) {
      ApplicationSmartRoute.setTruckService(i, truckStopFilters[i]);
    }
    super.onPause();
  }
  
  @Override
  public void onProviderDisabled(String provider) {}
  
  @Override
  public void onProviderEnabled(String provider) {}
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    // Only a chosen category is saved; -1 leaves nothing to restore.
    if (selectedPoiType != -1) {
      outState.putInt("com.albetia.smarttruckroute.extra.URI", selectedPoiType);
    }
    super.onSaveInstanceState(outState);
  }
  
  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}
  
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    ApplicationSmartRoute.showToast(null, 0, 0, 17);
    visibleToUser = isVisibleToUser;
    if (visibleToUser)
    {
      // The adapter is null until onCreateView runs, and this hint can arrive before that.
      PoiAdapter currentAdapter = adapter;
      if ((currentAdapter != null) && (currentAdapter.getCount() > 0)) {
        GeocoderClient.showHelp(getActivity(), 4);
      }
    }
    if (!visibleToUser) {
      ApplicationSmartRoute.showToast(null, 0, 0, 17);
    }
    super.setUserVisibleHint(isVisibleToUser);
  }
  
  /**
   * Geocodes a query string or reverse geocodes coordinates, then labels the location button and
   * searches at the found address. Each constructor calls execute itself, so creating an instance
   * starts the lookup.
   */
  public class LocationLookupTask
    extends SearchTask
  {
    public LocationLookupTask(Context context, String query)
    {
      super(context, query, 10, false, true);
      execute(new Void[0]);
    }
    
    public LocationLookupTask(Context context, double latitude, double longitude)
    {
      super(context, latitude, longitude, 10, true);
      execute(new Void[0]);
    }
    
    @Override
    public void onPostExecute(List<Address> addresses)
    {
      // A cancelled task leaves the UI untouched.
      if (isCancelled()) {
        return;
      }
      locationButton.setCompoundDrawables(null, null, locationDrawables[2], null);
      progressBar.setVisibility(View.GONE);
      if ((addresses == null) || (addresses.size() == 0)) {
        return;
      }
      Iterator iterator = addresses.iterator();
      Address address;
      String locality;
      String adminArea;
      String neighborhood;
      // Use the first address that yields both a locality and an admin area
      do
      {
        if (!iterator.hasNext())
        {
          ApplicationSmartRoute.showToast(PoiSearchFragment.this.getActivity(), R.string.search_location_notfound, Toast.LENGTH_LONG, Gravity.CENTER);
          locationButton.setText(R.string.search_location_enter);
          return;
        }
        address = (Address)iterator.next();
        if (isCancelled()) {
          return;
        }
        // The locality falls back from sub-locality to locality to sub-admin area; the extras may
        // supply a neighborhood and override the admin area.
        Bundle extras = address.getExtras();
        locality = address.getSubLocality();
        if (locality == null) {
          locality = address.getLocality();
        }
        if (locality == null) {
          locality = address.getSubAdminArea();
        }
        adminArea = address.getAdminArea();
        if (extras != null)
        {
          String[] neighborhoods;
          if ((extras.containsKey("neighborhood")) && ((neighborhoods = extras.getStringArray("neighborhood")) != null) && (neighborhoods.length > 0)) {
            neighborhood = neighborhoods[0];
          } else {
            neighborhood = null;
          }
          if (extras.containsKey("administrative_area_level_1")) {
            adminArea = extras.getString("administrative_area_level_1");
          }
        }
        else
        {
          neighborhood = null;
        }
      } while ((locality == null) || (adminArea == null));
      // With neighborhood N, locality L and admin area A the button reads "N, L"; without a
      // neighborhood it reads "L, A".
      if (neighborhood != null) {
        locationButton.setText(String.format("%s, %s", new Object[] { neighborhood, locality }));
      } else {
        locationButton.setText(String.format("%s, %s", new Object[] { locality, adminArea }));
      }
      if (!isCancelled()) {
        // The search centers on the returned address, not on the looked-up fix, using the current
        // category; with -1 it only stores the center.
        searchNearby(Double.valueOf(address.getLatitude()), Double.valueOf(address.getLongitude()), poiSearchType);
      }
    }
    
    @Override
    public void onPreExecute()
    {
      // Clears the center and the list while the lookup runs, so searches triggered meanwhile
      // return early.
      progressView.setVisibility(View.GONE);
      PoiSearchFragment.this.latitude = null;
      PoiSearchFragment.this.longitude = null;
      adapter.clear();
      adapter.notifyDataSetChanged();
      progressBar.setVisibility(View.VISIBLE);
      locationButton.setCompoundDrawables(null, null, locationDrawables[0], null);
      locationButton.setText(R.string.search_location_retrieving);
    }
  }
  
  /**
   * List adapter for MapMarker rows; label strings are resolved once per adapter and keyed by
   * their resource id.
   */
  public class PoiAdapter
    extends ArrayAdapter<MapMarker>
  {
    public final SparseArray<String> labelsById = new SparseArray<String>();
    
    public PoiAdapter(Context context)
    {
      super(context, R.layout.poisearch_item);
      labelsById.put(R.string.poi_gas_type_reg, context.getString(R.string.poi_gas_type_reg));
      labelsById.put(R.string.poi_gas_type_mid, context.getString(R.string.poi_gas_type_mid));
      labelsById.put(R.string.poi_gas_type_prem, context.getString(R.string.poi_gas_type_prem));
      labelsById.put(R.string.poi_gas_type_diesel, context.getString(R.string.poi_gas_type_diesel));
      labelsById.put(R.string.poi_gas_24h, context.getString(R.string.poi_gas_24h));
      labelsById.put(R.string.poi_gas_updated, context.getString(R.string.poi_gas_updated));
      labelsById.put(R.string.poi_truckstop_showers, context.getString(R.string.poi_truckstop_showers));
      labelsById.put(R.string.poi_truckstop_tse, context.getString(R.string.poi_truckstop_tse));
      labelsById.put(R.string.poi_truckstop_wifi, context.getString(R.string.poi_truckstop_wifi));
      labelsById.put(R.string.poi_truckstop_repairs, context.getString(R.string.poi_truckstop_repairs));
      labelsById.put(R.string.poi_truckstop_scales, context.getString(R.string.poi_truckstop_scales));
      labelsById.put(R.string.poi_truckstop_wash, context.getString(R.string.poi_truckstop_wash));
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      LinearLayout layout;
      // Recycled rows are reused as they are; a new row inflates the item layout into a fresh
      // LinearLayout.
      if (convertView == null)
      {
        Context context = getContext();
        layout = new LinearLayout(context);
        ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.poisearch_item, layout, true);
      }
      else
      {
        layout = (LinearLayout)convertView;
      }
      MapMarker marker = getItem(position);
      ((ImageView)layout.findViewById(R.id.PoiSearchItemLogo)).setImageResource(marker.iconResId);
      ((TextView)layout.findViewById(R.id.PoiSearchItemName)).setText(marker.title);
      MapMarker.MarkerDetails details = marker.details;
      if (details == null)
      {
        ((TextView)layout.findViewById(R.id.PoiSearchItemAddress)).setText("");
      }
      else
      {
        ((TextView)layout.findViewById(R.id.PoiSearchItemAddress)).setText(details.formatAddress());
        TextView phoneView = (TextView)layout.findViewById(R.id.PoiSearchItemPhone);
        // A recycled row may hold an earlier row's listener, so the listener and the visibility
        // are set in both branches.
        if (details.hasPhone())
        {
          phoneView.setText(String.format(" %s  ", new Object[] { details.formatPhone() }));
          // Captured per row, so the dial intent uses this marker's raw phone value rather than
          // the formatted text.
          final String phoneText = details.phone;
          phoneView.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view)
            {
              try
              {
                PoiSearchFragment.this.startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + phoneText)));
              }
              catch (ActivityNotFoundException e)
              {
                // Without an app to handle the dial intent, the tap is only logged.
                e.printStackTrace();
              }
            }
          });
          phoneView.setVisibility(View.VISIBLE);
        }
        else
        {
          phoneView.setOnClickListener(null);
          phoneView.setVisibility(View.GONE);
        }
      }
      TextView detailsView = (TextView)layout.findViewById(R.id.PoiSearchItemDetails);
      View details2View = layout.findViewById(R.id.PoiSearchItemDetails2);
      View details3View = layout.findViewById(R.id.PoiSearchItemDetails3);
      // Only truck stops show the two service status rows; rest areas and plain markers hide all
      // three detail views.
      if ((marker instanceof RestAreaItem))
      {
        detailsView.setVisibility(View.GONE);
        details2View.setVisibility(View.GONE);
        details3View.setVisibility(View.GONE);
      }
      else if ((marker instanceof TruckStopItem))
      {
        // Each status line pairs the cached label with the service's symbol, in small text with
        // the symbol enlarged through Html.fromHtml.
        TruckStopItem truckStop = (TruckStopItem)marker;
        ((TextView)layout.findViewById(R.id.TruckStopItemShowers)).setText(Html.fromHtml(String.format("<small>" + labelsById.get(R.string.poi_truckstop_showers) + ": <big>%s</big></small>", new Object[] { truckStop.statusSymbol(TruckStopItem.TruckStopService.SHOWERS) })));
        ((TextView)layout.findViewById(R.id.TruckStopItemIdle)).setText(Html.fromHtml(String.format("<small>" + labelsById.get(R.string.poi_truckstop_tse) + ": <big>%s</big></small>", new Object[] { truckStop.statusSymbol(TruckStopItem.TruckStopService.IRS) })));
        ((TextView)layout.findViewById(R.id.TruckStopItemWifi)).setText(Html.fromHtml(String.format("<small>" + labelsById.get(R.string.poi_truckstop_wifi) + ": <big>%s</big></small>", new Object[] { truckStop.statusSymbol(TruckStopItem.TruckStopService.WIFI) })));
        ((TextView)layout.findViewById(R.id.TruckStopItemService)).setText(Html.fromHtml(String.format("<small>" + labelsById.get(R.string.poi_truckstop_repairs) + ": <big>%s</big></small>", new Object[] { truckStop.statusSymbol(TruckStopItem.TruckStopService.SERVICE) })));
        ((TextView)layout.findViewById(R.id.TruckStopItemScale)).setText(Html.fromHtml(String.format("<small>" + labelsById.get(R.string.poi_truckstop_scales) + ": <big>%s</big></small>", new Object[] { truckStop.statusSymbol(TruckStopItem.TruckStopService.SCALE) })));
        ((TextView)layout.findViewById(R.id.TruckStopItemWash)).setText(Html.fromHtml(String.format("<small>" + labelsById.get(R.string.poi_truckstop_wash) + ": <big>%s</big></small>", new Object[] { truckStop.statusSymbol(TruckStopItem.TruckStopService.WASH) })));
        detailsView.setVisibility(View.GONE);
        details2View.setVisibility(View.VISIBLE);
        details3View.setVisibility(View.VISIBLE);
      }
      else
      {
        detailsView.setVisibility(View.GONE);
        details2View.setVisibility(View.GONE);
        details3View.setVisibility(View.GONE);
      }
      return layout;
    }
  }
}
