// Stand-in for the Google Maps UiSettings: keeps the map controls and gestures the code switches.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean zoomControlsEnabled = true, compassEnabled = true, myLocationButtonEnabled = true;
    public boolean rotateGesturesEnabled = true, tiltGesturesEnabled = true;

    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }
}
