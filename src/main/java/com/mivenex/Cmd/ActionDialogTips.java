/*
 * Shows a tip whose text and image come from the language node named by cfg "info", then reports
 * success 0 on the slot at once. exceptinExecute forwards errors to _slot2.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsTips;

public class ActionDialogTips implements IAction, IAction.Delegate
{
    protected int _slot;
    protected TreeNode _cfg;
    protected TreeNode _msg;
    protected int _slot2;

    public String type() { return "fldcmp"; }

    public int execute(TreeNode cfg, TreeNode msg, int slot, int vid)
    {
        String info = cfg.get("info");
        // The node from Lang.node is read for its success, message and image entries.
        TreeNode node = Lang.node(info);
        String s1 = node.get("success");
        String img = node.get("image");

        _slot = slot;
        _cfg = cfg;
        _msg = msg;

        // Fallback order: the "success" text first, and "message" only when success is empty.
        if (s1.isEmpty()) s1 = node.get("message");
        // An empty image falls back to the built-in success icon path.
        if (img.isEmpty()) img = "images/cmd_suc.png";

        UtilsTips.showTips(s1, img);
        // Success is sent right after showing, without waiting for the tip to close.
        CmdHelper.sendMessage(_slot, 0, null);
        return 0;
    }

    public void finish(TreeNode cfg, TreeNode msg) { }

    Handler h2 = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            CmdHelper.sendMessage(_slot,0, null);
        }
    };

    public void beginExecute(int code, TreeNode msg){ }
    public void finishExecute(int code, TreeNode msg){ }
    public void exceptinExecute(int code, TreeNode msg)
    {
        CmdHelper.sendMessage(_slot2, code, msg);
    }
    public void endExecute(int code, TreeNode msg){ }
}
