package com.amap.api.services.geocoder;

/**
 * Stand-in for AMap's RegeocodeAddress (search SDK), which is not served by Maven Central; holds
 * only the members this app calls, with setters to fill it.
 */
public class RegeocodeAddress {
    private String mFormatAddress;
    private String mCity;
    private String mProvince;

    public void setFormatAddress(String address) {
        mFormatAddress = address;
    }

    public String getFormatAddress() {
        return mFormatAddress;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getCity() {
        return mCity;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public String getProvince() {
        return mProvince;
    }
}
