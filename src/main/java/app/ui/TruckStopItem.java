package app.ui;

import com.google.android.gms.maps.GoogleMap;

/**
 * Truck stop POI item displays status symbols for the enabled services.
 */
public final class TruckStopItem extends MapMarker {
	/**
	 * Each constant maps to exactly one ServiceStatus field in statusSymbol.
	 */
	public static enum TruckStopService {
		WIFI,
		IRS,
		SCALE,
		SERVICE,
		WASH,
		SHOWERS;
	}
	
	/**
	 * An inner class, so each instance holds a reference to its TruckStopItem. A null field means
	 * unknown.
	 */
	public class ServiceStatus {
		public final Boolean wifi;
		public final Boolean irs;
		public final Boolean scale;
		public final Boolean service;
		public final Boolean wash;
		/**
		 * Showers is a count, not a flag, so statusSymbol shows its number.
		 */
		public final Integer showers;
		
		/** Holds the existence of different amenities at the truck stop. */
		public ServiceStatus(Boolean wifi, Boolean irs, Boolean scale, Boolean service,
				Boolean wash, Integer showers) {
			this.wifi = wifi;
			this.irs = irs;
			this.scale = scale;
			this.service = service;
			this.wash = wash;
			this.showers = showers;
		}
		
		/** Tests for the same class and service fields. */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			// Exact class match, so no subclass instance is ever equal.
			if (getClass() != obj.getClass()) return false;
			ServiceStatus other = (ServiceStatus) obj;
			// A null field equals only null; equals and hashCode must cover the same six fields.
			if (irs == null) { if (other.irs != null) return false;
			} else if (!irs.equals(other.irs)) return false;
			if (showers == null) { if (other.showers != null) return false;
			} else if (!showers.equals(other.showers)) return false;
			if (scale == null) { if (other.scale != null) return false;
			} else if (!scale.equals(other.scale)) return false;
			if (service == null) { if (other.service != null) return false;
			} else if (!service.equals(other.service)) return false;
			if (wash == null) { if (other.wash != null) return false;
			} else if (!wash.equals(other.wash)) return false;
			if (wifi == null) { if (other.wifi != null) return false;
			} else if (!wifi.equals(other.wifi)) return false;
			return true;
		}
		
		/** Hashes the service fields. */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Fields are hashed with the usual prime 31 and a null field counts as 0, so equal
			// statuses hash alike.
			result = prime * result + (irs == null ? 0 : irs.hashCode());
			result = prime * result + (showers == null ? 0 : showers.hashCode());
			result = prime * result + (scale == null ? 0 : scale.hashCode());
			result = prime * result + (service == null ? 0 : service.hashCode());
			result = prime * result + (wash == null ? 0 : wash.hashCode());
			result = prime * result + (wifi == null ? 0 : wifi.hashCode());
			return result;
		}
	}
	
	public ServiceStatus status;
	
	/** Constructs the POI item with its name and position. */
	public TruckStopItem(GoogleMap map, String name, double latitude, double longitude,
			int type) {
		super(map, name, latitude, longitude, type);
	}
	
	/** Constructs a POI item with only its name, coordinates, and type. */
	public TruckStopItem(String name, double latitude, double longitude, int type) {
		super(name, latitude, longitude, type);
	}
	
	/** Sets the service availability */
	public void setStatus(Boolean wifi, Boolean irs, Boolean scale, Boolean service, Boolean wash,
			Integer showers) {
		// A new object on every call, so an existing status is never changed in place.
		status = new ServiceStatus(wifi, irs, scale, service, wash, showers);
	}
	
	/**
	 * Gets a 1-char symbol to represent the status of a service.
	 * 
	 * @param service  Service to query.
	 * @return         "?" for N/A, "\u2717" for no, "\u2713" for yes, or integer value.
	 */
	public String statusSymbol(TruckStopService service) {
		// "?" is returned when no status is set or the field is null; for example, showers 4 gives
		// "4".
		String status = "?";
		if (this.status != null) {
			switch (service) {
				case WIFI:
					if (this.status.wifi != null) status = this.status.wifi ? "\u2713" : "\u2717";
					break;
				case IRS:
					if (this.status.irs != null) status = this.status.irs ? "\u2713" : "\u2717";
					break;
				case SCALE:
					if (this.status.scale != null) status = this.status.scale ? "\u2713" : "\u2717";
					break;
				case SERVICE:
					if (this.status.service != null) status = this.status.service ? "\u2713" : "\u2717";
					break;
				case WASH:
					if (this.status.wash != null) status = this.status.wash ? "\u2713" : "\u2717";
					break;
				case SHOWERS:
					if (this.status.showers != null) status = this.status.showers.toString();
					break;
				default:
					// Reached only by a constant without a case above.
					throw new IllegalArgumentException();
			}
		}
		return status;
	}
	
	/** Tests for the same class, status, and position fields. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Base fields are compared by MapMarker.equals first; getClass keeps a plain MapMarker from
		// equalling a TruckStopItem.
		if (!super.equals(obj)) return false;
		if (getClass() != obj.getClass()) return false;
		TruckStopItem other = (TruckStopItem) obj;
		if (status == null) { if (other.status != null) return false;
		} else if (!status.equals(other.status)) return false;
		return true;
	}
	
	/** Hashes the same class, status, and position fields. */
	@Override
	public int hashCode() {
		final int prime = 31;
		// Builds on the base hash so that items equal under equals hash alike.
		int result = super.hashCode();
		result = prime * result + (status == null ? 0 : status.hashCode());
		return result;
	}
}
