package com.amap.api.maps.model;

import android.graphics.Typeface;

/**
 * Stand-in for AMap's Text (3D map SDK), which is not served by Maven Central; holds only the
 * members this app calls, plus getters for what was set. It starts with the values of its
 * TextOptions; the setters change them.
 */
public class Text {
    private LatLng mPosition;
    private String mText;
    private float mRotate;
    private final int mFontColor;
    private final int mFontSize;
    private final int mAlignX;
    private final int mAlignY;
    private final float mZIndex;
    private final Typeface mTypeface;

    public Text(TextOptions options) {
        mPosition = options.position;
        mText = options.text;
        mFontColor = options.fontColor;
        mFontSize = options.fontSize;
        mAlignX = options.alignX;
        mAlignY = options.alignY;
        mZIndex = options.zIndex;
        mTypeface = options.typeface;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setRotate(float rotate) {
        mRotate = rotate;
    }

    public float getRotate() {
        return mRotate;
    }

    public int getFontColor() {
        return mFontColor;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public int getAlignX() {
        return mAlignX;
    }

    public int getAlignY() {
        return mAlignY;
    }

    public float getZIndex() {
        return mZIndex;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }
}
