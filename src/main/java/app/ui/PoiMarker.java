/*
 * Extends the map marker so that it can carry a time, a value and a description for a point of
 * interest. The map, the title, the position and the icon go to the MapMarker constructor along
 * with fixed numeric arguments.
 */
package app.ui;

import com.google.android.gms.maps.GoogleMap;

public class PoiMarker
extends MapMarker {
    public PoiMarker.MarkerInfo info;

    public PoiMarker(GoogleMap map, String title, double latitude, double longitude, int iconResId) {
        super(map, title, latitude, longitude, iconResId, 72, 0.5f, 0.5f);
    }

    /**
     * Each call replaces any previous info object. MarkerInfo keeps no conditionId field.
     */
    public void setInfo(long time, double value, int conditionId, String description) {
        this.info = new PoiMarker.MarkerInfo(time, value, conditionId, description);
    }

    /**
     * The inner class is not static, so each instance is bound to the PoiMarker that created it.
     */
    public class MarkerInfo {
        public final long time;
        public final double value;
        public final String description;

        public MarkerInfo(long timeMs, double value, int conditionId, String description) {
            this.time = timeMs;
            this.value = value;
            this.description = description;
        }
    }
}
