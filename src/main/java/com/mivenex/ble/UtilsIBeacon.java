/*
 * Turns Bluetooth signal strength readings into distance estimates, keeps the newest distances in
 * a short history, and sorts them into zone codes that drive BLESend lock and unlock calls.
 * addRssi is the entry point: it averages readings that arrive in the same millisecond, converts
 * the average with getdis, and pushes the result through addVal. It then acts on the code from
 * getDistance, which picks getDistanceUnlock or getDistanceLock from BLESend's timer and lock
 * state. The four thresholds start at zero, so updateDisList must run before the codes mean
 * anything; updateRate then scales them by a configured percentage.
 */
package com.mivenex.ble;

import android.util.Log;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.util.ArrayList;
import java.util.Iterator;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.distance.DistanceCalculator;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;

public class UtilsIBeacon
{
	public final static char TST_VCL_ENG = 0x10;
	public final static char TST_AUTO_LEFT = 0x20;

	public static final int TST_STATUS1 = 1;
	public static final int TST_STATUS2 = 2;

	/**
	 * Static instance used only as the lock in addRssi, so every UtilsIBeacon shares one monitor;
	 * the other methods read and write the same lists without taking it.
	 */
	private static UtilsIBeacon gsUtilsIBeacon = new UtilsIBeacon();

	/**
	 * Latest distance computed by addRssi, already multiplied by the 0.22 factor from getdis.
	 */
	public double _discnt;
	/**
	 * Distance history with the newest at index 0; addVal caps it at 11 entries, and the zone
	 * checks read only the first five.
	 */
	public ArrayList<Double> _dis = new ArrayList<Double>();
	/**
	 * Readings that arrived in the same millisecond as the last processed one, waiting to be
	 * averaged into the next time slot.
	 */
	public ArrayList<Integer> _cal = new ArrayList<Integer>();

	/**
	 * Optional list supplied by the caller that also receives each computed distance; it stays
	 * null until setCapture is called.
	 */
	private ArrayList<Double> arrssi;
	/**
	 * Zone thresholds, zero until updateDisList runs; _imax and _omin together set the near limit,
	 * and _omax scales every unlock and lock bound.
	 */
	public double _imin = 0;
	public double _imax = 0;
	public double _omin = 0;
	public double _omax = 0;
	/**
	 * Millisecond timestamp of the last processed reading; addRssi queues any reading that matches
	 * it.
	 */
	public long _lstime;
	public long _ltm = 0;
	public long _unltm;
	public int _unlock = 0;
	public int _lock = 0;

	/**
	 * Resets the counters and _lstime, so the next reading always starts a new time slot.
	 */
	public void init()
	{
		_unlock = 0;
		_lock = 0;
		_lstime = 0l;
	}

	/**
	 * Loads _imin, _imax, _omin and _omax in that order from the current device's comma-separated
	 * bt_dev entry. A count other than four, or any unparsable value, falls back to 0.01, 1.3, 1.3
	 * and 4.5. Nothing changes when there is no current device.
	 */
	public void updateDisList()
	{
		String lst[] = null;

		TreeNode dev = UtilsField.curdev();
		if (dev != null)
		{
			if (!dev.get("bt_dev").isEmpty())
			{
				lst = dev.get("bt_dev").split(",");
			}
			if (lst != null && lst.length == 4)
			{
				try
				{
					_imin = Double.parseDouble(lst[0]);
					_imax = Double.parseDouble(lst[1]);
					_omin = Double.parseDouble(lst[2]);
					_omax = Double.parseDouble(lst[3]);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					_imin = 0.01;
					_imax = 1.3;
					_omin = 1.3;
					_omax = 4.5;
				}

			}
			else
			{
				_imin = 0.01;
				_imax = 1.3;
				_omin = 1.3;
				_omax = 4.5;
			}
			// Scaling runs after every load, so the rate always applies to the raw values and
			// never compounds on values that were already scaled.
			updateRate();
		}
	}

