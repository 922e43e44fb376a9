// Stand-in for the Google Maps Polyline: keeps its points and style; remove() takes it off the map stand-in.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    public List<LatLng> points;
    public int color;
    public float width;
    public boolean geodesic, visible = true;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<LatLng>(options.points);
        color = options.color;
        width = options.width;
        geodesic = options.geodesic;
    }

    public void remove() {
        owner.remove(this);
    }
}
