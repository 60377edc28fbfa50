package com.amap.api.maps.model;

/**
 * Stand-in for AMap's MyLocationStyle (3D map SDK), which is not served by Maven Central; holds
 * only the members this app calls, plus getters for what was set.
 */
public class MyLocationStyle {
    private long mInterval;
    private int mMyLocationType;
    private boolean mShowMyLocation = true;
    private int mStrokeColor;
    private int mRadiusFillColor;

    /** Milliseconds between location updates. */
    public MyLocationStyle interval(long interval) {
        mInterval = interval;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    public MyLocationStyle myLocationType(int type) {
        mMyLocationType = type;
        return this;
    }

    public int getMyLocationType() {
        return mMyLocationType;
    }

    public MyLocationStyle showMyLocation(boolean show) {
        mShowMyLocation = show;
        return this;
    }

    public boolean isMyLocationShowing() {
        return mShowMyLocation;
    }

    public MyLocationStyle strokeColor(int color) {
        mStrokeColor = color;
        return this;
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public MyLocationStyle radiusFillColor(int color) {
        mRadiusFillColor = color;
        return this;
    }

    public int getRadiusFillColor() {
        return mRadiusFillColor;
    }
}
