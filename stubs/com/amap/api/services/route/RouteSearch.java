package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's RouteSearch (search SDK), which is not served by Maven Central; holds only
 * the members this app calls. AMap plans routes on its web service, which cannot be reached here,
 * so calculateDriveRouteAsyn works the route out locally: one DrivePath straight from the start to
 * the target, its length the great-circle distance in metres (haversine formula, earth radius
 * 6371000 m) and its time that length driven at a fixed 40 km/h, in whole seconds. The result,
 * with the start and target as given, goes to the listener with code 1000 (AMap's success code),
 * posted on the main looper; a walk route likewise, at 5 km/h. Pass points, avoid areas and the drive mode change nothing.
 */
public class RouteSearch {
    private static final double EARTH_RADIUS_M = 6371000.0;
    private static final double DRIVE_SPEED_M_PER_S = 40 / 3.6;
    private static final double WALK_SPEED_M_PER_S = 5 / 3.6;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }

    /** The start and the target of a route. */
    public static class FromAndTo {
        private final LatLonPoint mFrom;
        private final LatLonPoint mTo;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            mFrom = from;
            mTo = to;
        }

        public LatLonPoint getFrom() {
            return mFrom;
        }

        public LatLonPoint getTo() {
            return mTo;
        }
    }

    /** A drive route request; only the end points are used here. */
    public static class DriveRouteQuery {
        private final FromAndTo mFromAndTo;

        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                               List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
            mFromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return mFromAndTo;
        }
    }

    /** A walk route request; only the end points are used here. */
    public static class WalkRouteQuery {
        private final FromAndTo mFromAndTo;

        public WalkRouteQuery(FromAndTo fromAndTo) {
            mFromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return mFromAndTo;
        }
    }

    private OnRouteSearchListener mListener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        mListener = listener;
    }

    public void calculateDriveRouteAsyn(DriveRouteQuery query) {
        final OnRouteSearchListener listener = mListener;
        if (listener == null) return;
        LatLonPoint start = query.getFromAndTo().getFrom();
        LatLonPoint target = query.getFromAndTo().getTo();
        double distance = distance(start, target);
        List<DrivePath> paths = new ArrayList<DrivePath>();
        paths.add(new DrivePath((float) distance, Math.round(distance / DRIVE_SPEED_M_PER_S)));
        final DriveRouteResult result = new DriveRouteResult(paths, start, target);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDriveRouteSearched(result, 1000);
            }
        });
    }

    /** As calculateDriveRouteAsyn, walked at a fixed 5 km/h. */
    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        final OnRouteSearchListener listener = mListener;
        if (listener == null) return;
        LatLonPoint start = query.getFromAndTo().getFrom();
        LatLonPoint target = query.getFromAndTo().getTo();
        double distance = distance(start, target);
        List<WalkPath> paths = new ArrayList<WalkPath>();
        paths.add(new WalkPath((float) distance, Math.round(distance / WALK_SPEED_M_PER_S)));
        final WalkRouteResult result = new WalkRouteResult(paths, start, target);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onWalkRouteSearched(result, 1000);
            }
        });
    }

    /** Great-circle distance in metres (haversine). */
    private static double distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }
}
