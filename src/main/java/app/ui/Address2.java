/*
 * Immutable place value that holds a main point and an optional building point, each as latitude
 * and longitude in millionths of a degree, plus an address and a label. The double constructors
 * multiply by 1,000,000 and round. The long constructor takes values that are already scaled, and
 * the getters divide them back. Building coordinates default to Integer.MAX_VALUE, which
 * hasBldgCoordinates treats as absent. equals and hashCode cover all six fields, so two addresses
 * match only when the text and every coordinate agree.
 */
package app.ui;

public final class Address2 {
   public final long latitudeE6;
   public final long longitudeE6;
   /**
    * Holds Integer.MAX_VALUE when no building point was given, so check hasBldgCoordinates before
    * using the building getters.
    */
   public final long bldgLatitudeE6;
   public final long bldgLongitudeE6;
   public final String address;
   public final String label;

   /**
    * Takes coordinates already in millionths of a degree and stores them unchanged; this
    * constructor sets no building point.
    */
   public Address2(long aLatitudeE6, long aLongitudeE6, String aAddress, String aLabel) {
      super();
      latitudeE6 = aLatitudeE6;
      longitudeE6 = aLongitudeE6;
      address = aAddress;
      label = aLabel;
      bldgLatitudeE6 = Integer.MAX_VALUE;
      bldgLongitudeE6 = Integer.MAX_VALUE;
   }

   public Address2(double aLatitude, double aLongitude, String aAddress, String aLabel) {
      super();
      // For example, 37.774929 becomes 37774929; Math.round keeps the nearest whole millionth, so
      // finer digits are lost.
      latitudeE6 = Math.round(aLatitude*1000000);
      longitudeE6 = Math.round(aLongitude*1000000);
      address = aAddress;
      label = aLabel;
      bldgLatitudeE6 = Integer.MAX_VALUE;
      bldgLongitudeE6 = Integer.MAX_VALUE;
   }

   public Address2(double aLatitude, double aLongitude, String aAddress, String aLabel, double aBldgLatitude, double aBldgLongitude) {
      super();
      latitudeE6 = Math.round(aLatitude*1000000);
      longitudeE6 = Math.round(aLongitude*1000000);
      address = aAddress;
      label = aLabel;
      bldgLatitudeE6 = Math.round(aBldgLatitude*1000000);
      bldgLongitudeE6 = Math.round(aBldgLongitude*1000000);
   }

   /**
    * Copies every field, including the no-building sentinel, so the copy equals the source.
    */
   public Address2(Address2 anotherAddress) {
      latitudeE6 = anotherAddress.latitudeE6;
      longitudeE6 = anotherAddress.longitudeE6;
      address = anotherAddress.address;
      label = anotherAddress.label;
      bldgLatitudeE6 = anotherAddress.bldgLatitudeE6;
      bldgLongitudeE6 = anotherAddress.bldgLongitudeE6;
   }

   /**
    * Returns the label and address on two lines. A null or empty label gives only the address,
    * which may itself be null, and a null address gives only the label.
    */
   public String getFullAddress() {
      if (label == null || label.length() <= 0)
         return address;

      if (address == null)
         return label;

      return String.format("%s\n%s",label,address);
   }

   public double getBldgLatitude() {
      // With no building point this returns 2147.483647, which is not a real latitude.
      return bldgLatitudeE6/1000000.0;
   }

   public double getBldgLongitude() {
      return bldgLongitudeE6/1000000.0;
   }

   public double getLatitude() {
      return latitudeE6/1000000.0;
   }

   public double getLongitude() {
      return longitudeE6/1000000.0;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      // Requires an exact class match, so an instance of a subclass never equals an Address2.
      if (getClass() != obj.getClass()) {
         return false;
      }
      Address2 other = (Address2) obj;
      if (address == null) {
         if (other.address != null) {
            return false;
         }
      } else if (!address.equals(other.address)) {
         return false;
      }
      if (bldgLatitudeE6 != other.bldgLatitudeE6) {
         return false;
      }
      if (bldgLongitudeE6 != other.bldgLongitudeE6) {
         return false;
      }
      if (label == null) {
         if (other.label != null) {
            return false;
         }
      } else if (!label.equals(other.label)) {
         return false;
      }
      if (latitudeE6 != other.latitudeE6) {
         return false;
      }
      if (longitudeE6 != other.longitudeE6) {
         return false;
      }
      return true;
   }

   /**
    * False when either building coordinate still holds the Integer.MAX_VALUE default set by the
    * four-argument constructors.
    */
   public boolean hasBldgCoordinates() {
      return bldgLatitudeE6 != Integer.MAX_VALUE && bldgLongitudeE6 != Integer.MAX_VALUE;
   }

   /**
    * Prefers a non-empty label and otherwise falls back to the address, which may be null.
    */
   public String getDisplayLabel() {
      if (label != null && label.length() > 0)
         return label;
      return address;
   }

   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((address == null) ? 0 : address.hashCode());
      result = prime * result + (int) (bldgLatitudeE6 ^ (bldgLatitudeE6 >>> 32));
      result = prime * result + (int) (bldgLongitudeE6 ^ (bldgLongitudeE6 >>> 32));
      result = prime * result + ((label == null) ? 0 : label.hashCode());
      result = prime * result + (int) (latitudeE6 ^ (latitudeE6 >>> 32));
      result = prime * result + (int) (longitudeE6 ^ (longitudeE6 >>> 32));
      return result;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("TTAddress [mLatitudeE6=");
      builder.append(latitudeE6);
      builder.append(", mLongitudeE6=");
      builder.append(longitudeE6);
      builder.append(", mAddress=");
      builder.append(address);
      builder.append(", mLabel=");
      builder.append(label);
      builder.append(", mBldgLatitudeE6=");
      builder.append(bldgLatitudeE6);
      builder.append(", mBldgLongitudeE6=");
      builder.append(bldgLongitudeE6);
      builder.append("]");
      return builder.toString();
   }


}
