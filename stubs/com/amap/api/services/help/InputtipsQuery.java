package com.amap.api.services.help;

/**
 * Stand-in for AMap's InputtipsQuery (search SDK), which is not served by Maven Central; holds
 * only the members this app calls: the keyword and the city it was made with.
 */
public class InputtipsQuery {
    private final String mKeyword;
    private final String mCity;

    public InputtipsQuery(String keyword, String city) {
        mKeyword = keyword;
        mCity = city;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public String getCity() {
        return mCity;
    }
}
