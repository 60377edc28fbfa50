/*
 * Shows a list of rows fetched from a backend command. The user can open a row by tapping it or
 * remove it with a swipe-to-delete action. viewDidLoad inflates the layout, sizes the title bar
 * and wires the adapter and swipe menu. viewDidAppear can call getRptInfo, which sends the
 * configured txncode; its reply goes to hQry, which stores the reply rows in _rows and their keys
 * in _list. The adapter draws each key's row through a configured widget. Tapping or deleting a
 * row first copies that row into MyApplication.gsSwap() and then runs the configured action.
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
public class AuthController extends ConfigController  {

	public interface onHisListCallback{
		void playHistory();
	}

	@Override
	public String getName() {
		return this.getClass().getSimpleName();
	}

	// 内容行
	protected TreeNode _rows = new TreeNode();
	static final int MODE_QUERY = 1;
	static final int MODE_PREV = 2;
	static final int MODE_NEXT = 3;
	int _mode;

	/**
	 * Keys into _rows, in the order the reply enumerated them. A list position indexes this list,
	 * and the key it holds looks up the row node in _rows.
	 */
	private List<String> _list = new ArrayList<>();
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
	Calendar dateAndTime=Calendar.getInstance();
	private SwipeMenuListView mListView;
	private long mQryDate;
	private int mIndex;
	// view
	protected RelativeLayout _root;
	private View mBaseView;
	public onHisListCallback mCall = null;

	/**
	 * initView builds nothing unless _context is non-null, so it is set here from the constructor
	 * argument.
	 */
	public AuthController(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public void viewDidLoad() {

		// findView must run first because initView and initTitleView use the _titleView and
		// mListView it assigns.
		findView();
		initView();
		initTitleView();
	}

	private void findView() {
		LayoutInflater inflater = ConfigActivity.topActivity().getLayoutInflater();
		mBaseView = inflater.inflate(R.layout.fragment_list_view, null);
		_titleView = (TitleBarView) mBaseView.findViewById(R.id.title_bar);

		mListView = (SwipeMenuListView) mBaseView.findViewById(R.id.list);

		RelativeLayout.LayoutParams ptitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		ptitle.leftMargin = 0;
		ptitle.topMargin = 0;
		// The inflated page fills the activity's width _bwidth and height getAheight().
		ptitle.width = ConfigActivity._bwidth;
		ptitle.height = ConfigActivity.getAheight();
		addView(mBaseView, ptitle);
		_root = this;
	}

	protected void initTitleView() {
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(true);
			}
		});
	}

	private MyListAdapter _adapter;
	private Handler handler = new Handler();
	private void initView() {
		Rect rect = new Rect();
		// The title height starts at the dimen value and config can only raise it, never lower it.
		// For example, a 48px dimen and titlebar.layout.height of 40dip at density 2 gives 80px,
		// so hst becomes 80.
		int hst = (int) getResources().getDimension(R.dimen.fragment_title_head);

		if (_context != null) {

			if (_vcfg.has("titlebar.layout.height")) {
				int height = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
				if (height > hst) {
					hst = height;
				}
			}

			// An empty value keeps the list's default background; otherwise the image is loaded
			// from the assets folder.
			String img = _vcfg.get("background.image");
			if (!img.isEmpty()) {
				   mListView.setBackgroundResource(0);
				   mListView.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity,img));
			}

			LinearLayout.LayoutParams ptitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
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


			// initialize item list data
			_adapter = new MyListAdapter(_context);
			mListView.setAdapter(_adapter);

			// item
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
					onItemClickHis(position);
				}
			});

			// step 1. create a MenuCreator
			SwipeMenuCreator creator = new SwipeMenuCreator() {

				// Every row gets one red delete item, 90dip wide with a localized title, so this
				// creator only ever produces menu index 0.
				@Override
				public void create(SwipeMenu menu) {
					// create "open" item
					SwipeMenuItem openItem = new SwipeMenuItem(
							MyApplication.getInstance().getApplicationContext());
					// set item background
					openItem.setBackground(new ColorDrawable(Color.RED));
					// set item width
					openItem.setWidth(DensityUtil.dip2px(ConfigActivity.topActivity(), 90));
					// set item title
					openItem.setTitle(Lang.get("lang.common.delete"));
					// set item title fontsize
					openItem.setTitleSize(18);
					// set item title font color
					openItem.setTitleColor(Color.WHITE);
					// add to menu
					menu.addMenuItem(openItem);
				}
			};

			// step 2. listener item click event
			mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
					switch (index) {
						case 0:
							// "diddel" names the configured delete action, and an empty value
							// makes the swipe do nothing. The row is copied into the shared swap
							// node so the action can read it. DeleteDelegate keeps the position
							// for removal once the action succeeds.
							String act = _vcfg.get("diddel");
							if(!act.isEmpty())
							{
								MyApplication.gsSwap().clear();
								MyApplication.gsSwap().copy(_rows.node(_list.get(position)));
								CmdHelper.ctrlAction(act, new DeleteDelegate(position), -1);
							}
							break;
						case 1:
							Toast.makeText(MyApplication.getInstance().getApplicationContext(), "Delete", Toast.LENGTH_SHORT).show();
							// delete
							break;
					}
					// Returning false lets the swipe menu library close the menu after the click.
					return false;
				}
			});

			mListView.setMenuCreator(creator);
		}
	}

	/**
	 * Result handler for one delete action. It holds the list position captured when the row was
	 * swiped.
	 */
	class DeleteDelegate implements IAction.Delegate
	{
		int _pos;
		public DeleteDelegate(int pos){_pos = pos;};
		@Override
		public void beginExecute(int code, TreeNode msg) {
		}
		@Override
		public void finishExecute(int code, TreeNode msg) {

			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);

			// Only a zero code removes the key, and only from _list. The node stays in _rows, and
			// after the refresh every later row moves up one position.
			if(code == 0)
			{
				_list.remove(_pos);
				_adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void exceptinExecute(int code, TreeNode msg) {
			// A failed delete leaves the list unchanged and only hides the waiting dialog.
			UtilsDialog.hideWaiting();
		}

		@Override
		public void endExecute(int code, TreeNode msg) {

		}
	}

	/**
	 * The clicked row is placed in the shared swap node before the table.sections command runs, so
	 * that command sees this row's values.
	 */
	protected void onItemClickHis(int position) {
		TreeNode item = _rows.node(_list.get(position));
		MyApplication.gsSwap().clear();
		MyApplication.gsSwap().copy(item);
		CmdHelper.execute(_vcfg.node("table.sections"), true);
	}

	/**
	 * Clears the rows and keys and refreshes the adapter at once, so old rows disappear before the
	 * request goes out. If no txncode is configured, it stops there and the list stays empty. The
	 * mode argument does not affect the request.
	 */
	public void getRptInfo(int mode) {

		String suffix = "";
		if (_rows != null)
			_rows.clear();
		_list.clear();

		_adapter.notifyDataSetChanged();

		if (_cfg.get("txncode").isEmpty())
			return;

		UtilsDialog.showWaiting();
		TreeNode json = new TreeNode();
		json.set("uid", UtilsField.uid());
		json.set("suffix", suffix);
		// The request asks for at most 200 rows, identified by the user's uid and an empty suffix.
		json.set("page_size", "200");
		// The slot routes the reply to hQry and is kept in _slot so the reply handler can free it.
		_slot = CmdHelper.getSlot(hQry, true);
		Command.send(_cfg.get("txncode"), json, json, 0, _slot);
	}



	/**
	 * Reply handler for getRptInfo. It rebuilds _list from the reply and redraws the list.
	 */
	IAction.Delegate hQry = new IAction.Delegate() {
		@Override
		public void beginExecute(int code, TreeNode msg) {

		}

		@Override
		public void finishExecute(int code, TreeNode msg) {

			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);

			_list.clear();

			if(code ==0 )
			{
				// _rows is replaced by the reply's body.rows node, and each key it enumerates is
				// appended in iteration order.
				_rows = msg.node("body.rows");
				Set<String> lst = _rows.enumerator(-1);
				Iterator<String> it = lst.iterator();
				while (it != null && it.hasNext()) {
					String key = it.next();
					_list.add(key);
				}
			}
			// The redraw runs whatever the code is, so a failed query shows an empty list.
			_adapter.notifyDataSetChanged();
		}

		@Override
		public void exceptinExecute(int code, TreeNode msg) {
			UtilsDialog.hideWaiting();
		}

		@Override
		public void endExecute(int code, TreeNode msg) {

		}
	};

	@Override
	public void viewDidAppear() {
		ControllerHelper.regNotify(this);

		// When didAppear is configured, the rows are fetched again every time the view appears.
		// The value is only tested for being non-empty.
		if (_vcfg != null) {
			String path = _vcfg.get("didAppear");
			if (!path.isEmpty()) {
				getRptInfo(MODE_QUERY);
			}
		}
	}

	@Override
	public void viewDidDisappear() {
		ControllerHelper.unregUpdate(this);
	}

	/**
	 * Runs on the main looper and shows the waiting dialog for any message it receives.
	 */
	Handler mDel = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			UtilsDialog.showWaiting();
		}
	};

	@Override
	public void onNotify(TreeNode cfg, TreeNode keys) {
		keys.node("body");
		keys.get("sys_head.code");
	}

	@Override
	public void refreshData(int flag, TreeNode vals) {

	}

	/**
	 * vid holds the id ViewHelper returns for the widget built into layout; -1 means none has been
	 * built.
	 */
	static class ViewHolder {
		public MyRelativeLayout layout;
		public int vid = -1;
	}

	// MyListAdapter
	public class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return _list == null ? 0 : _list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * New rows are built from the widget config named by table.sections.widget and scaled to
		 * the list width. For example, a 320x100 widget with _awidth 1080 gives 100*1080/320,
		 * which is 337 after integer division; multiplying first keeps precision.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder = null;
			Rect rect = new Rect();
			if (convertView == null) {
				String wnd = _vcfg.get("table.sections.widget");
				// Without a configured widget, a bare untagged View is returned. If such a view is
				// later recycled, its null tag makes getView hand it back unchanged.
				if (!wnd.isEmpty()) {
					TreeNode widget = MyApplication.gsAppCfg().node(wnd);

					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
					holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
					holder.layout._width = ConfigActivity._awidth;
					holder.layout._height = widget.getInt("height") * ConfigActivity._awidth / widget.getInt("width");
					holder.layout._w = widget.getInt("width");
					holder.layout._h = widget.getInt("height");
					holder.vid = ViewHelper.create(widget, holder.layout, rect);

					convertView.setTag(holder);
				} else {
					view = new View(parent.getContext());
					return view;
				}

				// Row backgrounds come from _cfg, not _vcfg. "transparent" (any case) uses the
				// transparent drawable, a leading '@' names a resource applied only when the
				// lookup id is positive, and anything else is an asset file.
				String image = _cfg.get("background.image");
				if (image.equalsIgnoreCase("transparent")) {
					holder.layout.setBackgroundResource(R.drawable.transparent);
				} else if (!image.isEmpty()) {
					holder.layout.setBackgroundResource(0);

					if (image.charAt(0) == '@') {
						int id = ResUtil.getDraw(image);
						if (id > 0) {
							holder.layout.setBackgroundResource(id);
						}
					} else {
						holder.layout.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(ConfigActivity._mainActivity, image));
					}
				}

			} else {
				holder = (ViewHolder) convertView.getTag();
				if (holder == null)
					return convertView;
				if (holder.vid == -1)
					ViewHelper.release(holder.vid);
			}

			// Binds the row node for this position's key into the fields of the row's widget.
			ViewHelper.updateField(holder.vid, _rows.node(_list.get(position)));
			view = convertView;
			return view;
		}
	};

}
