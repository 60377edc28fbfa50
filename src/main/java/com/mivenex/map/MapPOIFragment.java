/*
 * A panel for searching points of interest in a city through an IMap and paging through the
 * results. viewDidAppear switches the map to MODE_POI and keeps the earlier mode in _mode. The
 * query, previous and next buttons call searchInCity with this panel as the callback. Each keyword
 * edit calls requestSuggestion. mapSuggestion fills the autocomplete list, and mapGetPoiResult
 * shows the result or updates _page, which is the paging cursor shared by the buttons.
 */
package com.mivenex.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.List;

@SuppressLint("ValidFragment")
public class MapPOIFragment extends ConfigController implements IMap.OnSuggestion, IMap.OnGetPoiResult {
	private TextView _city, _local, _pre, _next;
	private AutoCompleteTextView _keywork;
	private Button _search, _enter;
	private LinearLayout mainLayout;
	private View mBaseView;
	private FragmentActivity mContext;
	TreeNode _target;
	private List<String> _suggest;
	public String _cityName = "", _address = "";
	/**
	 * -1 means no query yet, which keeps the next button inactive until the query button sets it
	 * to 0.
	 */
	public int _page = -1;
	protected IMap _map;
	private int _mode;

	public MapPOIFragment(Context context) {
		super(context);

	}

	public void setMap(IMap map) {
		_map = map;
	}

	@Override
	public void viewDidLoad() {
		// Inflated from the top activity with no parent, then added at full width and wrapped
		// height.
		mBaseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_map_poi, null);
		findView(mBaseView);
		initView();
		this.addView(mBaseView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private void findView(View view) {
		_city = (TextView) view.findViewById(R.id.endCity);
		_keywork = (AutoCompleteTextView) view.findViewById(R.id.end);
		_local = (TextView) view.findViewById(R.id.start);
		_search = (Button) view.findViewById(R.id.navi);
		_enter = (Button) view.findViewById(R.id.enter);
		_pre = (TextView) view.findViewById(R.id.prev);
		_next = (TextView) view.findViewById(R.id.next);
	}

	private void initView() {
		_search.setText(Lang.get("lang.common.query"));
		_pre.setText(Lang.get("lang.common.ppage"));
		_next.setText(Lang.get("lang.common.npage"));
		_enter.setText(Lang.get("lang.common.save"));
		_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The page is reset and the previous button disabled even when the search is
				// skipped. The search runs only when both the city and keyword fields have text.
				_page = 0;
				_pre.setEnabled(false);
				if (!_city.getText().toString().isEmpty() && !_keywork.getText().toString().isEmpty()) {
					_map.searchInCity(_city.getText().toString(), _keywork.getText().toString(), _page, MapPOIFragment.this);
				}
			}
		});

		_pre.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Asks for the page before _page without changing _page. For example, _page 2
				// requests page 1. Only the null branch of mapGetPoiResult stores a new page
				// number.
				if (_page > 0) {
					_map.searchInCity(_city.getText().toString(), _keywork.getText().toString(), _page - 1, MapPOIFragment.this);
				} else {
					_pre.setEnabled(false);
				}
			}
		});

		_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Blocked while _page is still -1, so next works only after a query has been
				// started.
				if (_page >= 0) {
					_map.searchInCity(_city.getText().toString(), _keywork.getText().toString(), _page + 1, MapPOIFragment.this);
				}
			}
		});

		_enter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		_keywork.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only logs; returning false leaves the editor's default action handling in place.
				Log.i("app" + "OnEditorActionListener", _keywork.getText().toString());
				return false;
			}
		});

		_city.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		_keywork.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Fires on every character. It passes _cityName, a public field starting as "",
				// rather than the text in the city field.
				_map.requestSuggestion(_cityName, _keywork.getText().toString(), MapPOIFragment.this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void viewDidAppear() {
		if (_map != null) {
			// Saved before the switch so that viewDidDisappear can restore it.
			_mode = _map._curMode;
			_map.setMode(IMap.MODE_POI);
		}
	}

	@Override
	public void viewDidDisappear() {
		// The map gets back the mode it had before the panel showed, then is dropped, so setMap
		// must be called again before the panel is shown.
		if (_map != null) _map.setMode(_mode);
		_map = null;
	}

	@Override
	public void mapGetPoiResult(TreeNode dtl, int page) {
		// A non-null result is shown as its name and address on two lines. The text update goes
		// through runOnUiThread so it runs on the UI thread, whatever thread delivers the result.
		if (dtl != null) {
			if (_page > 0) _pre.setEnabled(true);
			_target = dtl;
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (_target != null) _local.setText(_target.get("name") + "\n" + _target.get("addr"));
				}
			});

		} else {
			// A null result adopts the page number passed in, so later paging steps from it. For
			// example, page 3 makes the previous button ask for 2 and the next button ask for 4.
			_page = page;
			if (_page > 0) _pre.setEnabled(true);
		}
	}

	@Override
	public void mapSuggestion(List<String> lst) {
		// A null list keeps the previous dropdown. Otherwise a new adapter replaces the
		// suggestions entirely.
		if (lst != null) {
			_suggest = lst;
			ArrayAdapter<String> sugAdapter = new ArrayAdapter<String>(ConfigActivity.topActivity(), android.R.layout.simple_dropdown_item_1line, _suggest);
			_keywork.setAdapter(sugAdapter);
			sugAdapter.notifyDataSetChanged();
		}
	}
}
