/*
 * Holds a titled map point with an icon resource id and, optionally, the marker it was drawn as on
 * a GoogleMap. Two constructors only record values, one with an existing marker and one without.
 * The map constructors decode the icon, scale it to a square of the given dp size and add a marker
 * to the map at once. Address and phone details and a sort key are attached afterwards through
 * setters. Equality and hashing look only at the details and the marker, not at the title,
 * coordinates or icon.
 */
package app.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.albetia.smarttruckroute.ApplicationSmartRoute;

public class MapMarker {
	// final primitives
	public final String	title;
	public final double	latitude;
	public final double	longitude;
	
	// final objects
	public final Marker	marker;
	
	// primitives
	public final int		iconResId;
	
	// objects
	public MarkerDetails	details;
	/**
	 * Boxed, so it stays null until setSortKey assigns a value.
	 */
	public Long			sortKey;
	
	public MapMarker(final String title, final double latitude, final double longitude, final int iconResId) {
		this.title = title;
		this.latitude = latitude;
		this.longitude = longitude;
		this.iconResId = iconResId;
		// No map is involved here, so the marker stays null; equals then matches this object only
		// against others whose marker is also null.
		this.marker = null;
	}
	
	public MapMarker(final String title, final double latitude, final double longitude, final int iconResId, final Marker marker) {
		this.title = title;
		this.latitude = latitude;
		this.longitude = longitude;
		this.iconResId = iconResId;
		this.marker = marker;
	}
	
	public MapMarker(final GoogleMap mapView, final String title, final double latitude, final double longitude, final int iconResId, final int scaledDpSize, final float anchorU, final float anchorV) {
		this.title = title;
		this.latitude = latitude;
		this.longitude = longitude;
		this.iconResId = iconResId;
		
		MarkerOptions markerOpt = new MarkerOptions()
				.anchor(anchorU, anchorV)
				.position(new LatLng(latitude, longitude))
				.title(title)
		;
		Resources res = ApplicationSmartRoute.appContext.getResources();
		// Converts dp to pixels with the display density and rounds the result. For example, 48 dp
		// at density 2.0 gives 96 px. That value is used for both width and height, so the icon
		// becomes square whatever the source aspect.
		int width = Math.round(res.getDisplayMetrics().density * scaledDpSize);
		Bitmap baseBitmap = BitmapFactory.decodeResource(res, iconResId);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(baseBitmap, width, width, true);
		// createScaledBitmap can return the source object itself when the size already matches.
		// Recycling it then would free the bitmap still handed to the marker, so only a distinct
		// source is recycled.
		if (scaledBitmap != baseBitmap) {
			baseBitmap.recycle();
		}
		
		// The marker is added to the map during construction, so every instance built this way
		// appears on the map right away.
		marker = mapView.addMarker(
				markerOpt
					.icon(BitmapDescriptorFactory.fromBitmap(scaledBitmap))
				);
	}

	public MapMarker(final GoogleMap mapView, final String title, final double latitude, final double longitude, final int iconResId) {
		// The defaults are a 48 dp icon anchored at (0.5, 0.5), which puts the icon's centre on
		// the coordinate.
		this(mapView, title, latitude, longitude, iconResId, 48, 0.5f, 0.5f);
	}
	
	/**
	 * Replaces any earlier details. MarkerDetails is an inner class, so it is created through this
	 * instance.
	 */
	public void setDetails(final String name, final String street, final String city, final String postalCode, final String phone) {
		details = new MarkerDetails(name, street, city, postalCode, phone);
	}
	
	public void setSortKey(final Long sortKey) {
		this.sortKey = sortKey;
	}

	/**
	 * Two markers are equal when their details and marker objects are both equal or both null.
	 * Title, coordinates, icon and sort key are ignored, and hashCode uses the same two fields to
	 * stay consistent.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapMarker other = (MapMarker) obj;
		if (details == null) {
			if (other.details != null)
				return false;
		} else if (!details.equals(other.details))
			return false;
		if (marker == null) {
			if (other.marker != null)
				return false;
		} else if (!marker.equals(other.marker))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((details == null) ? 0 : details.hashCode());
		result = prime * result + ((marker == null) ? 0 : marker.hashCode());
		return result;
	}

	/**
	 * Non-static inner class, so each details object keeps a reference to the MapMarker that
	 * created it.
	 */
	public class MarkerDetails {
		// final objects
		public final String name, street, city, postalCode, phone;
		
		public MarkerDetails(final String name, final String street, final String city, final String postalCode, final String phone) {
			this.name = name;
			this.street = street;
			this.city = city;
			this.postalCode = postalCode;
			this.phone = phone;
		}
		
		public String formatAddress() {
			// With street and city both present, the layout is "street, city postal" under the
			// name. For example, "Depot", "1 Main St", "Springfield", "12345" gives "Depot\n1 Main
			// St, Springfield 12345". Otherwise missing parts become empty and street and city are
			// joined with no separator. trim removes the leading newline when there is no name.
			if (street != null && street.length() > 0 && city != null && city.length() > 0) {
				return String.format("%s\n%s, %s %s", name != null ? name : "", street, city, postalCode != null ? postalCode : "").trim();
			}
			return String.format("%s\n%s%s %s", name != null ? name : "", street != null ? street : "", city != null ? city : "", postalCode != null ? postalCode : "").trim();
		}
		
		public String formatPhone() {
			if (!hasPhone()) {
				return "";
			}
			// Exactly ten characters are split 3-3-4, so 5551234567 becomes (555) 123-4567. The
			// characters are not checked to be digits. Any other length is returned unchanged.
			if (phone.length() == 10) {
				return String.format("(%s) %s-%s", phone.substring(0, 3), phone.substring(3, 6), phone.substring(6));
			}
			return phone;
		}
		
		public boolean hasPhone() {
			return phone != null && phone.length() > 0;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MarkerDetails other = (MarkerDetails) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			if (street == null) {
				if (other.street != null)
					return false;
			} else if (!street.equals(other.street))
				return false;
			if (phone == null) {
				if (other.phone != null)
					return false;
			} else if (!phone.equals(other.phone))
				return false;
			if (postalCode == null) {
				if (other.postalCode != null)
					return false;
			} else if (!postalCode.equals(other.postalCode))
				return false;
			if (city == null) {
				if (other.city != null)
					return false;
			} else if (!city.equals(other.city))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + ((street == null) ? 0 : street.hashCode());
			result = prime * result + ((phone == null) ? 0 : phone.hashCode());
			result = prime * result + ((postalCode == null) ? 0 : postalCode.hashCode());
			result = prime * result + ((city == null) ? 0 : city.hashCode());
			return result;
		}
	}
}
