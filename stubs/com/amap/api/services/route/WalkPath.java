package com.amap.api.services.route;

/**
 * Stand-in for AMap's WalkPath (search SDK), which is not served by Maven Central; holds only the
 * members this app calls: the length in metres and the time in seconds.
 */
public class WalkPath {
    private final float mDistance;
    private final long mDuration;

    public WalkPath(float distance, long duration) {
        mDistance = distance;
        mDuration = duration;
    }

    public float getDistance() {
        return mDistance;
    }

    public long getDuration() {
        return mDuration;
    }
}
