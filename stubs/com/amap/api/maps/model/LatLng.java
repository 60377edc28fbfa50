package com.amap.api.maps.model;

/**
 * Stand-in for AMap's LatLng (3D map SDK), which is not served by Maven Central; holds only the
 * members this app calls: a latitude/longitude pair in degrees.
 */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
