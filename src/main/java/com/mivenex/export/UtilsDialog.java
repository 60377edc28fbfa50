/*
 * Builds and shows the app's modal dialogs (a one-button alert and confirms with two to four
 * buttons) on the top activity, and passes each button press on as an empty message (what = 0) to
 * the Handler the caller gave for that button. The String and TreeNode overloads get their text
 * through Lang: a config node's info entry names a language node, whose title, message and buttonN
 * entries fill the dialog. Every dialog is made not cancelable and uses the shared dlbBack key
 * listener. That listener turns a second key event within two seconds into a logout and controller
 * pop, timing it with the static currentTime. show() is posted to the top activity's UI thread,
 * and any exception it throws is swallowed, so a caller gets no signal when a dialog could not
 * appear.
 */
package com.mivenex.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.BadTokenException;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.core.R;

public class UtilsDialog {
	private static Dialog       dlgConfirm;
	private static Dialog       dlgAlert;
	/**
	 * Time in milliseconds of the last key event that dlbBack answered with the exit tip; being
	 * static, it is shared by every dialog. Starting at 0 puts the first event's difference far
	 * above 2000 ms, so the first event always shows the tip.
	 */
	private static long 		currentTime = 0;


	/**
	 * Both waiting helpers do nothing when there is no top activity, so callers need no null check
	 * of their own.
	 */
	public static void showWaiting() {
		if (ConfigActivity.topActivity() != null) {
                ConfigActivity.topActivity().showWaiting();
        }
	}

	public static void hideWaiting() {
		if (ConfigActivity.topActivity() != null) {
                ConfigActivity.topActivity().hideWaiting();
        }
	}

