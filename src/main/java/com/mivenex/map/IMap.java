/*
 * Holds the map mode and navigation constants, the listener interfaces that map panels use, and a
 * base map object whose instance methods are mostly empty hooks that only store or return
 * defaults. Callers read and write the instance fields directly, as MapPOIFragment does with
 * _curMode. The static part handles navigation: onNaviClick opens a confirm dialog and gives it
 * the handlers h1, h2 and h3. h1 and h2 either start an external geo intent or open an in-app
 * navigation activity, depending on the configured map type.
 */
package com.mivenex.map;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.mivenex.Activity.NavDriveActivity;
import com.mivenex.Activity.NavWalkActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

import java.util.List;

public class IMap {
	public final static int MODE_WARN = 0;
	public final static int MODE_TRACK = 1;
	public final static int MODE_HISTORY = 2;
	public final static int MODE_NEAR = 3;
	public final static int MODE_POI = 4;
	public final static int MODE_GEO = 5;
	public final static int MODE_FLOW = 6;
	/**
	 * Has the same value as MODE_TRACK, so any comparison of mode numbers treats the two as one
	 * mode.
	 */
	public final static int MODE_GPSTRACK = 1;
	/**
	 * Starting value of _curMode; the base class never changes it, because its setMode is empty.
	 */
	public final static int MODE_UNKNOWN = 11;

	public final static int NAV_CAR = 1;
	public final static int NAV_WALK = 2;
	public final static int NAV_BUS = 3;

	/**
	 * Static, so one pair of coordinates and one location value is shared by every map instance.
	 */
	public static double _plat = 0, _plng = 0;
	public static int _location = 0;

	/**
	 * MapPOIFragment saves this value before switching to MODE_POI, and puts it back through
	 * setMode when the panel goes away.
	 */
	public int _curMode = MODE_UNKNOWN;
	public boolean _rotate = true;
	public int _vid = 0;
	/**
	 * Stored by setMapEventListener; the base class never calls it.
	 */
	public OnMapEvent _mapevt;

	public String _markImg;

	public void setMapEventListener(OnMapEvent lsn) {
		_mapevt = lsn;
	}

	public void setMarkImage(String img) {
		_markImg = img;
	}

	public void init(View parent) {
	}

	public void init(ConfigController parent) {
	}

	public void release() {
	}

	public void setMode(int mode) {
	}

	public void setRotate(boolean enable) {
		_rotate = enable;
	}

	public View getMap() {
		return null;
	}

	public void setLocation(double latitude, double longitude) {
	}

	public void updateLocation() {
	}

	public void updateFlow() {
	}

	public void onPhone(boolean direct) {
	}

	public void onCar() {
	}

	public void onTrack(boolean direct) {
	}

	public void setSatellite(boolean s) {
	}

	public void setTraffic(boolean s) {
	}

	public void onGeoFence(int fence) {
	}

	public void navCar(int type) {
	}

	public void onPlay() {
	}

	public void getLocalAddress(String tid, String lat, String lng) {
	}

	public void requestSuggestion(String city, String keywork, OnSuggestion callback) {
	}

	/**
	 * The base body is empty, so the callback is never invoked here. MapPOIFragment passes page 0
	 * for a new query and the current page plus or minus one when paging.
	 */
	public void searchInCity(String city, String keywork, int page, OnGetPoiResult callback) {
	}

	public void claerNearInfo() {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public interface OnSuggestion {
		void mapSuggestion(List<String> lst);
	}

	public interface OnGetPoiResult {
		void mapGetPoiResult(TreeNode dtl, int page);
	}

	public interface OnMapEvent {
		void OnGetAddress(TreeNode reply);

		void OnMarkClick(TreeNode data);

		void OnMapClick(TreeNode point);
	}

	private int LOCATION_PERMISSION_REQUEST_CODE = 100;//权限id标识（你应用中唯一，这里随便设置）

	/**
	 * For the "google" map type, the dialog gets h1 and h3. For any other type it also gets h2, so
	 * NavDriveActivity (through h1) and NavWalkActivity (through h2) are both reachable.
	 */
	public static void onNaviClick() {
		if (UtilsField.getMapType().equals("google")) {
			UtilsDialog.showConfirm("lang.alert.nav_call", h1, h3);
		} else {
			UtilsDialog.showConfirm2("lang.alert.nav_mode", h1, h2, IMap.h3, null);
		}
	}

	public static Handler h1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A message whose arg1 is -1 is ignored; any other value starts navigation.
			if (msg.arg1 != -1) {
				if (UtilsField.getMapType().equals("google")) {
					TreeNode dev = UtilsField.curdev().node("lloc");
					double lat = dev.getDouble("lat");
					double lng = dev.getDouble("lng");
					// The coordinates come from the current device's "lloc" node and are joined
					// with Java double formatting. For example, lat 22.5 and lng 114.05 give
					// "geo:0,0?q=22.5,114.05( Location vehicle)", a geo query for the vehicle's
					// point with a label.
					String sensor = "geo:0,0?q=" + lat + "," + lng + "( Location vehicle)";
					Uri uri = Uri.parse(sensor);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					// CLEAR_TOP is applied to the external view intent as well.
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ConfigActivity.topActivity().startActivity(it);
				} else {
					Intent intent = new Intent();
					intent.setClass(ConfigActivity.topActivity(), NavDriveActivity.class);
					ConfigActivity.topActivity().startActivity(intent);
				}
			}
		}
	};

	/**
	 * Same as h1, except that the non-google branch opens NavWalkActivity instead of
	 * NavDriveActivity.
	 */
	public static Handler h2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 != -1) {
				if (UtilsField.getMapType().equals("google")) {
					TreeNode dev = UtilsField.curdev().node("lloc");
					double lat = dev.getDouble("lat");
					double lng = dev.getDouble("lng");
					String sensor = "geo:0,0?q=" + lat + "," + lng + "( Location vehicle)";
					Uri uri = Uri.parse(sensor);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					ConfigActivity.topActivity().startActivity(it);
				} else {
					Intent intent = new Intent();
					intent.setClass(ConfigActivity.topActivity(), NavWalkActivity.class);
					ConfigActivity.topActivity().startActivity(intent);
				}
			}
		}
	};

	/**
	 * Returns without acting for every message, so choosing this option only dismisses the dialog.
	 */
	public static Handler h3 = new Handler(Looper.getMainLooper()) {//无操作
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == -1) return;
		}
	};


}
