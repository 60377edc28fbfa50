/*
 * Shows a swipeable list of the user's devices and lets the user pick one or delete one. Rows come
 * either from a query sent when the view appears (getRptInfo, answered through hQry) or from
 * notifications (onNotify). Both paths end in setData, which fills the shared _rows tree and the
 * ordered key list _list that the adapter reads by position. Tapping a row marks it as the tracked
 * device and saves that choice. Swiping a row shows a delete item that passes the row to the
 * configured "diddel" command through the swap node. viewDidLoad must run first, because it builds
 * the views and the adapter that every other path uses.
 */
package com.mivenex.Controller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("ValidFragment")
public class DeviceListController extends ConfigController {
	private MyListAdapter _adapter;
	private SwipeMenuListView mListView;
	private View mBaseView;
	/**
	 * Device rows keyed by the names that setData enumerates; each key in _list names a node here.
	 */
	protected TreeNode _rows = new TreeNode();
	/**
	 * Row keys in display order, so adapter position N maps to the row _rows.node(_list.get(N)).
	 */
	private List<String> _list = new ArrayList<String>();
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
	Calendar dateAndTime = Calendar.getInstance();
	private long mQryDate;
	private int mIndex;
	public onHisListCallback mCall = null;
	int _mode;
	final static int MODE_QUERY = 1;
	final static int MODE_PREV = 2;
	final static int MODE_NEXT = 3;
	protected RelativeLayout _root;
	public DeviceListController(Context context) {
		super(context);
		_context = context;
	}
	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void viewDidLoad() {
		findView();
		initView();
		initTitleView();
		_loaded = 0;
	}
	/**
	 * Inflates the list layout and sizes it to the full content area (_bwidth by getAheight)
	 * before adding it to this controller. The title bar and list view found here are used by
	 * initView, so this must run before it.
	 */
	private void findView() {
		mBaseView = ConfigActivity
				.topActivity().getLayoutInflater().inflate(
				R.layout.fragment_list_view, null);
		_titleView = (TitleBarView) mBaseView.findViewById(R.id.title_bar);
		mListView = (SwipeMenuListView) mBaseView.findViewById(R.id.list);
		RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		ptitle.leftMargin = 0;
		ptitle.topMargin = 0;
		ptitle.width = ConfigActivity._bwidth;
		ptitle.height = ConfigActivity.getAheight();
		addView(mBaseView,ptitle);
		_root = this;
	}
	/**
	 * Back button pops this controller off the controller stack.
	 */
	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			public void onClick(View v) {
				ControllerHelper.popControler(false);
			}
		});
	}
	/**
	 * Sets up the title bar, list background, adapter, row click and swipe menu. The title height
	 * starts at the fragment_title_head dimension and is raised, never lowered, to
	 * "titlebar.layout.height" converted from dp to px.
	 */
	private void initView() {
		Rect rect = new Rect();
		int hst = (int) getResources().getDimension(R.dimen.fragment_title_head);
		if (_context != null) {
			if (_vcfg.has("titlebar.layout.height")) {
				int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
				if (height > hst) hst = height;
			}
			String img = _vcfg.get("background.image");
			// An empty "background.image" leaves the list view's default background in place.
			if (!img.isEmpty()) {
				mListView.setBackgroundResource(0);
				mListView.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
						ConfigActivity._mainActivity, img));
			}			
			LinearLayout.LayoutParams ptitle = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
			ptitle.leftMargin = 0;
			ptitle.topMargin = 0;
			ptitle.width = ConfigActivity._bwidth;
			ptitle.height = hst;
			_titleView.setLayoutParams(ptitle);
			rect.left = 0;
			rect.top = 0;
			rect.right = ConfigActivity._bwidth;
			rect.bottom = hst;
			_titleView.initView(rect);
			_titleView.setConfig(_vcfg);

			_adapter = new MyListAdapter(_context);
			mListView.setAdapter(_adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					onItemClickHis(position);
				}
			});
			// step 1. create a MenuCreator
			SwipeMenuCreator creator = new SwipeMenuCreator() {
				@Override
				public void create(SwipeMenu menu) {
					SwipeMenuItem openItem = new SwipeMenuItem(MyApplication.getInstance().getApplicationContext());
					openItem.setBackground(new ColorDrawable(Color.RED));
					openItem.setWidth(DensityUtil.dip2px(ConfigActivity.topActivity(),90));
					openItem.setTitle(Lang.get("lang.common.delete"));
					openItem.setTitleSize(18);
					openItem.setTitleColor(Color.WHITE);
					menu.addMenuItem(openItem);
				}
			};
			mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
					// Index 0 loads the swiped row into the shared swap node and then runs the
					// "diddel" command, which reads the row from there. Returning false lets the
					// swipe library close the menu after the click.
					switch (index) {
					case 0:
						MyApplication.gsSwap().clear();
						MyApplication.gsSwap().copy(_rows.node(_list.get(position)));
						TreeNode item = _rows.node(_list.get(position));
						MyApplication.gsSwap().clear();
						MyApplication.gsSwap().copy(item);
						CmdHelper.execute(_vcfg.node("diddel"),true);
						break;
					case 1:
						Toast.makeText(MyApplication.getInstance().getApplicationContext(), "Delete", Toast.LENGTH_SHORT).show();
						break;
					}
					return false;
				}
			});
			// render menu
			mListView.setMenuCreator(creator);
		}
	}
	/**
	 * Clears the tracking flag on the previously selected device, then sets track_info and ontrack
	 * on the tapped row and saves it as the selected device. A position past the end of _list is
	 * ignored. The adapter refresh lets getView recompute the "vecl_sel" label.
	 */
	protected void onItemClickHis(int position){
		if (UtilsField.curdev()!=null)
			UtilsField.curdev().set("track_info", "0");
		if (position < _list.size()) {
			TreeNode dev = _rows.node(_list.get(position));			
			if (dev != null)
			{
				dev.set("track_info", "1");
				dev.set("ontrack", "1");
				UtilsField.updateSelDev(dev);
				UtilsField.save();
				CmdHelper.runUpdateState();
			}
			_adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Replaces all rows with a copy of r and rebuilds _list in the order that enumerator(-1)
	 * returns. Each row gets a "vecl_own" label: a row with an empty "auth_end" is labelled owner,
	 * and any other row is labelled authorized and also gets vecl_author "1". The unlabelled r is
	 * what goes to UtilsField.updateDevs.
	 */
	public void setData(TreeNode r) {
		_list.clear();
		_rows.clear();
		_rows.copy(r);
		Set<String> lst = _rows.enumerator(-1);
		Iterator<String> it = lst.iterator();
		while (it != null && it.hasNext()) {
			String key = it.next();
			_list.add(key);
			TreeNode row = _rows.node(key);			
			if (row.get("auth_end").isEmpty()) {
				row.set("vecl_own", Lang.get("lang.dev.deviceInfo.carOwner"));
			} else {
				row.set("vecl_own", Lang.get("lang.dev.deviceInfo.carAuthor"));
				row.set("vecl_author", "1");
			}
		}
		UtilsField.updateDevs(r);
		_adapter.notifyDataSetChanged();
	}
	/**
	 * Empties the list at once so stale rows are not shown while waiting. Nothing is sent when
	 * "txncode" is empty. Otherwise it shows the waiting dialog and sends a request for up to 200
	 * rows, whose reply goes to hQry through the slot stored in _slot.
	 */
	public void getRptInfo(int mode) {
		String suffix = "";
		if (_rows != null)
		{
			_rows.clear();
		}	
		_list.clear();
		_adapter.notifyDataSetChanged();
		String cmd =_cfg.get("txncode");
		if (!cmd.isEmpty()) {
			UtilsDialog.showWaiting();
			TreeNode json = new TreeNode();
			json.set("uid", UtilsField.uid());
			json.set("suffix", suffix);
			json.set("page_size", "200");
			_slot = CmdHelper.getSlot(hQry, true);
			Command.send(cmd, json, json, 0, _slot);			
		}
	}
	public long queryTime = 0;
	@Override
	public void viewDidAppear() {
		ControllerHelper.regNotify(this);
		// Throttles queries to one per 3000 ms. For example, appearing at 10000 ms queries, at
		// 12000 ms is skipped, and at 13500 ms queries again. queryTime is updated even when
		// "didAppear" is empty.
		if (_vcfg!=null && (System.currentTimeMillis() - queryTime) > 3000) {
			queryTime = System.currentTimeMillis();
			String path = _vcfg.get("didAppear");
			if (!path.isEmpty()) {
				getRptInfo(MODE_QUERY);
			}
		}
	}

	@Override
	public void viewDidDisappear() {
		ControllerHelper.unregNotify(this);
	}

	@Override
	public void onNotify(TreeNode cfg, TreeNode keys) {
		TreeNode  row = keys.node("body");
		String code = keys.get("sys_head.code");
		if (code.equals("100101") || code.equals("100102")
				|| code.equals("100103") || code.equals("100104")) {
			setData(keys.node("body.rows"));
		}
	}

	@Override
	public void refreshData(int flag, TreeNode vals) {
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Row count follows _list alone, so _list must change together with _rows before
		 * notifyDataSetChanged is called.
		 */
		public int getCount() {
			return _list == null ? 0 : _list.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * A new row view is sized from the widget named by "table.sections.widget": it fills
		 * _awidth and keeps the widget's aspect ratio. For example, a 360x80 widget on a 1080 px
		 * width gives a height of 80*1080/360 = 240. Reused views skip the building step and only
		 * rebind the row fields.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = null;
			Rect rect = new Rect();
			if (convertView == null) {
				String wnd = _vcfg.get("table.sections.widget");
				// With no section widget configured, no row view is built and an empty view is
				// returned.
				if (wnd.isEmpty()) {
					view = new View(parent.getContext());
					return view;
				}
				TreeNode widget = MyApplication.gsAppCfg().node(wnd);
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fragment_table_panel,null);
				holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
				holder.layout._width = ConfigActivity._awidth;
				holder.layout._height = (widget.getInt("height") * ConfigActivity._awidth) / widget.getInt("width");
				holder.layout._w = widget.getInt("width");
				holder.layout._h = widget.getInt("height");
				holder.vid = ViewHelper.create(widget, holder.layout, rect);
				convertView.setTag(holder);
				String image = _cfg.get("background.image");

				// "transparent" selects the bundled transparent drawable. A value starting with
				// '@' is looked up as a drawable resource and applied only if its id is positive.
				// Any other non-empty value is loaded as an assets file.
				if (image.equalsIgnoreCase("transparent"))
				{
					holder.layout.setBackgroundResource(R.drawable.transparent);
				}
				else if (!image.isEmpty()) 
				{
					holder.layout.setBackgroundResource(0);
					if (image.charAt(0) == '@')
					{
						int id = ResUtil.getDraw(image);
						if (id > 0)
						{
							holder.layout.setBackgroundResource(id);
						}
							
					}
					else
						holder.layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
											ConfigActivity._mainActivity,image));
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
				// The bare View returned when no widget is configured has no tag, so it is handed
				// back unchanged.
				if (holder == null)
					return convertView;
				if (holder.vid == -1) {
					ViewHelper.release(holder.vid);
				}
			}
			TreeNode row = _rows.node(_list.get(position));
			// Marks the row whose tid matches the current device's tid with the "selected" label
			// and clears the label on all other rows.
			if (row.get("tid").equals(UtilsField.tid()))
			{
				row.set("vecl_sel", Lang.get("lang.dev.deviceInfo.carSelect"));
			}
			else
				row.set("vecl_sel", "");
			ViewHelper.updateField(holder.vid, row);
			view = convertView;
			return view;
		}
	}
	static class ViewHolder {
		/**
		 * Stays -1 until ViewHelper.create returns the id of the row's widget tree.
		 */
		public int vid = -1;
		public MyRelativeLayout layout;
	}
	private Handler handler = new Handler();
	/**
	 * Shows the waiting dialog on the main thread whenever a message is handled.
	 */
	Handler mDel = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			UtilsDialog.showWaiting();
		}
	};
	/**
	 * Result handler for deleting the row at _pos. On success it removes that key from _list and
	 * refreshes the list; on any result it hides the waiting dialog.
	 */
	class DeleteDelegate implements IAction.Delegate {
		int _pos;

		public DeleteDelegate(int pos) {
			super();
			_pos = pos;
		}

		@Override
		public void beginExecute(int code, TreeNode msg) {
		}

		@Override
		public void finishExecute(int code, TreeNode msg) {
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			if (code == 0) {
				_list.remove(_pos);
				_adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void exceptinExecute(int code, TreeNode msg) {
			UtilsDialog.hideWaiting();
		}

		@Override
		public void endExecute(int code, TreeNode msg) {
		}
	}
	IAction.Delegate hQry = new IAction.Delegate() {
		public void beginExecute(int code, TreeNode msg) {
		}
		// _list is cleared and _loaded set to 1 on every completion. A code of 0 rebuilds the list
		// through setData; any other code shows the emptied list.
		public void finishExecute(int code, TreeNode msg) {
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			_list.clear();
			_loaded = 1;
			if (code == 0) {
				setData(msg.node("body.rows"));
			} else {
				_adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void exceptinExecute(int code, TreeNode msg) {
			UtilsDialog.hideWaiting();
		}

		@Override
		public void endExecute(int code, TreeNode msg) {
		}
	};
	public interface onHisListCallback {
		public void playHistory();
	}
}
