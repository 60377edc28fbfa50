/*
 * Opens a navigation screen chosen by the "mode" config: "walke" starts the walking activity and
 * "route" starts the driving activity. Any other mode opens nothing. The slot completes with code
 * 0 right after the start request, without waiting for the screen to close.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.NavDriveActivity;
import com.mivenex.Activity.NavWalkActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;

public class ActionMapNavi implements IAction
{
    protected TreeNode _cfg;
    protected int _slot;
    /**
     * Main-looper handler that completes the stored slot with -1 on any message it receives.
     */
    Handler hCall = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    @Override
    public String type()
    {
        return "fldcmp";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        String f1 = cfg.get("mode");
        // Kept in a field so the handler can reach the slot later.
        _slot = slot;

        if( f1.equals("walke") )
        {
            Intent intent = new Intent();
            intent.setClass(ConfigActivity.topActivity(), NavWalkActivity.class);
            ConfigActivity.topActivity().startActivity(intent);
        }
        else if( f1.equals("route") )
        {
            Intent intent = new Intent();
            intent.setClass(ConfigActivity.topActivity(), NavDriveActivity.class);
            ConfigActivity.topActivity().startActivity(intent);
        }

        CmdHelper.sendMessage(_slot, 0, null, true);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode map)
    {}
}
