package com.amap.api.maps.model;

import java.util.List;

/**
 * Stand-in for AMap's Circle (3D map SDK), which is not served by Maven Central; holds only the
 * members this app calls, plus getters for its options. remove() takes it off the map.
 */
public class Circle {
    private final List<Circle> mOnMap;
    private final LatLng mCenter;
    private final double mRadius;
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

    public LatLng getCenter() {
        return mCenter;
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
