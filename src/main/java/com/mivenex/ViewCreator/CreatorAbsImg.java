/*
 * Builds an absolutely positioned ImageView from a layout node and keeps its visibility and image
 * in step with incoming data. create sizes the view through the parent's coordinate mapping. It
 * picks a background from an asset name, a swap or current-device icon, a remote URL fetched on a
 * LoadImage thread, or a layer drawable. updateField later recomputes visibility and the image
 * name from an item, and _simg holds the current name so an unchanged image is not reloaded.
 * flashing and the shared runnable alternate the view through a main-looper Handler; _loop, _delay
 * and restoreVisible carry the cycle's state between them.
 */
package com.mivenex.ViewCreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.io.InputStream;
import java.net.URL;

public class CreatorAbsImg extends IViewCreator {
	TreeNode _node;
	ImageView _view;

	int _idx;

	TreeNode _act;
	String _simg;
	String flashImage;
	int _input;
	
	int _loop;
	int _delay;

	boolean restoreVisible;
	
	Handler hCall = new Handler(Looper.getMainLooper());
	/**
	 * Each run counts _loop down and applies one phase: odd counts hide the view or show
	 * flashImage, even counts show it or restore _simg. With loop 4, the runs see 3, 2, 1 and 0,
	 * so the view alternates off, on, off, on.
	 */
	Runnable runnable = new Runnable() {
	    @Override
	    public void run() {
	    	_loop--;
	
	    	if (flashImage.isEmpty()) {
		    	if ((_loop%2) > 0) {
		    		_view.setVisibility(View.GONE);
		    	} else {
		    		_view.setVisibility(View.VISIBLE);
		    	}
	    	} else {
		    	if ((_loop%2) > 0) {
		    		_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), flashImage));		    		
		    	} else {
		    		_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _simg));		    		
		    	}
	    	}
	    	
	    	// The runnable reposts itself until the count reaches zero and then restores the
	    	// visibility that flashing saved in restoreVisible.
	    	if (_loop > 0) {
				hCall.postDelayed(this, _delay);
	    	} else {
	    		if (restoreVisible) {
					_view.setVisibility(View.VISIBLE);
	    		} else {
	    			_view.setVisibility(View.GONE);
	    		}
	    	}
	    }
	};
	
	public CreatorAbsImg() {
	}

	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		_node = node;
		_view = new ImageView(parent.getContext());
		if (_view == null) {
			return -1;
		}
		
		_idx = idx;
		_act = _node.node("actions");
		
		// A width or height below 0.001 is treated as unset and derived from the edges; for
		// example, left 10 and right 60 give w = 50.
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
		if (w < 0.001) {
			w = node.getFloat("right") - node.getFloat("left");
		} 
		if (h < 0.001) {
			h = node.getFloat("bottom") - _node.getFloat("top");   
		}

		// The parent converts node units to pixels; the vertical values also take the converted
		// width, so y and height can scale with it.
		float il = parent.getX(_node.getFloat("left"), w, h);
		float iw = parent.getW(w, w, h);
		float it = parent.getY(_node.getFloat("top"), iw, w, h);
		float ih = parent.getH(h, iw, w, h);
		// Centring overrides the mapped top; a parent height of 400 and ih of 100 give it = 150.
		if (_node.get("valign").equals("center")) {
			it = (parent._height - ih) / 2;
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin = (int)il;
		params.topMargin = (int)it;
		params.width = (int)iw;
		params.height = (int)ih;
		
		// _simg briefly holds the visibility default and is reused for the image name below.
		// Anything but "1" or "true" starts the view hidden.
		_simg = node.get("visibile.default");
		if (!_simg.equals("1") && !_simg.equalsIgnoreCase("true")) {
			_view.setVisibility(View.GONE);            
		}
					
		// The alternate image used by the flash cycle; when empty, flashing toggles visibility
		// instead.
		flashImage = node.get("image.flush");

		_simg = node.get("image.default");
		// Any non-empty dimage mode builds the name prefix + icon + ".png". "swap" reads the icon
		// from the global swap map and other modes read it from the current device. An empty or
		// "0" icon becomes "def", so prefix "ic_" gives "ic_def.png". With no current device, no
		// background is set.
		if (!_node.get("style.dimage.mode").isEmpty()) {
			if (_node.get("style.dimage.mode").equals("swap")) {
				_simg = MyApplication.gsSwap().get("dicon");
				if (_simg.isEmpty() || _simg.equals("0")) { _simg = "def"; }
				_simg = _node.get("style.dimage.prefix") + _simg + ".png";
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _simg));
			} else {
				if (UtilsField.curdev() != null) {
					_simg = UtilsField.curdev().get("dicon");
					if (_simg.isEmpty() || _simg.equals("0")) { _simg = "def"; }
					_simg = _node.get("style.dimage.prefix") + _simg + ".png";
					_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _simg));
				}
			}
		} else if (!_simg.isEmpty()) {
			_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _simg));
		} else if (node.has("image.url")) {
			String uri = node.get("image.url");
			if (!uri.isEmpty()) {
				// "instlogo" becomes a logo URL built from the image base URL and the installation
				// id, and a leading '/' is resolved against the same base. charAt(0) is reached
				// only after the empty check.
				if (uri.equals("instlogo")) {
					uri = Distribute.getImageUrl() + "/logo/" + UtilsField.iid() + ".png";
				} else if (uri.charAt(0) == '/') {
					uri =  Distribute.getImageUrl() + uri;
				}
				LoadImage th = new LoadImage(uri);
				th.start();
			}
		} else if (_node.has("style.layer")) {
			_view.setBackgroundDrawable(DensityUtil.getLayer(_node.node("style.layer")));
		}
		// "alpha" is applied after "style.alpha", so a value of 0.1 or more overrides it.
		if (_node.has("style.alpha")) {
			_view.setAlpha(_node.getFloat("style.alpha"));
		}
		if (_node.getFloat("alpha")>=0.1) {
			_view.setAlpha(_node.getFloat("alpha"));
		}
		// The long press runs the node's action with this view's index; returning false reports it
		// as not consumed.
		if (_node.get("clickable").equals("1")) {
			_view.setLongClickable(true);
			_view.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View v) {
	            	CmdHelper.viewAction(_idx, _node, null);
	    		    return false;
	            }
	        });
		}
		parent.addView(_view, params);
		// Only nodes with "hasspace" set to 1 report their height to the caller; others take no
		// vertical space.
		return node.get("hasspace").equals("1") ?  (int)ih : 0;
	}

	/**
	 * Fetches the URL on its own thread and decodes the stream to a Bitmap, closing the stream in
	 * finally even if decoding throws. It then sets the bitmap as the view's image content on the
	 * top activity's UI thread, since views must be changed there. Any failure is printed and the
	 * view keeps its current drawing.
	 */
	public class LoadImage extends Thread {   
	    public static final int SUCCESS = 200;   
	    public static final int ERROR = 404;
	   
	    private int mWhat;   
	    private String result = "";   
	    private String httpUrl;   
	    private Handler handler;   
	   
	    public LoadImage(String url) {   
	        httpUrl = url;   
	    }   
	   
	    @Override   
	    public void run() {   
	        try {   
	            URL url = new URL(httpUrl);   
	            InputStream in = url.openStream();
	            final Bitmap bmp;
	            try {
	                bmp = BitmapFactory.decodeStream(in);
	            } finally {
	                in.close();
	            }
	            
	            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                       	_view.setImageBitmap(bmp);
                    }
                });
	            
	        } catch (Exception e) {   
	            e.printStackTrace();   
	        }   
	    }   
	}
		
	@Override
	public boolean setField(TreeNode fields) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode item) {
		// A null item leaves the view untouched and reports false.
		if (item == null) {
			return false;
		}
		
		String act = "";
		boolean set = false;
		
		TreeNode node = _node.node("visibile");
		String fld = _node.get("field");
		// This dimage branch ignores visibility and mirrors create, but "swap" reads the icon from
		// the item rather than the global map. "field" uses the item's value for the node's field
		// with no "def" fallback.
		if (!_node.get("style.dimage.mode").isEmpty()) {
			if (_node.get("style.dimage.mode").equals("swap")) {
				act = item.get("dicon");
				if (act.isEmpty() || act.equals("0")) { act = "def"; }
				act = _node.get("style.dimage.prefix") + act + ".png";
			} else if (_node.get("style.dimage.mode").equals("field")) {
				act = item.get(_node.get("field"));
				act = _node.get("style.dimage.prefix") + act  + ".png";
			} else {
				if (UtilsField.curdev() != null) {
					act = UtilsField.curdev().get("dicon");
					if (act.isEmpty() || act.equals("0")) { act = "def"; }
					act = _node.get("style.dimage.prefix") + act  + ".png";
				}
			}
		} else {
			String val;
			if (!fld.isEmpty()) {
				val = item.get(fld);
				// An empty value maps to the "empty" key when visibile.empty is configured,
				// otherwise to "default". A key with no entry also falls back to "default".
				if (val.isEmpty()) { if (!node.get("empty").isEmpty()) {val = "empty";} else {val = "default";} }
				act = node.get(val); if (act.isEmpty()) {act = node.get("default");}
				if (act.equals("1") || act.equalsIgnoreCase("true")) {
					if (_view.getVisibility() != View.VISIBLE) {
						_view.setVisibility(View.VISIBLE);
					}
					set = true;
				} else {
					if (_view.getVisibility() != View.GONE) {
						_view.setVisibility(View.GONE);
					}
				}
			}
			// The image is recomputed only when the field made the view visible; hidden views, and
			// nodes without a field, keep their current background.
			if (!set) {
				return true;
			}
			
			node = _node.node("image");
			fld = _node.get("field");
			val = "";
			int idx = 0;
			// Concatenates the values of field, field1, field2 and so on, stopping at the first
			// empty one after the first. Values "a" and "2" give the key "a2", which is looked up
			// under "image" with "default" as the fallback.
			while (true) {
				String tmp = item.get(fld);
				val += tmp;
				++idx;
				fld = _node.get("field" + idx);
				if (item.get(fld).isEmpty()) {
					break;
				}
			}
			
			if (val.isEmpty()) { val = "default"; } 		
			act = node.get(val); if (act.isEmpty()) {act = node.get("default");} 				
		}
		
		// A new non-empty name reloads the background, and an empty name clears it; comparing with
		// _simg skips reloading an unchanged asset.
		if (!act.isEmpty()) {
			if (!act.equals(_simg)) {
				_simg = act;
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), act));
			}
		} else {
			_view.setBackgroundResource(0);			
			_simg = "";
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
	public void flashing(int loop, int delay) {
		// Cancelling pending steps and restoring the saved state first lets a new flash start
		// cleanly while an earlier one is still running.
		hCall.removeCallbacks(runnable);
		if (_loop > 0) {
			_view.setVisibility(restoreVisible ? View.VISIBLE : View.GONE);
			if (!flashImage.isEmpty()) {
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _simg));
			}
		}
		// The first phase is applied at once. A visible view starts hidden or on flashImage and is
		// restored visible at the end, while a hidden view is shown and later hidden again.
		if (_view.getVisibility() == View.VISIBLE) {
			if (flashImage.isEmpty()) {
				_view.setVisibility(View.GONE);
			} else {
				_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), flashImage));
			}
			restoreVisible = true;
		} else {
			_view.setVisibility(View.VISIBLE);
			restoreVisible = false;
		}
		
		_loop = loop;
		_delay = delay;
		hCall.postDelayed(runnable, delay);
	}
}
