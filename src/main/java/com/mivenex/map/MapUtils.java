package com.mivenex.map;

import android.view.View;

import com.amap.api.maps.model.LatLng;

/**
 * Map factory, WGS-84 / GCJ-02 ("Mars") conversion and distances.
 */
public class MapUtils {
    static final double A = 6378245.0;
    static final double EE = 0.00669342162296594323;
    static final double EARTH_RADIUS = 6378137.0;

    private static MapUtils instance;

    /**
     * Called before the baidu map layout is inflated. There is no baidu map SDK in this build,
     * so there is nothing to initialise; it only keeps the one instance.
     */
    public static MapUtils getInstance() {
        if (instance == null)
            instance = new MapUtils();
        return instance;
    }

    /**
     * "gaode" and "google" get their map on mapView; any other type gets the plain IMap, whose
     * calls do nothing.
     */
    public static IMap getMapView(String mapType, View mapView) {
        IMap map;
        if (mapType.equals("gaode"))
            map = new GaodeMapImp();
        else if (mapType.equals("google"))
            map = new GoogleMapImp();
        else
            map = new IMap();
        map.init(mapView);
        return map;
    }

    public static boolean outOfChina(double lat, double lon) {
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * x, y: longitude - 105, latitude - 35.
     */
    public static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    public static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * WGS-84 to GCJ-02. Outside China the point is returned unchanged.
     */
    public static LatLng gdMars(double lat, double lng) {
        if (outOfChina(lat, lng))
            return new LatLng(lat, lng);
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLon = transformLon(lng - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(lat + dLat, lng + dLon);
    }

    /**
     * GCJ-02 back to WGS-84 (one step: the offset at the point is taken off again).
     */
    public static LatLng gdGPS(double lat, double lng) {
        LatLng mars = gdMars(lat, lng);
        return new LatLng(lat * 2 - mars.latitude, lng * 2 - mars.longitude);
    }

    /**
     * Great-circle distance in metres.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double rlat1 = Math.toRadians(lat1);
        double rlat2 = Math.toRadians(lat2);
        double a = Math.sin((rlat1 - rlat2) / 2);
        double b = Math.sin(Math.toRadians(lng1 - lng2) / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a * a + Math.cos(rlat1) * Math.cos(rlat2) * b * b));
    }
}
