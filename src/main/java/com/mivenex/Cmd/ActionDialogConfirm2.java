/*
 * Shows a confirm dialog built from the cfg node and turns the user's button choice into either a
 * nested command run or a result on the caller's slot. execute stores cfg, slot and vid in fields
 * that the handlers h1, h2 and h3 and the delegate callbacks read later, so it must run before any
 * button can fire. Each handler maps to one button config: h1 to button0, h2 to button1 and h3 to
 * button2. Nested runs use this object as their delegate, so finishExecute or exceptinExecute
 * forward the nested result to the slot and free it.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.export.UtilsDialog;

public class ActionDialogConfirm2 implements IAction, IAction.Delegate
{
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;

    public String type() { return "fldcmp"; }

    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        _cfg = cfg;
        _slot = slot;
        _vid = vid;

        // An "alert" value of exactly "1" picks the alert-style dialog; any other value picks the
        // plain one, which takes an extra null argument.
        if (cfg.get("alert").equals("1"))
        {
            UtilsDialog.showConfirm2AlertConfig(cfg, h1, h2, h3);
        }
        else
        {
            UtilsDialog.showConfirm2Config(cfg, h1, h2, h3, null);
        }

        // Returns 0 at once; the real outcome reaches the slot later through the handlers.
        return 0;
    }

    public void finish(TreeNode cfg, TreeNode msg) { }

    Handler h1 = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            int idx = msg.arg1;
            // An arg1 of -1 is reported as result -1 without running anything; any other value is
            // taken as the button press.
            if (idx == -1)
            {
                CmdHelper.sendMessage(_slot, -1, null);
            }
            else
            {
                UtilsTips.hideTips();
                String path = "button0";
                if (_cfg.has(path))
                {
                    // The slot stays open here and is freed only when the nested command calls
                    // finishExecute or exceptinExecute.
                    CmdHelper.execute(_cfg.node(path), _vid, ActionDialogConfirm2.this, false);
                }
                else
                {
                    CmdHelper.sendMessage(_slot, 0, null);
                }
            }
        }
    };

    Handler h2 = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            int idx = msg.arg1;
            if (idx == -1)
            {
                CmdHelper.sendMessage(_slot, -1, null);
            }
            else
            {
                String path = "button1";
                if (_cfg.has(path))
                {
                    CmdHelper.execute(_cfg.node(path), _vid, ActionDialogConfirm2.this, false);
                    // Unlike h1, the slot is freed right after the nested command is started.
                    CmdHelper.delSlot(_slot);
                }
                else
                {
                    CmdHelper.sendMessage(_slot, 0, null);
                }
            }
        }
    };

    Handler h3 = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            int idx = msg.arg1;
            if (idx == -1)
            {
                CmdHelper.sendMessage(_slot, -1, null);
            }
            else
            {
                String path = "button2";
                if (_cfg.has(path))
                {
                    CmdHelper.execute(_cfg.node(path), _vid, ActionDialogConfirm2.this, false);
                    CmdHelper.delSlot(_slot);
                }
                else
                {
                    CmdHelper.sendMessage(_slot, 0, null);
                }
            }
        }
    };

    public void beginExecute(int code, TreeNode msg) { }
    public void finishExecute(int code, TreeNode msg)
    {
        CmdHelper.sendMessage(_slot, code, msg);
        CmdHelper.delSlot(_slot);
    }
    public void exceptinExecute(int code, TreeNode msg)
    {
        CmdHelper.sendMessage(_slot, code, msg);
        CmdHelper.delSlot(_slot);
    }
    public void endExecute(int code, TreeNode msg) { }
}
