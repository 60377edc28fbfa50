/*
 * A tab controller that only adds a constructor to ConfigController.
 */
package com.mivenex.Controller;

import android.content.Context;

public class TabMainController extends ConfigController{

	public TabMainController(Context context) {
		super(context);
	}
}
