package com.amap.overlay;

import android.content.Context;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;

import java.util.List;

/**
 * Stand-in for the drive-route overlay of AMap's sample code, which apps copy and which is not
 * served by Maven Central; holds only the members this app calls. addToMap puts a blue line from
 * the start through the pass points to the target and a marker at each end on the map,
 * removeFromMap takes them off again, zoomToSpan moves the camera to the route's bounds.
 */
public class DrivingRouteOverlay extends RouteOverlay {
    private final DrivePath mPath; // kept as given; the stand-in path has no steps to draw

    public DrivingRouteOverlay(Context context, AMap amap, DrivePath path, LatLonPoint start,
                               LatLonPoint target, List<LatLonPoint> throughPoints) {
        super(amap, start, target, throughPoints, Color.BLUE);
        mPath = path;
    }
}
