/*
 * Connects the AMap SDK to the IMap interface. It owns the MapView and its AMap, redraws the map
 * for whichever mode setMode selects (tracking of all devices, history playback, geofence circle,
 * or flow line from phone to device), and answers the SDK's search, geocode, input-tip, route,
 * marker, camera and map-click callbacks. Device data comes from UtilsField and UtilsMapPath,
 * settings come from MyApplication.gsAppCfg, and values that other screens read are written to
 * MyApplication.gsSwap. mMarks and mTexts map a device tid to the marker and label now drawn;
 * clear() empties them together with the map, so each init method rebuilds them. init must run
 * before onCreate, which obtains _amap and registers the listeners; until then most methods return
 * early.
 */
package com.mivenex.map;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.amap.overlay.DrivingRouteOverlay;
import com.amap.overlay.PoiOverlay;
import com.amap.overlay.WalkRouteOverlay;
import com.amap.util.AMapUtil;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Cmd.Third18GPS;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.MapUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMapPath;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GaodeMapImp extends IMap
	implements PoiSearch.OnPoiSearchListener, Inputtips.InputtipsListener,
				GeocodeSearch.OnGeocodeSearchListener, AMap.OnMarkerClickListener,
				AMap.OnCameraChangeListener, AMap.OnMapClickListener,
				RouteSearch.OnRouteSearchListener
{	
	// 地图必要
	MapView  _mapview = null;
	
	// 几个引用
	MapView	_layout;
	/**
	 * Taken from _mapview in onCreate; nearly every public method returns at once while _layout or
	 * _amap is null.
	 */
	AMap _amap;
	/**
	 * Removed and reset to null at the start of onGeoFence.
	 */
	Circle _circle; // 圈图
	/**
	 * POI marker whose driving route was last requested from onMarkerClick; clearNav hides its
	 * info window and drops it.
	 */
	Marker _route; // 选中路线mark
	/**
	 * Device marker whose info window is open in tracking mode; set by onTrack and onMarkerClick,
	 * cleared by onMapClick.
	 */
	Marker _curMark; // 当前mark
	
	// 定位显示
	boolean _lphone = false; // false gps true 手机
	LatLng _locPhone; 	// phone location
	/**
	 * Value of UtilsField.ssk() when initTrack last ran; updateLocation rebuilds the whole
	 * tracking layer once the current value differs.
	 */
	String _luid; // 上次的设备id
	
	// 历史信息
	private int _maxspd; // 当前历史图中的最大速度值
	/**
	 * Number of history points drawn, capped at 10000 by initHistory.
	 */
	private int _hcount; // 历史数量
	/**
	 * Moving marker of history playback; onPlay builds the history layer first while it is null,
	 * and onPlayMove repositions it.
	 */
	private Marker _hmark;
	private Marker marker2;
	
	// 位置中心点
	LatLng centerLatLng;
	
	// 流向设备
	String flow_lat;
	/**
	 * flow_lat and flow_lng keep the raw lat and lng strings of the last device position in flow
	 * mode, so updateFlow can skip a refresh whose strings are unchanged.
	 */
	String flow_lng;
	/**
	 * Last device position after MapUtils.gdMars; the start of the next segment updateFlow draws.
	 */
	LatLng flow_latlng;
	/**
	 * Line from the phone fix (_plat, _plng) to the device; updateFlow replaces its two points
	 * instead of adding a new line.
	 */
	Polyline flow_plpc;
	
	// 设备列表点
	private Map<String, Marker>  mMarks = new TreeMap<String, Marker>(); 
	/**
	 * Both maps are keyed by device tid. In flow mode mMarks also holds the keys "begin" and "dev"
	 * besides the device's tid.
	 */
	private Map<String, Text>  mTexts = new TreeMap<String, Text>(); 
	
	// 搜索结果处理
	private int _page = 0;
	/**
	 * Stored with _page by searchInCity and called back from onPoiSearched with that page.
	 */
	private IMap.OnGetPoiResult _poiResultCall; // 结果回调	
	private PoiSearch poiSearch;
	/**
	 * Latest POI query; onPoiSearched ignores any result whose query does not equal it, so only
	 * the newest search is drawn.
	 */
	private PoiSearch.Query query;
	private GeocodeSearch geocoderSearch;
	/**
	 * POIs of the last accepted search; searchRouteResult indexes it with the int stored as a
	 * marker's object.
	 */
	List<PoiItem> poiItems;
 PoiResult poiResult; // poi返回的结果
	PoiOverlay poiOverlay;// poi图层 

	// 引导处理
	DrivingRouteOverlay drivingRouteOverlay;
	/**
	 * Together with drivingRouteOverlay, holds at most one drawn route of each kind; clearNav and
	 * the route callbacks remove the old overlay from the map before dropping it.
	 */
	WalkRouteOverlay walkRouteOverlay;
	private RouteSearch mRouteSearch;
	private WalkRouteResult mWalkRouteResult;
	private DriveRouteResult mDriveRouteResult;
	
	/**
	 * Shared style object; onCreate, the location listener and onPhone change it and pass it again
	 * to setMyLocationStyle.
	 */
	MyLocationStyle  myLocationStyle;

	@Override
	public void init(View parent){	
		// Both fields refer to the same view; the cast throws ClassCastException if parent is not
		// a MapView.
		_layout = _mapview = (MapView) parent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		// The MapView gets onCreate before getMap is asked for the map, as the SDK's lifecycle
		// requires.
		if(_mapview != null) _mapview.onCreate(savedInstanceState); //生命周期：需要创建地图实例
		_amap = _mapview.getMap();
		if(_amap != null){
			_amap.setOnMarkerClickListener(this);
			mRouteSearch = new RouteSearch(_layout.getContext());
			mRouteSearch.setRouteSearchListener(this);
			
			// Location updates every 2000 ms with a hidden marker and transparent accuracy circle;
			// location stays disabled until onPhone turns it on.
			myLocationStyle = new MyLocationStyle(); 
			myLocationStyle.interval(2000);
			myLocationStyle.myLocationType(5);
			myLocationStyle.showMyLocation(false);
			myLocationStyle.strokeColor(Color.TRANSPARENT);
			myLocationStyle.radiusFillColor(Color.TRANSPARENT);
			_amap.setMyLocationStyle(myLocationStyle);
			_amap.setMyLocationEnabled(false);
			
			// Each fix is stored in _plat/_plng and marks _location; only when both coordinates
			// exceed 0.001 in magnitude does it centre the camera and switch location off again,
			// so one valid fix is used per enable. A fix of (0.0, 116.4) is stored but moves
			// nothing.
			_amap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
				@Override
				public void onMyLocationChange(Location location) {
					_location = 1;
					_plat = location.getLatitude();
					_plng = location.getLongitude();
					// 只在坐标有效时处理
					if(Math.abs(_plat) > 0.001 && Math.abs(_plng) > 0.001){
						_amap.setMyLocationStyle(myLocationStyle);
						_lphone = false;
						setCamera(_plat, _plng);
						_amap.setMyLocationEnabled(false);
					}
				}
			});
			_amap.setOnCameraChangeListener(this);
			_amap.setOnMapClickListener(this);
			// Applies the mode that setMode recorded before the map existed; mode 11 is not
			// reapplied here.
			if(_curMode != 11) setMode(_curMode);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		if(_mapview != null) _mapview.onSaveInstanceState(outState); //生命周期：需要保存地图状态
	}
	@Override
	public void onDestroy(){
		if(_mapview != null) _mapview.onDestroy(); //生命周期：需要销毁地图实例
	}
	@Override
	public void onResume(){
		if(_mapview != null) _mapview.onResume(); //生命周期：需要重新开启地图
	}
	@Override
	public void onPause(){
		if(_mapview != null) _mapview.onPause(); //生命周期：需要停止地图
	}
	
	@Override
	public void release(){
		
	}
	
	@Override
	public View getMap(){
		return _mapview;
	}
	
	@Override
	public void setMode(int mode){
		// The mode is recorded even when the map is not ready, so onCreate can apply it later.
		// Otherwise the map is wiped and the layer for mode 1, 2, 5 or 6 is built; any other value
		// leaves an empty map.
		_curMode = mode;
		if(_layout == null || _amap == null) return;
		clear(); // 清除
		
		switch(mode){
		case 1:// 跟踪 
			initTrack();
			break;
		case 2: // 历史
			initHistory();
			break;
		case 5: // 围栏
			initGeoFence();
			break;
		case 6: // 流向
			initFlow();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void setLocation(double lat, double lng){
		// Wipes all layers and shows one centred marker at the MapUtils.gdMars position, then pans
		// and zooms to 15 as two separate animations.
		if(_layout == null || _amap == null) return;
		clear();
		LatLng latlng = MapUtils.gdMars(lat, lng);
		_amap.addMarker(new MarkerOptions().anchor(0.5f,  0.5f).position(latlng));
		//对健地图向中心移动
		_amap.animateCamera(CameraUpdateFactory.changeLatLng(latlng));
		_amap.animateCamera(CameraUpdateFactory.zoomTo(15f));
	}
	
	// 清除
	public void clear(){
		// Removes every overlay and forgets the tid maps, so no stale Marker or Text is updated
		// later; callers rebuild what they need.
		if(_layout == null || _amap == null) return;
		if(_amap != null){
			_amap.clear();
		}
		mMarks.clear();
		mTexts.clear();
	}
	
	// 需要转为高德的
	public void setCamera(LatLng latlng, float zoom){
		CameraUpdate cu;
		// A zoom of 0.1 or less keeps the current zoom and only pans: setCamera(p, 16) pans and
		// zooms, setCamera(p, 0) only pans.
		if(zoom > 0.1){
			cu = CameraUpdateFactory.newLatLngZoom(latlng, zoom);
		}else{
			cu = CameraUpdateFactory.changeLatLng(latlng);
		}
		_amap.animateCamera(cu);
	}
	
	// 设置地图中心
	public void setCamera(LatLng latlng){
		_amap.animateCamera(CameraUpdateFactory.changeLatLng(latlng));
	}

	// 设置地图中心
	private void setCamera(double lat, double lng){
		// Builds the LatLng directly, without MapUtils.gdMars, from the coordinates it is given.
		LatLng latlng = new LatLng(lat, lng);
		setCamera(latlng);
	}
	//--------------------------------------------------------------------------
	// 导航相关
	//--------------------------------------------------------------------------
	
	// 导航初始化
	void initNavi(){
		
	}
	
	//--------------------------------------------------------------------------
	// 历史相关
	//--------------------------------------------------------------------------
	void initHistory(){		
		// With fewer than 2 path rows only the device's last location gets the moving marker;
		// otherwise a polyline through at most 10000 rows is drawn with begin, moving and end
		// markers, and the camera goes to the start at zoom 16.
		TreeNode dev = UtilsField.curdev();
		if(_layout == null || _amap == null) return;
		_amap.clear();
		TreeNode rows = UtilsMapPath.path(); // 历史数据
		int cnt = rows.size(); // 点数
		TreeNode item;
		String key;
		TreeNode txn = null;
		TreeNode last = null;
		int speed;

		// 移动点
		if(cnt < 2){ // 最少2个点
			// With no current device the method returns, leaving the cleared map.
			if(dev == null) return;
			double lat = dev.getDouble("lloc.lat");
			double lng = dev.getDouble("lloc.lng");
			LatLng latlng = new LatLng(lat, lng); 
			
			MarkerOptions markerOption = new MarkerOptions();
			markerOption.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapHistory()) );
			markerOption.position(latlng);
			markerOption.draggable(false);
			// Any his.rotate value but "0" anchors the icon at its centre, so a rotation turns it
			// about the point itself.
			if(!MyApplication.gsAppCfg().get("widget.map.config.his.rotate").equals("0")){
				markerOption.anchor(0.5f, 0.5f);
			}
 		 _hmark = _amap.addMarker(markerOption);
			// Lifts the moving marker 100 above its own z-index so it draws over the path.
			_hmark.setZIndex(_hmark.getZIndex() + 100);
			setCamera(latlng, 16);
			return;
		}
		// Longer paths are cut: 25000 rows draw only the first 10000 in enumeration order.
		if(cnt > 10000) cnt = 10000;
		_hcount = cnt;

		// _maxspd
		_maxspd = 0;

		// 绘制运行轨迹
		PolylineOptions po; // mpa.addPolyline()
		// An empty trip colour setting falls back to red rgb(255, 34, 0).
		String color = MyApplication.gsAppCfg().get("widget.map.config.trip.color");
		if(color.isEmpty()){
			po = new PolylineOptions().width(10).color(Color.rgb(255, 34, 0));  
		}else{
			po = new PolylineOptions().width(10).color(DensityUtil.getRgb(color));
		}
		Set<String> list = rows.enumerator(-1);
		Iterator<String> it = list.iterator();
		// Each row gives latitude mt, longitude mg and speed s; the loop keeps the first row in
		// txn, the latest in last, and the largest speed in _maxspd, so speeds 20, 55, 40 leave
		// 55.
		for(int i=0; i<cnt&&it.hasNext(); i++){// (key, value) = {"mt":,"mg":,"s":,"utc":},
			key = it.next();
			item = rows.node(key);
			int speed2 = 0;
			speed2=item.getInt("s");
			
			double lat = item.getDouble("mt");
			double lng = item.getDouble("mg");
			speed=speed2;
			// 取最大速度
			if(_maxspd < speed){
				_maxspd = speed;
			}
			// 开始点
			if(txn == null){
				txn = item;
			}
			// 最后点
			last = item;
			// 绘制点
			LatLng latlng = new LatLng(lat, lng);
			po.add(latlng);
		}
		_amap.addPolyline(po);
		
		// 计算初始点，最后点，在加载mark
		double lat = txn.getDouble("mt");
		double lng = txn.getDouble("mg");
		// The start row's d field sets the moving marker's first angle, applied only when
		// his.rotate is not "0".
		float d = (float) txn.getDouble("d");;
		LatLng latlng = new LatLng(lat, lng);
		
		// 开始
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip("begin")) );
		markerOption.position(latlng);
		markerOption.draggable(false);
		_amap.addMarker(markerOption);
		
		// 移动图标
		markerOption = new MarkerOptions();
		markerOption.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapHistory()) );
		markerOption.position(latlng);
		markerOption.draggable(false);
		if(!MyApplication.gsAppCfg().get("widget.map.config.his.rotate").equals("0")){
			markerOption.anchor(0.5f, 0.5f);
		}
 		_hmark = _amap.addMarker(markerOption);
 		if(!MyApplication.gsAppCfg().get("widget.map.config.his.rotate").equals("0")){
 			_hmark.setRotateAngle(d);
 		}
		_hmark.setZIndex(_hmark.getZIndex() + 100);
		setCamera(latlng, 16);
		
		// 最后的点
		lat = last.getDouble("mt");
		lng = last.getDouble("mg");
		LatLng latlng1 = new LatLng(lat, lng);
		
		// 结束
		markerOption = new MarkerOptions();
		markerOption.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip("end")) );
		markerOption.position(latlng1);
		markerOption.draggable(false);
		_amap.addMarker(markerOption);
	}
	
	// 播放事件
	@Override
	public void onPlay(){
		// Builds the history layer first when no moving marker exists, then advances one step.
		if(_hmark == null){
			initHistory();
		}
		onPlayMove();
	}
	
	// 跟踪平滑转动-动画播放
	protected void onPlayMove(){
		// UtilsMapPath.next is called before mlat, mlng and rotate are read, so the marker shows
		// the point after the step.
		UtilsMapPath.next();
		
		double lat = UtilsMapPath.mlat();
		double lng = UtilsMapPath.mlng();
		float d = (float) UtilsMapPath.rotate();
		LatLng latlng = new LatLng(lat, lng);
		if(_hmark != null){
			// The angle is negated here and gated by car.rotate, while initHistory applies d
			// unnegated under his.rotate.
			if(!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")){
				_hmark.setRotateAngle(-d);
			}
			_hmark.setPosition(latlng);
			// When setCenter() returns 0 the camera follows the marker; for positions up to 5 it
			// also zooms to 16, later it only pans, keeping the user's zoom.
			if(UtilsMapPath.setCenter() == 0){
				if(UtilsMapPath.pos() <= 5){
					setCamera(latlng, 16);
				}else{
					setCamera(latlng);
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	// 跟踪相关
	//--------------------------------------------------------------------------
	
	// 显示定位
	public void initTrack(){
		// For each device a bold black name label and a track marker are placed at the
		// MapUtils.gdMars position, rotated by -dir unless car.rotate is "0", and stored by tid.
		// The camera goes at zoom 15 to the device whose tid equals UtilsField.tid(), otherwise to
		// the first device enumerated.
		TreeNode devs = UtilsField.devices();
		String ctid = UtilsField.tid();

		LatLng ll = null;
		
		if(_layout == null || _amap == null) return;
		clear();

		// Recorded so updateLocation can tell when the set of devices must be rebuilt.
		_luid = UtilsField.ssk();

		// 车辆信息–设备信息
		if(devs != null){
			Set<String> lst = devs.enumerator(-1);
			Iterator<String> it = lst.iterator();			
			while(it.hasNext()){
				String key = it.next();
				TreeNode dev = devs.node(key);
				TreeNode lloc = dev.node("lloc");
				
				double lat = lloc.getDouble("lat");
				double lng = lloc.getDouble("lng");
				LatLng latlng = MapUtils.gdMars(lat, lng);

				String tid = dev.get("tid");
				String tname = dev.get("dev_name");
				
				if(Math.abs(lat) < 0.0001 && Math.abs(lng) < 0.0001){ 
				}
	
				TextOptions textOptions = new TextOptions()
				          .position(latlng)
				          .text(tname)
				          .fontColor(0xFF000000)
				          .fontSize(26)
				          .align(4,8)
				          .zIndex(1)
				          .typeface(Typeface.DEFAULT_BOLD);
				Text tx = _amap.addText(textOptions);
				
				MarkerOptions markerOption = new MarkerOptions();
				markerOption.position(latlng);
				markerOption.title(tname);
				markerOption.snippet(tid);
				markerOption.draggable(false);
				markerOption.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));
				
				Marker marker = _amap.addMarker(markerOption);
				if(!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")){
					marker.setRotateAngle(-lloc.getInt("dir"));
					tx.setRotate(-lloc.getInt("dir"));
				}
				// Marker z is the label's z plus 100 (label 1 gives 101), so the icon draws over
				// its label.
				marker.setZIndex(tx.getZIndex() + 100);

				mMarks.put(tid, marker);
				mTexts.put(tid, tx);
				// The current device overrides ll and skips the line below; later devices cannot
				// displace it.
				if(tid.compareTo(ctid) == 0){
					ll = latlng;
					continue;
				}
				if(ll == null) ll = latlng;
			}
		}
		if(ll != null){
			setCamera(ll, 15);
		}
	}
	
	// 跟踪车辆信息更新
	@Override
	public void updateLocation(){
		// Rebuilds through initTrack when ssk changed; otherwise moves existing markers and
		// labels, adds new devices, requests the current device's address and pans to it. Any
		// exception ends the pass silently, leaving devices already handled updated.
		String ctid = UtilsField.tid();

		LatLng ll = null;

		// Checked before the map-ready test; initTrack returns on its own when the map is missing.
		if(!UtilsField.ssk().equals(_luid)){
			initTrack(); 
			return;
		}
		if(_layout == null || _amap == null) return;

		TreeNode devs = UtilsField.devices();
		try{
			// 车辆信息–设备信息
			if(devs != null){
				Set<String> lst = devs.enumerator(-1);
				Iterator<String> it = lst.iterator();			
				while(it.hasNext()){
					String key = it.next();
					TreeNode dev = devs.node(key);
					TreeNode lloc = dev.node("lloc");
					
					double lat = lloc.getDouble("lat");
					double lng = lloc.getDouble("lng");
					LatLng latlng = MapUtils.gdMars(lat, lng);

					String tid = dev.get("tid");
					// Label text here comes from UtilsField.getTName, whereas initTrack reads the
					// dev_name field.
					String tname = UtilsField.getTName(dev);

					// A known tid is updated in place, keeping the same Marker and Text objects in
					// the maps.
					if(mMarks.get(tid) != null){// 已存在车辆，更新
						Marker marker = mMarks.get(tid);
						Text  text = mTexts.get(tid);
						marker.setPosition(latlng);
						text.setPosition(latlng);
						marker.setIcon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));
						marker.setTitle(tname);
						marker.setSnippet(tid);
						if(!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")){
							marker.setRotateAngle(-lloc.getInt("dir"));
							text.setRotate(-lloc.getInt("dir"));
						}
						text.setText(tname);
						if(tid.equals(ctid)){
							ll = latlng;
							// getLocalAddress throttles itself, so calling it on every refresh
							// sends at most one query per few seconds.
							getLocalAddress(tid, lat+"", lng+"");
						}
						continue;
					}

					// 新车辆增加
					if(Math.abs(lat) < 0.0001 && Math.abs(lng) < 0.0001){ 
					}

					TextOptions textOptions = new TextOptions()
					          .position(latlng)
					          .text(tname)
					          .fontColor(0xFF000000)
					          .fontSize(26)
					          .align(4,8)
					          .zIndex(1)
					          .typeface(Typeface.DEFAULT_BOLD);
					Text tx = _amap.addText(textOptions);
					
					MarkerOptions markerOption = new MarkerOptions();
					markerOption.position(latlng);
					markerOption.title(tname).snippet(tid);
					markerOption.draggable(false);
					markerOption.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));
					
					Marker marker = _amap.addMarker(markerOption);
					if(!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")){
						marker.setRotateAngle(-lloc.getInt("dir"));
						tx.setRotate(-lloc.getInt("dir"));
					}
					marker.setZIndex(tx.getZIndex() + 100);

					mMarks.put(tid, marker);
					mTexts.put(tid, tx);
					if(tid.equals(ctid)){
						ll = latlng;
						getLocalAddress(tid, lat+"", lng+"");
						// A newly added current device pans at once and again through ll below.
						setCamera(lat, lng);
					}
				}
			}
			if(ll != null){
				setCamera(ll);
			}
		}catch(Exception e){}
	}
	
	
	// 流向初始化
	public void initFlow(){
		// Clears before the checks, so a missing device still leaves an empty map. The begin and
		// device markers start at the device's last position, and a red line joins the phone fix
		// to it; camera at zoom 13.
		clear(); // 清除

		TreeNode dev = UtilsField.curdev();	
		TreeNode lloc;

		if(_layout == null || _amap == null || dev == null) return;
		
		// 开始点
		lloc = dev.node("lloc");
		// Raw strings are kept for the change test in updateFlow, alongside the parsed doubles.
		flow_lat = lloc.get("lat");
		flow_lng = lloc.get("lng");
		double lat1 = lloc.getDouble("lat");
		double lng1 = lloc.getDouble("lng");
		flow_latlng = MapUtils.gdMars(lat1, lng1);
		
		// 开始
		MarkerOptions markerOption = new MarkerOptions();
		markerOption.position(flow_latlng);
		markerOption.draggable(false);
		markerOption.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrip("begin")) );
		Marker mst = _amap.addMarker(markerOption);
		mMarks.put("begin", mst);
		
		// 设备
		MarkerOptions markerOption1 = new MarkerOptions();
		markerOption1.position(flow_latlng);
		markerOption1.draggable(false);
		markerOption1.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(dev)));
		Marker marker = _amap.addMarker(markerOption1);
		if(!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")){
			marker.setRotateAngle(-lloc.getInt("dir"));
		}
		marker.setZIndex(mst.getZIndex() + 100);
		
		mMarks.put("dev", marker);
		// The same marker is stored under "dev", which updateFlow reads, and under the device's
		// tid, which onCar and onTrack read.
		mMarks.put(dev.get("tid"), marker);
		
		// 线路绘制
		PolylineOptions po  = new PolylineOptions().width(10).color(Color.rgb(255, 34, 0));;
		po.add(new LatLng(_plat, _plng));
		po.add(flow_latlng);
		flow_plpc = _amap.addPolyline(po);
		setCamera(flow_latlng, 13);//对健地图向中心移动
	}
	
	// 设备流向更新
	@Override
	public void updateFlow(){
		// Each new position adds a red segment from the previous one, so earlier segments stay and
		// the path grows; the "dev" marker moves, the phone line is re-pointed, the address is
		// requested and the camera pans.
		TreeNode dev;
		TreeNode lloc;
		
		dev = UtilsField.curdev();	
		if(_layout == null || _amap == null || dev == null) return;

		lloc = dev.node("lloc");
		String tid = dev.get("tid");
		// 更新当前点
		if(lloc.get("lat").equals(flow_lat) && lloc.get("lng").equals(flow_lng)) return;
		flow_lat = lloc.get("lat");
		flow_lng = lloc.get("lng");
		double lat = lloc.getDouble("lat");
		double lng = lloc.getDouble("lng");
		LatLng latlng = MapUtils.gdMars(lat, lng);
		
		// 绘制运行轨迹
		PolylineOptions po  = new PolylineOptions().width(10).color(Color.rgb(255, 34, 0));;
		po.add(flow_latlng);
		po.add(latlng);
		_amap.addPolyline(po);
		
		// 更新设备
		Marker mark = mMarks.get("dev");
		if(mark != null){
			if(!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")){
				// Heading is read here through the path "lloc.dir" as a double.
				mark.setRotateAngle(-(float) dev.getDouble("lloc.dir"));
			}
			mark.setPosition(latlng);
		}
		flow_latlng = latlng;
		if(flow_plpc != null){ // 开始点，为起始
			List<LatLng> latlngs = new ArrayList<LatLng>();
			latlngs.add(new LatLng(_plat, _plng));
			latlngs.add(flow_latlng);
			flow_plpc.setPoints(latlngs);
		}
		getLocalAddress(tid, lat+"", lng+"");
		setCamera(latlng);//对健地图向中心移动
	}

	//--------------------------------------------------------------------------
	// 围栏相关
	//--------------------------------------------------------------------------
	
	// 显示定位
	public void initGeoFence(){
		// Draws each device's label and marker like initTrack and stores them by tid, but does not
		// move the camera; updateGeoFenceCross calls it after every clear so devices stay visible
		// under the fence.
		TreeNode devs = UtilsField.devices();
		TreeNode item;
		String key;
		String ctid = UtilsField.tid();

		if(_layout == null || _amap == null) return;
		clear();

		LatLng ll = null;
		
		// 车辆信息–设备信息
		if(devs != null){
			Set<String> lst = devs.enumerator(-1);
			Iterator<String> it = lst.iterator();			
			while(it.hasNext()){
				key = it.next();
				item = devs.node(key);
				TreeNode lloc = item.node("lloc");

				double lat = lloc.getDouble("lat");
				double lng = lloc.getDouble("lng");
				LatLng latlng = MapUtils.gdMars(lat, lng);
				
				String tid = item.get("tid");
				String tname = item.get("dev_name");
				TextOptions textOptions = new TextOptions()
				          .position(latlng)
				          .text(tname)
				          .fontColor(0xFF000000)
				          .fontSize(26)
				          .align(4, 8)
				          .zIndex(1)
				          .typeface(Typeface.DEFAULT_BOLD);
				Text tx = _amap.addText(textOptions);;
				
				if(!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")){
					tx.setRotate(-lloc.getInt("dir"));
				}
				mTexts.put(tid, tx);

				MarkerOptions markerOption = new MarkerOptions();
				markerOption.position(latlng);
				markerOption.title(tname);
				markerOption.snippet(tid);
				markerOption.draggable(false);
				markerOption.icon(BitmapDescriptorFactory.fromBitmap(AssetsUtil.getMapTrack(item)));
				
				Marker marker = _amap.addMarker(markerOption);

				if(!MyApplication.gsAppCfg().get("widget.map.config.car.rotate").equals("0")){
					marker.setRotateAngle(-lloc.getInt("dir"));
				}				
				mMarks.put(tid, marker);
				
				if(tid.compareTo(ctid) == 0){
					ll = latlng;
					continue;
				}
				if(ll == null) ll = latlng;
			}
		}
	}
	
 // 选项改变
	@Override
	public void onGeoFence(int type){
		// Type 2 always takes the stored geo.circle.lat/lng. Type 0, or no centre yet, takes them
		// only when |lat| > 1 and |lng| > 2, otherwise the device's last location; any other type
		// keeps centerLatLng as onCameraChangeFinish set it.
		if(_layout == null || _amap == null) return;
		if(_curMode != 5) return;
	
		if(_circle != null){
			_circle.remove();
			_circle = null;
		}

		UtilsField.tid();
		TreeNode dev = UtilsField.curdev();
		
		if(type == 2){
			double lat = MyApplication.gsSwap().getFloat("geo.circle.lat");
			double lng = MyApplication.gsSwap().getFloat("geo.circle.lng");
			centerLatLng = MapUtil.gdMars(lat, lng);
		}else if(type == 0 || centerLatLng == null){
			double lat = MyApplication.gsSwap().getFloat("geo.circle.lat");
			double lng = MyApplication.gsSwap().getFloat("geo.circle.lng");
			if(Math.abs(lat) > 1.0 && Math.abs(lng) > 2.0){
				centerLatLng = MapUtil.gdMars(lat, lng);
			}else if(dev != null){
				lat = dev.getDouble("lloc.lat");
				lng = dev.getDouble("lloc.lng");
				centerLatLng = MapUtil.gdMars(lat, lng);
			}
		}
		
		String rsc;
		double r;
		rsc = MyApplication.gsSwap().get("geo.circle.reset");
		r = MyApplication.gsSwap().getDouble("geo.circle.radius");
		// A reset flag of "1" is set back to "0" so the zoom is applied once; the radius picks the
		// zoom, e.g. 35000 gives 8, 20000 gives 9 and 5000 gives 11.
		if(rsc.equals("1")){
			MyApplication.gsSwap().set("geo.circle.reset", "0");
			if(r > 40000){
				setCamera(centerLatLng, 8);
			}else if(r > 30000){
				setCamera(centerLatLng, 8);
			}else if(r > 12000){
				setCamera(centerLatLng, 9);
			}else if(r > 100000){
				setCamera(centerLatLng, 10);
			}else{
				setCamera(centerLatLng, 11);
			}
		}
		// Drawing always follows, whether or not the camera moved.
		updateGeoFenceCross();
	}
	
	// 地理围栏绘制
	void updateGeoFenceCross(){
		if(_layout == null || _amap == null) return;
		if(_curMode != 5) return;
		
		Point pl = new Point(); // 左侧
		Point pr = new Point(); // 右侧
		Point pt = new Point(); // 上侧
		Point pb = new Point(); // 下侧
		Point pc = new Point(); // 中心
		
		// Rebuilds the device layer after clearing, so each call replaces the previous cross and
		// circle instead of stacking them.
		clear();
		initGeoFence();

		Projection projection = _mapview.getMap().getProjection();

		double lat = centerLatLng.latitude;
		double lng = centerLatLng.longitude;
		
		// The centre passes through MapUtil.gdGPS and is stored with six decimals, so the next
		// onGeoFence with type 0 or 2 reads this centre back; 31.2304165 is stored as "31.230417".
		LatLng gps = MapUtil.gdGPS(lat, lng);
		MyApplication.gsSwap().set("geo.circle.lat", String.format("%.6f", gps.latitude));
		MyApplication.gsSwap().set("geo.circle.lng", String.format("%.6f", gps.longitude));
		
		// Screen points: left and right at 5% and 95% of the width on the mid height, top and
		// bottom 45% of the width above and below it. Width 1080 and height 1920 give (54,960),
		// (1026,960), (540,474), (540,1446) and centre (540,960).
		pl.x = (int) (ConfigActivity._width * 0.05);
	 pl.y = (int) (ConfigActivity.getheight()* 0.5);
		pr.x = (int) (ConfigActivity._width * 0.95);
	 pr.y = (int) (ConfigActivity.getheight()* 0.5);
		pt.x = (int) (ConfigActivity._width * 0.5);
	 pt.y = (int) (ConfigActivity.getheight()* 0.5 - ConfigActivity._width * 0.45);
		pb.x = (int) (ConfigActivity._width * 0.5);
	 pb.y = (int) (ConfigActivity.getheight()* 0.5 + ConfigActivity._width * 0.45);
		pc.x = (int) (ConfigActivity._width * 0.5);
	 pc.y = (int) (ConfigActivity.getheight() * 0.5);

		List<LatLng> latLngs = new ArrayList<LatLng>();
		
		LatLng hl = projection.fromScreenLocation(pl);
		LatLng hr = projection.fromScreenLocation(pr);
		LatLng hc = projection.fromScreenLocation(pc);

		LatLng ht = projection.fromScreenLocation(pt);
		LatLng hb = projection.fromScreenLocation(pb);
		
		// Order left, right, centre, top, bottom draws the whole cross as one polyline, since the
		// centre lies on both strokes.
		latLngs.add(hl);
		latLngs.add(hr);
		latLngs.add(hc);

		latLngs.add(ht);
		latLngs.add(hb);

		int width = DensityUtil.dip2px(_layout.getContext(), MyApplication.gsAppCfg().getInt("widget.map.config.geofence.cross.width"));
		_amap.addPolyline(new PolylineOptions()
			  .addAll(latLngs)
			  .width(width)
			  .color(DensityUtil.getArgb(MyApplication.gsAppCfg().get("widget.map.config.geofence.cross.color"))));

		width = DensityUtil.dip2px(_layout.getContext(), MyApplication.gsAppCfg().getInt("widget.map.config.geofence.circle.width"));
		// The circle is centred at the map location under the screen centre, with its radius in
		// metres read as an int.
		int r = MyApplication.gsSwap().getInt("geo.circle.radius");
		_amap.addCircle(new CircleOptions()
        .center(hc)
        .radius(r) //单位米
        .fillColor(DensityUtil.getArgb(MyApplication.gsAppCfg().get("widget.map.config.geofence.circle.fill.color")))
        .strokeColor(DensityUtil.getArgb(MyApplication.gsAppCfg().get("widget.map.config.geofence.circle.stroke.color")))
        .strokeWidth(width));
	}

	@Override
	public void onPhone(boolean show){
		// Hiding disables location and resets the style; showing enables it and centres on the
		// last fix when both coordinates exceed 0.001, after which the change listener handles the
		// next valid fix.
		if(_layout == null || _amap == null) return;
		
		if(!show){ // 否则关闭
			myLocationStyle.showMyLocation(false);
			_amap.setMyLocationEnabled(false);
			myLocationStyle.myLocationType(0);
			_amap.setMyLocationStyle(myLocationStyle);
		}else{ // 打开手机定位
			_amap.setMyLocationEnabled(true);
			myLocationStyle.showMyLocation(true);
			myLocationStyle.myLocationType(4);
			_amap.setMyLocationStyle(myLocationStyle);
			if(Math.abs(_plat) > 0.001 && Math.abs(_plng) > 0.001){
				setCamera(_plat, _plng);
			}
		}
	}
	
	@Override
	public void onCar(){
		// Pans to the current device's marker when one is drawn; nothing happens otherwise.
		String tid = UtilsField.tid();
		if(_layout == null || _amap == null) return;
		Marker mark = mMarks.get(tid);
		if(mark != null){
			setCamera(mark.getPosition());
		}
	}
	
	@Override
	public void onTrack(boolean show){
		String tid = UtilsField.tid();
		if(_layout == null || _amap == null) return;
		// Opens the current device's info window and records it as _curMark so a map click can
		// close it.
		Marker mark = mMarks.get(tid);
		if(mark != null){
			_curMark = mark;
			mark.showInfoWindow();
		}
	}
	
	@Override
	public void setSatellite(boolean show) {
		if(_layout == null || _amap == null) return;
		if(show){
			_amap.setMapType(AMap.MAP_TYPE_SATELLITE);
		}else{
			_amap.setMapType(AMap.MAP_TYPE_NORMAL);
		}	
	}
	
	@Override
	public void setTraffic(boolean show) {
		if(_layout == null || _amap == null) return;
		_amap.setTrafficEnabled(show);
	}
	
	// 取地址
	@Override
	public void getLocalAddress(String tid, String lat, String lng){ 
		// A device is queried only when more than 3 s passed since its geotime in epoch seconds
		// (geotime 100: now 103 skips, 104 queries), and not when alat/alng match the current lloc
		// and an address exists. Position and tid go to gsSwap before the query is sent.
		TreeNode dev = UtilsField.getDevice(tid);
		long t = System.currentTimeMillis() / 1000;
		if(dev != null && t - dev.getLong("geotime") > 3){
			String alat = dev.get("alat");
			String alng = dev.get("alng");
			String lat1 = dev.get("lloc.lat");
			String lng1 = dev.get("lloc.lng");
			
			if(alat.equals(lat1) && alng.equals(lng1) && !dev.get("lloc.addr").isEmpty()) return;
			// geotime is stamped before sending, so a further request within 3 s is suppressed
			// whatever the answer.
			dev.set("geotime", t+"");
			MyApplication.gsSwap().set("geo.lat", dev.get("lloc.lat"));
			MyApplication.gsSwap().set("geo.lng", dev.get("lloc.lng"));
			MyApplication.gsSwap().set("geo.tid", tid);
			// In 18gps mode the platform looks the address up (its answer fills alat/alng/lloc.addr).
			if (UtilsField.thirdGps())
				Third18GPS.queryAddr(tid, lat1, lng1);
			else
				SendAction.queryAddr(); // 发送查询命令
		}
	}
	
	@Override
	public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
		
	}
	
	// 取得地址
	@Override
	public void onRegeocodeSearched(RegeocodeResult res, int rCode) {
		// Formatted address, city and province are packed into a TreeNode for
		// _mapevt.OnGetAddress; without a listener or a result nothing happens.
		if(_layout == null || _amap == null) return;
		if(_mapevt == null) return;
		if(res == null) return;
		
		TreeNode tree = new TreeNode();
		
		RegeocodeAddress address = res.getRegeocodeAddress();
		tree.set("addr", address.getFormatAddress());
		tree.set("city", address.getCity());
		tree.set("province", address.getProvince());
		
		_mapevt.OnGetAddress(tree);
	}
	
	@Override
	public void requestSuggestion(String city, String keyworkd, IMap.OnSuggestion call){
	 // The callback is stored even for an empty keyword, though no request is sent then.
	 _suggestCall = call;
		if(!keyworkd.isEmpty()){
			InputtipsQuery inputquery = new InputtipsQuery(keyworkd, city);
			Inputtips inputTips = new Inputtips(ConfigActivity.topActivity(), inputquery);
			inputTips.setInputtipsListener(this);
			inputTips.requestInputtipsAsyn();
		}
	}
	
	private IMap.OnSuggestion _suggestCall;
	@Override
	public void onGetInputtips(List<Tip> tipList, int rCode) {
		// Only tip names are passed on, in the SDK's order; 3 tips give 3 strings.
		if(rCode == 1000 && _suggestCall != null){// 正确返回
			List<String> listString = new ArrayList<String>();
			for (int i = 0; i < tipList.size(); i++) {
				listString.add(tipList.get(i).getName());
			}
			_suggestCall.mapSuggestion(listString);
		}
	}
	
	// poi 查询
	@Override
	public void	 searchInCity(String city, String key, int page, IMap.OnGetPoiResult call){
		
		// POIs matching key are searched within 20000 m of the current device, 80 per page, after
		// existing routes are cleared; the device's lloc passes through MapUtil.gdGPS before it
		// bounds the search.
		TreeNode dev = UtilsField.curdev();
		if(dev == null) return;

		clearNav();
		
		_page = page;
		_poiResultCall = call;
		query = new PoiSearch.Query(key, "", "");
		query.setPageSize(80);
		query.setPageNum(page);

		double lat = dev.getDouble("lloc.lat");
		double lng = dev.getDouble("lloc.lng");
		LatLng gps = MapUtil.gdGPS(lat, lng);
		poiSearch = new PoiSearch(ConfigActivity.topActivity(), query);
		poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(gps.latitude, gps.longitude), 20000));
		poiSearch.setOnPoiSearchListener(this);
		poiSearch.searchPOIAsyn();
	}
	
	@Override
	public void onPoiItemSearched(PoiItem poiItem, int rCode) {

	}

	@Override
	public void onPoiSearched(PoiResult result, int rCode) {
		// Results with any code but 1000, treated as success, are dropped.
		if(rCode != 1000) return; // 正确返回
		if(result == null) return;
		if(result.getQuery() == null) return;
		
		// The callback gets null and the page for every successful result, before the stale-query
		// check below.
		if(_poiResultCall != null) _poiResultCall.mapGetPoiResult(null, _page);
		
		if(result.getQuery().equals(query) == false) return;
		
		// Only the newest query's results draw: initTrack rebuilds the vehicles, which also clears
		// any earlier POI overlay, then the POIs are added and the camera zooms to span them.
		poiResult = result;
		poiItems = poiResult.getPois();
		if(poiItems != null && poiItems.size() > 0) {
			initTrack();
			poiOverlay = new PoiOverlay(_amap, poiItems);
 		poiOverlay.removeFromMap();
			poiOverlay.addToMap();
			poiOverlay.zoomToSpan();
		}
	}
	
	// mark的点击事件
	@Override
	public boolean onMarkerClick(Marker mark) {
		// In mode 1 a marker without an object is a device marker: the previous device info window
		// closes, the tid is reported and the click is consumed. A marker carrying an object is
		// taken as a POI marker whose int object indexes poiItems.
		if(_curMode == 1 || _curMode == 1){
			if(mark.getObject() == null) { // 非引导点击
				if(_curMark != null && mMarks.get(_curMark.getSnippet()) != null){
					_curMark.hideInfoWindow();
				}
				_curMark = mark;
				
				if (_mapevt != null) {
					TreeNode tree = new TreeNode();
					tree.set("tid", mark.getSnippet());
					_mapevt.OnMarkClick(tree);
				}
				return true;
			}

			if(_route != null) _route.hideInfoWindow();
			_route = mark;
			searchRouteResult(mark); // 引导点击
			mark.showInfoWindow();
			return true;
		}
		
		// In other modes the tid is reported and false is returned, leaving the SDK's default
		// click handling in place.
		if (_mapevt != null) {
			TreeNode tree = new TreeNode();
			tree.set("tid", mark.getSnippet());
			_mapevt.OnMarkClick(tree);
		}
		return false;
	}
	
	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		
	}
	
	@Override
	public void onCameraChangeFinish(CameraPosition cameraPosition) {
		// In geofence mode the new camera target becomes the centre, and type 1 keeps it while the
		// fence is redrawn.
		if(_curMode == 5){
			centerLatLng = cameraPosition.target;
			onGeoFence(1);
		}
	}
	
	@Override
	public void onMapClick(LatLng latLng) {
		// A NullPointerException in the listener or mark handling is swallowed so clearNav below
		// still runs on every click.
		try{
			if (_mapevt != null) {
				_mapevt.OnMapClick(null);
			}
			
			// 模式不同，处理不一样
			if(_curMode == 1 || _curMode == 1){
				if(_curMark != null && mMarks != null && mMarks.get(_curMark.getSnippet()) != null){
					_curMark.hideInfoWindow();
					_curMark = null;
				}else{
					_curMark = null;
				}
			}			
		}catch(NullPointerException e){}
		clearNav();
	}

	// 清除附近查询结果
	@Override
	public void claerNearInfo(){ 
		if (poiOverlay != null) {
 		poiOverlay.removeFromMap();
 		poiOverlay = null;
		}
	}
	
	
	// 清除位置查询，导航，等动作
	public void clearNav() {
		// Removes both route overlays and the route info window; when runtime user.mode is "1" it
		// is reset to "0" and the _vid view field refreshed, undoing what onDriveRouteSearched
		// set.
		if(walkRouteOverlay != null){
			walkRouteOverlay.removeFromMap();
			walkRouteOverlay = null;
		}
		
		if(drivingRouteOverlay != null) {
			drivingRouteOverlay.removeFromMap();
			drivingRouteOverlay = null;
		}
		
		if(_route != null){
			_route.hideInfoWindow();
			_route = null;
		}
		
		// 在搜索界面会清除左上角标志
		if(UtilsField.runtime().get("user.mode").equals("1")){
			UtilsField.runtime().set("user.mode", "0"); // 非导航状态
			ViewHelper.updateField(_vid, MyApplication.gsTxnRecv());
		}
	}


	// 路径规划mark搜索
	public void searchRouteResult(Marker mark) {
		// 目的点
		LatLng latLng= mark.getPosition();
		// The object is unboxed as an int index; a value that is not an Integer throws
		// ClassCastException.
		int pos = (int) mark.getObject();

		TreeNode dev = UtilsField.curdev();
		if(dev == null) return;

		if(poiItems == null) return;
		if(poiItems.size() <= pos) return;
		
		// 起始点
		double lat = dev.getDouble("lloc.lat");
		double lng = dev.getDouble("lloc.lng");
		// The start is the current device's last location through MapUtils.gdMars; the end is the
		// clicked marker's position.
		LatLng latlng2 = MapUtils.gdMars(lat, lng);
		
		PoiItem item = poiItems.get(pos); // pos
		MyApplication.gsSwap().set("navi.addr1", item.getTitle());
		MyApplication.gsSwap().set("navi.addr2", item.getSnippet());
		MyApplication.gsSwap().set("navi.tel", item.getTel());

		RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(new LatLonPoint(latlng2.latitude, latlng2.longitude), new LatLonPoint(latLng.latitude, latLng.longitude));
		
		RouteSearch.DriveRouteQuery query;
		query = new RouteSearch.DriveRouteQuery(fromAndTo, 0, null, null, "");
		// The answer arrives asynchronously in onDriveRouteSearched.
		mRouteSearch.calculateDriveRouteAsyn(query);// -异步路径计算 驾车模式。
	}

	@Override
	public void onBusRouteSearched(BusRouteResult busRouteResult, int rCode) {
		
	}

	// 车行导航结果出来了
	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
		// The old overlay is removed before any check, so a failed search leaves no route drawn.
		if(drivingRouteOverlay != null) {
			drivingRouteOverlay.removeFromMap();
			drivingRouteOverlay = null;
		}
		
		if(errorCode == 1000) { // 正确返回
			if (result == null || result.getPaths() == null) {
		 	ToastUtil.makeText("没有搜索到路径", 17);
		 	return;
			}
			if (null != result && result.getPaths() != null && result.getPaths().size() > 0) {
				mDriveRouteResult = result;
				DrivePath walkPath = mDriveRouteResult.getPaths().get(0);
				drivingRouteOverlay = new DrivingRouteOverlay(_layout.getContext(), _amap, walkPath,
						mDriveRouteResult.getStartPos(),
						mDriveRouteResult.getTargetPos(), null);
				drivingRouteOverlay.removeFromMap();
				drivingRouteOverlay.addToMap();
				drivingRouteOverlay.zoomToSpan();
				setCamera(new LatLng(mDriveRouteResult.getStartPos().getLatitude(), mDriveRouteResult.getStartPos().getLongitude()), 13);
				
				
				// Distance becomes kilometres and duration whole minutes by integer division:
				// 12345 and 1500 store "12.345" and "25".
				int dis = (int) walkPath.getDistance();
				int dur = (int) walkPath.getDuration();
				MyApplication.gsSwap().set("navi.dis", (dis/1000.0) + "");
				String des = AMapUtil.getFriendlyTime(dur)+"("+AMapUtil.getFriendlyLength(dis)+")";
				MyApplication.gsSwap().set("navi.dur", (dur/60) + "");
				MyApplication.gsSwap().set("navi.des", des);
				
				MyApplication.gsSwap().set("navi.start.lat", mDriveRouteResult.getStartPos().getLatitude() + "");
				MyApplication.gsSwap().set("navi.start.lng", mDriveRouteResult.getStartPos().getLongitude() + "");
				MyApplication.gsSwap().set("navi.target.lat", mDriveRouteResult.getTargetPos().getLatitude() + "");
				MyApplication.gsSwap().set("navi.target.lng", mDriveRouteResult.getTargetPos().getLongitude() + "");
				
				// 上传进入导航状态
				UtilsField.runtime().set("user.mode", "1"); // 导航状态
				ViewHelper.updateField(_vid, MyApplication.gsTxnRecv());
				UtilsField.sendUpdate(0, null);
			} else if (result != null && result.getPaths() == null) {
				ToastUtil.makeText("没有搜索到路径", 17);
			}
		}
	}

	@Override
	public void onRideRouteSearched(RideRouteResult rideRouteResult, int rCode) {
		
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
		// Draws the first walking path and moves the camera to the bounds of its start and target
		// with 16 pixels of padding; user.mode becomes "1" but no view refresh follows here.
		if(errorCode == 1000) { // 正确生回
			if (result == null || result.getPaths() == null) {
				ToastUtil.makeText("没有搜索到路径", 17);
				return;
			}
			
			if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
				UtilsField.runtime().set("user.mode", "1"); // 导航状态
				
				if(walkRouteOverlay != null){
					walkRouteOverlay.removeFromMap();
					walkRouteOverlay = null;
				}
				mWalkRouteResult = result;
				WalkPath walkPath = mWalkRouteResult.getPaths().get(0);
				walkRouteOverlay = new WalkRouteOverlay(_layout.getContext(), _amap, walkPath,
						mWalkRouteResult.getStartPos(), mWalkRouteResult.getTargetPos());
				
				walkRouteOverlay.removeFromMap();
				walkRouteOverlay.addToMap();
				walkRouteOverlay.zoomToSpan();

				LatLngBounds bounds = new LatLngBounds(new LatLng(mWalkRouteResult.getStartPos().getLatitude(), mWalkRouteResult.getStartPos().getLongitude()), 
						new LatLng(mWalkRouteResult.getTargetPos().getLatitude(), mWalkRouteResult.getTargetPos().getLongitude()) );
				_amap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 16));
				
				
				int dis = (int) walkPath.getDistance();
				int dur = (int) walkPath.getDuration();

				UtilsField.sendUpdate(0, null);
			} else if (result != null && result.getPaths() == null) {
				ToastUtil.makeText("没有搜索到路径", 17);
			}
		}
	}

}
