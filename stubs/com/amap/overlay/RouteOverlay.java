package com.amap.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared part of the stand-ins for the route overlays of AMap's sample code, which apps copy and
 * which are not served by Maven Central (see DrivingRouteOverlay): a line from the start
 * through the pass points to the target, with a marker at each end. The stand-in paths have no
 * steps, so the line runs straight between those points.
 */
class RouteOverlay {
    private static final float LINE_WIDTH = 20f;
    private static final int SPAN_PADDING = 50; // pixels kept free around the route by zoomToSpan

    private final AMap mAMap;
    private final List<LatLng> mPoints = new ArrayList<LatLng>();
    private final int mColor;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private Polyline mPolyline;

    RouteOverlay(AMap amap, LatLonPoint start, LatLonPoint target, List<LatLonPoint> throughPoints, int color) {
        mAMap = amap;
        mColor = color;
        mPoints.add(new LatLng(start.getLatitude(), start.getLongitude()));
        if (throughPoints != null) {
            for (LatLonPoint p : throughPoints) {
                mPoints.add(new LatLng(p.getLatitude(), p.getLongitude()));
            }
        }
        mPoints.add(new LatLng(target.getLatitude(), target.getLongitude()));
    }

    public void addToMap() {
        mPolyline = mAMap.addPolyline(new PolylineOptions().addAll(mPoints).width(LINE_WIDTH).color(mColor));
        mMarkers.add(mAMap.addMarker(new MarkerOptions().position(mPoints.get(0))));
        mMarkers.add(mAMap.addMarker(new MarkerOptions().position(mPoints.get(mPoints.size() - 1))));
    }

    public void removeFromMap() {
        if (mPolyline != null) {
            mPolyline.remove();
            mPolyline = null;
        }
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
    }

    /** Moves the camera so the whole route fits the map view. */
    public void zoomToSpan() {
        mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds(mPoints), SPAN_PADDING));
    }

    /** The smallest box around the points (south-west and north-east corners). */
    static LatLngBounds bounds(List<LatLng> points) {
        double south = Double.MAX_VALUE, west = Double.MAX_VALUE;
        double north = -Double.MAX_VALUE, east = -Double.MAX_VALUE;
        for (LatLng p : points) {
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            west = Math.min(west, p.longitude);
            east = Math.max(east, p.longitude);
        }
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }
}
