/*
 * Reuses the shared main activity, supplying only this app's icon resource.
 */
package com.mivenex.cyhy.wxapi;

import com.mivenex.cyhy.R;

public class MainActivity extends com.mivenex.Activity.MainActivity {
    @Override
    public int getIcon() {
        return R.drawable.icon;
    }
}
