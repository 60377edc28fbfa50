package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback (play-services-maps), which is not served by Maven
 * Central.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
