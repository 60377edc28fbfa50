package com.amap.api.services.route;

/**
 * Stand-in for AMap's RideRouteResult (search SDK), which is not served by Maven Central; this app
 * uses it only as a parameter type.
 */
public class RideRouteResult {
}
