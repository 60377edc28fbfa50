package com.amap.util;

/**
 * Stand-in for AMapUtil of AMap's sample code, which apps copy and which is not served by Maven
 * Central; holds only the members this app calls: plain readable times and lengths.
 */
public class AMapUtil {
    /** Seconds as hours and minutes: 3900 gives "1h5min", 3600 "1h", 754 "12min", 45 "45s". */
    public static String getFriendlyTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        if (hours > 0) return minutes > 0 ? hours + "h" + minutes + "min" : hours + "h";
        if (minutes > 0) return minutes + "min";
        return seconds + "s";
    }

    /** Metres as kilometres with one decimal from 1000 m on: 1234 gives "1.2km", 850 "850m". */
    public static String getFriendlyLength(int metres) {
        if (metres >= 1000) return String.format(java.util.Locale.US, "%.1fkm", metres / 1000.0);
        return metres + "m";
    }
}
