package com.amap.api.maps.model;

import java.util.List;

/**
 * Stand-in for AMap's Marker (3D map SDK), which is not served by Maven Central; holds only the
 * members this app calls, plus getters for what was set so a screen can be checked. It starts
 * with the values of its MarkerOptions; the setters change them. remove() takes it off the map.
 */
public class Marker {
    private final List<Marker> mOnMap;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private BitmapDescriptor mIcon;
    private final float mAnchorU;
    private final float mAnchorV;
    private final boolean mDraggable;
    private float mRotateAngle;
    private float mZIndex;
    private boolean mInfoWindowShown;
    private Object mObject;

    /** onMap is the marker list of the map it was added to. */
    public Marker(MarkerOptions options, List<Marker> onMap) {
        mOnMap = onMap;
        mPosition = options.position;
        mTitle = options.title;
        mSnippet = options.snippet;
        mIcon = options.icon;
        mAnchorU = options.anchorU;
        mAnchorV = options.anchorV;
        mDraggable = options.draggable;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void setRotateAngle(float angle) {
        mRotateAngle = angle;
    }

    public float getRotateAngle() {
        return mRotateAngle;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setObject(Object object) {
        mObject = object;
    }

    public Object getObject() {
        return mObject;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public void remove() {
        mOnMap.remove(this);
    }
}
