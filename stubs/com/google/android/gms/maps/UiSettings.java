package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' UiSettings (play-services-maps), which is not served by Maven Central;
 * holds only the members this app calls, plus a getter for what was set.
 */
public class UiSettings {
    private boolean mMyLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return mMyLocationButtonEnabled;
    }
}