	public void updateRate()
	{
		TreeNode nRuntime = MyApplication.gsRuntime();
		// A rate of zero or less leaves the thresholds as loaded; a rate of 80 gives a factor of
		// 0.8 and turns an _omax of 4.5 into 3.6.
		if (nRuntime.getInt("config.btpkerate") > 0)
		{
			float curerate = nRuntime.getFloat("config.btpkerate") / 100.0f;
			_imin = _imin * curerate;
			_imax = _imax * curerate;
			_omin = _omin * curerate;
			_omax = _omax * curerate;
		}
	}

	/**
	 * Converts one RSSI value to a distance with the library's model-specific calculator, which is
	 * built on first use, and shrinks the result by 0.22.
	 */
	public double getdis(int rssi)
	{
		int txPower = -48; //hard coded power value
		if (defaultDistanceCalculator == null)
			defaultDistanceCalculator = new ModelSpecificDistanceCalculator(MyApplication.getInstance(), BeaconManager.getDistanceModelUpdateUrl());

		double res = defaultDistanceCalculator.calculateDistance(txPower, rssi);
		return res * 0.22;
	}

	public DistanceCalculator defaultDistanceCalculator = null;

	public double calcDis(int rssi)
	{
		Math.abs(rssi);
		return getdis(rssi);
	}

	public void setCapture(ArrayList<Double> ar)
	{
		arrssi = ar;
	}

