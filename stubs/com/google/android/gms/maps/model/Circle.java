// Stand-in for the Google Maps Circle: keeps its centre, radius and style; remove() takes it off the map stand-in.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    public LatLng center;
    public double radius;
    public int fillColor, strokeColor;
    public float strokeWidth, zIndex;
    public boolean visible = true;

    /**
     * Circles always start visible; Google Maps takes CircleOptions.visible instead.
     */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
        zIndex = options.zIndex;
    }

    public LatLng getCenter() { return center; }
    public void setCenter(LatLng center) { this.center = center; }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void remove() {
        owner.remove(this);
    }
}
