package com.amap.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the POI overlay of AMap's sample code, which apps copy and which is not served by
 * Maven Central; holds only the members this app calls. addToMap puts one marker per place on the
 * map (its title and snippet, and its index in the list as the marker's object), removeFromMap
 * takes them off again, zoomToSpan moves the camera to the places' bounds.
 */
public class PoiOverlay {
    private static final int SPAN_PADDING = 50; // pixels kept free around the places by zoomToSpan

    private final AMap mAMap;
    private final List<PoiItem> mPois;
    private final List<Marker> mMarkers = new ArrayList<Marker>();

    public PoiOverlay(AMap amap, List<PoiItem> pois) {
        mAMap = amap;
        mPois = pois;
    }

    public void addToMap() {
        for (int i = 0; i < mPois.size(); i++) {
            PoiItem poi = mPois.get(i);
            Marker marker = mAMap.addMarker(new MarkerOptions()
                    .position(position(poi))
                    .title(poi.getTitle())
                    .snippet(poi.getSnippet()));
            marker.setObject(i);
            mMarkers.add(marker);
        }
    }

    public void removeFromMap() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
    }

    /** Moves the camera so all places fit the map view; with no places nothing moves. */
    public void zoomToSpan() {
        if (mPois.isEmpty()) return;
        List<LatLng> points = new ArrayList<LatLng>();
        for (PoiItem poi : mPois) {
            points.add(position(poi));
        }
        mAMap.moveCamera(CameraUpdateFactory.newLatLngBounds(RouteOverlay.bounds(points), SPAN_PADDING));
    }

    private static LatLng position(PoiItem poi) {
        return new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());
    }
}
