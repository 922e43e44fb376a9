/*
 * A map marker that also carries a fuel type, REGULAR by default, and adds it to equality and
 * hashing.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;

public final class RestAreaItem extends MapMarker {
  public enum FuelType {
    REGULAR, MIDGRADE, PREMIUM, DIESEL
  }

  public FuelType fuelType = FuelType.REGULAR;

  public RestAreaItem(String title, double lat, double lon, int iconId) {
    super(title, lat, lon, iconId);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!super.equals(o)) return false;
    Class<?> class1 = this.getClass();
    Class<?> class2 = o.getClass();
    // Exact class comparison means a RestAreaItem never equals a different MapMarker type.
    if (class1 != class2) return false;
    RestAreaItem other = (RestAreaItem) o;
    return (this.fuelType == other.fuelType);
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    // The two zero terms only scale the hash, so it still depends only on the base hash and the
    // fuel type, which is consistent with equals.
    result = 31 * result + 0;
    result = 31 * result + 0;
    result = 31 * result + (fuelType != null ? fuelType.hashCode() : 0);
    return result;
  }

  public RestAreaItem(GoogleMap map, String title, double lat, double lon, int iconId) {
    super(map, title, lat, lon, iconId);
  }
}
