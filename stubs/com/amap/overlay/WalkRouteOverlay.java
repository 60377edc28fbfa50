package com.amap.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;

/**
 * Stand-in for the walk-route overlay of AMap's sample code, which apps copy and which is not
 * served by Maven Central; holds only the members this app calls. addToMap puts a green line from
 * the start to the target and a marker at each end on the map, removeFromMap takes them off
 * again, zoomToSpan moves the camera to the route's bounds.
 */
public class WalkRouteOverlay extends RouteOverlay {
    private final WalkPath mPath; // kept as given; the stand-in path has no steps to draw

    public WalkRouteOverlay(Context context, AMap amap, WalkPath path, LatLonPoint start, LatLonPoint target) {
        super(amap, start, target, null, Color.GREEN);
        mPath = path;
    }
}
