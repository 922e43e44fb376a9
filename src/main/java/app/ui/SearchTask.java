/*
 * Each instance has one mode, fixed by its constructor: a text query or a latitude and longitude
 * pair. The query is trimmed and, if asked, normalized before the lookup. formatAddress and
 * joinAddressLines are static helpers that turn an Address into text.
 */
package app.ui;

import app.geo.GeocoderClient;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.util.List;

/*
 * Geocodes a query or reverse geocodes a coordinate pair, using the platform
 * Geocoder and an external geocoder; whichever is tried first, the other one
 * is used when it fails or finds nothing.
 */
public class SearchTask
extends AsyncTask<Void, Void, List<Address>> {
	/**
	 * Set only by the text constructor. When it is null, doInBackground takes the reverse path and
	 * unboxes latitude and longitude.
	 */
	public final String query;
	public final Double latitude;
	public final Double longitude;
	public final int maxResults;
	public final boolean normalizeQuery;
	public final boolean preferInternal;
	public final Context context;
	
	public SearchTask(Context context, String query, int maxResults, boolean normalizeQuery, boolean preferInternal) {
		this.context = context;
		this.query = query;
		this.latitude = null;
		this.longitude = null;
		this.maxResults = maxResults;
		this.normalizeQuery = normalizeQuery;
		this.preferInternal = preferInternal;
	}

	/**
	 * Reverse lookups turn off normalizeQuery, because there is no query text to change.
	 */
	public SearchTask(Context context, double latitude, double longitude, int maxResults, boolean preferInternal) {
		this.context = context;
		this.query = null;
		this.latitude = Double.valueOf(latitude);
		this.longitude = Double.valueOf(longitude);
		this.maxResults = maxResults;
		this.normalizeQuery = false;
		this.preferInternal = preferInternal;
	}
	
	/**
	 * Returns whether the string has more than one space-separated part and
	 * the first part is an integer, e.g. "123 Broadway".
	 */
	public static boolean startsWithNumber(String str) {
		// Splitting on one space keeps empty parts, so "  12 Main" has an empty first part that
		// fails parseInt. "-5 Rd" passes, and "12" alone fails because it has one part.
		if (str == null) return false;
		String[] parts = str.split(" ");
		if (parts.length > 1) {
			try {
				Integer.parseInt(parts[0]);
				return true;
			} catch (NumberFormatException ignored) {
			}
		}
		return false;
	}
	
	@Override
	public List<Address> doInBackground(Void... arg0) {
		// Trimming first means " 123 Broadway" is checked as "123 Broadway".
		String query = this.query == null ? null : this.query.trim();
		if (this.normalizeQuery && startsWithNumber(query)) {
			// insert(0, 0) puts the character '0' in front, so "123 Broadway" becomes "0123
			// Broadway".
			query = new StringBuffer(query).insert(0, 0).toString();
		}
		
		if (this.preferInternal) {
			try {
				List<Address> addresses = query != null ?
						new Geocoder(this.context).getFromLocationName(query, this.maxResults) :
						new Geocoder(this.context).getFromLocation(
								this.latitude.doubleValue(), this.longitude.doubleValue(), this.maxResults);
				if (addresses == null || addresses.size() == 0) {
					// Throwing here turns an empty or null result into the same fallback path as a
					// failed lookup.
					throw new Exception("No results from internal geocoder, trying external.");
				}
				return addresses;
			} catch (Exception e) {
				// A cancelled task skips the fallback and falls through to null.
				if (!this.isCancelled()) {
					try {
						// The fallback result is returned as it is, even when it is null or empty.
						return query != null ?
								GeocoderClient.geocodeByName(query, this.maxResults) :
								GeocoderClient.geocodeByLocation(
										this.latitude.doubleValue(), this.longitude.doubleValue(), this.maxResults);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		} else {
			try {
				List<Address> addresses = query != null ?
						GeocoderClient.geocodeByName(query, this.maxResults) :
						GeocoderClient.geocodeByLocation(
								this.latitude.doubleValue(), this.longitude.doubleValue(), this.maxResults);
				// Has the same rule as the internal path: no results count as a failure and lead
				// to the Geocoder fallback.
				if (addresses == null || addresses.size() == 0) {
					throw new Exception("No results from external geocoder, trying internal.");
				}
				return addresses;
			} catch (Exception e) {
				if (!this.isCancelled()) {
					try {
						return query != null ?
								new Geocoder(this.context).getFromLocationName(query, this.maxResults) :
								new Geocoder(this.context).getFromLocation(
										this.latitude.doubleValue(), this.longitude.doubleValue(), this.maxResults);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		}
		// Reached when a cancelled task skips the fallback or when the fallback throws, so callers
		// must handle null.
		return null;
	}

	public static String formatAddress(Address address) {
		StringBuilder resultBuilder;
		// getMaxAddressLineIndex returns -1 when there are no lines, so lines becomes 0 and the
		// feature name is used instead.
		int lines = address.getMaxAddressLineIndex() + 1;

		if (lines > 0) {
			resultBuilder = new StringBuilder(address.getAddressLine(0));
			for (int i = 1; i < lines; i++) {
				String line = address.getAddressLine(i);
				// Only lines after the first are checked. With the lines "1 Main St", "Austin, TX"
				// and "USA", the result is "1 Main St\nAustin, TX".
				if (line.equalsIgnoreCase("USA") || line.equalsIgnoreCase("US")) {
					continue;
				}
				resultBuilder.append("\n");
				resultBuilder.append(address.getAddressLine(i));
			}
		} else {
			// Without address lines or a feature name, the result is the empty string.
			resultBuilder = address.getFeatureName() != null ?
					new StringBuilder(address.getFeatureName()) :
					new StringBuilder("");
		}
		return resultBuilder.toString().trim();
	}
	
	public static String joinAddressLines(Address address) {
		int addressParts = address.getMaxAddressLineIndex() + 1;
		// A single line is returned as it is, and zero lines give the empty string from the loop
		// below.
		if (addressParts == 1) {
			return address.getAddressLine(0);
		}
        StringBuilder userAddress = new StringBuilder();
        for (int i = 0; i < addressParts; ++i) {
        	// A separator goes before every part except the first, so the lines "1 Main St" and
        	// "Springfield" give "1 Main St, Springfield".
        	if (userAddress.length() > 0) {
        		userAddress.append(", ");
        	}
        	userAddress.append(address.getAddressLine(i));
        }
        return userAddress.toString();		
	}
}
