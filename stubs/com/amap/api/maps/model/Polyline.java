package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's Polyline (3D map SDK), which is not served by Maven Central; holds only the
 * members this app calls, plus getters for what was set. remove() takes it off the map.
 */
public class Polyline {
    private final List<Polyline> mOnMap;
    private List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;

    /** onMap is the polyline list of the map it was added to. */
    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        mOnMap = onMap;
        mPoints = new ArrayList<LatLng>(options.points);
        mWidth = options.width;
        mColor = options.color;
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<LatLng>(points);
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }

    public void remove() {
        mOnMap.remove(this);
    }
}
