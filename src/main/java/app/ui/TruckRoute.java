package app.ui;

import java.util.ArrayList;
import java.util.List;

    /**
     * Route parameters: destination, type, configuration, vehicle, via and avoid points.
     */
    public final class TruckRoute {
        public final List<Address2> via = new ArrayList<>();
        public final List<Address2> avoid = new ArrayList<>();
        public final Address2 destination;
        public final int type;
        public final int config;
        public final boolean routeLess;
        /**
         * Vehicle configuration and characteristics. May be NULL.
         */
        public final Vehicle vehicle;

        public TruckRoute(final Address2 destination,
                              final int type,
                              final int config,
                              final boolean routeLess,
                              final Vehicle vehicle) {
            this.destination = destination;
            this.type = type;
            this.config = config;
            // The vehicle is copied in here and copied again by getVehicle, so no caller shares
            // the stored instance.
            this.vehicle = (null == vehicle) ? null : new Vehicle(vehicle);
            this.routeLess = routeLess;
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
                    via.add(new Address2(address));
                } else {
                    // The position must be within 0..size; unlike removeVia, an out-of-range value
                    // throws IndexOutOfBoundsException here.
                    via.add(position, new Address2(address));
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
            return (vehicle == null) ? null : new Vehicle(vehicle);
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
                via.remove(position);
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
                coordinates[0][index] = via.get(index).latitudeE6;
                coordinates[1][index] = via.get(index).longitudeE6;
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
            if (type != truckRoute.type) {
                return false;
            }
            if (config != truckRoute.config) {
                return false;
            }
            if (routeLess != truckRoute.routeLess) {
                return false;
            }
            if ((null != destination) ? !destination.equals(truckRoute.destination)
                    : null != truckRoute.destination) {
                return false;
            }
            if ((null != vehicle) ? !vehicle.equals(truckRoute.vehicle)
                    : null != truckRoute.vehicle) {
                return false;
            }
            // via and avoid are final and set at construction, so these null branches never run.
            // List equality also compares order.
            if ((null != via) ? !via.equals(truckRoute.via)
                    : null != truckRoute.via) {
                return false;
            }
            return ((null != avoid) ? avoid.equals(truckRoute.avoid)
                    : null == truckRoute.avoid);
        }

        @Override
        public int hashCode() {
            int result = ((null != destination) ? destination.hashCode() : 0);
            // Uses the same fields as equals; change both together.
            result = 31 * result + type;
            result = 31 * result + config;
            result = 31 * result + (routeLess ? 1 : 0);
            result = 31 * result + ((null != vehicle) ? vehicle.hashCode() : 0);
            result = 31 * result + ((null != via) ? via.hashCode() : 0);
            result = 31 * result + ((null != avoid) ? avoid.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "TTRoute{"
                    + "mDestination=" + destination
                    + ", mType=" + type
                    + ", mConfig=" + config
                    + ", mRouteLess=" + routeLess
                    + ", mVehicle=" + vehicle
                    + ", mVia=" + via
                    + ", mAvoid=" + avoid + '}';
        }

        /**
         * Returns a copy, or null for a bad index, so callers must check for null.
         */
        public Address2 getVia(final int index) {
            try {
                return new Address2(via.get(index));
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
            return via.size();
        }

        /**
         * Returns a copy, or null for a bad index.
         */
        public Address2 getAvoid(final int index) {
            try {
                return new Address2(avoid.get(index));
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
                avoid.add(new Address2(address));
            return getAvoidCount();
        }

        public int getAvoidCount() {
            return avoid.size();
        }
    }
