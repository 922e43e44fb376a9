// Stand-in for the Google Maps GroundOverlayOptions: keeps the image, position, width and z-index of an overlay.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLng position;
    float width, zIndex;
    boolean visible = true;

    public GroundOverlayOptions image(BitmapDescriptor image) { this.image = image; return this; }
    public GroundOverlayOptions position(LatLng position, float width) { this.position = position; this.width = width; return this; }
    public GroundOverlayOptions visible(boolean visible) { this.visible = visible; return this; }
    public GroundOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
}
