/*
 * Embeds a map view in a positioned container and keeps its location current. create inflates a
 * map layout and gets an IMap for the "gaode" provider, restoring it from the activity's saved
 * state when there is one. It sets the marker image, rotation and mode, asks for a location, turns
 * on geofencing when "geo" is positive, listens for events, and adds the container. updateField
 * refreshes the location and geofence, and map or marker clicks call
 * SendAction.trackController(null). viewDidDisappear destroys the map and clears _map; after that,
 * updateField and viewDidAppear do nothing.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.map.IMap;
import com.mivenex.map.MapUtils;

public class CreatorAbsMap extends IViewCreator implements IMap.OnMapEvent {
    TreeNode            _node;
    private IMap        _map;
    MyRelativeLayout    _layout;
    int                 _input;
    String              _sbg, _simg;
    View mBaseView;
    View mMap;

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
        _node = node;

        _layout = new MyRelativeLayout(parent.getContext());
        if (_layout == null)
            return -1;

        float w = _node.getFloat("width");
        float h = _node.getFloat("height");
        if (w < 0.001)
            w = node.getFloat("right") - node.getFloat("left");
        if (h < 0.001)
            h = node.getFloat("bottom") - _node.getFloat("top");
        float il=parent.getX(_node.getFloat("left"), w, h);
        float iw=parent.getW(w, w, h);
        float it=parent.getY(_node.getFloat("top"), iw, w, h);
        float ih=parent.getH(h, iw, w, h);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.leftMargin = (int)(il);
        params.topMargin = (int) (it);
        params.width = (int)(iw);
        params.height = (int)(ih);


        _simg = node.get("visibile.default");
        // Only the exact string "1" shows the map; unlike the labels, "true" hides it.
        if (!_simg.equals("1"))
            _layout.setVisibility(View.GONE);

        mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_gaoge, null);
        mMap = mBaseView.findViewById(R.id.map);
        // The map is built on the view found inside the inflated layout, and that whole layout
        // goes into the container.
        _map = MapUtils.getMapView("gaode", mMap);
        if (MainActivity._savedInstanceState != null)
            _map.onCreate(MainActivity._savedInstanceState);

        _map.setMode(1);
        _layout.addView(mBaseView);

        if (!_node.get("mark").isEmpty())
            _map.setMarkImage(_node.get("mark"));

        _map.setRotate(false);
        _map.setMode(5);
        _map.updateLocation();
        if (_node.getInt("geo") > 0)
            _map.onGeoFence(1);
        // Registering this object routes clicks and address results to the On... callbacks below.
        _map.setMapEventListener(this);

        parent.addView(_layout, params);
        if (_node.getInt("geo")>0)
            _map.onGeoFence(1);
        // Returns the box height as used space only when hasspace is exactly "1", else 0.
        return node.get("hasspace").equals("1") ? (int) ih : 0;
    }

    /// 编辑属性
    /// <returns>true=编辑完成，false=编辑取消</returns>
    @Override
    public boolean setField(TreeNode map){
        return true;
    }
    /// 刷新数据：更新数据到视图
    /// <param name="map">全字段数据</param>
    /// <returns>true=成功，false=失败</returns>
    @Override
    public boolean updateField(TreeNode map){
        if (_map != null) {
            // Safe to call after viewDidDisappear, since _map is then null and nothing runs.
            _map.updateLocation();
            if (_node.getInt("geo") > 0)
                _map.onGeoFence(1);
        }

        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }
    @Override
    public String getLabel() {
        return null;
    }
    @Override
    public void OnMarkClick(TreeNode tree) {
        SendAction.trackController(null);
    }
    @Override
    public void OnMapClick(TreeNode tree) {
        SendAction.trackController(null);
    }
    @Override
    public void OnGetAddress(TreeNode addr) {

    }

    @Override
    public void viewDidAppear()
    {
        // Calls onCreate again only while _map is still set; once the map is destroyed it is not
        // rebuilt here.
        if (_map!=null)
            _map.onCreate(MainActivity._savedInstanceState);
    }
    @Override
    public void viewDidDisappear()
    {
        if (_map!=null)
        {
            // The container is emptied before the map is destroyed, and _map is cleared so later
            // calls skip it.
            _layout.removeAllViews();
            _map.onDestroy();
            _map = null;
        }
    }
}
