package com.mivenex.Utils;

import com.amap.api.maps.model.LatLng;
import com.mivenex.map.MapUtils;

/**
 * WGS-84 / GCJ-02 for AMap; the maths is MapUtils'.
 */
public class MapUtil {

    public static LatLng gdMars(double lat, double lng) {
        return MapUtils.gdMars(lat, lng);
    }

    public static LatLng gdGPS(double lat, double lng) {
        return MapUtils.gdGPS(lat, lng);
    }
}
