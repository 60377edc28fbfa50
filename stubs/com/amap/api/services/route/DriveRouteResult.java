package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

/**
 * Stand-in for AMap's DriveRouteResult (search SDK), which is not served by Maven Central; holds
 * only the members this app calls: the paths found and the two end points.
 */
public class DriveRouteResult {
    private final List<DrivePath> mPaths;
    private final LatLonPoint mStartPos;
    private final LatLonPoint mTargetPos;

    public DriveRouteResult(List<DrivePath> paths, LatLonPoint startPos, LatLonPoint targetPos) {
        mPaths = paths;
        mStartPos = startPos;
        mTargetPos = targetPos;
    }

    public List<DrivePath> getPaths() {
        return mPaths;
    }

    public LatLonPoint getStartPos() {
        return mStartPos;
    }

    public LatLonPoint getTargetPos() {
        return mTargetPos;
    }
}
