/*
 * Replays a recorded track as a moving position, using static state shared by all callers. setPath
 * filters and copies raw points into _path, keeps their keys in order in _lst, and adds converted
 * coordinates (mt, mg) and cumulative mileage (mi). Each next call advances one interpolation step
 * between consecutive points and updates the position, heading, speed and mileage that the getters
 * return. _div is the number of steps per segment, so a smaller _div plays faster. setRunning only
 * stores a flag for callers.
 */
package com.mivenex.Utils;

import com.mivenex.map.MapUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UtilsMapPath {
	/**
	 * The default number of steps per segment, also used as the bound for speed changes.
	 */
	static final int PLAY_DIV_NUM = 10;
	public static TreeNode _path = new TreeNode();
	/**
	 * Index into _lst of the current segment's start point.
	 */
	private static int _lstPos = 0; // 位置
	public static int _divPos = 0;// 插值点
	public static int _div = PLAY_DIV_NUM;// 插值点数
	
	public static int _speed = 0; // 速度
	public static int _tdt = 0;
	public static double _mileage = 0.0; // 里程
	
	public static double _lat = 0;
	public static double _lng = 0;
	public static double _mlat = 0;
	public static double _mlng = 0;
	
	/**
	 * Output of toMars; callers read these immediately after calling it.
	 */
	public static double _cmlat = 0;
	public static double _cmlng = 0;
	public static double _rotate = 0; // 旋转角度
	public static double _rotate2 = 0; // 旋转角度
	public static int _setCenter = 0; // 是否居中，每4个点居中一次
	
	public static int _running = 0;
	
	/**
	 * Keys of the kept points in order; position i is _lst.get(i).
	 */
	public static List<String> _lst = new ArrayList<String>();
	
	public static TreeNode path() {
		return _path;
	}
	
	/**
	 * Rebuilds the track from mapPath in the iteration order of its enumerator. Each kept point is
	 * copied, gets mt and mg from toMars, and gets mi, the running MapUtils.getDistance total
	 * formatted to two decimals. Example: kept points 1.2 and then 0.8 apart get mi 0, 1.20 and
	 * 2.00.
	 */
	public static void setPath(TreeNode mapPath) {
		boolean ini = true;
		TreeNode node;
		TreeNode spath;
		String seq;
		Iterator<String> iter;
		double lat1 = 0;
		double lng1 = 0;
		double lat = 0;
		double lng = 0;
		double mileage = 0;

		_div = PLAY_DIV_NUM;
		Set<String> lst = mapPath.enumerator(-14);
		_path.clear();
		_lst.clear();
		// Replaces the default set above, so a new track plays at 5 steps per segment.
		_div = 5;
		_rotate = 0;
		_divPos = 0;
		_lstPos = 0;
		_path.setType(18);
		iter = lst.iterator();
		while (iter.hasNext()) {
			seq = iter.next();
			node = mapPath.node(seq);
			if (ini) {
				lat1 = node.getDouble("t");
				lng1 = node.getDouble("g");
				// Leading points whose t and g are both within 0.000001 of zero are skipped until
				// one qualifies.
				if (Math.abs(lat1) < 0.000001 && Math.abs(lng1) < 0.000001)
					continue;
				ini = false;
				spath = _path.node(seq);
				spath.copy(node);
				_lst.add(seq);
				toMars(lat1, lng1);
				spath.set("mt", "" + _cmlat);
				spath.set("mg", "" + _cmlng);
				mileage = 0;
				spath.set("mi", "0");
			} else {
				lat = node.getDouble("t");
				lng = node.getDouble("g");
				// Later points use a 0.00001 zero threshold. A point is dropped as stationary when
				// its latitude is within 0.000001 and its longitude within 0.00001 of the last
				// kept point.
				if (Math.abs(lat) < 0.00001 && Math.abs(lng) < 0.00001)
					continue;
				if ((Math.abs(lat1 - lat) < 0.000001 && Math.abs(lng - lng1) < 0.00001))
					continue;
				spath = _path.node(seq);
				spath.copy(node);
				_lst.add(seq);
				mileage += MapUtils.getDistance(lat1, lng1, lat, lng);
				toMars(lat, lng);
				spath.set("mt", "" + _cmlat);
				spath.set("mg", "" + _cmlng);
				spath.set("mi", String.format("%.2f", mileage));
				// Only kept points move the reference, so mileage sums the distances between
				// consecutive kept points.
				lat1 = lat;
				lng1 = lng;
			}
		}
		// Playback starts at the first kept point, heading from its d field; with nothing kept,
		// position and heading reset to 0.
		iter = _path.enumerator(-14).iterator();
		_lstPos = 0;
		_divPos = 0;
		if (iter.hasNext()) {
			seq = iter.next();
			node = _path.node(seq);
			_lat = node.getDouble("t");
			_lng = node.getDouble("g");
			_rotate = node.getFloat("d");
			toMars(_lat, _lng);
			_mlat = _cmlat;
			_mlng = _cmlng;
		} else {
			_lat = 0;
			_lng = 0;
			_rotate = 0;
			_mlat = 0;
			_mlng = 0;
		}
	}
	
	/**
	 * An index at or past the end is clamped to the last point, and the step within the segment
	 * restarts at 0.
	 */
	public static void setPos(int i) {
		if (i < _path.size()) {
			_lstPos = i;
			_divPos = 0;
		} else {
			_lstPos = _path.size() - 1;
			_divPos = 0;
		}
	}
	
	public static int pos() {
		return _lstPos;
	}
	
	public static void setRunning(int i) {
		_running = i;
	}
	
	public static int running() {
		return _running;
	}
	
	public static int maxPos() {
		return _lst.size();
	}
	
	/**
	 * Adds s to the steps per segment, clamped to 2 through 18; a positive s slows playback.
	 */
	public static void setSpeed(int s) {
		_div += s;
		if (_div < 2)
			_div = 2;
		if (_div > PLAY_DIV_NUM * 2 - 2)
			_div = PLAY_DIV_NUM * 2 - 2;
	}
	
	public static double pathLat(int seq) {
		if (seq < _lst.size()) {
			TreeNode node = _path.node(_lst.get(seq));
			return node.getDouble("t");
		}
		return 0;
	}
	
	public static double pathLng(int seq) {
		if (seq < _lst.size()) {
			TreeNode node = _path.node(_lst.get(seq));
			return node.getDouble("g");
		}
		return 0;
	}
	
	public static double pathMLat(int seq) {
		if (seq < _lst.size()) {
			TreeNode node = _path.node(_lst.get(seq));
			return node.getDouble("mt");
		}
		return 0;
	}
	
	public static double pathMLng(int seq) {
		if (seq < _lst.size()) {
			TreeNode node = _path.node(_lst.get(seq));
			return node.getDouble("mg");
		}
		return 0;
	}
	
	public static double pathRotate(int seq) {
		if (seq < _lst.size()) {
			TreeNode node = _path.node(_lst.get(seq));
			return node.getDouble("d");
		}
		return 0;
	}
	
	/**
	 * Heading in degrees measured from the latitude axis toward longitude: north is 0, east 90,
	 * south 180 and west -90.
	 */
	public static double getAngle(double fromLat, double fromLng, double toLat, double toLng) {
		double dy = toLng - fromLng;
		double dx = toLat - fromLat;
		return Math.atan2(dy, dx) * 180 / Math.PI;// atan返回数字的反正切值
	}
	
	/**
	 * Fewer steps per segment means faster playback, with a minimum of 1; down goes the other way,
	 * up to PLAY_DIV_NUM.
	 */
	public static void up() {
		_div--;
		if (_div < 1)
			_div = 1;
	}
	public static void down() {
		_div++;
		if (_div > PLAY_DIV_NUM)
			_div = PLAY_DIV_NUM;
	}
	
	/**
	 * After _div steps it moves on to the next segment. Returns 0 for an empty path and -1 once no
	 * segment remains. Otherwise it returns 1 throughout every fourth segment, starting with the
	 * first, and 0 in between.
	 */
	public static int next() {
		TreeNode node;
		TreeNode node1;
		double lat;
		double lng;
		double lat1;
		double lng1;
		if (_lst.isEmpty()) {
			_lat = 0;
			_lng = 0;
			_rotate = 0;
			return 0;
		} else {
			_divPos++;
			if (_divPos >= _div) {
				_lstPos++;
				_divPos = 0;
				_setCenter++;
			}
			while (_lstPos + 1 < _lst.size()) {
				node = _path.node(_lst.get(_lstPos));
				node1 = _path.node(_lst.get(_lstPos + 1));
				lat = node.getDouble("t");
				lng = node.getDouble("g");
				lat1 = node1.getDouble("t");
				lng1 = node1.getDouble("g");
				double trotate = _rotate;
				_rotate = getAngle(lat, lng, lat1, lng1);
				if (Math.abs(lat - lat1) < 0.000001 && Math.abs(lng1 - lng) < 0.000001) {
					_lstPos++;
					continue;
				}
				// Linear interpolation: with _div 5 and _divPos 2, the position is 40% of the way
				// from point i to point i+1. Speed, u and mileage come from the segment's start
				// point.
				_lat = lat + (lat1 - lat) * _divPos / _div;
				_lng = lng + (lng1 - lng) * _divPos / _div;
				_speed = node.getInt("s");
				_tdt = node.getInt("u");
				// An mi value that does not parse gives a mileage of 0.
				try {
					_mileage = node.getDouble("mi");
				} catch (NumberFormatException e) {
					_mileage = 0;
				}
				// 转换成mars坐标
				toMars(_lat, _lng);
				_mlat = _cmlat;
				_mlng = _cmlng;
  				break;
			}
			// When fewer than two points remain, the position stays wherever the last
			// interpolation left it.
			if (_lstPos + 1 >= _lst.size()) {
				return -1;
			} else {
				if (_setCenter > 3)
					_setCenter = 0;
				return (_setCenter == 0)?1:0;
			}
		}
	}
	
	public static int setCenter(){
		return _setCenter;
	}
	
	public static double lat() {
		return _lat;
	}
	
	public static double lng() {
		return _lng;
	}
	
	public static double mlat() {
		return _mlat;
	}
	
	public static int speed() {
		return _speed;
	}
	
	public static double mileage() {
		return _mileage;
	}
	
	public static int tdt() {
		return _tdt;
	}
	
	public static double mlng() {
		return _mlng;
	}
	
	public static double rotate() {
		return _rotate;
	}
	
	/**
	 * Writes the result to _cmlat and _cmlng instead of returning it. Points that
	 * MapUtils.outOfChina reports are passed through unchanged; others get offsets from
	 * transformLat and transformLon, scaled by the latitude-dependent factors below.
	 */
	static void toMars(double wgLat, double wgLon) {
		if (MapUtils.outOfChina(wgLat, wgLon)) {
			_cmlat = wgLat;
			_cmlng = wgLon;
		} else {
			double dLat = MapUtils.transformLat(wgLon - 105.0, wgLat - 35.0);
			double dLon = MapUtils.transformLon(wgLon - 105.0, wgLat - 35.0);
			double radLat = wgLat / 180.0 * Math.PI;
			double magic = Math.sin(radLat);
			magic = 1 - 0.006693421622965943 * magic * magic;
			double sqrtMagic = Math.sqrt(magic);
			dLat = (dLat * 180.0) / (6335552.717000426 / (magic * sqrtMagic) * Math.PI);
			dLon = (dLon * 180.0) / (6378245.0 / sqrtMagic * Math.cos(radLat) * Math.PI);
			_cmlat = wgLat + dLat;
			_cmlng = wgLon + dLon;
		}
	}
}
