/*
 * Maps names of the form "@name" to XML resource ids through a static TreeMap filled on demand.
 * getDraw calls init first, so the table is built on the first lookup, and init fills it only
 * while it is empty.
 */
package com.mivenex.Utils;

import com.mivenex.core.R;

import java.util.Map;
import java.util.TreeMap;

public class ResUtil {
    public static Map<String,Integer> _draws = new TreeMap<String,Integer>();
    public static void init()
    {
        if(_draws.isEmpty())
        {
            _draws.put("@bg_black_rect_orange_selector", R.xml.bg_black_rect_orange_selector);
            _draws.put("@shape_rect_round_orange_white", R.xml.shape_rect_round_orange_white);
            _draws.put("@btn_orange_selector", R.xml.btn_orange_selector);
            _draws.put("@btn_blue_selector", R.xml.btn_blue_selector);
            _draws.put("@shape_rect_round_gray", R.xml.shape_rect_round_gray);
            _draws.put("@shape_rect_round_orange_black", R.xml.shape_rect_round_orange_black);
        }
    }
    public static int getDraw(String name)
    {
        init();

        int res = _draws.get(name);
        return res > 0 ? res: 0;
    }
}
