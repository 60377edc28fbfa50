/*
 * Empty activity holding a public static Context field.
 */
package com.mivenex.ViewCreator;

import android.app.Activity;
import android.content.Context;

public class MainActivity extends Activity {
	public static Context _context;

}
