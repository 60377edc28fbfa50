package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' Projection (play-services-maps), which is not served by Maven Central;
 * holds only the members this app calls. It is a snapshot of the camera taken by
 * GoogleMap.getProjection().
 *
 * The mapping is a simple linear one: the centre of the map view (width x height pixels) shows
 * the camera target, north is up, and one pixel is 360 / (256 * 2^zoom) degrees on both axes
 * (the Web Mercator scale at the equator, with no stretch for latitude).
 */
public class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double degreesPerPixel = 360.0 / (256.0 * Math.pow(2, mCamera.zoom));
        double lat = mCamera.target.latitude - (point.y - mHeight / 2.0) * degreesPerPixel;
        double lng = mCamera.target.longitude + (point.x - mWidth / 2.0) * degreesPerPixel;
        return new LatLng(lat, lng);
    }
}
