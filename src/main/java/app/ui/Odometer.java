/*
 * Immutable record of a distance in meters plus two place strings, with miles and kilometers
 * computed once in the constructor. The format methods render those derived values with the device
 * locale, and getLocationLabel joins the place strings. equals and hashCode use every field, so
 * two instances match only when their derived values match as well.
 */
package app.ui;

import java.util.Locale;

public final class Odometer {
	public final String country;
	public final float kilometers, meters, miles;
	public final String locale;
	public Odometer(String country,String locale, float meters) {
		super();
		this.country = country;
		this.locale = locale;
		this.meters = meters;
		// 1609 m gives 0.99978 mi and 1.609 km, which the format methods print as "1.0 mi" and
		// "1.6 km".
		this.miles = (float)(0.000621371*meters);
		this.kilometers = (float)(0.001*meters);
	}
	/**
	 * Uses the default locale, so the decimal separator follows the device, for example "1,0 mi"
	 * where a comma is used.
	 */
	public String formatMiles() {
		return String.format(Locale.getDefault(), "%03.1f mi", miles);
	}
	public String formatKilometers() {
		return String.format(Locale.getDefault(), "%03.1f km", kilometers);
	}
	/**
	 * A null or empty locale yields the country, or "" when that is null too; an empty country
	 * yields the locale alone; otherwise the result is "locale, country".
	 */
	public String getLocationLabel() {
		if (locale == null || locale.length() == 0) {
			return (country != null) ? country : "";
		}
		if (country == null || country.length() == 0) {
			return locale;
		}
		return String.format("%s, %s", locale, country);
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Odometer other = (Odometer) obj;
		if (country == null) {
			if (other.country != null) return false;
		} else if (!country.equals(other.country)) return false;
		// Floats are compared by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ, which
		// matches the bits hashed in hashCode.
		if (Float.floatToIntBits(kilometers) != Float.floatToIntBits(other.kilometers)) return false;
		if (locale == null) {
			if (other.locale != null) return false;
		} else if (!locale.equals(other.locale)) return false;
		if (Float.floatToIntBits(meters) != Float.floatToIntBits(other.meters)) return false;
		if (Float.floatToIntBits(miles) != Float.floatToIntBits(other.miles)) return false;
		return true;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((country == null) ? 0 : country.hashCode());
		result = prime * result + Float.floatToIntBits(kilometers);
		result = prime * result + ((locale == null) ? 0 : locale.hashCode());
		result = prime * result + Float.floatToIntBits(meters);
		result = prime * result + Float.floatToIntBits(miles);
		return result;
	}
	@Override
	public String toString() {
		return new StringBuilder("TTOdometer [mCountry=").append(country).append(", mLocale=")
				.append(locale).append(", mMeters=").append(meters).append(", mMiles=")
				.append(miles).append(", mKilometers=").append(kilometers).append("]")
				.toString();
	}
}
