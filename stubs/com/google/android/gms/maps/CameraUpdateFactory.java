// Stand-in for the Google Maps CameraUpdateFactory: makes the camera updates the map stand-in applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, null, 0, 0f);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, bounds, padding, 0f);
    }

    public static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate(null, null, 0, amount);
    }
}
