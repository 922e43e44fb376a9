package app.ui;

import java.util.ArrayList;
import java.util.List;

    /**
     * Route parameters: destination, type, configuration, vehicle, via and avoid points.
     */
    public final class TruckRoute {
        public final List<Address2> mVia = new ArrayList<>();
        public final List<Address2> mAvoid = new ArrayList<>();
        public final Address2 mDestination;
        public final int mType;
        public final int mConfig;
        public final boolean mRouteLess;
        /**
         * Vehicle configuration and characteristics. May be NULL.
         */
        public final Vehicle mVehicle;

        public TruckRoute(final Address2 destination,
                              final int type,
                              final int config,
                              final boolean routeLess,
                              final Vehicle vehicle) {
            mDestination = destination;
            mType = type;
            mConfig = config;
            // The vehicle is copied in here and copied again by getVehicle, so no caller shares
            // the stored instance.
            mVehicle = (null == vehicle) ? null : new Vehicle(vehicle);
            mRouteLess = routeLess;
        }

        /**
         * Add a via point at a specific position. For example, to add the first via point,
         * use position=0.
         *
         * @param address  a via point to add
         * @param position the index at which to insert the via point
         * @return the count of all via points after adding
         */
        public int addVia(final Address2 address, final Integer position) {
            // A null address is ignored and the count is returned unchanged; stored points are
            // always copies.
            if (null != address) {
                if (null == position) {
                    mVia.add(new Address2(address));
                } else {
                    // The position must be within 0..size; unlike removeVia, an out-of-range value
                    // throws IndexOutOfBoundsException here.
                    mVia.add(position, new Address2(address));
                }
            }
            return getViaCount();
        }

        /**
         * Get the Vehicle parameters needed for routing, if set.
         *
         * @return a copy of the Vehicle, or NULL if none.
         */
        public Vehicle getVehicle() {
            return (mVehicle == null) ? null : new Vehicle(mVehicle);
        }

        /**
         * Remove a via point at a specific position. For example, to remove the first via point,
         * use position=0.
         *
         * @param position the index of the via point to remove
         * @return the count of all remaining via points
         */
        public int removeVia(final int position) {
            // An out-of-range index is only logged; the list stays unchanged and the current count
            // is returned.
            try {
                mVia.remove(position);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return getViaCount();
        }

        /**
         * Returns null when there are no via points. Otherwise row 0 holds latitudes and row 1
         * longitudes, both in E6 units: three vias give long[2][3].
         */
        public long[][] getViaCoordinates() {
            final int viaSize = getViaCount();
            long[][] coordinates = null;
            for (int index = 0; index < viaSize; index++) {
                if (null == coordinates) {
                    coordinates = new long[2][getViaCount()];
                }
                coordinates[0][index] = mVia.get(index).latitudeE6;
                coordinates[1][index] = mVia.get(index).longitudeE6;
            }
            return coordinates;
        }

        @Override
        public boolean equals(final Object object) {
            if (this == object) {
                return true;
            }
            if (null == object || TruckRoute.class != object.getClass()) {
                return false;
            }
            final TruckRoute truckRoute = (TruckRoute) object;
            if (mType != truckRoute.mType) {
                return false;
            }
            if (mConfig != truckRoute.mConfig) {
                return false;
            }
            if (mRouteLess != truckRoute.mRouteLess) {
                return false;
            }
            if ((null != mDestination) ? !mDestination.equals(truckRoute.mDestination)
                    : null != truckRoute.mDestination) {
                return false;
            }
            if ((null != mVehicle) ? !mVehicle.equals(truckRoute.mVehicle)
                    : null != truckRoute.mVehicle) {
                return false;
            }
            // mVia and mAvoid are final and set at construction, so these null branches never run.
            // List equality also compares order.
            if ((null != mVia) ? !mVia.equals(truckRoute.mVia)
                    : null != truckRoute.mVia) {
                return false;
            }
            return ((null != mAvoid) ? mAvoid.equals(truckRoute.mAvoid)
                    : null == truckRoute.mAvoid);
        }

        @Override
        public int hashCode() {
            int result = ((null != mDestination) ? mDestination.hashCode() : 0);
            // Uses the same fields as equals; change both together.
            result = 31 * result + mType;
            result = 31 * result + mConfig;
            result = 31 * result + (mRouteLess ? 1 : 0);
            result = 31 * result + ((null != mVehicle) ? mVehicle.hashCode() : 0);
            result = 31 * result + ((null != mVia) ? mVia.hashCode() : 0);
            result = 31 * result + ((null != mAvoid) ? mAvoid.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "TTRoute{"
                    + "mDestination=" + mDestination
                    + ", mType=" + mType
                    + ", mConfig=" + mConfig
                    + ", mRouteLess=" + mRouteLess
                    + ", mVehicle=" + mVehicle
                    + ", mVia=" + mVia
                    + ", mAvoid=" + mAvoid + '}';
        }

        /**
         * Returns a copy, or null for a bad index, so callers must check for null.
         */
        public Address2 getVia(final int index) {
            try {
                return new Address2(mVia.get(index));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Coordinates must match exactly as doubles. Only the first matching via point is removed,
         * and the remaining count is returned.
         */
        public int removeViaAt(double latitude, double longitude) {
            final int size = getViaCount();
            if (0 == size)
                return 0;
            for (int index = 0; index < size; index++) {
                final Address2 viaPoint = this.getVia(index);
                if ((viaPoint != null)
                        && (viaPoint.getLatitude() == latitude)
                        && (viaPoint.getLongitude() == longitude)) {
                    removeVia(index);
                    break;
                }
            }
            return getViaCount();
        }

        public int getViaCount() {
            return mVia.size();
        }

        /**
         * Returns a copy, or null for a bad index.
         */
        public Address2 getAvoid(final int index) {
            try {
                return new Address2(mAvoid.get(index));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * A null address is ignored; a copy is stored so later edits to the argument don't reach
         * the route.
         */
        public int addAvoid(final Address2 address) {
            if (null != address)
                mAvoid.add(new Address2(address));
            return getAvoidCount();
        }

        public int getAvoidCount() {
            return mAvoid.size();
        }
    }