	public void addRssi(int irown)
	{
		int irow = irown;
		synchronized (gsUtilsIBeacon)
		{
			long timec = System.currentTimeMillis();
			// A reading that shares a millisecond with the last slot is only queued; the next
			// reading in a later millisecond averages itself with the queued ones.
			if (_lstime == timec)
			{
				_cal.add(irow);
			}
			else
			{
				_lstime = timec;
				Integer i2r = null;
				Iterator<Integer> it = _cal.iterator();
				while (it.hasNext())
				{
					i2r = it.next();
					irow += i2r;
				}
				// Integer mean of the new reading and the queued ones, truncated toward zero:
				// queued -60 and -64 with a new -62 give -186 / 3 = -62.
				irow = irow / (_cal.size() + 1);
				_cal.clear();

				_discnt = calcDis(irow);
				if (arrssi != null)
					arrssi.add(_discnt);

				addVal(_discnt);
				// Codes: 0 means no decision, 1 means the two newest distances are within the near
				// limit, 2 is unlock range and 3 is lock range; BLESend's timers below choose
				// which transition is allowed.
				int flag = getDistance();
				// BT101 acts on the codes directly; other device types also need isAutoEnable to
				// return 1.
				if (MyApplication.gsBleSend()._bleins.equals("BT101"))
				{
					if (BLESend._tmunlock == 0 && BLESend._timeunlock > 0)
					{
						if (flag < 3 && flag > 0)
						{
							BLESend.bleUnlock();
						}
					}
					else if (BLESend._tmlock == 0 && BLESend._timelock > 0)
					{
						if (flag == 3)
						{
							BLESend.bleLockSet();
						}
					}
					else if (BLESend._unlocked != BLESend._locked)
					{
						// After an unlock, locking waits until more than 7000 ms have passed since
						// _timeunlock; the unlock branch below needs the same gap after _timelock.
						if (flag == 3 && (timec - BLESend._timeunlock > 7000))
						{
							BLESend.bleLockSet();
						}
					}
					else
					{
						if (flag < 3 && flag > 0 && (timec - BLESend._timelock > 7000))
						{
							BLESend.bleUnlock();
						}
					}
				}
				else
				{
					if (BLESend._tmunlock == 0 && BLESend._timeunlock > 0)
					{
						if (flag < 3 && flag > 0 && isAutoEnable() == TST_STATUS1)
						{
							BLESend.bleUnlock();
						}
					}
					else if (BLESend._tmlock == 0 && BLESend._timelock > 0)
					{
						if (flag == 3 && isAutoEnable() == TST_STATUS1)
						{
							BLESend.bleLockSet();
						}
					}
					else if (BLESend._unlocked != BLESend._locked)
					{
						if (flag == 3 && (timec - BLESend._timeunlock > 7000) && isAutoEnable() == TST_STATUS1)
						{
							BLESend.bleLockSet();
						}
					}
					else
					{
						if (flag < 3 && flag > 0 && (timec - BLESend._timelock > 7000) && isAutoEnable() == TST_STATUS1)
						{
							BLESend.bleUnlock();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns 0 only when the device's lloc.vst field is 16 hex characters (8 bytes), byte 1 has
	 * bit 0x20 clear and byte 2 has bit 0x10 set; anything else, including no current device,
	 * gives 1. TST_STATUS1 and TST_STATUS2 serve here as byte indexes.
	 */
	public int isAutoEnable()
	{
		int res = 1;
		TreeNode dev = UtilsField.curdev();
		if (dev != null)
		{
			String vst = dev.get("lloc.vst");
			if (vst.length() == 16)
			{
				byte bts[] = Hex.hex2byte(vst);
				if (((bts[TST_STATUS1] & TST_AUTO_LEFT) == 0) && ((bts[TST_STATUS2] & TST_VCL_ENG) == TST_VCL_ENG))
				{
					res = 0;
				}
			}
		}
		return res;

	}

	/**
	 * Inserts the newest distance at index 0; once the list holds 11 entries the oldest is dropped
	 * first, so it never grows past 11.
	 */
	public void addVal(double vald)
	{
		if (_dis.size() > 10)
		{
			_dis.remove(_dis.size() - 1);
			_dis.add(0, vald);
		}
		else
			_dis.add(0, vald);
	}

	/**
	 * Acts on the current code without the timing and auto-enable checks of addRssi, and locks
	 * with bleLock rather than bleLockSet.
	 */
	public void checkBtPke()
	{
		int flag = getDistance();
		if (flag == 3)
		{
			BLESend.bleLock();
		}
		else if (flag < 3 && flag > 0)
		{
			BLESend.bleUnlock();
		}
	}

	/**
	 * Needs at least two distances, otherwise returns 0.
	 */
	public int getDistance()
	{
		int res = 0;
		// The near limit is the smaller of _omin and 110% of _imax; with the defaults, 1.3 against
		// 1.43 keeps 1.3.
		double uin = _omin;
		long _tmc = System.currentTimeMillis() / 1000;
		if (_dis.size() >= 2)
		{
			if (uin > _imax * 1.1)
				uin = _imax * 1.1;
			if (_dis.get(0) <= uin && _dis.get(1) <= uin)
			{
				res = 1;
			}
			else if (BLESend._tmunlock == 0 && BLESend._timeunlock > 0)
			{
				res = getDistanceUnlock();
			}
			else if (BLESend._tmlock == 0 && BLESend._timelock > 0)
			{
				res = getDistanceLock();
			}
			else if (BLESend._unlocked != BLESend._locked)
			{
				res = getDistanceLock();
			}
			else
			{
				res = getDistanceUnlock();
			}
		}
		return res;
	}

	/**
	 * Returns 2 when at least two recent distances fall within a margin of _omax, otherwise 0; the
	 * margin and the number of samples checked depend on history length. With _omax at 4.5: 3 to 9
	 * samples test the three newest against 5.4, exactly 2 samples both need 4.95 or less, and 10
	 * or more use 5.625.
	 */
	public int getDistanceUnlock()
	{
		int res = 0;
		double uin = _omin;
		if (uin > _imax * 1.1)
			uin = _imax * 1.1;
		int cnt = 0;

		if (_dis.size() < 10)
		{
			if (_dis.size() >= 3)
			{
				if (_dis.get(0) <= _omax * 1.2)
				{
					cnt++;
				}
				if (_dis.get(1) <= _omax * 1.2)
				{
					cnt++;
				}
				if (_dis.get(2) <= _omax * 1.2)
				{
					cnt++;
				}
				if (cnt >= 2)
				{
					return 2;
				}
			}
			else if (_dis.size() >= 2)
			{
				if (_dis.get(0) <= _omax * 1.1)
				{
					cnt++;
				}
				if (_dis.get(1) <= _omax * 1.1)
				{
					cnt++;
				}
				if (cnt >= 2)
				{
					return 2;
				}
			}
		}
		else
		{
			if (_dis.get(0) <= _omax * 1.25)
			{
				cnt++;
			}
			if (_dis.get(1) <= _omax * 1.25)
			{
				cnt++;
			}
			if (_dis.get(2) <= _omax * 1.25)
			{
				cnt++;
			}
			if (cnt >= 2)
			{
				return 2;
			}
		}

		return res;
	}

	public int getDistanceLock()
	{
		int res = 0;
		double uin = _omin;
		if (uin > _imax * 1.1)
			uin = _imax * 1.1;
		int cnt = 0;
		// Lock range uses timec against _timeunlock: within 5000 ms it needs at least 4 of the 5
		// newest beyond 145% of _omax (6.525 at 4.5); later, 2 of the 4 newest beyond 120% (5.4)
		// suffice.
		long timec = System.currentTimeMillis();

		//验证是否可解锁
		if (_dis.size() >= 3)
		{
			// 三个以上的解锁
			cnt = 0;
			// Unlock range needs all three newest distances between the near limit and 80% of
			// _omax, for example 1.3 to 3.6 with the defaults; this check runs before and
			// overrides the lock tests.
			if (_dis.get(0) <= _omax * 0.8 && _dis.get(0) >= uin)
				cnt++;
			if (_dis.get(1) <= _omax * 0.8 && _dis.get(1) >= uin)
				cnt++;
			if (_dis.get(2) <= _omax * 0.8 && _dis.get(2) >= uin)
				cnt++;
			if (cnt >= 3)
			{
				return 2;
			}
		}

		//验证是否可锁车
		if (timec - BLESend._timeunlock < 5000)
		{
			if (_dis.size() > 4)
			{
				cnt = 0;
				if (_dis.get(0) > _omax * 1.45)
					cnt++;
				if (_dis.get(1) > _omax * 1.45)
					cnt++;
				if (_dis.get(2) > _omax * 1.45)
					cnt++;
				if (_dis.get(3) > _omax * 1.45)
					cnt++;
				if (_dis.get(4) > _omax * 1.45)
					cnt++;
				Log.e("lzhbledis4", cnt + "");
				if (cnt >= 4)
					return 3;
			}
		}
		else
		{
			if (_dis.size() > 3)
			{
				// 三个以上的
				cnt = 0;
				if (_dis.get(0) > _omax * 1.2)
					cnt++;
				if (_dis.get(1) > _omax * 1.2)
					cnt++;
				if (_dis.get(2) > _omax * 1.2)
					cnt++;
				if (_dis.get(3) > _omax * 1.2)
					cnt++;
				Log.e("lzhbledis", cnt + "");
				if (cnt >= 2)
					return 3;
			}
		}

		return res;
	}

	/**
	 * Mean of up to the four newest distances, times 10 and truncated; for example 1.0, 1.2 and
	 * 1.4 give 36 / 3 = 12. An empty history gives 250.
	 */
	public int getDis()
	{
		int res = 250;
		double dd = 0;
		if (_dis.size() > 3)
		{
			dd = (_dis.get(0) + _dis.get(1) + _dis.get(2));
			res = (int) ((dd + _dis.get(3)) * 10 / 4);
		}
		else if (_dis.size() > 2)
		{
			dd = (_dis.get(0) + _dis.get(1));
			res = (int) ((dd + _dis.get(2)) * 10 / 3);
		}
		else if (_dis.size() > 1)
		{
			dd = _dis.get(0);
			res = (int) ((dd + _dis.get(1)) * 10 / 2);
		}
		else if (_dis.size() == 1)
		{
			res = (int) (_dis.get(0) * 10);
		}
		return res;
	}
}
