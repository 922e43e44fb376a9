package app.ui;

import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;

/**
 * Tracks map markers by long id, each with a regular and a transient countdown. An aging pass
 * removes entries whose countdown reaches zero.
 */
public class MarkerManager {
	// internal pairing of a marker with a TTL offset
	public class MarkerEntry {
		public final MapMarker marker;
		public int regularTtl, transientTtl;

		public MarkerEntry(MapMarker marker) {
			this.marker = marker;
			regularTtl = 5;
			transientTtl = 0;
		}

		public MarkerEntry(MapMarker marker, int transientTtl) {
			this.marker = marker;
			regularTtl = 0;
			this.transientTtl = 5;
		}
	}

	// listener interface to forward marker state updates
	public final MarkerRegistry listener;

	// map markers keyed by id
	public final LongSparseArray<MarkerEntry> markers;

	public MarkerManager() {
		markers = new LongSparseArray<MarkerEntry>();
		listener = null;
	}

	public MarkerManager(MarkerRegistry listener) {
		markers = new LongSparseArray<MarkerEntry>();
		this.listener = listener;
	}

	// add a marker, replacing any with the same id
	public void addMarker(long i, MapMarker item) {
		// Removing first also detaches the old marker from the listener and the map, so replacing
		// an id never leaves a stale marker shown.
		removeMarker(i);
		markers.put(i, new MarkerEntry(item));
		if (listener != null) {
			listener.addMarker(item);
		}
	}

	// place an ephemeral marker on the map
	public void addTransientMarker(long i, MapMarker item) {
		removeMarker(i);
		markers.put(i, new MarkerEntry(item, 0));
		if (listener != null) {
			listener.addMarker(item);
		}
	}

	public MapMarker getMarker(long i) {
		MarkerEntry entry = markers.get(i);
		return (entry != null) ? entry.marker : null;
	}

	// removes a marker from the list and the map
	public void removeMarker(long i) {
		MarkerEntry entry = markers.get(i);
		if (entry != null) {
			if (listener != null) {
				listener.removeMarker(entry.marker);
			}
			if (entry.marker.marker != null) {
				entry.marker.marker.setVisible(false);
				entry.marker.marker.remove();
			}
			markers.delete(i);
		}
	}

	// tries to update the provided id as a regular marker
	public boolean promoteMarker(long i) {
		// Unknown ids return false. Known ones get a full regular lifetime of 5 passes and lose
		// their transient count.
		MarkerEntry entry = markers.get(i);
		if (entry == null) {
			return false;
		}
		entry.regularTtl = 5;
		entry.transientTtl = 0;
		return true;
	}

	public boolean demoteMarker(long i) {
		MarkerEntry entry = markers.get(i);
		if (entry == null) {
			return false;
		}
		entry.regularTtl = 0;
		entry.transientTtl = 5;
		return true;
	}

	// remove all marker entries and clear from display
	public void clear() {
		// markerCount compacts first, so the indexed loop sees only live entries.
		final int size = markerCount();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				MarkerEntry entry = markers.valueAt(i);
				if (listener != null) {
					listener.removeMarker(entry.marker);
				}
				if (entry.marker.marker != null) {
					entry.marker.marker.setVisible(false);
					entry.marker.marker.remove();
				}
			}
		}
		// drop all stored entries
		final LongSparseArray<MarkerEntry> array = markers;
		array.clear();
	}

	/**
	 * Zeroes transient counts and counts regular ones down. A fresh regular marker (5) survives
	 * four passes and is removed on the fifth. A transient-only entry is removed on the first
	 * pass.
	 */
	public void ageRegularMarkers() {
		final int size = markerCount();
		if (size > 0) {
			ArrayList<Long> rm = null;
			for (int i = 0; i < size; i++) {
				MarkerEntry entry = markers.valueAt(i);
				entry.transientTtl = 0;
				if (entry.regularTtl > 0) {
					int ttl = entry.regularTtl - 1;
					entry.regularTtl = ttl;
				}
				if (entry.regularTtl == 0) {
					if (rm == null) {
						rm = new ArrayList<Long>(size);
					}
					// Ids are staged and removed after the loop, so the indexed walk runs over an
					// unchanged set.
					rm.add(markers.keyAt(i));
				}
			}
			// remove any staged ids for removal
			if (rm != null) {
				for (long i : rm) {
					removeMarker(i);
				}
				rm.clear();
			}
		}
	}

	/**
	 * Same as ageRegularMarkers, but for transient counts. Regular counts are zeroed, so a
	 * promoted marker is removed on the first transient pass.
	 */
	public void ageTransientMarkers() {
		final int size = markerCount();
		if (size > 0) {
			ArrayList<Long> rm = null;
			for (int i = 0; i < size; i++) {
				MarkerEntry entry = markers.valueAt(i);
				entry.regularTtl = 0;
				if (entry.transientTtl > 0) {
					int ttl = entry.transientTtl - 1;
					entry.transientTtl = ttl;
				}
				if (entry.transientTtl == 0) {
					if (rm == null) {
						rm = new ArrayList<Long>(size);
					}
					rm.add(markers.keyAt(i));
				}
			}
			// remove any staged ids for removal
			if (rm != null) {
				for (long i : rm) {
					removeMarker(i);
				}
				rm.clear();
			}
		}
	}

	public int markerCount() {
		return markers.size();
	}

	public MapMarker getMarkerAt(int i) {
		// Indices out of range return null instead of throwing.
		if ((i < 0) || (i >= markerCount())) {
			return null;
		}
		final MarkerEntry entry = markers.valueAt(i);
		return entry.marker;
	}
}
