/*
 * Starts CashHttp.postCash and returns 0 without sending a result to the slot itself, keeping
 * slot, cfg and msg in fields. finish and the h2 handler hide the waiting dialog, and h2 also
 * reports success 0 on the stored slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActionDialogSendLog implements IAction, IAction.Delegate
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

        CashHttp.postCash();

        return 0;
    }

    public void finish(TreeNode cfg, TreeNode msg)
    {
        UtilsDialog.hideWaiting();
    }

    Handler h2 = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            UtilsDialog.hideWaiting();
            CmdHelper.sendMessage(_slot, 0, null);
        }
    };

    public void beginExecute(int code, TreeNode msg){ }
    public void finishExecute(int code, TreeNode msg){ }
    /**
     * Errors from a nested run are forwarded to _slot2 rather than _slot.
     */
    public void exceptinExecute(int code, TreeNode msg)
    {
        CmdHelper.sendMessage(_slot2, code, msg);
    }
    public void endExecute(int code, TreeNode msg){ }
}
