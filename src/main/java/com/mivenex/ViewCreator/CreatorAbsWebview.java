/*
 * Embeds a WebView sized from the layout node, registers it as the top activity's _webview and
 * loads a URL with uid, rid, iid and ssk query parameters. The page can reach the top activity
 * under the script name "wx". The URL comes from the node's "url", or, when that is "swap", from a
 * one-shot "web.loadurl" entry in the swap store. updateField shows or hides the view through the
 * same "visibile" table lookups the other creators use.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsWebview extends IViewCreator
{
	TreeNode  	 _node;
	protected WebView 	 _layout;
	int          _idx;
	Rect         _rect;


	public class MyWebView extends WebView {
		public MyWebView(Context context) {
			super(context);
			if (Build.VERSION.SDK_INT >= 26) {
				getSettings().setSafeBrowsingEnabled(false);
			}
		}
	}

	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate)
	{
		_rect = new Rect();
		_idx = idx;
		_node = node;
		// The view is built with the top activity as its context rather than the parent's.
		_layout = new MyWebView(ConfigActivity.topActivity());
			
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
		
		if(w < 0.001)
			w = node.getFloat("right") - node.getFloat("left");
		
		if(h < 0.001)
			h = node.getFloat("bottom") - _node.getFloat("top");
			
		float il = parent.getX(_node.getFloat("left"),  w, h);
		float iw = parent.getW(w, w, h);
		float it = parent.getY(_node.getFloat("top"), iw, w, h);
		float ih = parent.getH(h, iw, w, h);
		
		// create layout
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin   = (int) il;
		params.topMargin    = (int) it;
		params.width        = (int) iw;
		params.height       = (int) ih;


		// Each create replaces the activity's _webview, so the activity keeps only the most recent
		// one.
		ConfigActivity.topActivity()._webview = _layout;
		_layout.setWebViewClient(new WebViewClient() {
			// The dialog text is chosen from the primary SSL error code, and the dialog is shown
			// on the top activity.
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());

				String message;
				switch (error.getPrimaryError()) {
					case SslError.SSL_UNTRUSTED:
						message = "The certificate authority is not trusted.";
						break;
					case SslError.SSL_EXPIRED:
						message = "The certificate has expired.";
						break;
					case SslError.SSL_IDMISMATCH:
						message = "The certificate Hostname mismatch.";
						break;
					case SslError.SSL_NOTYETVALID:
						message = "The certificate is not yet valid.";
						break;
					case SslError.SSL_DATE_INVALID:
						message = "The date of the certificate is invalid";
						break;
					default:
						message = "A generic error occurred";
						break;
				}

				message += " Do you want to continue anyway?";

				builder.setTitle("SSL Certificate Error");
				builder.setMessage(message);
				builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}

		});

		WebSettings webSettings = _layout.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode( WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setLoadsImagesAutomatically(true);
	    webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

		String url = "";
		if(_node.get("url").equals("swap"))
		{
			if(!MyApplication.gsSwap().get("web.loadurl").isEmpty())
			{
				url = MyApplication.gsSwap().get("web.loadurl");
				MyApplication.gsSwap().set("web.loadurl", "");
				MyApplication.gsSwap().get("web.title");
				if(url.length() > 4 && !url.substring(0,4).equals("http"))
					url = "http://" + url;
			}
			else
			{
				// With no swap URL the controller is popped and 0 is returned before any view is
				// added.
				ControllerHelper.popControler(true);
				return 0;
			}
		}
		else
		{
			url =_node.get("url");
		}

		// The identifiers are appended after a "?", so the query string starts at the end of the
		// URL.
		_layout.loadUrl(url + "?uid=" +  UtilsField.uid() + "&rid=" + MyApplication.gsRuntime().get("runtime.rid") + "&iid=" + MyApplication.gsRuntime().get("runtime.iid") + "&ssk=" + UtilsField.ssk());
		_layout.addJavascriptInterface(ConfigActivity.topActivity(), "wx");
				
		int height = 0;
		// add view
		if (_node.get("hasspace").equals("1"))
		{
			params.topMargin    = rect.top;
			
			parent.addView(_layout, params);
			
			height = params.height;
		}
		else
			parent.addView(_layout, params);
		
		return height;
	}	
	
	public boolean  setField(TreeNode map)
	{
		return true;
	}
	
	/**
	 * The value is read from map under "field", or from the bind when there is no field; if
	 * neither exists, val stays null and visibility is unchanged.
	 */
	public boolean  updateField(TreeNode map)
	{
		if(_layout != null)
		{
			TreeNode node = _node.node("visibile");

			String fld = _node.get("field");
			String val = null;
			if(!fld.isEmpty()) {
				val = map.get(fld);
			}
			else
			{
				if(ViewHelper.hasBind(_node))
					val = ViewHelper.getBind(_node);
			}

			if(val != null)
			{
				if (val.isEmpty()) {
					if (!node.get("empty").isEmpty())
						val = "empty";
					else
						val = "default";
				}

				// An unknown key falls back to "default"; "true" is matched case-insensitively
				// here.
				String act   = node.get(val);
				if (act.isEmpty()) {
					act = node.get("default");
				}

				if(act.equals("1") || act.equalsIgnoreCase("true")) {
					if(_layout.getVisibility() != View.VISIBLE)
						_layout.setVisibility(View.VISIBLE);
				}
				else {
					if(_layout.getVisibility() != View.GONE)
						_layout.setVisibility(View.GONE);
				}
			}
		}
		return true;
	}
	
	public boolean  verify()
	{
		return false;
	}
	
	@Override
	public String getLabel()
	{
		return "";
	}
	
	/**
	 * Returns null until create has run.
	 */
	public View getView()
	{
		return _layout;
	}	

}
