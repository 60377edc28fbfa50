package com.autonavi.amap.mapcore;

/**
 * Stand-in for AMap's FPoint (3D map SDK, map core), which is not served by Maven Central; holds
 * only the members this app calls: a point with float coordinates.
 */
public class FPoint {
    public float x;
    public float y;
}
