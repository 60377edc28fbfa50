package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.CreatorAbsWebview;

/**
 * Form page whose content is a web page: the title bar and the page items as FormController
 * builds them, covered below the title by a web view that loads gsSwap "web.loadurl" (set by the
 * "controller" step). The web view is CreatorAbsWebview in its "swap" mode, so the address gets
 * the same user parameters and the "wx" JavaScript bridge.
 */
public class FormWebController extends FormController {
	protected MyRelativeLayout _web;

	public FormWebController(Context context) {
		super(context);
	}

	@Override
	protected void checkView() {
		boolean build = _context != null && _vcfg != null && _vid == -1;
		super.checkView();
		if (!build)
			return;

		// Same place and size as the scroll view under the title bar.
		RelativeLayout.LayoutParams ps = (RelativeLayout.LayoutParams) _scroll.getLayoutParams();
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ps.width, ps.height);
		p.leftMargin = ps.leftMargin;
		p.topMargin = ps.topMargin;

		// Design size = real size, so the web view item is placed 1:1.
		_web = new MyRelativeLayout(getContext());
		_web._width = p.width;
		_web._height = p.height;
		_web._w = p.width;
		_web._h = p.height;
		addView(_web, p);

		TreeNode node = new TreeNode();
		node.set("url", "swap");
		node.set("left", "0");
		node.set("top", "0");
		node.set("width", p.width + "");
		node.set("height", p.height + "");
		new CreatorAbsWebview().create(_vid, _web, node, new Rect(0, 0, p.width, p.height), 1);
	}
}
