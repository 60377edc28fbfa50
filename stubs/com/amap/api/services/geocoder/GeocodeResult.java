package com.amap.api.services.geocoder;

/**
 * Stand-in for AMap's GeocodeResult (search SDK), which is not served by Maven Central; this app
 * uses it only as a parameter type.
 */
public class GeocodeResult {
}
