package com.amap.api.services.core;

/**
 * Stand-in for AMap's LatLonPoint (search SDK), which is not served by Maven Central; holds only
 * the members this app calls: a latitude/longitude pair in degrees.
 */
public class LatLonPoint {
    private final double mLatitude;
    private final double mLongitude;

    public LatLonPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}
