package com.amap.api.services.help;

/**
 * Stand-in for AMap's Tip (search SDK), which is not served by Maven Central; holds only the
 * members this app calls: one suggestion's name.
 */
public class Tip {
    private String mName;

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
