package com.amap.api.services.geocoder;

/**
 * Stand-in for AMap's RegeocodeResult (search SDK), which is not served by Maven Central; holds
 * only the members this app calls: the address found for a point.
 */
public class RegeocodeResult {
    private final RegeocodeAddress mAddress;

    public RegeocodeResult(RegeocodeAddress address) {
        mAddress = address;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return mAddress;
    }
}
