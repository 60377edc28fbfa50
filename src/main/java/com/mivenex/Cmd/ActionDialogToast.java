/*
 * Shows a centred toast made from the title and message of the language node named by cfg "info",
 * then reports success 0 on the slot at once. The fields it stores are read only by h2 and
 * exceptinExecute.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;

public class ActionDialogToast implements IAction, IAction.Delegate
{
    protected int _slot;
    protected TreeNode _cfg;
    protected TreeNode _msg;
    protected int _slot2;

    public String type() { return "fldcmp"; }

    public int execute(TreeNode cfg, TreeNode msg, int slot, int vid)
    {
        _slot = slot;
        _cfg = cfg;
        _msg = msg;

        String path = cfg.get("info");
        TreeNode node = Lang.node(path);
        // Title and message are joined by a newline, so title "Saved" and message "Done" give two
        // lines; an empty title still leaves a leading blank line.
        ToastUtil.makeText(node.get("title") + "\n" + node.get("message"), Gravity.CENTER);
        CmdHelper.sendMessage(slot, 0, null);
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
