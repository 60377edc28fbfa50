package com.mivenex.Activity;

import com.amap.api.services.route.RouteSearch;

/**
 * Walking route from the phone to the current car; the same screen as NavDriveActivity.
 */
public class NavWalkActivity extends NavDriveActivity {

    @Override
    protected void search(RouteSearch.FromAndTo fromAndTo) {
        _search.calculateWalkRouteAsyn(new RouteSearch.WalkRouteQuery(fromAndTo));
    }
}
