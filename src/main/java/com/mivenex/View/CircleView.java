/*
 * Arranges one ImageView per configured item evenly on a circle around the view's centre,
 * optionally with a TextView label under each, and lets the user spin the ring by dragging, after
 * which it may coast. init builds the views from the TreeNode. updateButton places every button
 * from the shared angle fields, so a change to those fields shows only after it runs.
 * dispatchTouchEvent turns drags into angle changes and treats a release without a significant
 * move as a tap that runs the hit item's command. A longer drag is handed to the hRotate handler
 * for decaying inertia.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.autonavi.amap.mapcore.FPoint;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CircleView extends RelativeLayout {
	List<ImageView> _buttons = new ArrayList<ImageView>();
	List<TextView> _labels = new ArrayList<TextView>();
	Map<Integer, TreeNode> _map = new ArrayMap<Integer, TreeNode>();
	/**
	 * Angles are radians: button i sits at _initangle + _angle + _rotate + _rate * i, where _angle
	 * is committed rotation, _rotate the offset of a drag in progress and _rate the spacing
	 * between items.
	 */
	float _initangle = 0f;
	float _lastAngle = 0f;
	float _rotate = 0f;
	float _lastRotate = 0f;
	float _angle = 0f;
	float _rate = 0f;
	float _cx, _cy;
	float _calAngle = 0;
	int _calCount = 0;
	float _auAngle = 0f;
	float _w_btn, _h_lab, _r_btn, _r_btn_center;
	float _add;
	FPoint _point;
	FPoint _lastPoint;
	FPoint _curPoint;
	TreeNode _items;
	int _label; // 0 = buttons without labels
	TreeNode _node;
	/**
	 * 0 after a touch down and 1 once a move shifts the angle by more than 0.005 rad; ACTION_UP
	 * uses it to tell a tap from a drag.
	 */
	int _move;
	boolean _route = false;

	/**
	 * Each 20 ms tick shrinks the step by 10% before adding it, and stops once the step is 0.01
	 * rad or less; a step of 0.5 runs 38 ticks, about 0.76 s, turning about 4.4 rad in all.
	 */
	Handler hRotate = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			_auAngle = _auAngle * 0.9f;
			_angle += _auAngle;
			updateButton();
			if (Math.abs(_auAngle) > 0.01)
				hRotate.sendEmptyMessageDelayed(0, 20);
		}
	};

	public CircleView(Context context) {
		super(context);
	}

	public void init(TreeNode cfg, Rect rect) {
		float  r = 0, rw=rect.width(), rh=rect.height();
		_node = cfg;
		_buttons.clear();
		_labels.clear();
		if (rw > rh)
			r = rh * 0.99f;
		else
			r = rw * 0.99f;
		_cx = rect.width() / 2;
		_cy = rect.height() / 2;
		// Rates are multiplied by a quarter of the width (_cx / 2), so a center rate of 0.8 in a
		// 400 px wide rect gives 80 px.
		float rcenter = _node.getFloat("style.rate.center") * _cx / 2; // center
		_r_btn = _node.getFloat("style.rate.radius") * _cx / 2; // radius
		_h_lab = _node.getFloat("style.rate.label") * _cx / 2; // label height
		// A size under 1 px, such as from a rate of 0, falls back to r: for a 400 x 300 rect, r =
		// 297, rcenter = 49.5 and buttons get radius 99; the ring radius is always twice rcenter.
		if (rcenter < 1)
			rcenter = r / 3f / 2f;
		if (_r_btn < 1)
			_r_btn = rcenter * 2f;
		_r_btn_center = rcenter * 2f;
		_w_btn = _r_btn * 2;
		if (!_node.get("style.background.image").isEmpty()) {
			ImageView ib = new ImageView(getContext());
			ib.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
					this.getContext(), _node.get("style.background.image")));
			LayoutParams pbtn = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			pbtn.leftMargin = 0;
			pbtn.topMargin = 0;
			pbtn.width = rect.width();
			pbtn.height = rect.height();
			addView(ib, pbtn);
		}
		_label = _node.getInt("label");
		_initangle = _node.getFloat("angle");
		_items = _node.node("items");
		Set<String> lst = _items.enumerator(-1);
		Iterator<String> lstit = lst.iterator();
		// 2π divided by the item count, so four items sit π/2 apart, in the order the set's
		// iterator returns them.
		_rate = (float) (Math.PI * 2 / lst.size());
		int k = 0;
		while (lstit.hasNext()) {
			TreeNode item = _items.node(lstit.next());
			float top = (float) (_cx + Math.cos(_initangle + _angle + _rotate
					+ _rate * k) * _r_btn_center);
			float left = (float) (_cy + Math.sin(_initangle + _angle + _rotate
					+ _rate * k) * _r_btn_center);
			final ImageView btn;
			TextView lab = null;
			if (_label == 0) {
				btn = new ImageView(getContext());
				btn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
						this.getContext(), item.get("normal")));
				if (!item.get("selected").isEmpty())
					btn.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							// Down, press, hover-enter and move show the selected image; any other
							// action, such as up or cancel, restores the normal one.
							if (arg1.getAction() == MotionEvent.ACTION_DOWN
									|| arg1.getAction() == MotionEvent.ACTION_BUTTON_PRESS
									|| arg1.getAction() == MotionEvent.ACTION_HOVER_ENTER
									|| arg1.getAction() == MotionEvent.ACTION_MOVE) {
								btn.setBackgroundDrawable(AssetsUtil
										.getImageDrawableFromAssetsFile(
												CircleView.this.getContext(),
												item.get("selected")));
							} else
								btn.setBackgroundDrawable(AssetsUtil
										.getImageDrawableFromAssetsFile(
												CircleView.this.getContext(),
												item.get("normal")));
							return true;
						}
					});
			} else {
				float thetop = top - _r_btn - _h_lab;
				float theleft = left - _r_btn;
				float theheight = _w_btn;
				float thewidth  = _w_btn;
				btn = new ImageView(getContext());
				btn.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
						this.getContext(), item.get("normal")));
				lab = new TextView(getContext());
				lab.setText(Lang.get(item, "label"));
				lab.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				lab.setTextSize((float) (DensityUtil
						.px2dip(getContext(), _h_lab) * 1.5));
				String color = item.get("style.label.color");
				if (!color.isEmpty())
					lab.setTextColor(DensityUtil.getRgb(color));
				else
					lab.setTextColor(DensityUtil.getRgb("000000"));
				String font = item.get("style.label.font");
				if (!font.isEmpty()) {
					Typeface typeFace = FontUtil.getFont(getContext(), font);
					if (typeFace != null)
						lab.setTypeface(typeFace);
				}
				String img = item.get("style.label.background");
				// "transparent" uses a bundled drawable; a value starting with '@' is resolved to
				// a resource id that is applied only if positive; any other non-empty value is
				// loaded as an asset path.
				if (img.equalsIgnoreCase("transparent"))
					lab.setBackgroundResource(R.drawable.transparent);
				else if (!img.isEmpty()) {
					if (img.charAt(0) == '@') {
						int i = ResUtil.getDraw(img);
						if (i > 0)
							lab.setBackgroundResource(i);
					} else
						lab.setBackgroundDrawable(AssetsUtil
								.getImageDrawableFromAssetsFile(
										ConfigActivity._mainActivity, img));
				}
			}
			// The index k is at once the tag, the key in _map and the position in _buttons and
			// _labels; updateButton and onClick rely on these agreeing.
			btn.setTag(k);
			_map.put(k, item);
			_buttons.add(btn);
			addView(btn);
			if (lab != null) {
				addView(lab);
				_labels.add(lab);
			}
			k++;
		}
		updateButton();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		FPoint point = new FPoint();
		int lmove = _move;
		point.x = ev.getX();
		point.y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			_point = point;
			_move = 0;
			// The finger's angle around the centre becomes the reference for later moves; zeroing
			// _auAngle makes a pending inertia tick its last.
			_lastAngle = (float) Math.atan2(point.y - _cy, point.x - _cx);
			_lastRotate = _lastAngle;
			_calAngle = 0f;
			_calCount = 0;
			_auAngle = 0;
			updateButton();
			break;
		case MotionEvent.ACTION_UP:
			// No significant move means a tap: a button's centre is its position plus _r_btn, and
			// the first button whose centre lies within _r_btn of the touch on both axes is
			// clicked.
			if (_move <= 0) {
				_lastRotate = 0f;
				_rotate = 0f;
				_calCount = 0;
				for (int k = 0; k < _buttons.size(); k++) {
					ImageView thisbutton = _buttons.get(k);
					float xdiff = point.x - thisbutton.getX() - _r_btn;
					float ydiff = point.y - thisbutton.getY() - _r_btn;
					if (Math.abs(xdiff) < _r_btn
							&& Math.abs(ydiff) < _r_btn) {
						onClick(thisbutton);
						break;
					}
				}
			} else {
				// After a drag the offset is folded into _angle and cleared; _add, the change from
				// the last move's offset to the release offset, times 8 seeds the inertia step.
				_move = 1;
				_lastRotate = _rotate;
				float angle = (float) Math.atan2(point.y - _cy, point.x - _cx);
				_rotate = angle - _lastAngle;
				updateButton();
				_add = _rotate - _lastRotate;
				_angle += _rotate;
				_rotate = 0f;
				_auAngle = _add * 8;
				onAnimateStart();
			}
			Log.i("demoCircle", "ACTION_UP" + _move);
			updateButton();
			break;
		case MotionEvent.ACTION_MOVE:
			_move = 1;
			_lastRotate = _rotate;
			float angle = (float) Math.atan2(point.y - _cy, point.x - _cx);
			// Changes of 0.005 rad or less leave _rotate as it was and restore the earlier _move,
			// so slight jitter still counts as a tap; _rotate is measured from the down angle, not
			// from the previous move.
			if (Math.abs(_lastAngle - angle) > 0.005) {
				_calAngle += angle;
				_calCount++;
				_rotate = angle - _lastAngle;
				updateButton();
			} else
				_move = lmove;
			break;
		default:
			break;
		}
		super.dispatchTouchEvent(ev);
		return true;
	}

	private void onClick(ImageView img) {
		int tag = (int) img.getTag();
		TreeNode item = _map.get(tag);
		if (item == null)
			return;
		CmdHelper.execute(item, -1, null, false);
	}

	/**
	 * x comes from cos around _cx and y from sin around _cy (the locals named top and left hold x
	 * and y), each less half the button width so the button centres on its ring point.
	 */
	private void updateButton() {
		for (int i = 0; i < _buttons.size(); i++) {
			ImageView thisbutton = _buttons.get(i);
			float top = (float) (_cx + Math.cos(_initangle + _angle + _rotate
					+ _rate * i) * _r_btn_center);
			float left = (float) (_cy + Math.sin(_initangle + _angle + _rotate
					+ _rate * i) * _r_btn_center);
			top = top - _w_btn / 2;
			left = left - _w_btn / 2;
			if (_label == 0) {
				LayoutParams pbtn = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				pbtn.leftMargin = (int) top;
				pbtn.topMargin = (int) left;
				pbtn.width = (int) _w_btn;
				pbtn.height = (int) _w_btn;
				thisbutton.setLayoutParams(pbtn);
			} else {
				LayoutParams pbtn = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				pbtn.leftMargin = (int) top;
				pbtn.topMargin = (int) left;
				pbtn.width = (int) _w_btn;
				pbtn.height = (int) _w_btn;
				// The label is as wide as the button, twice _h_lab tall, and starts _h_lab / 2
				// above the button's bottom edge.
				TextView thislab = _labels.get(i);
				LayoutParams plab = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				plab.topMargin = (int) (_w_btn + left - _h_lab / 2);
				plab.leftMargin = (int) top;
				plab.width = (int) (_w_btn);
				plab.height = (int) (_h_lab * 2f);
				thisbutton.setLayoutParams(pbtn);
				thislab.setLayoutParams(plab);
			}
		}
	}

	private void onAnimateStart() {
		// Coasting starts only after more than three significant moves, so a shorter drag stops
		// where it was released; _route records which case happened.
		if (_calCount > 3) {
			hRotate.sendEmptyMessageDelayed(0, 20);
			_route = true;
		} else
			_route = false;
	}
}
