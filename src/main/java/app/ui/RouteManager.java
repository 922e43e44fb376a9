/*
 * Holds one active truck route in memory, with its polyline points, turn-by-turn steps and
 * truck-stop data, plus a bitmap memory cache, and turns that data into display and voice text.
 * setRouteInfo installs a route or tears it down: passing null clears the point lists, deletes
 * step arrow files, empties the bitmap cache and resets progress counters, and refreshState
 * triggers that teardown once no steps remain. updateTruckStops links truck-stop steps to indexes
 * in truckStopPoints and labels via and destination steps, so routeInfo and both lists must be
 * filled first. fillVoiceAnnouncement sets per-step flags so each distance tier is spoken at most
 * once, and keeps the last destination distance and arrival time in announceStrings.
 */
package app.ui;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.smarttruckroute.ApplicationSmartRoute;
import com.albetia.smarttruckroute.R;

import java.io.File;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class RouteManager {

	// Singleton
	public static RouteManager instance = null;

	public List<LatLng> routePoints;
	public List<Float> routeDistances;
	public List<Integer> routeTypes;

	public TruckRoute routeInfo;
	public List<Placemark> steps;

	public List<LatLng> stepPoints;
	public List<Placemark> stepPointsAlt;

	/**
	 * Shared output of fillVoiceAnnouncement: [0] is the formatted remaining distance and [1] the
	 * formatted arrival time; each call that reaches the formatting overwrites both.
	 */
	public final String[] announceStrings = new String[2];

	public List<LatLng> truckStopPoints;
	public List<Float> truckStopDistances;
	public List<Integer> truckStopTypes;
	public List<Placemark> truckStopSteps;

	public RouteTracker parkedTracker = null;
	public int currentIndex = -1;
	public int lastIndex = -1;
	/**
	 * Set true by setRouteInfo with a non-null route; cleared by refreshState and by
	 * setRouteInfo(null).
	 */
	public boolean routeChanged = false;

	public int stepCounter = 0;

	/**
	 * Index of the nearest step; -1 means none, and getCurrentIndex maps both -1 and 0 to 0.
	 */
	public int nearestIndex = -1;

	public final SizeLimitedCache<String, Bitmap> bitmapCache;

	public static RouteManager getInstance() {
		if (instance == null) {
			instance = new RouteManager();
		}
		return instance;
	}

	public RouteManager() {
		// Sizes the cache at one eighth of the VM heap in kilobytes; for example, a 256 MB heap
		// gives 262144 KB, and therefore a 32768 KB cache.
		int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
		String.format(Locale.US, "Max VM Mem: %d kb", maxKb);
		int cacheSize = maxKb / 8;
		String.format(Locale.US, "Cache Mem: %d kb", cacheSize);
		this.bitmapCache = new SizeLimitedCache<String, Bitmap>(cacheSize, false) {

			@Override
			public int entrySize(String key, Bitmap value) {
				// Entry cost is measured in whole kilobytes to match the cache limit; a 100x100
				// ARGB_8888 bitmap has 400 row bytes, so 400*100/1024 = 39 KB, and bitmaps under 1
				// KB count as 0.
				final int sizeInKB = value.getRowBytes() * value.getHeight() / 1024;
				String.format(Locale.US, "%s : %d kb", key, sizeInKB);
				return sizeInKB;
			}
		};
	}

	public Bitmap getCachedBitmap(String key) {
		Bitmap cached = null;
		// Reads from whichever backing cache the SizeLimitedCache flag selects; every cache method
		// here branches the same way.
		cached = this.bitmapCache.useSupportCache ? this.bitmapCache.supportCache.get(key) : this.bitmapCache.lruCache.get(key);
		// A bitmap recycled elsewhere can still sit in the cache; it is removed and reported as a
		// miss so callers never draw it.
		if (cached != null) {
			// Don't return a recycled bitmap
			if (cached.isRecycled()) {
				if (this.bitmapCache.useSupportCache) {
					this.bitmapCache.supportCache.remove(key);
				} else {
					this.bitmapCache.lruCache.remove(key);
				}
				return null;
			}
		}
		return cached;
	}

	public void removeCachedBitmap(String key) {
		Bitmap cached = null;
		// Removing also recycles the bitmap, so a caller must not keep using a bitmap it got from
		// getCachedBitmap for the same key.
		cached = this.bitmapCache.useSupportCache ? this.bitmapCache.supportCache.remove(key) : this.bitmapCache.lruCache.remove(key);
		if (cached != null)
			cached.recycle();
	}

	public int getCurrentIndex() {
		return (this.nearestIndex < 1) ? 0 : this.nearestIndex;
	}
		
	public Placemark getViaStep() {
		if (this.steps != null) {
			int totalSteps = this.getStepCount();
			// Searches forward from the current position only, returning the first step with
			// direction id 12 (the code's via marker), or null if none remains.
			for (int i = this.getCurrentIndex(); i < totalSteps; i++) {
				final Placemark step = this.getStep(i);
				if (step != null && step.directionId == 12) {
					return step;
				}
			}
		}
		return null;
	}

	public int getStepCount() {
		return (this.steps != null ? this.steps.size() : 0);
	}

	public List<LatLng> getRoutePoints() {
		if (this.routePoints == null)
			return null;
		// Returns a read-only view, so callers cannot add or remove points; null means no route is
		// loaded.
		return Collections.unmodifiableList(this.routePoints);
	}

	public boolean hasSteps() {
		return (this.getStepCount() > 0);
	}

	public boolean hasRouteSegments() {
		return (this.routeInfo != null && this.routeInfo.getViaCount() > 0);
	}

	public LatLng getRoutePoint(int index) {
		// Only indexes past the end return null; the caller must pass a non-negative index.
		if (this.routePoints != null && this.routePoints.size() > index) {
			return this.routePoints.get(index);
		}
		return null;
	}

	public void updateTruckStops() {
		if (this.truckStopSteps == null || this.truckStopSteps.size() == 0)
			return;
		if (this.truckStopPoints == null || this.truckStopPoints.size() == 0)
			return;

		// Any earlier files in the tmpbmp cache folder are deleted before the truck stops are
		// processed; subfolders are left in place.
		final File tmpDir = new File(ApplicationSmartRoute.appContext.getCacheDir().getPath() + File.separator + "tmpbmp");
		if (tmpDir.isDirectory()) {
			File[] files = tmpDir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (!file.isDirectory())
						file.delete();
				}
			}
		}

		if (!tmpDir.mkdirs()) {
			tmpDir.isDirectory();
		}

		int k = 0;
		// Matches each step to a truck-stop point by exact LatLng equality. Scanning resumes at
		// the last match k, so the steps must be in the same order as the points; a step with no
		// match keeps its old arrayIndex.
		for (int j = 0; j < this.truckStopSteps.size(); j++) {
			final Placemark step = this.truckStopSteps.get(j);
			final LatLng loc = step.point;
			for (int i = k; i < this.truckStopPoints.size(); i++) {
				final LatLng p = this.truckStopPoints.get(i);
				if (loc.equals(p)) {
					step.arrayIndex = i;
					// k is set to i rather than i+1, so two consecutive steps at the same
					// coordinate both match the same point index.
					k = i;
					if (step.directionId == 12) { // Via point
						Address2 via = null;
						final double lat = loc.latitude;
						final double lon = loc.longitude;
						// routeInfo must be non-null whenever a step with direction id 12 or 9
						// matches a point, because it is read here and in the switch below.
						int count = this.routeInfo.getViaCount();
						if (count != 0) {
							for (int v = 0; v < count; v++) {
								Address2 candidate = this.routeInfo.getVia(v);
								// Via addresses are found by exact double equality with the step
								// point, so even a tiny difference in coordinates leaves the name
								// unchanged.
								if (candidate != null && candidate.getLatitude() == lat && candidate.getLongitude() == lon) {
									via = candidate;
									break;
								}
							}
						}
						if (via != null) {
							String label = "Via: ";
							// The label is preferred when it is non-empty, otherwise the address
							// is used, e.g. "Via: Depot".
							step.name = label + ((via.label != null && via.label.length() > 0) ? via.label : via.address);
						}
					} else if (step.directionId == 9) { // Destination
						switch (this.routeInfo.type) {
						case 7:
						case 8:
						case 9:
						case 10: {
							final TruckStopQuery dbTruckStops = new TruckStopQuery(ApplicationSmartRoute.appContext);
							final double lat = loc.latitude;
							final double lon = loc.longitude;
							final TruckStopQuery.DatabaseHelper helper = dbTruckStops.helper;
							boolean hasStop;
							Cursor cursor = null;
							try {
								// Look for a truck stop in a small box around the point
								String[] boundsArgs = new String[4];
								// Builds a box of plus or minus 0.0002 degrees around the
								// destination; the argument order (west, east, north, south) must
								// match the placeholders in PoiStore.boundsSelection.
								boundsArgs[0] = Double.toString(lon - 0.0002);
								boundsArgs[1] = Double.toString(lon + 0.0002);
								boundsArgs[2] = Double.toString(lat + 0.0002);
								boundsArgs[3] = Double.toString(lat - 0.0002);
								cursor = helper.getReadableDatabase().query("truckstops", PoiStore.boundsColumns,
										PoiStore.boundsSelection, boundsArgs, null, null, null);
								// moveToFirst is true only if at least one row falls inside the
								// box; the cursor is closed in finally even if the query throws.
								hasStop = cursor.moveToFirst();
							} finally {
								if (cursor != null) {
									cursor.close();
								}
							}
							if (hasStop) {
								// Marks the step so fillVoiceAnnouncement picks the truck-stop
								// wording for the destination.
								step.poiType = 9522; // truck stop
							}
							dbTruckStops.close();
							break;
						}
						default:
							break;
						}
					}
					break;
				}
			}
		}
	}

	public void cacheBitmap(String key, Bitmap bitmap) {
		Bitmap cached = null;
		cached = this.bitmapCache.useSupportCache ? this.bitmapCache.supportCache.get(key) : this.bitmapCache.lruCache.get(key);
		// An existing entry for the key is kept, and the new bitmap is not stored.
		if (cached == null) {
			if (this.bitmapCache.useSupportCache) {
				this.bitmapCache.supportCache.put(key, bitmap);
			} else {
				this.bitmapCache.lruCache.put(key, bitmap);
			}
		}
	}

	public Placemark getStep(int index) {
		Placemark step = null;
		try {
			// A null step list or an out-of-range index both yield null after printing the stack
			// trace, so callers must check the result.
			step = this.steps.get(index);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return step;
	}

	public final Bitmap decodeScaledBitmap(final Resources res, final int resourceId, final int width, final int height) {
		final Bitmap original = BitmapFactory.decodeResource(res, resourceId);
		Bitmap scaled = Bitmap.createScaledBitmap(original, width, height, true);
		// createScaledBitmap can return the same object when the size already matches; recycling
		// only a distinct original avoids freeing the returned bitmap.
		if (scaled != original) {
			original.recycle();
		}
		return scaled;
	}

	public List<LatLngBounds> buildBoundsList(float maxDistance) {
		if (this.routePoints == null)
			return null;

		// Converts meters to degrees at about 111200 m per degree; for example, 5000 m gives
		// 0.04496 degrees, and half of that (0.02248) is the border added to each side.
		final double distDeg = (double) maxDistance / 111200d;
		final double distDegHalf = distDeg / 2d;
		final float[] temp = new float[1];

		LatLng pNE, pSW;
		LatLngBounds bounds = null;
		List<LatLngBounds> boundsList = new ArrayList<LatLngBounds>();

		int startIdx = 1;
		int size = this.routePoints.size();
		if (size > 1) {
			// With fewer than two points no bounds is built and an empty list is returned; a null
			// point list returns null instead.
			bounds = boundsOf(this.routePoints.get(0), this.routePoints.get(1));
			for (int endIdx = 2; endIdx < size; endIdx++) { // The first two points form the initial bounds
				// Grow the bounds to include the next point. 
				final LatLng p = this.routePoints.get(endIdx);
				// Points already inside the current box change nothing, so startIdx advances only
				// when the box has to grow.
				if (!bounds.contains(p)) {
					LatLngBounds newBounds = bounds.including(p);
					pNE = newBounds.northeast;
					pSW = newBounds.southwest;

					// Don't evaluate unless there is a vertical distance
					double vDelta = pNE.latitude - pSW.latitude;
					// A box is closed only when the grown box is both taller than distDeg and
					// wider than maxDistance, measuring the width in meters along the northern
					// edge.
					if (vDelta > distDeg) {

						// Find the horizontal distance
						Location.distanceBetween(pNE.latitude, pNE.longitude, pNE.latitude, pSW.longitude, temp);
						if (temp[0] > maxDistance) {

							// Add a border around the finished bounds
							pNE = bounds.northeast;
							// Pads the finished box outward by distDegHalf in both latitude and
							// longitude degrees on its north-east and south-west corners before
							// storing it.
							pNE = new LatLng(pNE.latitude + distDegHalf, pNE.longitude + distDegHalf);
							newBounds = bounds.including(pNE);
							pSW = newBounds.southwest;
							pSW = new LatLng(pSW.latitude - distDegHalf, pSW.longitude - distDegHalf);
							newBounds = newBounds.including(pSW);
							boundsList.add(newBounds);

							// Start new bounds
							newBounds = boundsOf(this.routePoints.get(startIdx), this.routePoints.get(endIdx));
						}

					}

					startIdx = endIdx;

					// Grow the bounds to include the next point.
					bounds = newBounds;
				}
			}

			// The last open box is added without the border padding.
			boundsList.add(bounds);
		}

		return boundsList;
	}

	public final LatLngBounds boundsOf(LatLng p1, LatLng p2) {
		// Orders the two points into south-west and north-east corners, as the LatLngBounds
		// constructor requires, whichever order they arrive in.
		double west = 0, south = 0, east = 0, north = 0;
		if (p1.latitude > p2.latitude) {
			north = p1.latitude;
			south = p2.latitude;
		} else {
			north = p2.latitude;
			south = p1.latitude;
		}
		if (p1.longitude > p2.longitude) {
			east = p1.longitude;
			west = p2.longitude;
		} else {
			east = p2.longitude;
			west = p1.longitude;
		}
		return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
	}

	public void refreshState() {
		this.routeChanged = false;
		// A route with no steps left is cleared completely, not just marked unchanged.
		if (this.getStepCount() <= 0) {
			this.setRouteInfo(null);
		}
	}

	public void setRouteInfo(final TruckRoute routeInfo) {
		if (routeInfo == null) {
			// Lists are cleared before being dropped, so anyone still holding a reference also
			// sees them empty.
			if (this.routePoints != null) {
				this.routePoints.clear();
				this.routePoints = null;
			}
			if (this.routeDistances != null) {
				this.routeDistances.clear();
				this.routeDistances = null;
			}
			if (this.routeTypes != null) {
				this.routeTypes.clear();
				this.routeTypes = null;
			}
			// Arrow files and the bitmap cache are cleared only when steps exist; stepPoints and
			// the truck-stop lists are left as they are.
			if (this.steps != null) {
				for (Placemark step : this.steps) {
					step.deleteArrowFiles();
				}

				// Clean up memory cache
				if (this.bitmapCache.useSupportCache) {
					this.bitmapCache.supportCache.evictAll();
				} else {
					this.bitmapCache.lruCache.evictAll();
				}

				this.steps.clear();
				this.steps = null;
			}
			this.routeChanged = false;
			this.stepCounter = 0;
			this.nearestIndex = -1;
			this.parkedTracker = null;
		} else {
			// A non-null route only sets the flag; the point and step lists are left for the
			// caller to fill.
			this.routeChanged = true;
		}
		this.routeInfo = routeInfo;
	}

	public static String formatDistance(final float distanceMeters) {
		String distance = "";

		if (ApplicationSmartRoute.isUseMetric()) {
			// Metric
			if (distanceMeters <= 100) {
				distance = String.format(Locale.getDefault(), "%.0f m", distanceMeters);
			} else {
				double dist = (double) distanceMeters / 1000d;
				if (dist >= 10) {
					distance = String.format(Locale.getDefault(), "%.0f km", dist);
				} else {
					distance = String.format(Locale.getDefault(), "%.1f km", dist);
					// Uses the default locale's decimal separator, so in a comma locale "3,0 km"
					// is also trimmed to "3 km".
					distance = distance.replace(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() + "0", "");
				}
			}
		} else {
			// Imperial
			double dist = (double) distanceMeters * 3.2808399d;
			// Imperial switches to miles above 1000 ft; for example, 200 m is 656 ft, while 1000 m
			// is 3281 ft and becomes "0.6 mi".
			if (dist <= 1000) {
				distance = String.format(Locale.getDefault(), "%.0f ft", dist);
			} else {
				dist = (double) distanceMeters * 0.000621371192d;
				if (dist >= 10) {
					distance = String.format(Locale.getDefault(), "%.0f mi", dist);
				} else {
					distance = String.format(Locale.getDefault(), "%.1f mi", dist);
					distance = distance.replace(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() + "0", "");
				}
			}
		}

		return distance;
	}

	/**
	 * Creates a voice announcement for the proposed step using the given information.
	 * @param nextStep The index of the next step to evaluate using the supplied information.
	 * @param info The information to use when creating the voice announcement; it is an array of floats where:
	 * 		info[0] = distance to next maneuver in meters
	 * 		info[1] = distance to destination in meters
	 * 		info[2] = ETA to destination in minutes
	 * @param strings Receives the strings for the announcement. This must be supplied with at
	 * 		least 4 elements; the elements in 'strings' will be populated in the following order:
	 * 		[0] = formatted distance to next maneuver (ex: 10 m)
	 * 		[1] = voice message to speak (ex: turn left)
	 * 		[2] = formatted distance to destination (ex: 50 mi)
	 * 		[3] = formatted time to arrival (ex: 4 min)
	 * @return Returns true if the step exists, false otherwise.
	 */
	public boolean fillVoiceAnnouncement(final int nextStep, final float[] info, final String[] strings) {

		if (info == null) {
			throw new IllegalArgumentException("'info' can not be null");
		}
		if (info.length < 3) {
			throw new IllegalArgumentException("'info' must be at least length of 3");
		}
		if (strings == null) {
			throw new IllegalArgumentException("'strings' can not be null");
		}
		if (strings.length < 4) {
			throw new IllegalArgumentException("'strings' must be at least length of 4");
		}

		if (this.steps == null || this.steps.size() == 0)
			return( false);
		// Returns false for an index past the end; a negative nextStep is not checked and reaches
		// List.get.
		if (this.steps.size() <= nextStep)
			return( false);

		int announceCode = 0;
		String secondMessage = null;
		Placemark step = this.steps.get(nextStep);
		Placemark nextStepPlacemark = null;
		strings[0] = "";
		// A via step is announced with the fixed via string, and it never gets a second message.
		if (step.directionId == 12) {
			strings[1] = ApplicationSmartRoute.appContext.getResources().getString(R.string.voice_announce_via);
		} else {
			strings[1] = step.name;
			try {
				nextStepPlacemark = this.steps.get(nextStep + 1);
				// The next step is chained into the message when it is not the destination (id 9)
				// and lies less than 202 m further, judged by the difference in distToDest; on the
				// last step, get throws and is caught.
				if (nextStepPlacemark != null && nextStepPlacemark.directionId != 9 && step.distToDest - nextStepPlacemark.distToDest < 202)  {
					secondMessage = nextStepPlacemark.name;
				}
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		// Announce only once for each type of message per maneuver, using the following order: initial, approaching, arrival, arrival reminder
		if (info[0] > 3218.688f) {	// 3.218688 kilometers = 2 miles
			if (step.announcedTurnInitial) {
				announceCode = 0;	// quiet
			} else {
				announceCode = 1;	// Approach
				step.announcedTurnInitial = true;

				// Initial
				if (step.distToDest != 0) {	// not the final destination
					// The approach code set above is always replaced here, so this tier yields
					// only 4 or 5; distToDest of 0 is what marks the final destination.
					announceCode = 4;
				} else {
					// Final destination
					// You are now approaching your destination.
					announceCode = 5;
				}
			}
		} else if (info[0] > 1609.344f) {	// 1.609344 kilometers = 1 mile
			if (step.announcedTurnApproaching) {
				announceCode = 0;
			} else {
				announceCode = 1;
				step.announcedTurnInitial = true;
				step.announcedTurnApproaching = true;

				// Approaching
				if (step.distToDest != 0) {	// not the final destination
				} else {
					// Final destination
					// You are now approaching your destination.
					announceCode = 5;
				}
			}
		} else if (info[0] > 402.336f) {	// 0.402336 kilometers = 1/4 mile
			if (step.announcedTurnArrival) {
				announceCode = 0;
			} else {
				announceCode = 2;
				step.announcedTurnInitial = true;
				step.announcedTurnApproaching = true;
				step.announcedTurnArrival = true;

				// Arrival
				if (step.distToDest != 0) {	// not the final destination
				} else {
					// Final destination
					// You are now approaching your destination.
					announceCode = 5;
				}
			}
		} else if (info[0] > 152.4f) { 	// 0.1524 kilometers = 0.095 mile = 500 feet
			if (step.announcedTurnArrivalReminder) {
				announceCode = 0;
			} else {
				announceCode = 2;
				step.announcedTurnInitial = true;
				step.announcedTurnApproaching = true;
				step.announcedTurnArrival = true;
				step.announcedTurnArrivalReminder = true;

				// Reminder, approaching
				if (step.distToDest != 0) {	// not the final destination
				} else {
					// Final destination
					// You are now approaching your destination.
					announceCode = 5;
				}
			}
		} else {
			if (step.announcedTurnNow) {
				announceCode = 0;
			} else {
				announceCode = 3;
				step.announcedTurnInitial = true;
				step.announcedTurnApproaching = true;
				step.announcedTurnArrival = true;
				step.announcedTurnArrivalReminder = true;
				step.announcedTurnNow = true;

				// Now
				if (step.distToDest != 0) {	// not the final destination
				} else {
					// Final destination
					// You have arrived at your destination.

					announceCode = 6;
				}
			}
		}

		// Read before the strings are built so that codes 5 and 6 can pick the truck-stop wording.
		final Integer poiType = step.poiType;

		// strings has already been checked to have at least 4 elements, so this block always runs.
		if (strings.length >= 2) {
			// Step instructions are optional
			if (announceCode == 0) {
				// No announcement is needed; Clear the voice instruction to be consistent
				strings[1] = null;
			}

			final Resources resources = ApplicationSmartRoute.appContext.getResources();
			String distanceUnits = null;
			if (ApplicationSmartRoute.isUseMetric()) {
				// Metric
				if (info[0] <= 100) {
					// strings[0] keeps the exact distance for display, while distanceUnits gets a
					// spoken form rounded down to tens.
					strings[0] = String.format(Locale.US, "%.0f m", info[0]);

					long roundDist = Math.round(info[0]);
					if (roundDist != 0) {
						// Rounding examples: 57 gives 50, 8 stays 8, 10 stays 10, and 0 becomes 1.
						roundDist = (roundDist > 10 ? (roundDist / 10) * 10 : roundDist);
					} else {
						// Never announce a distance of zero
						roundDist = 1;
					}
					distanceUnits = String.format(Locale.US, "%d", roundDist);
					if (distanceUnits.equals("1")) {
						distanceUnits += " " + resources.getString(R.string.voice_announce_units_meter);
					} else {
						distanceUnits += " " + resources.getString(R.string.voice_announce_units_meters);
					}
				} else {
					String dist;
					double meters = (double) info[0];
					meters /= 1000d;
					if (meters >= 10d) {
						dist = String.format(Locale.US, "%.0f", meters);
					} else {
						dist = String.format(Locale.US, "%.1f", meters);
						// Locale.US guarantees a '.' separator, so "3.0" becomes "3"; a value such
						// as 9.96 formats to "10.0" and becomes "10".
						dist = dist.replace(".0", "");
					}
					strings[0] = dist + " km";

					distanceUnits = dist;
					if (distanceUnits.equals("1")) {
						distanceUnits += " " + resources.getString(R.string.voice_announce_units_kilometer);
					} else {
						distanceUnits += " " + resources.getString(R.string.voice_announce_units_kilometers);
					}
				}
			} else {
				// Standard
				double dist = (double) info[0] * 3.2808399d;
				if (dist <= 1000) {
					strings[0] = String.format(Locale.US, "%.0f ft", dist);
					long roundDist = Math.round(dist);
					if (roundDist != 0) {
						roundDist = (roundDist > 10 ? (roundDist / 10) * 10 : roundDist);
					} else {
						// Never announce a distance of zero
						roundDist = 1;
					}
					distanceUnits = String.format(Locale.US, "%d", roundDist);
					if (distanceUnits.equals("1")) {
						distanceUnits += " " + resources.getString(R.string.voice_announce_units_foot);
					} else {
						distanceUnits += " " + resources.getString(R.string.voice_announce_units_feet);
					}
				} else {
					String milesText;
					double miles = (double) info[0];
					miles *= 0.000621371192d;
					if (miles >= 10d) {
						milesText = String.format(Locale.US, "%.0f", miles);
					} else {
						milesText = String.format(Locale.US, "%.1f", miles);
						milesText = milesText.replace(".0", "");
					}

					if (distanceUnits == null) {
						strings[0] = milesText + " mi";
					}

					if (miles < 1) {
						// "%.1f" yields "0.2" for about 0.15 to 0.25 miles, which is spoken as "a
						// quarter" plus the singular mile unit.
						String tmp = milesText.replace("0.2", "a quarter");
						if (!tmp.equals(milesText)) {
							// Handle quarter miles
							distanceUnits = tmp + " " + resources.getString(R.string.voice_announce_units_mile);
						}
					}
					// Reached when the quarter-mile case did not apply; the plural unit is used
					// for every value except exactly "1".
					if (distanceUnits == null) {
						distanceUnits = milesText;
						if (distanceUnits.equals("1")) {
							distanceUnits += " " + resources.getString(R.string.voice_announce_units_mile);
						} else {
							distanceUnits += " " + resources.getString(R.string.voice_announce_units_miles);
						}
					}

				}
			}

			if (strings[1] != null && strings[1].length() > 0) {
				// The decimal point in the spoken distance is replaced by its spoken word, so "1.5
				// kilometers" is read with the word between the digits.
				distanceUnits = distanceUnits.replace(".", String.format(" %s ", resources.getString(R.string.voice_announce_decimalpoint)));
				switch (announceCode) {
				case 1:	// Approaching
					strings[1] = String.format(resources.getString(R.string.voice_announce_approach), distanceUnits, strings[1]);
					break;
				case 2:	// Arriving
					strings[1] = String.format(resources.getString(R.string.voice_announce_arrive), distanceUnits, strings[1]);
					break;
				// Turn-now keeps the bare step name with no distance.
				case 3:	// Turn now
					break;
				case 4:	// Initial announcement
					strings[1] = String.format(resources.getString(R.string.voice_announce_initial), strings[1], distanceUnits);
					break;
				case 5:	// Final destination
					if (poiType != null) {
						if (poiType == 9522) {
							strings[1] = String.format(resources.getString(R.string.voice_announce_destination_truckstop), distanceUnits);
						} else {
							strings[1] = String.format(resources.getString(R.string.voice_announce_destination), distanceUnits);
						}
					} else {
						strings[1] = String.format(resources.getString(R.string.voice_announce_destination), distanceUnits);
					}
					break;
				case 6:	// Final destination we have arrived
					if (poiType != null) {
						if (poiType == 9522) {
							strings[1] = resources.getString(R.string.voice_announce_nearby_truckstop);
						} else {
							strings[1] = resources.getString(R.string.voice_announce_nearby);
						}
					} else {
						strings[1] = resources.getString(R.string.voice_announce_nearby);
					}
					break;
				case 0:
				default:
					break;
				}
			}
		}

		// These values are boxed from the array; the comparisons below unbox them again.
		final Float distanceMeters = info[1];
		final Float minutes = info[2];
		String finalWhen = "";
		if (this.announceStrings != null && this.announceStrings.length >= 2) {
			if (ApplicationSmartRoute.isUseMetric()) {
				// Metric
				if (distanceMeters <= 100) {
					finalWhen = String.format(Locale.US, "%.0f m", distanceMeters);
				} else {
					double dist = (double) distanceMeters / 1000d;
					if (dist >= 10) {
						finalWhen = String.format(Locale.US, "%.0f km", dist);
					} else {
						finalWhen = String.format(Locale.US, "%.1f km", dist);
						finalWhen = finalWhen.replace(".0", "");
					}
				}
			} else {
				// Standard
				double dist = (double) distanceMeters * 3.2808399d;
				if (dist <= 1000) {
					finalWhen = String.format(Locale.US, "%.0f ft", dist);
				} else {
					dist = (double) distanceMeters * 0.000621371192d;
					if (dist >= 10) {
						finalWhen = String.format(Locale.US, "%.0f mi", dist);
					} else {
						finalWhen = String.format(Locale.US, "%.1f mi", dist);
						finalWhen = finalWhen.replace(".0", "");
					}
				}
			}

			this.announceStrings[0] = finalWhen;

			// Time examples: 45 gives "45 min", 90 gives "01:30", 1440 gives "24:00", and 1500
			// gives "1 d 1 h"; values under 60 are rounded, so 59.6 shows "60 min".
			if (minutes < 60) {
				finalWhen = String.format(Locale.US, "%.0f min", minutes);
			} else if (minutes > 1440) {	// 24 hours * 60
				int days = minutes.intValue() / 1440;
				int hours = (minutes.intValue() % 1440) / 60;
				finalWhen = String.format(Locale.US, "%d d %d h", days, hours);
			} else {
				int hours = minutes.intValue() / 60;
				int mins = minutes.intValue() % 60;
				finalWhen = String.format(Locale.US, "%02d:%02d", hours, mins);
			}

			this.announceStrings[1] = finalWhen;
		}

		// Copied from the shared fields, so these match what was formatted just above.
		strings[2] = this.announceStrings[0];
		strings[3] = this.announceStrings[1];

		// The two instructions are joined with '|'; nothing is appended when the main message is
		// empty or quiet.
		if (strings[1] != null && strings[1].length() > 0 && secondMessage != null) {
			strings[1] = strings[1] + "|";
			strings[1] += secondMessage;
		}

		return (true);
	}

	public static String[] formatDistanceAndTime(Float distanceMeters, Float minutes, String[] strings) {
		String finalWhen = "";

		// A null or too-short array is replaced by a new one, so callers must use the returned
		// array rather than the one they passed in.
		if (strings == null || strings.length < 3) {
			strings = new String[3];
		}

		// Format the distance as metric
		if (distanceMeters <= 100) {
			finalWhen = String.format(Locale.getDefault(), "%.0f m", distanceMeters);
			strings[0] = finalWhen; 
		} else {
			// There is no whole-number branch above 10 km: 12000 m gives "12.0 km", trimmed to "12
			// km", and 1500 m gives "1.5 km".
			double dist = (double) distanceMeters / 1000d;
			finalWhen = String.format(Locale.getDefault(), "%.1f km", dist);
			finalWhen = finalWhen.replace(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() + "0", "");
		}

		strings[0] = finalWhen; 

		// Format the distance as imperial
		double dist = (double) distanceMeters * 3.2808399d;
		if (dist <= 1000) {
			finalWhen = String.format(Locale.getDefault(), "%.0f ft", dist);
		} else {
			// 1500 m is 4921 ft, so it falls into miles: 0.93 becomes "0.9 mi".
			dist = (double) distanceMeters * 0.000621371192d;
			finalWhen = String.format(Locale.getDefault(), "%.1f mi", dist);
			finalWhen = finalWhen.replace(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator() + "0", "");
		}

		strings[1] = finalWhen; 

		// Unlike fillVoiceAnnouncement, this uses spelled-out units, e.g. 125 minutes gives "2
		// hours 5 mins" and 1500 gives "1 days 1 hours".
		if (minutes < 60) {
			finalWhen = String.format(Locale.getDefault(), "%.0f mins", minutes);
		} else if (minutes > 1440) {
			int days = minutes.intValue() / 1440;
			int hours = (minutes.intValue() % 1440) / 60;
			finalWhen = String.format(Locale.getDefault(), "%d days %d hours", days, hours);
		} else {
			int hours = minutes.intValue() / 60;
			int mins = minutes.intValue() % 60;
			finalWhen = String.format(Locale.getDefault(), "%d hours %d mins", hours, mins);
		}

		strings[2] = finalWhen; 

		return strings;
	}
}
