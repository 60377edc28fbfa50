/*
 * Base for view creators, giving default no-op or fixed-result versions of every method so a
 * subclass overrides only what it needs. It keeps a string id set through setId and read through
 * getId, and getView returns whatever view a subclass stored in _gv.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class IViewCreator {
	public String _id="";
	public View _gv;
	public int _vidx;

	public int create(int idx, MyRelativeLayout mrl, TreeNode node, Rect rect, float offx) {
		// -1 is the default result; CreatorVersion overrides this to return a height.
		return -1;
	}

	public boolean verify() {
		return false;
	}

	public boolean setField(TreeNode node) {
		return true;
	}

	public void setField(String val) {
	}
	
	public void saveField() {
	}

	public boolean updateField(TreeNode node) {
		return true;
	}

	public String getLabel() {
		return "";
	}

	public void onDestory() {
	}

	public void viewDidAppear() {
	}

	public void viewDidDisappear() {
	}

	public void onCreate(Bundle savedInstanceState) {
	}
	
	public void setId(String id) {
		_id = id;
	}
	
	public String getId() {
		return _id;
	}

	public void flashing(int loop, int delay) {
	}


	public View getView() {
		return _gv;
	}

}
