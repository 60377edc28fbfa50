package com.amap.api.services.geocoder;

/**
 * Stand-in for AMap's GeocodeSearch (search SDK), which is not served by Maven Central; holds only
 * what this app uses: the listener interface (the app never makes a GeocodeSearch).
 */
public class GeocodeSearch {
    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
