package app.ui;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provides hash map access for markers.
 * Allows for groups of markers located at the same coordinates.
 */
public final class MarkerRegistry {
	/**
	 * Both maps must stay in step: every item in markersById is also in the list for its
	 * coordinate key.
	 */
	public final HashMap<String, MapMarker> markersById = new HashMap<String, MapMarker>();
	public final HashMap<String, List<MapMarker>> markersByPosition =
			new HashMap<String, List<MapMarker>>();
	
	/** Adds a marker to the registry. */
	public boolean addMarker(MapMarker marker) {
		// Items without a map marker are not registered and return false.
		if (marker.marker != null) {
			String key = coordinateKey(marker.latitude, marker.longitude);
			List<MapMarker> list = markersByPosition.get(key);
			if (list == null) {
				list = new ArrayList<MapMarker>();
				markersByPosition.put(key, list);
			}
			list.add(marker);
			markersById.put(marker.marker.getId(), marker);
			return true;
		} else {
			return false;
		}
	}
	
	/** Removes a marker from the registry. */
	public boolean removeMarker(MapMarker marker) {
		String key = coordinateKey(marker.latitude, marker.longitude);
		List<MapMarker> list = markersByPosition.get(key);
		// List removal matches by equals, so an equal item in the same group can be the one
		// removed.
		if (list != null && list.remove(marker)) {
			Marker mapMarker = marker.marker;
			if (mapMarker != null) {
				markersById.remove(mapMarker.getId());
			}
			// Empty groups are dropped, so the map holds no keys without markers.
			if (list.isEmpty()) {
				markersByPosition.remove(key);
			}
			return true;
		} else {
			return false;
		}
	}
	
	/** Removes a marker by the assigned marker id. */
	public boolean removeMarkerById(String id) {
		MapMarker marker = markersById.get(id);
		return marker != null && removeMarker(marker);
	}
	
	/** Computes a hash key for a coordinate pair to group markers. */
	public static String coordinateKey(double latitude, double longitude) {
		// Truncates toward zero to micro-degrees: 45.1234567, -122.9876543 gives
		// "45123456|-122987654".
		long latInt = (long) (latitude * 1E6);
		long lngInt = (long) (longitude * 1E6);
		return Long.toString(latInt) + "|" + Long.toString(lngInt);
	}
}
