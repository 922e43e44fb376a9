// Stand-in for the Google Maps GroundOverlay: keeps its image, position and width; remove() takes it off the map stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<GroundOverlay> owner;
    public BitmapDescriptor image;
    public LatLng position;
    public float width, zIndex;
    public boolean visible;

    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> owner) {
        this.owner = owner;
        image = options.image;
        position = options.position;
        width = options.width;
        zIndex = options.zIndex;
        visible = options.visible;
    }

    public LatLng getPosition() { return position; }
    public void setDimensions(float width) { this.width = width; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void remove() {
        owner.remove(this);
    }
}
