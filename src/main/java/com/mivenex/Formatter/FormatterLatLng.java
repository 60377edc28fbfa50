/*
 * Builds "lat,lng" text from two fields of the data map and ignores the value passed in.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

public class FormatterLatLng implements IFormatter {

    public FormatterLatLng(){}

    @Override
    public String type(){return null;}

    @Override
    public String format(TreeNode cfg, TreeNode map, String val){
        String slat = cfg.get("format.lat");
        String slng = cfg.get("format.lng");
        // Field names default to "lat" and "lng" when the config leaves them empty.
        if (slat.isEmpty())
            slat = "lat";
        if (slng.isEmpty())
            slng = "lng";
        String lat = map.get(slat);
        String lng = map.get(slng);
        // Only an empty latitude gives empty output; an empty longitude still yields "<lat>,".
        return lat.isEmpty() ? "" : lat + "," + lng;
    }

    @Override
    public String parser(TreeNode cfg, TreeNode map, String val){
        return null;
    }
}
