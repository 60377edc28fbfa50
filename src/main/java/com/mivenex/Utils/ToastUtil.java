/*
 * Shows toasts on the UI thread of ConfigActivity.topActivity() and keeps at most one toast in the
 * static sToast: each makeText and setToast cancels the previous toast before replacing it. When
 * there is no top activity, makeText returns without showing anything. A gravity below 0 keeps the
 * default placement; any other value places the toast at that gravity with no offset.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.widget.Toast;

import com.mivenex.Controller.ConfigActivity;

public class ToastUtil {
	private static Toast sToast;
	
	public ToastUtil(Context context){

	}

	public static void setToast(Toast toast) {
		if (sToast != null) {
			sToast.cancel();
			sToast = null;
		}
		sToast = toast;
	}

	public static void cancelToast() {
		if (sToast != null) {
			sToast.cancel();
		}
		sToast = null;
	}

	public static void makeText(final Context context, final String text, final int lengthShort, final int gravity) {
		if(ConfigActivity.topActivity() == null)
			return;
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sToast != null) {
					sToast.cancel();
					sToast = null;
				}
				sToast = Toast.makeText(context, text, lengthShort);

				if(gravity >= 0)
					sToast.setGravity(gravity,0,0);

				sToast.show();
			}
		});
	}

	public static void makeText(final Context context, final int res, final int lengthShort, final int gravity) {
		if(ConfigActivity.topActivity() == null)
			return;
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sToast != null) {
					sToast.cancel();
					sToast = null;
				}
				sToast = Toast.makeText(context, context.getResources().getString(res), lengthShort);

				if(gravity >= 0)
					sToast.setGravity(gravity,0,0);

				sToast.show();
			}
		});
	}

	public static void makeText(final String text, final int gravity) {
		if(ConfigActivity.topActivity() == null)
			return;
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sToast != null) {
					sToast.cancel();
					sToast = null;
				}
				// This overload reads the top activity again when it runs, uses it as the context,
				// and always shows for the long duration.
				sToast = Toast.makeText(ConfigActivity.topActivity(), text, Toast.LENGTH_LONG);

				if(gravity >= 0)
					sToast.setGravity(gravity,0,0);

				sToast.show();
			}
		});
	}
}
