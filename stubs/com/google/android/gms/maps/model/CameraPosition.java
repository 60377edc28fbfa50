package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' CameraPosition (play-services-maps), which is not served by Maven
 * Central; holds only the members this app calls: the camera target, plus its zoom level. A
 * builder that is given no zoom builds zoom 0.
 */
public class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private LatLng mTarget;

        public Builder target(LatLng target) {
            mTarget = target;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(mTarget, 0f);
        }
    }
}
