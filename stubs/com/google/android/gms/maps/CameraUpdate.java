package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' CameraUpdate (play-services-maps), which is not served by Maven
 * Central. It holds what CameraUpdateFactory was given; GoogleMap.moveCamera/animateCamera apply
 * it. A null target and a NaN zoom mean "not given, keep the camera's own".
 */
public class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
