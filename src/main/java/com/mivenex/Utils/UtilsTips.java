/*
 * Shows one short-lived tip dialog, made of a message and an asset image, over the current top
 * activity. The dialog is kept in one static slot, so each new tip replaces the one before it.
 * showTips dismisses any existing dialog and builds a new one through an instance tied to the top
 * activity. createLoadingDialog stores that dialog in the slot and posts its show to the main
 * looper; a second post dismisses it 2000 ms later, but only if it is still the current tip.
 * hideTips clears the slot from any thread by running hideTips2 on the main thread.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.core.R;

import java.util.Timer;

public class UtilsTips 
{
	Activity _act;
	private long currentTime = 0;
	private ImageView _img;
	private TextView _tiptext;
	private View _v;
	private RelativeLayout _root;
	/**
	 * Static, so it serves two roles: it moves hideTips onto the main thread, and it is the lock
	 * that showTips synchronizes on.
	 */
	static Handler _hp2 = new Handler(Looper.getMainLooper());
	Handler _hp = new Handler(Looper.getMainLooper());
	Handler _hp3 = new Handler(Looper.getMainLooper());
	private Timer _timer;
	public UtilsTips(Activity act)
	{
		_act = act;
	}
	/**
	 * Holds the single current tip. Every dismissal path sets it back to null, and the queued show
	 * and auto-hide runnables compare themselves against it to learn whether a newer tip has
	 * replaced them.
	 */
	private static Dialog dlg;
	public static void hideTips()
	{
		if (Utils.isInMainThread())
		{
			hideTips2();
		}
		else
		{
    		_hp2.post(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				hideTips2();
    			}
    		});
		}
	}
	public static void hideTips2()
	{
		if (dlg != null)
		{
			try 
			{
				dlg.dismiss();
				dlg = null;
			}
			catch(Exception e)
			{
			}
		}
	}
	public static void showTips(String msg,String img)
	{
		if (ConfigActivity.topActivity() != null)
		{
			// The lock only keeps concurrent showTips calls apart; hideTips2 and the posted
			// runnables run without taking it.
			synchronized (_hp2)
			{
				try
				{
					if (dlg != null)
					{
						dlg.dismiss();
						dlg = null;
					}
					try 
					{
						UtilsTips tips = new UtilsTips(ConfigActivity.topActivity());
						dlg = tips.createLoadingDialog(msg,img);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				} 
				catch(RuntimeException e)
				{
					e.printStackTrace();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
 	public Dialog createLoadingDialog(String msg,String img) 
 	{
 		_v = LayoutInflater.from(_act).inflate(R.layout.dialog_tips, null);
 		_root = (RelativeLayout) _v.findViewById(R.id.dialog_view);
 		LinearLayout layout = (LinearLayout) _v.findViewById(R.id.dialog_loading_view);
 		_img  = (ImageView) _v.findViewById(R.id.img);
		_tiptext = (TextView) _v.findViewById(R.id.tipTextView);
		_img.setImageDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, img));
 		_tiptext.setText(msg);
 		final Dialog loadingDialog = new Dialog(_act, R.style.MyDialogStyle);
 		loadingDialog.setCancelable(false);
 		loadingDialog.setCanceledOnTouchOutside(false);
 		loadingDialog.setContentView(_root, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

 		Window window = loadingDialog.getWindow();
 		WindowManager.LayoutParams lp = window.getAttributes();
 		lp.width = WindowManager.LayoutParams.FILL_PARENT;
 		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
 		window.setGravity(Gravity.CENTER);
 		window.setAttributes(lp);
 		window.setWindowAnimations(R.style.PopWindowAnimStyle);
 		// Set here, before the show is posted, so the runnable below finds this dialog current
 		// unless another tip replaces it first.
 		dlg = loadingDialog;
 		_hp.post(new Runnable()
 		{
 			@Override
			public void run()
 			{
 				try
 				{
		 	 		// If a newer tip was created before this runnable ran, this dialog is never
		 	 		// shown.
		 	 		if (dlg != loadingDialog)
		 	 			return;
		 	 		loadingDialog.show();
		 	 		// hide automatically after two seconds unless replaced meanwhile
		 	 		_hp3.postDelayed(new Runnable() 
		 	 		{

		 	 			@Override
						public void run() 
		 	 			{
		 	 				// This check stops a superseded dialog from being dismissed a second
		 	 				// time, and stops a newer tip in the slot from being cleared.
		 	 				if (dlg != null && dlg == loadingDialog)
		 	 				{
		 	 					try 
		 	 					{
									loadingDialog.dismiss();
									dlg = null;
								}
		 	 					catch (WindowManager.BadTokenException e)
		 	 					{
		 	 					}
		 	 					catch (Exception e)
		 	 					{
								}
		 	 				}
		 	 			}
		 	 		}, 2000);
 				}
	 			catch(Exception e)
	 			{
	 				e.printStackTrace();
	 			}
 			}
 		});
 		
 		return loadingDialog;

 	}

}
