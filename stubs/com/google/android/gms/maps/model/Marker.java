// Stand-in for the Google Maps Marker: keeps its values; remove() takes it off the map stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final String id;
    private final List<Marker> owner;
    public LatLng position;
    public String title, snippet;
    public BitmapDescriptor icon;
    public float anchorU, anchorV, rotation;
    public boolean draggable, flat, visible = true, infoWindowShown;

    /**
     * Snippet, rotation and visibility start as null, 0 and visible; Google Maps copies them from
     * MarkerOptions.
     */
    public Marker(String id, MarkerOptions options, List<Marker> owner) {
        this.id = id;
        this.owner = owner;
        position = options.position;
        title = options.title;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        draggable = options.draggable;
        flat = options.flat;
    }

    public String getId() { return id; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public float getRotation() { return rotation; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public void setAnchor(float u, float v) { anchorU = u; anchorV = v; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    /**
     * Only sets a flag; Google Maps draws the info window.
     */
    public void showInfoWindow() { infoWindowShown = true; }

    public void remove() {
        owner.remove(this);
    }
}
