/*
 * Runs as a bound and started Android service that listens to GPS fixes and satellite status,
 * filters each fix against the last kept one, and adds driven meters to a lifetime odometer and to
 * a per-region trip distance. For each kept fix it asks an external content provider for the
 * subdivision and country at that point. When the region changes, the pending trip meters are
 * added to OdometerDbHelper under the old region. Clients bind through LocalBinder and register a
 * RouteListener, which receives copies of kept locations, satellite counts and the current region
 * codes; without a listener, noOpListener absorbs the calls. The odometer total and the two on/off
 * switches are stored through GeocoderClient preferences, read in onCreate and written by
 * saveOdometer and the setters.
 */
package com.albetia.smarttruckroute;

import app.prefs.GeocoderClient;
import android.support.v4.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.Locale;

import app.ui.OdometerDbHelper;
import app.ui.Variant;

public class SmartRouteService extends Service implements
		LocationListener,
		GpsStatus.Listener
{
	/**
	 * Location and both codes are null when only a satellite count or the zero-coordinate case is
	 * reported; usedSatellites is -1 whenever a real location is sent.
	 */
	public interface RouteListener {
		void onRouteUpdate(Location location, int usedSatellites, String stateCode, String countryCode);
	}
	
	/**
	 * Returned by onBind; it hands in-process clients the service instance itself, so they can
	 * call setRouteListener and the other public methods directly.
	 */
	public class LocalBinder extends Binder {
		public SmartRouteService getService() {
			return SmartRouteService.this;
		}
	}
	public LocationManager locationManager = null;
	public GpsStatus gpsStatus;
	public NotificationManager notificationManager;
	public ContentProviderClient addonProvider;
	public Uri countrySubdivisionUri;
	public ContentProviderClient addon2Provider;
	public Uri wearUri;
	public Uri wearDirectionUri;
	/**
	 * Reference for filtering and measuring the next fix; null until the first kept fix and again
	 * after onDestroy.
	 */
	public Location lastLocation;
	/**
	 * elapsedRealtime of the last kept fix; onGpsStatusChanged reports satellite counts only after
	 * 10 s have passed since this time.
	 */
	public long lastGpsFixTime;
	
	public OdometerDbHelper cacheHelper;
	/**
	 * Lifetime meters, grown only while odometerOn is set and written under "ODOMETER" by
	 * saveOdometer.
	 */
	public float odometerTotal = 0f;
	
	/**
	 * Meters driven in the current region that have not yet been added to the database; it is
	 * zeroed each time it is flushed.
	 */
	public float tripDistance = 0f;
	/**
	 * Stored total for the current region as returned by addMeters; fillRegionAndGetDistance
	 * reports it plus the pending tripDistance.
	 */
	public float previousTripDistance = 0f;
	/**
	 * Both codes are null until the first successful provider lookup and again after a
	 * RemoteException.
	 */
	public String subdivisionCode;
	public String countryCode;
	/**
	 * stateOdometerOn gates tripDistance and odometerOn gates odometerTotal; each is true unless
	 * its stored "_OFF" preference is true.
	 */
	public boolean stateOdometerOn;
	public boolean odometerOn;
	
	
	public final RouteListener noOpListener = new RouteListener() {
		@Override
		public void onRouteUpdate(Location location, int usedSatellites, String stateCode, String countryCode) {
		}
	};
	
	/**
	 * setRouteListener never stores null, so the callbacks below can call listener without a null
	 * check.
	 */
	public void setRouteListener(RouteListener listener) {
		if (listener == null) {
			this.listener = noOpListener;
		} else {
			this.listener = listener;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Skipped whenever onCreate got as far as obtaining the location manager, because the
		// field stays set until onDestroy.
		if (locationManager == null) {
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			ApplicationSmartRoute.requestLocationUpdates(locationManager, LocationManager.GPS_PROVIDER, 0, 0, this);
			try {
				locationManager.addGpsStatusListener(this);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			// Pushes the last known fix through the normal filter so a listener gets a position
			// before the first live update; a null fix is ignored there.
			onLocationChanged(ApplicationSmartRoute.getLastKnownLocation(locationManager, LocationManager.GPS_PROVIDER));
		}
		if (notificationManager == null) {
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager = manager;
			// Without a NotificationManager the service stops itself for this start id; otherwise
			// it posts an ongoing notification, which onDestroy removes with cancelAll.
			if (manager == null) {
				stopSelf(startId);
			} else {
				Notification notification;
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				{
					// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the
					// front instead of stacking a new one.
					builder.setContentIntent(PendingIntent.getActivity(this, 0,
							new Intent(this, ActivityRouteViewProSupport.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP), 0));
					builder.setContentText(getText(R.string.app_name_desc));
					builder.setContentTitle(getText(R.string.app_name));
					
					builder.setOngoing(true);
					builder.setSmallIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_launcher : R.drawable.ic_stat_smarttruckroute);
					builder.setTicker(getText(R.string.app_name_desc));
					builder.setWhen(0L);
				}
				notification = builder.build();
				manager.notify(R.string.app_name_desc, notification);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		final Variant value = new Variant();
		// A stored value whose type is not 2 throws ClassCastException before any provider,
		// database or GPS setup happens.
		if (GeocoderClient.readPref(this, "ODOMETER", value)) {
			if (value.type != 2) {
				throw new ClassCastException("floatValue is empty");
			}
			this.odometerTotal = value.floatValue;
		}
		// A switch counts as on when its "_OFF" preference is absent or false; the same Variant is
		// reused for both reads.
		odometerOn = !GeocoderClient.readPref(this, "ODOMETER_OFF", value) ||
			!value.getBool();
		stateOdometerOn = !GeocoderClient.readPref(this, "STATE_ODOMETER_OFF", value) ||
			!value.getBool();
		
		// Any failure while acquiring providers, opening the database or registering for GPS stops
		// the service. acquireContentProviderClient returns null when the provider is not
		// installed, and the later null checks then skip lookups and wear updates.
		try {
			addonProvider = getContentResolver().acquireContentProviderClient("com.albetia.smarttruckaddon.provider");
			countrySubdivisionUri = Uri.parse("content://com.albetia.smarttruckaddon.provider/countrySubdivision");
			addon2Provider = getContentResolver().acquireContentProviderClient("com.albetia.smarttruckaddon2.provider");
			wearUri = Uri.parse("content://com.albetia.smarttruckaddon2.provider/wear");
			wearDirectionUri = Uri.parse("content://com.albetia.smarttruckaddon2.provider/wearDirection");
			cacheHelper = new OdometerDbHelper(this);
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			ApplicationSmartRoute.requestLocationUpdates(locationManager, LocationManager.GPS_PROVIDER, 0, 0, this);
			try {
				locationManager.addGpsStatusListener(this);
			} catch (SecurityException e) {
				e.printStackTrace();
			}
			onLocationChanged(ApplicationSmartRoute.getLastKnownLocation(locationManager, LocationManager.GPS_PROVIDER));
		} catch (Exception e) {
			e.printStackTrace();
			stopSelf();
		}
		
	}

	@Override
	public void onDestroy() {
		try {
			if (locationManager != null) {
				ApplicationSmartRoute.removeLocationUpdates(locationManager, this);
				locationManager.removeGpsStatusListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			locationManager = null;
		}
		if (notificationManager != null) {
			notificationManager.cancelAll();
			notificationManager = null;
		}
		
		saveOdometer();
		
		// Drops the client's listener so the service keeps no reference to it.
		listener = noOpListener;
		lastLocation = null;
		if (cacheHelper != null) {
			cacheHelper.close();
			cacheHelper = null;
		}
		if (addonProvider != null) {
			addonProvider.release();
			addonProvider = null;
		}
		if (addon2Provider != null) {
			addon2Provider.release();
			addon2Provider = null;
		}
	}
	
	/**
	 * Resets the stored meters of the current region through setMeters and clears both trip
	 * counters; odometerTotal and the region codes stay as they are.
	 */
	public void commitTrip() {
		if (subdivisionCode != null && countryCode != null) {
			cacheHelper.setMeters(null, subdivisionCode, countryCode, 0f);
		}
		tripDistance = 0f;
		previousTripDistance = 0f;
	}
	
	/**
	 * Clears the lifetime and pending trip meters in memory only; nothing is written until the
	 * next saveOdometer, and previousTripDistance is kept.
	 */
	public void resetDistances() {
		odometerTotal = 0f;
		tripDistance = 0f;
	}
	
	/**
	 * Adds the pending meters to the current region's stored total and keeps the returned total.
	 * tripDistance is zeroed whether or not a region was known, and odometerTotal is then written
	 * to preferences.
	 */
	public void saveOdometer() {
		if (subdivisionCode != null && countryCode != null) {
			final Float regionMeters = cacheHelper.addMeters(subdivisionCode, countryCode, tripDistance);
			if (regionMeters != null) {
				previousTripDistance = regionMeters;
			}
		}
		tripDistance = 0f;
		GeocoderClient.writePref(this, "ODOMETER", new Variant(odometerTotal));
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if (location == null) {
			return;
		}
		// A fix at exactly 0,0 is treated as no position: the listener gets an all-null update,
		// and the fix neither becomes lastLocation nor adds distance.
		if (location.getLatitude() == 0f && location.getLongitude() == 0f) {
			listener.onRouteUpdate(null, 0, null, null);
			return;
		}
		final boolean keepLocation;
		// The first fix and raw GPS mode are always kept. Otherwise, a timeDelta above
		// significantTimeDeltaMillis keeps the fix and one below its negative drops it. Inside
		// that window, the fix is kept if its accuracy radius is smaller, or if timeDelta is
		// positive and the radius grew by at most 200 m. For example, 250 against 40 gives
		// accDelta 210 and the fix is dropped, while 30 against 40 is kept. The int cast
		// truncates, so a growth of 200.9 m still passes.
		if (lastLocation == null || ApplicationSmartRoute.isRawGps()) {
			keepLocation = true;
		} else {
			final long timeDelta = ApplicationSmartRoute.getTimeDeltaMillis(location, lastLocation);
			if (timeDelta > ApplicationSmartRoute.significantTimeDeltaMillis) {
				keepLocation = true;
			} else if (timeDelta < -ApplicationSmartRoute.significantTimeDeltaMillis) {
				keepLocation = false;
			} else {
				final int accDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
				keepLocation = accDelta < 0 || 
						(timeDelta > 0 && accDelta <= 200);
			}
		}
		if (keepLocation) {
			if (lastLocation != null) {
				if (odometerOn || stateOdometerOn) {
					// The distance is measured once and added to whichever counters are on.
					final float distance = lastLocation.distanceTo(location);
					if (odometerOn) {
						odometerTotal += distance;
					}
					if (stateOdometerOn) {
						tripDistance += distance;
					}
				}
				try {
					if (addonProvider != null) {
						// The fix is encoded as "q=lat,lng" with six decimals in Locale.US, so a
						// locale decimal comma cannot enter the URI. A usable answer is a first
						// row with exactly two non-null columns, subdivision then country.
						final Cursor subdivisionCursor = addonProvider.query(countrySubdivisionUri.buildUpon().encodedQuery(
								String.format(Locale.US, "q=%.6f,%.6f", location.getLatitude(), location.getLongitude())).build(),
								null, null, null, null);
						if (subdivisionCursor != null) {
							if (subdivisionCursor.moveToFirst() &&
									subdivisionCursor.getColumnCount() == 2 &&
									!subdivisionCursor.isNull(0) &&
									!subdivisionCursor.isNull(1)
							) {
								final String subdivisionCode = subdivisionCursor.getString(0);
								final String countryCode = subdivisionCursor.getString(1);
								// First known region: meters gathered before the lookup succeeded
								// go into this region. If addMeters returns null, they stay
								// pending in tripDistance.
								if (this.subdivisionCode == null || this.countryCode == null) {
									this.subdivisionCode = subdivisionCode;
									this.countryCode = countryCode;
									final Float regionMeters = cacheHelper.addMeters(
											subdivisionCode, countryCode, tripDistance);
									if (regionMeters != null) {
										tripDistance = 0f;
										previousTripDistance = regionMeters;
									}
								} else if (!this.countryCode.equals(countryCode) ||
										!this.subdivisionCode.equals(subdivisionCode)
								) {
									cacheHelper.addMeters(this.subdivisionCode, this.countryCode, tripDistance);
									tripDistance = 0f;
									this.subdivisionCode = subdivisionCode;
									this.countryCode = countryCode;
									final Float regionMeters = cacheHelper.addMeters(subdivisionCode, countryCode, 0f);
									if (regionMeters != null) {
										previousTripDistance = regionMeters;
									} else {
										previousTripDistance = 0f;
									}
								}
							}
							subdivisionCursor.close();
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					if (tripDistance > 0f && subdivisionCode != null && countryCode != null) {
						cacheHelper.addMeters(subdivisionCode, countryCode, tripDistance);
					}
					previousTripDistance = 0f;
					tripDistance = 0f;
					subdivisionCode = null;
					countryCode = null;
					// release the addon provider
					if (addonProvider != null) {
						addonProvider.release();
						addonProvider = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Once more than 1600 m are pending, saveOdometer flushes them and also stores
				// odometerTotal.
				if (tripDistance > 1600) {
					saveOdometer();
				}
			} else {
				location.getTime();
				System.currentTimeMillis();
				ApplicationSmartRoute.doNothing();
			}
			// lastLocation changes only for kept fixes, so after a dropped fix the next one is
			// compared with the older kept fix.
			lastLocation = ApplicationSmartRoute.copyLocation(location);
			listener.onRouteUpdate(
					ApplicationSmartRoute.copyLocation(location),
					-1,
					subdivisionCode, countryCode);
			lastGpsFixTime = SystemClock.elapsedRealtime();
		}
	}
	
	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// Counts are reported only when no fix has been kept for over 10000 ms, so they appear
			// at once at startup while lastGpsFixTime is 0. Any satellite with SNR above 0 is
			// counted, whether or not it was used in a fix.
			if (SystemClock.elapsedRealtime() - lastGpsFixTime > 10000L) {
				if (locationManager == null) {
					locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				}
				int usedSatellites = 0;
				// getGpsStatus fills the passed object when it is not null, so the first call
				// allocates it and later calls reuse it.
				gpsStatus = locationManager.getGpsStatus(gpsStatus);
				final Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
				if (satellites != null) {
					for (GpsSatellite satellite : satellites) {
						if (satellite.getSnr() > 0f) {
							usedSatellites++;
						}
					}
				}
				// In raw GPS mode satellite counts are not sent to the listener.
				if (!ApplicationSmartRoute.isRawGps()) {
					listener.onRouteUpdate(null, usedSatellites, null, null);
				}
			}
			break;
		case GpsStatus.GPS_EVENT_STARTED:
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			break;
		}
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/**
	 * False when the provider was never acquired, or after it was released on a RemoteException or
	 * in onDestroy.
	 */
	public boolean hasAddonProvider() {
		return addonProvider != null;
	}
	
	/**
	 * With a null or short buffer, it returns 0 only when no region is known; otherwise it returns
	 * the stored plus pending meters. With a usable buffer, it writes both codes, which may be
	 * null, and always returns the sum.
	 */
	public float fillRegionAndGetDistance(String[] regionBufferOut) {
		if (regionBufferOut == null || regionBufferOut.length < 2) {
			if (subdivisionCode == null || countryCode == null) {
				return 0f;
			}
		} else {
			regionBufferOut[0] = subdivisionCode;
			regionBufferOut[1] = countryCode;
		}
		return previousTripDistance + tripDistance;
	}
	
	public void setStateOdometerOn(boolean on) {
		// Pending meters are flushed under the old setting before switching; the inverted value is
		// stored as "STATE_ODOMETER_OFF", and an unchanged value does nothing.
		if (stateOdometerOn != on) {
			saveOdometer();
			stateOdometerOn = on;
			GeocoderClient.writePref(this, "STATE_ODOMETER_OFF",
					new Variant(!on));
		}
	}
	
	public void setOdometerOn(boolean on) {
		// Same pattern as setStateOdometerOn, for the lifetime odometer and "ODOMETER_OFF".
		if (odometerOn != on) {
			saveOdometer();
			odometerOn = on;
			GeocoderClient.writePref(this, "ODOMETER_OFF",
					new Variant(!on));
		}
	}
	
	/**
	 * Returns true only if the second provider reports at least one updated row; it returns false
	 * when that provider is absent or throws RemoteException.
	 */
	public boolean updateWearEntry(String title, String content) {
		if (addon2Provider != null) {
			try {
				final ContentValues values = new ContentValues();
				values.put("title", title);
				values.put("content", content);
				return addon2Provider.update(wearDirectionUri, values, null, null) > 0;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * One binder instance serves every bind.
	 */
	public final IBinder binder = new LocalBinder();
	
	/**
	 * Field initializers run in textual order, so noOpListener is already built when this default
	 * is assigned.
	 */
	public RouteListener listener = noOpListener;
	
}