	/**
	 * Handler bound to the main looper: any message, whatever its what value, calls
	 * ControllerHelper.popControler(true) on the main thread.
	 */
	static Handler hsl = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
   			ControllerHelper.popControler(true);
        }
    };

	/**
	 * The response's return code becomes the title and its return message the body; if either is
	 * empty, showAlert shows nothing and just notifies h.
	 */
	public static void showResponse(TreeNode rsp, Handler h) {
		showAlert(UtilsField.getRetCode(rsp), UtilsField.getRetMsg(rsp), Lang.get("lang.common.ok"), h);
	}

	/**
	 * The config node's info entry is used as a language path, which Lang.node resolves into the
	 * title and message.
	 */
	public static void showAlertConfig(TreeNode cfg, Handler h1) {
		String path = cfg.get("info");
		showAlert(path, h1);
	}

	/**
	 * The code itself is the title and Lang.getMsg(code) the body, with the common OK label.
	 */
	public static void showAlertCode(String code, Handler h1) {
		showAlert(code, Lang.getMsg(code), Lang.get("lang.common.ok"), h1);
	}

	public static void showAlert(String lang, Handler h1) {
		showAlert(Lang.node(lang), h1);
	}

	public static void showAlert(TreeNode lang, Handler h1) {
		showAlert(lang.get("title"), lang.get("message"), Lang.get("lang.common.ok"), h1);
	}

	/**
	 * h gets message 0 at once when nothing is shown or only a toast appears, and otherwise only
	 * when the button is clicked; if show() throws, h is never notified.
	 */
	public static void showAlert(String title, String message, String tbtn, final Handler h) {
		UtilsTips.hideTips();
		// Empty title or message: no dialog and no toast, and the caller's handler is notified
		// right away so its flow can go on.
		if (title.isEmpty() || message.isEmpty()) {
			if (h != null) h.sendEmptyMessage(0);
			return; 
		}

		// When oprConfirm() is zero or negative, the message is shown as a centered toast instead
		// of a modal dialog, and h is notified at once without waiting for the user.
		if (UtilsField.oprConfirm() <= 0) {
            ToastUtil.makeText(ConfigActivity.topActivity(), message, 0, Gravity.CENTER);
			if (h != null) {
				h.sendEmptyMessage(0);
			}
            return;
		}
		View v = LayoutInflater.from(ConfigActivity.topActivity()).inflate(R.layout.dialog_alert, null);
        final RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.dialog_view);
        TextView    tview = (TextView) v.findViewById(R.id.title);
        TextView    mview = (TextView) v.findViewById(R.id.msg);
        Button      btn = (Button)v.findViewById(R.id.ok);

        tview.setText(title);
		mview.setText(message);
		btn.setText(tbtn);

        // A local final Dialog, not the static field of the same name, so the click listener below
        // closes exactly this instance.
        final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
        btn.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {
				// onClick runs on the UI thread, where runOnUiThread runs the Runnable at once, so
				// the dialog is closed before h is notified.
				ConfigActivity.topActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dlgAlert.hide();
						dlgAlert.dismiss();
					}
				});
				if (h != null) h.sendEmptyMessage(0);
            }  
        });  

        // Not cancelable, so back or an outside touch cannot close it; key events go to dlbBack
        // instead.
        dlgAlert.setCancelable(false);  
        dlgAlert.setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));  
        dlgAlert.setOnKeyListener(dlbBack);

        // show() is posted to the UI thread so this method can be called from a worker thread. A
        // BadTokenException, or any other exception, is caught and ignored, and the dialog then
        // stays unshown.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	try {
                dlgAlert.show();
            	} catch (BadTokenException e) {

				} catch (Exception e) {

				}
            }
        });
	}

	/**
	 * Any message sets the UtilsVar entry lience to "1".
	 */
	static Handler hag = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
			UtilsVar.setString("lience", "1");
        }
    };

	public static void showLience() {
    }

	/**
	 * Same resolution chain as the alert: the info path, then the language node's title, message,
	 * button1 and button2.
	 */
	public static void showConfirmConfig(TreeNode cfg, Handler h1, Handler h2) {
		String path = cfg.get("info");
		showConfirm(path, h1, h2);
	}

	public static void showConfirm(String lang, Handler h1, Handler h2) {
		showConfirm(Lang.node(lang), h1, h2);
	}

	/**
	 * The language node itself is passed on as cfg, so its txncode entry decides whether setStart
	 * adds the slider.
	 */
	public static void showConfirm(TreeNode lang, Handler h1, Handler h2) {
		showConfirm(lang, lang.get("title"), lang.get("message"), lang.get("button1"), lang.get("button2"), h1, h2);
	}

	/**
	 * Adds one label per configured start value to the view's info layout, plus a slider to pick
	 * one, and keeps the swap store's stopdelay entry equal to the picked value. It returns
	 * without changes when the view has no info layout or application.start.count is 0.
	 */
	public static void setStart(View v) {
		int 	si = MyApplication.gsAppCfg().getInt("application.start.count");
		RelativeLayout start = (RelativeLayout) v.findViewById(R.id.info);
		TreeNode gsAppCfg = MyApplication.gsAppCfg();

		if (start == null ||si == 0) return;
		// Usable width is the screen width less two 36-unit margins, split evenly among si labels.
		// Example: with _width 1080 and dip2px returning 108 for 36, w = 864; si = 4 gives iw =
		// 216, so the labels start at 0, 216, 432 and 648.
		float		w = MainActivity._width - DensityUtil.dip2px(MainActivity._mainActivity, 36) * 2;
		float		iw = w / si;
		float       f = start.getLayoutParams().width;
		String		def = "";

		SeekBar _slider = (SeekBar) ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.widget_slider, null);

		// The slider range runs 0..si-1, matching the label indexes.
		_slider.setMax(si - 1);
		// The middle index is only a fallback; the loop below moves the slider to the label whose
		// value equals the default, if there is one.
		_slider.setProgress(si / 2);
		TreeNode dev = UtilsField.curdev();
		// The default comes from the current device's stopdelay, then its lloc.stopdelay, then the
		// app config's application.start.def; each is used only when the one before is empty.
		if (dev != null) {
			def = dev.get("stopdelay");
			if (def.isEmpty()) def = dev.get("lloc.stopdelay");
		}
		if (def.isEmpty()) {
			def = MyApplication.gsAppCfg().get("application.start.def");
		}
		for(int i=0; i< si; i++) {
			TextView tx = new TextView(ConfigActivity.topActivity());
            LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			params.leftMargin = (int)(i * iw);
			params.topMargin = DensityUtil.dip2px(MainActivity._mainActivity, 5);
			params.width = (int)iw;
			params.height = DensityUtil.dip2px(MainActivity._mainActivity, 25);

			// Labels read application.start.val1 to valN, one-based, while slider positions are
			// zero-based; the listener uses the same i + 1 mapping.
			String path = "application.start.val" + (i + 1);
			tx.setText(gsAppCfg.get(path) + Lang.get("lang.unit.minute"));
			tx.setGravity(Gravity.CENTER_HORIZONTAL);

			start.addView(tx, params);
			// When values repeat, the last matching index wins, since each match overwrites the
			// progress.
			if (gsAppCfg.get(path).equals(def)) {
				_slider.setProgress(i);
			}
		}
		// The default is stored even when no label matched it, so stopdelay may hold a value the
		// slider does not show.
		MyApplication.gsSwap().set("stopdelay", def);

		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		params.leftMargin = DensityUtil.dip2px(MainActivity._mainActivity, 10);
		params.topMargin = DensityUtil.dip2px(MainActivity._mainActivity, 30);
		// The slider sits 10 units in from each side and 30 below the top, under the labels (5
		// down, 25 high). With w = 864 and 10 units = 30, its width is 804.
		params.width = (int)w - DensityUtil.dip2px(MainActivity._mainActivity, 10) * 2;
		params.height = DensityUtil.dip2px(MainActivity._mainActivity, 30);

		start.addView(_slider, params);
		// The listener is attached only after the initial setProgress calls, so those calls do not
		// write to the swap store. After this, progress p maps to the key application.start.val +
		// (p + 1).
		_slider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			// Fires for user drags and programmatic changes alike; for example, progress 2 stores
			// the value of application.start.val3.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String path = "application.start.val" + (progress + 1);
				MyApplication.gsSwap().set("stopdelay", MyApplication.gsAppCfg().get(path));
			}
		});
	}

	/**
	 * Builds the two-button confirm: ok sends 0 to h1 and cancel sends 0 to h2, each after closing
	 * the dialog. cfg may be null; the start slider is added only when cfg's txncode equals the
	 * value checked below and application.start.delay is "1".
	 */
	public static void showConfirm(TreeNode cfg, String title, String message, String button1, String button2, final Handler h1, final Handler h2) {
		View v = LayoutInflater.from(ConfigActivity.topActivity()).inflate(R.layout.dialog_confirm, null);
        final RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.dialog_view);

		UtilsTips.hideTips();
		if (cfg != null && cfg.get("txncode").equals("303120") &&
				MyApplication.gsAppCfg().get("application.start.delay").equals("1")) {
			setStart(v);
		}
    	final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
    	TextView    tview = (TextView) v.findViewById(R.id.title);
    	TextView    mview = (TextView) v.findViewById(R.id.msg);
        Button      btnOK = (Button) v.findViewById(R.id.ok);
        Button      btnCancel = (Button) v.findViewById(R.id.cancel);

        tview.setText(title);
		mview.setText(message);
		btnOK.setText(button1);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgAlert.hide();
				dlgAlert.dismiss();
				if (h1 != null) {
					h1.sendEmptyMessage(0);
				}
			}
		});
		btnCancel.setText(button2);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgAlert.hide();
				dlgAlert.dismiss();
				if (h2 != null) {
					h2.sendEmptyMessage(0);
				}
			}
		});
		dlgAlert.setCancelable(false);
		dlgAlert.setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		dlgAlert.setOnKeyListener(dlbBack);
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dlgAlert.show();
				} catch (BadTokenException e) {
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Resolves cfg's info entry to a language node whose title, message and button1 to button4
	 * entries fill the dialog; that language node, not cfg, reaches the final overload as its cfg
	 * argument.
	 */
	public static void showConfirmAlertConfig(TreeNode cfg, Handler h1, Handler h2, Handler h3, Handler h4) {
		String path = cfg.get("info");
		showConfirmAlert(path, h1, h2, h3, h4);
	}

	public static void showConfirmAlert(String lang, Handler h1, Handler h2, Handler h3, Handler h4) {
		showConfirmAlert(Lang.node(lang), h1, h2, h3, h4);
	}

	public static void showConfirmAlert(TreeNode lang, Handler h1, Handler h2, Handler h3, Handler h4) {
		showConfirmAlert(lang, lang.get("title"), lang.get("message"), lang.get("button1"), lang.get("button2"),
				lang.get("button3"), lang.get("button4"), h1, h2, h3, h4);
	}

	/**
	 * The button count follows the labels. A non-empty button4 picks dialog_confirm3, with btn1 to
	 * btn3 plus cancel labelled button4. Otherwise a non-empty button3 picks dialog_confirm2, with
	 * btn1, btn2 and cancel labelled button3. Otherwise dialog_confirm is used, with ok as btn1
	 * and cancel labelled button2. The title is drawn in red.
	 */
	public static void showConfirmAlert(TreeNode cfg, String title, String message, String button1, String button2, String button3,
										String button4, final Handler h1, final Handler h2, final Handler h3, final Handler h4) {
		RelativeLayout layout;
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
		View v;

		UtilsTips.hideTips();
		if (!button4.isEmpty())
			v = inflater.inflate(R.layout.dialog_confirm3, null);
		else if (!button3.isEmpty())
			v = inflater.inflate(R.layout.dialog_confirm2, null);
		else
			v = inflater.inflate(R.layout.dialog_confirm, null);

		if (cfg != null && cfg.get("txncode").equals("303120") &&
				MyApplication.gsAppCfg().get("application.start.delay").equals("1")) {
			setStart(v);
		}
        layout = (RelativeLayout)v.findViewById(R.id.dialog_view);
		final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
		TextView    tview = (TextView) v.findViewById(R.id.title);
		TextView    mview = (TextView) v.findViewById(R.id.msg);

		Button      btn1 = null;
		Button      btn2 = null;
		Button      btn3 = null;
		Button      btnCancel = (Button) v.findViewById(R.id.cancel);
		tview.setTextColor(ConfigActivity.topActivity().getResources().getColor(R.color.red));

		tview.setText(title);
		mview.setText(message);
		if (!button4.isEmpty()) {
			btn1 = (Button) v.findViewById(R.id.btn1);
			btn2 = (Button) v.findViewById(R.id.btn2);
			btn3 = (Button) v.findViewById(R.id.btn3);
			btnCancel.setText(button4);
		} else if (!button3.isEmpty()) {
			btn1 = (Button) v.findViewById(R.id.btn1);
			btn2 = (Button) v.findViewById(R.id.btn2);
			btnCancel.setText(button3);
		} else {
			btn1 = (Button) v.findViewById(R.id.ok);
			btnCancel.setText(button2);
		}
		// btn1 is set on every layout path; btn2 and btn3 stay null in layouts that lack them, so
		// these checks skip their handlers.
		if (btn1 != null) {
			btn1.setText(button1);
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgAlert.hide();
					dlgAlert.dismiss();
					if (h1 != null) {
						h1.sendEmptyMessage(0);
					}
				}
			});
		}
		if (btn2 != null) {
			btn2.setText(button2);
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgAlert.hide();
					dlgAlert.dismiss();
					if (h2 != null) {
						h2.sendEmptyMessage(0);
					}
				}
			});
		}
		if (btn3 != null) {
			btn3.setText(button3);
			btn3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgAlert.hide();
					dlgAlert.dismiss();
					if (h3 != null) {
						h3.sendEmptyMessage(0);
					}
				}
			});
		}
		// Cancel picks the first non-null handler among h4, h3 and h2, whatever layout was chosen
		// and whichever labels are empty. Example: the two-button layout called with h3 set and h4
		// null sends to h3, not h2. With all three null, cancel only closes the dialog. Unlike the
		// other buttons, it calls dismiss() without hide().
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgAlert.dismiss();
				if (h4 != null) {
					h4.sendEmptyMessage(0);
				} else if (h3 != null) {
					h3.sendEmptyMessage(0);
				} else if (h2 != null) {
					h2.sendEmptyMessage(0);
				}
			}
		});
		dlgAlert.setCancelable(false);
		dlgAlert.setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		dlgAlert.setOnKeyListener(dlbBack);
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dlgAlert.show();
				} catch (BadTokenException e) {
				} catch (Exception e) {
				}
			}
		});
	}


	/**
	 * Same resolution as showConfirmAlertConfig, but no cfg reaches the dialog, so no start slider
	 * is added and the title keeps its layout color.
	 */
	public static void showConfirm2Config(TreeNode cfg, Handler h1, Handler h2, Handler h3, Handler h4) {
		String path = cfg.get("info");
		showConfirm2(path, h1, h2, h3, h4);
	}

	public static void showConfirm2(String lang, Handler h1, Handler h2, Handler h3, Handler h4) {
		showConfirm2(Lang.node(lang), h1, h2, h3, h4);
	}

	public static void showConfirm2(TreeNode lang, Handler h1, Handler h2, Handler h3, Handler h4) {
		showConfirm2(lang.get("title"), lang.get("message"), lang.get("button1"), lang.get("button2"),
				lang.get("button3"), lang.get("button4"), h1, h2, h3, h4);
	}

	/**
	 * Same layout choice and button wiring as showConfirmAlert; only cancel's routing differs.
	 */
	public static void showConfirm2(String title, String message, String button1, String button2, String button3,
										String button4, Handler h1, Handler h2, Handler h3, Handler h4) {
		View v;
		RelativeLayout layout;
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());

		UtilsTips.hideTips();
		if (!button4.isEmpty())
			v = inflater.inflate(R.layout.dialog_confirm3, null);
		else if (!button3.isEmpty())
			v = inflater.inflate(R.layout.dialog_confirm2, null);
		else
			v = inflater.inflate(R.layout.dialog_confirm, null);
        layout = (RelativeLayout)v.findViewById(R.id.dialog_view);
		final Dialog dlgConfirm = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
		TextView    tview = (TextView) v.findViewById(R.id.title);
		TextView    mview = (TextView) v.findViewById(R.id.msg);

		Button      btn1 = null;
		Button      btn2 = null;
		Button      btn3 = null;
		Button      btnCancel = (Button) v.findViewById(R.id.cancel);

		tview.setText(title);
		mview.setText(message);
		if (!button4.isEmpty()) {
			btn1 = (Button) v.findViewById(R.id.btn1);
			btn2 = (Button) v.findViewById(R.id.btn2);
			btn3 = (Button) v.findViewById(R.id.btn3);
			btnCancel.setText(button4);
		} else if (!button3.isEmpty()) {
			btn1 = (Button) v.findViewById(R.id.btn1);
			btn2 = (Button) v.findViewById(R.id.btn2);
			btnCancel.setText(button3);
		} else {
			btn1 = (Button) v.findViewById(R.id.ok);
			btnCancel.setText(button2);
		}
		if (btn1 != null) {
			btn1.setText(button1);
			btn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgConfirm.hide();
					dlgConfirm.dismiss();
					if (h1 != null) {
						h1.sendEmptyMessage(0);
					}
				}
			});
		}
		if (btn2 != null) {
			btn2.setText(button2);
			btn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgConfirm.hide();
					dlgConfirm.dismiss();
					if (h2 != null) {
						h2.sendEmptyMessage(0);
					}
				}
			});
		}
		if (btn3 != null) {
			btn3.setText(button3);
			btn3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgConfirm.hide();
					dlgConfirm.dismiss();
					if (h3 != null) {
						h3.sendEmptyMessage(0);
					}
				}
			});
		}
		// Cancel routes by label and handler together: the first pair among (button4, h4),
		// (button3, h3) and (button2, h2) whose label is non-empty and whose handler is non-null
		// gets message 0. Example: button4 empty, button3 non-empty with h3 null, button2
		// non-empty with h2 set, so h2 is notified. If no pair qualifies, the dialog just closes.
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgConfirm.hide();
				dlgConfirm.dismiss();
				if (!button4.isEmpty() && h4 != null) {
					h4.sendEmptyMessage(0);
				} else if (!button3.isEmpty() && h3 != null) {
					h3.sendEmptyMessage(0);
				} else if (!button2.isEmpty() && h2 != null) {
					h2.sendEmptyMessage(0);
				}
			}
		});
		dlgConfirm.setCancelable(false);
		dlgConfirm.setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		dlgConfirm.setOnKeyListener(dlbBack);
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dlgConfirm.show();
				} catch (BadTokenException e) {
				} catch (Exception e) {
				}
			}
		});
	}

	public static void showConfirm2AlertConfig(TreeNode cfg, Handler h1, Handler h2, Handler h3) {
		String path = cfg.get("info");
		showConfirm2Alert(path, h1, h2, h3);
	}

	public static void showConfirm2Alert(String lang, Handler h1, Handler h2, Handler h3) {
		showConfirm2Alert(Lang.node(lang), h1, h2, h3);
	}

	public static void showConfirm2Alert(TreeNode lang, Handler h1, Handler h2, Handler h3) {
		showConfirm2Alert(lang.get("title"), lang.get("message"), lang.get("button1"), lang.get("button2"),
				lang.get("button3"), h1, h2, h3);
	}

	/**
	 * Always uses dialog_confirm2: btn1 sends to h1, btn2 to h2, and cancel, labelled button3, to
	 * h3. No label picks the layout, and there is no fallback between handlers.
	 */
	public static void showConfirm2Alert(String title, String message, String button1, String button2, String button3, final Handler h1, final Handler h2, final Handler h3) {
		View v = LayoutInflater.from(ConfigActivity.topActivity()).inflate(R.layout.dialog_confirm2, null);
        final RelativeLayout layout = (RelativeLayout)v.findViewById(R.id.dialog_view);
		final Dialog dlgConfirm = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);

		UtilsTips.hideTips();
    	TextView    tview = (TextView) v.findViewById(R.id.title);
    	TextView    mview = (TextView) v.findViewById(R.id.msg);
        Button      btn1 = (Button)v.findViewById(R.id.btn1);
        Button      btn2 = (Button)v.findViewById(R.id.btn2);
        Button      btnCancel = (Button)v.findViewById(R.id.cancel);

        tview.setText(title);
		mview.setText(message);
		btn1.setText(button1);
        tview.setTextColor(ConfigActivity.topActivity().getResources().getColor(R.color.red));
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlgConfirm.hide();
				dlgConfirm.dismiss();
				if (h1 != null) {
					h1.sendEmptyMessage(0);
				}
			}
		});  
		btn2.setText(button2);
		btn2.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				dlgConfirm.hide();
				dlgConfirm.dismiss();
				if (h2 != null) {
					h2.sendEmptyMessage(0);
				}   
			}
		});  
		btnCancel.setText(button3);
		btnCancel.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				dlgConfirm.hide();
				dlgConfirm.dismiss();
				if (h3 != null) {
					h3.sendEmptyMessage(0);
				}  
			}
		});  
		dlgConfirm.setCancelable(false);
		dlgConfirm.setContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		dlgConfirm.setOnKeyListener(dlbBack);
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					dlgConfirm.show();
				} catch (BadTokenException e) {
				} catch (Exception e) {
				}
		    }  
		});  
	}

	/**
	 * Shared by every dialog here, it reacts to every key event, down and up alike and of any key
	 * code. An event 150 to 2000 ms after the recorded time clears the login, pops the controller
	 * and returns false, so the dialog's own handling still runs. Any other event shows the exit
	 * tip, records its time and is consumed.
	 */
	static DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			boolean ret = false;
			long	tm = System.currentTimeMillis();
			Log.i("lzhOnKeyListener", tm+"");

            // Events within 150 ms of the recorded one, such as a quick key-up after its key-down,
            // fall to the else branch. Example: a down at t=0 shows the tip; an up at t=100 is
            // under 150, so it shows it again and sets currentTime to 100; a down at t=900 is 800
            // ms later and triggers the logout.
            if( (tm-currentTime)<2000 && (tm-currentTime)>150 ){
						// currentTime is left unchanged here, so another event within two seconds
						// of the same recorded time triggers again.
						UtilsField.setLogin(0);
						ControllerHelper.popControler(true);
            } else{
            	ToastUtil.makeText(ConfigActivity.topActivity(), Lang.get("lang.tooltip.exit"), 0, -1);
				currentTime = tm;
        		ret = true;
            }
			return ret;
		}
	};

	public static AlertDialog  _cldialog;

	private static RelativeLayout _root;
	private static TextView       _text;

}
