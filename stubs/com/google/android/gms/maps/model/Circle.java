package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Stand-in for Google Maps' Circle (play-services-maps), which is not served by Maven Central;
 * holds only the members this app calls, plus getters for what was set. It starts with the values
 * of its CircleOptions; the setters change them. remove() takes it off the map.
 */
public class Circle {
    private final List<Circle> mOnMap;
    private LatLng mCenter;
    private double mRadius;
    private final int mFillColor;
    private final int mStrokeColor;
    private final float mStrokeWidth;

    /** onMap is the circle list of the map it was added to. */
    public Circle(CircleOptions options, List<Circle> onMap) {
        mOnMap = onMap;
        mCenter = options.center;
        mRadius = options.radius;
        mFillColor = options.fillColor;
        mStrokeColor = options.strokeColor;
        mStrokeWidth = options.strokeWidth;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public double getRadius() {
        return mRadius;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public void remove() {
        mOnMap.remove(this);
    }
}
