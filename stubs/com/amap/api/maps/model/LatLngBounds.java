package com.amap.api.maps.model;

/**
 * Stand-in for AMap's LatLngBounds (3D map SDK), which is not served by Maven Central; holds only
 * the members this app calls: the two corners, kept as given.
 */
public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
