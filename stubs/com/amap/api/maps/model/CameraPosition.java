package com.amap.api.maps.model;

/**
 * Stand-in for AMap's CameraPosition (3D map SDK), which is not served by Maven Central; holds
 * only the members this app calls: the camera target, plus its zoom level.
 */
public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
