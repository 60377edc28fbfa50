/*
 * Keeps in memory what the app adds to a map, its settings and its listeners, and applies each
 * camera update at once without drawing; a camera change posts one onCameraMove and then one
 * onCameraIdle, whereas the real map may report onCameraMove many times while the camera moves.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (play-services-maps), which is not served by Maven Central;
 * holds only the members this app calls, plus getters so a screen can be checked (the added
 * markers, lines and circles, the settings and the listeners, so a test can fire a click).
 *
 * Camera: it starts at (0, 0), zoom 2. moveCamera and animateCamera both apply the update at once
 * (there is no animation). After each change the camera move listener gets onCameraMove and then
 * the camera idle listener onCameraIdle, posted on the main looper as the real map reports after
 * drawing.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final MapView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private final List<Circle> mCircles = new ArrayList<Circle>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mTrafficEnabled;
    private boolean mMyLocationEnabled;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;
    private OnMapClickListener mOnMapClickListener;
    private OnCameraIdleListener mOnCameraIdleListener;
    private OnCameraMoveListener mOnCameraMoveListener;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;

    GoogleMap(MapView view) {
        mView = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines);
        mPolylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, mCircles);
        mCircles.add(circle);
        return circle;
    }

    /** Takes every marker, line and circle off the map. */
    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mCircles.clear();
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(mPolylines);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(mCircles);
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mView.frameWidth(), mView.frameHeight());
    }

    private void applyCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : mCamera.target;
        float zoom = !Float.isNaN(update.zoom) ? update.zoom : mCamera.zoom;
        // The target and zoom are stored exactly as given, with no clamping to the map's minimum
        // and maximum zoom as the real map does.
        mCamera = new CameraPosition(target, zoom);

        final OnCameraMoveListener moveListener = mOnCameraMoveListener;
        final OnCameraIdleListener idleListener = mOnCameraIdleListener;
        if (moveListener != null || idleListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (moveListener != null) moveListener.onCameraMove();
                    if (idleListener != null) idleListener.onCameraIdle();
                }
            });
        }
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return mTrafficEnabled;
    }

    /** Only recorded: nothing locates the phone here; a test can call the listener instead. */
    public void setMyLocationEnabled(boolean enabled) {
        // The real map throws SecurityException here when location permission has not been
        // granted; this stub accepts the call in any case.
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return mOnMarkerClickListener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    public OnMyLocationButtonClickListener getOnMyLocationButtonClickListener() {
        return mOnMyLocationButtonClickListener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return mOnMapClickListener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public OnCameraIdleListener getOnCameraIdleListener() {
        return mOnCameraIdleListener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        mOnCameraMoveListener = listener;
    }

    public OnCameraMoveListener getOnCameraMoveListener() {
        return mOnCameraMoveListener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    public OnMyLocationChangeListener getOnMyLocationChangeListener() {
        return mOnMyLocationChangeListener;
    }
}
