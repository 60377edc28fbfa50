/*
 * Declares the static state for a map and POI tab: view-mode codes, the map view and fragment, and
 * layouts for the track, POI, history and history-list views. Because the fields are static, every
 * instance shares them, and each construction overwrites _context. Only _root and _setbg belong to
 * a single instance.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.View.MyRelativeLayout;
import com.mivenex.map.IMap;
import com.mivenex.map.MapPOIFragment;

public class TabMapPOIControler extends ConfigController {

    protected static Context _context;
    /**
     * Mode codes 1 to 4, one for each of the track, history list, history and POI views.
     */
    public static final int EM_TRACK = 1;
    public static final int EM_HIS_LIST = 2;
    public static final int EM_HISTORY = 3;
    public static final int EM_POI = 4;
    protected static View _baseView;
    public static TabMapPOIControler _instance = null;
    protected static MapPOIFragment _mapPOI = null;
    public static IMap _mapview;
    protected static VeclListController _vecllist;
    protected static MyRelativeLayout _layout;
    protected static MyRelativeLayout _maplayout;
    protected static RelativeLayout _track;
    protected static RelativeLayout _poi;
    protected static RelativeLayout _hist;
    protected static RelativeLayout _hislist;
    protected static ConfigController _lastCtrl = null;
    protected static int _stack = 0;

    protected RelativeLayout _root;

    public TabMapPOIControler(Context context) {
        super(context);
        _context = context;
    }

    protected boolean _setbg = false;

}
