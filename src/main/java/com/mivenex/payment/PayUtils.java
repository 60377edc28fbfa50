/*
 * Checks device service expiry dates and shows a reminder tip for the first device that falls into
 * a warning window. checkExpire refreshes the thresholds through initDate and walks the device
 * tree. On a match it saves that device's tid and remaining seconds in static fields, then shows a
 * tip bound to expireTipHandler. If nothing matches, it clears those fields and hides the tips.
 * When the handler gets message 0, it selects the saved device and opens the payment or
 * expired-payment screen according to the saved seconds.
 */
package com.mivenex.payment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.TreeUtils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import java.util.Set;

public class PayUtils{
	/**
	 * Seconds in one day; the window constants are multiples of it.
	 */
	final static long _daysec = 86400;
	final static long line = 86400 * 1080;
	final static long _show = 86400 * 30;
	final static long _alert = 86400 * 7;
	static String _tid = "";
	static long _delay = 0;
	/**
	 * The current window bounds in seconds, defaulting to 30 days and 7 days.
	 */
	static long show = _show, alert = _alert;
	
	public static void initDate() {
		// The day count applies only when its enable key is positive. For example, a value of 15
		// gives 15 × 86400 = 1,296,000 seconds.
		if(MyApplication.gsAppCfg().getInt("application.payment.payshow") > 0) show = MyApplication.gsAppCfg().getInt("application.payment.show") * _daysec;
		else show = _show;
		if(MyApplication.gsAppCfg().getInt("application.payment.payalert") > 0) alert = MyApplication.gsAppCfg().getInt("application.payment.alert") * _daysec;
		else alert = _alert;
	}
	
	public static void checkExpire() {
		TreeNode devs = UtilsField.devices();
		// so is read before initDate refreshes show, so the upper bound comes from the previous
		// call's value, or the 30-day default on the first call. alert is the refreshed value.
		long so = show, t = System.currentTimeMillis() / 1000;
		String dt = DateTime.getCurDateTime();
		initDate();
		// The whole scan is skipped when today's date equals the date stored by setPayDate; it
		// then falls through to clearing and hiding.
		if(!dt.equalsIgnoreCase(UtilsVar.payDate())) {
			if(devs != null ) {
				Set<String> lst = devs.enumerator(-1);
				for(String key : lst) {
					TreeNode dev = devs.node(key);
					_tid = dev.get("tid");
					long expire = dev.getLong("expire_date");
					// Devices with no positive expiry are skipped.
					if(expire > 0) {
						long delay = expire - t;
						_delay = delay;
						// Covers alert < delay < so. For example, expiry 10 days ahead (864,000 s)
						// with 30- and 7-day bounds shows "10". The "pay.aldate" check limits this
						// tip to once per date, and returning early leaves _tid, _delay and the
						// tips untouched.
						if (delay < so && delay > alert) {
							if(dt.equalsIgnoreCase(UtilsVar.getString("pay.aldate"))) return;
							UtilsVar.setString("pay.aldate", dt);
							MyApplication.gsSwap().clear();
							MyApplication.gsSwap().set("day", "" + (int)(delay / 86400));
							MyApplication.gsSwap().set("tname", dev.get("dev_name"));
							ConfigActivity.topActivity().showTips(TreeUtils.formatLang(MyApplication.gsSwap(), "lang.tooltip.charge"), expireTipHandler, 5000);
							return;
						} else if(delay < alert && delay >= 0) {
							UtilsVar.setString("pay.aldate", "");
							MyApplication.gsSwap().set("day", "" + (int)(delay / 86400));
							MyApplication.gsSwap().set("tname", dev.get("dev_name"));
							ConfigActivity.topActivity().showTips(TreeUtils.formatLang(MyApplication.gsSwap(), "lang.tooltip.charge"), expireTipHandler, 5000);
							return;
						} else if(delay < 0) {
							UtilsVar.setString("pay.aldate", "");
							// Negated so that the day count is positive. For example, expiring
							// 216,000 s ago gives "2".
							MyApplication.gsSwap().set("day", "" + (int)(-delay / 86400));
							MyApplication.gsSwap().set("tname", dev.get("dev_name"));
							ConfigActivity.topActivity().showTips(TreeUtils.formatLang(MyApplication.gsSwap(), "lang.tooltip.expire"), expireTipHandler, 5000);
							return;
						}
					}
				}
			}
		}
		// Reached when no device matched or the scan was skipped, so the handler then has no
		// device to act on.
		_tid = "";
		_delay = 0;
		ConfigActivity.topActivity().hideTips(false);
	}

	static Handler expireTipHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:{
				if (!_tid.isEmpty()) {
					UtilsField.updateSelDev(_tid);
					// Chooses the screen using the constant _alert, not the configured alert
					// value.
					if(_delay < _alert && _delay >= 0){
						SendAction.payController(null);
					}else if(_delay < 0){
						SendAction.payExpireController(null);
					}
				}
			}break;
			}
		}
	};
}
