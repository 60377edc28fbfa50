package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/**
 * Stand-in for AMap's CameraUpdate (3D map SDK), which is not served by Maven Central. It holds
 * what CameraUpdateFactory was given; AMap.moveCamera/animateCamera apply it. A null target or
 * bounds and a NaN zoom mean "not given, keep the camera's own".
 */
public class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
