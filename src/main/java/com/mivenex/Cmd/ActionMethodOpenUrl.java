/*
 * Opens the "url" config with an ACTION_VIEW intent from the top activity, so the system picks the
 * app that handles it. The slot then completes with code 0 without waiting for the viewer.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

public class ActionMethodOpenUrl implements IAction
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
        Uri uri = Uri.parse(cfg.get("url"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ConfigActivity.topActivity().startActivity(intent);

        CmdHelper.sendMessage(slot,0,null);
        return 0;
    }
    @Override
    public void finish(TreeNode cfg, TreeNode map)
    {
    }
}
