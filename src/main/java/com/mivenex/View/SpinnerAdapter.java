/*
 * Adapts a list of SpinnerAdapterItem to a spinner. Each row shows the item's key as text and, if
 * set, its image resource. getValue and getIndex translate between positions and item values.
 */
package com.mivenex.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.List;

public class SpinnerAdapter extends BaseAdapter {
	private List<SpinnerAdapterItem> mList;
	private Context mContext;
	private TreeNode _node;
	private float _fsize;

	public SpinnerAdapter(Context pContext, List<SpinnerAdapterItem> pList) {
		mContext = pContext;
		mList = pList;
	}

	public void setFontSize(float size) {
		_fsize = size;
	}

	/**
	 * A negative position yields an empty string instead of indexing the list.
	 */
	public String getValue(int pos) {
		String ret = "";
		if (pos >= 0) {
			ret = mList.get(pos).val;

		}
		return ret;
	}

	/**
	 * Returns the first position whose val matches. It falls back to 0 when nothing matches, which
	 * looks the same as a match at position 0.
	 */
	public int getIndex(String val) {
		int ret = 0;
		for (int i = 0; i < mList.size(); i++) {
			if (mList.get(i).val.compareTo(val) == 0) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View view = LayoutInflater.from(mContext).inflate(R.layout.common_editor_spiner_item, null);
		if (view != null) {
			TextView lText = (TextView) view.findViewById(R.id.textView1);
			ImageView lImage = (ImageView) view.findViewById(R.id.imageView1);

			lText.setText(mList.get(position).key);
			// _fsize stays 0 until setFontSize is called.
			lText.setTextSize(_fsize);
			// Zero or negative img means no image resource, so the image view is left as inflated.
			if (mList.get(position).img > 0)
				lImage.setBackgroundResource(mList.get(position).img);
		}
		return view;
	}
}
