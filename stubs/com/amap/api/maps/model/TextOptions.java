package com.amap.api.maps.model;

import android.graphics.Typeface;

/**
 * Stand-in for AMap's TextOptions (3D map SDK), which is not served by Maven Central; holds only
 * the members this app calls. A Text copies these values when it is added to the map.
 */
public class TextOptions {
    LatLng position;
    String text;
    int fontColor = 0xFF000000;
    int fontSize = 20;
    int alignX;
    int alignY;
    float zIndex;
    Typeface typeface = Typeface.DEFAULT;

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    public TextOptions fontColor(int color) {
        fontColor = color;
        return this;
    }

    public TextOptions fontSize(int size) {
        fontSize = size;
        return this;
    }

    public TextOptions align(int alignX, int alignY) {
        this.alignX = alignX;
        this.alignY = alignY;
        return this;
    }

    public TextOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public TextOptions typeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }
}
