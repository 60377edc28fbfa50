/*
 * Opens the phone dialer with a number taken, in order of preference, from the "number" config,
 * from the map field named by "field", or from the view binding. When all three are empty no
 * dialer opens. The slot completes with code 0 either way.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionMethodCallPhone implements IAction
{
    protected TreeNode _cfg;
    protected int _slot;

    @Override
    public String type()
    {
        return null;
    }

    @Override
    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        String gurl = cfg.get("number");
        String field = cfg.get("field");
        if( gurl.isEmpty() && !field.isEmpty() ) gurl = map.get(field);
        if( gurl.isEmpty() && ViewHelper.hasBind(cfg) ) gurl = ViewHelper.getBind(cfg);

        if( !gurl.isEmpty() )
        {
            // ACTION_DIAL only fills in the number; the user still has to place the call.
            Intent sdIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + gurl));
            sdIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ConfigActivity.topActivity().startActivity(sdIntent);
        }
        CmdHelper.sendMessage(slot,0,null);
        return 0;
    }
    @Override
    public void finish(TreeNode cfg, TreeNode map)
    {
    }
}
