/*
 * Validates one form value, taken from map under the key in cfg "field", by the rule named in cfg
 * "input", and either reports success 0 on the slot or shows a dialog and returns -1. By default a
 * one-button alert is shown and h1 reports -1 when it closes; with cfg "mode" set to "confirm" a
 * two-button dialog runs button0 or button1 through hc1 and hc2. execute must store cfg, slot and
 * vid before any dialog appears, because showAlert and the handlers read them.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActionFieldCheck implements IAction, IAction.Delegate
{
    protected TreeNode _cfg;
    protected int _vid;
    protected int _slot;

    public String type() { return "fldcmp"; }

    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        String key = cfg.get("field");
        String tp = cfg.get("input");
        String val = map.get(key);

        _cfg = cfg;
        _slot = slot;
        _vid = vid;

        // Fixed minimums: "lname" needs 4 characters, "phone" and "paswd" need 6, so "abc" fails
        // lname and "12345" fails phone.
        if (tp.equals("lname"))
        {
            if (val.length() < 4)
            {
                showAlert("lang.alert.field.lname", h1);
                return -1;
            }
        }
        else if (tp.equals("phone"))
        {
            if (val.length() < 6)
            {
                showAlert("lang.alert.field.phone", h1);
                return -1;
            }
        }
        else if (tp.equals("paswd"))
        {
            if (val.length() < 6)
            {
                showAlert("lang.alert.field.paswd", h1);
                return -1;
            }
        }
        else if (tp.equals("field"))
        {
            // A bound of 0 or below turns that check off; with minLen 2 and maxLen 5, "a" and
            // "abcdef" fail and "abc" passes.
            int min_len = cfg.getInt("minLen");
            int max_len = cfg.getInt("maxLen");

            if (min_len > 0 && val.length() < min_len)
            {
                showAlert(cfg.get("alert"), h1);
                return -1;
            }

            if (max_len > 0 && val.length() > max_len)
            {
                showAlert(cfg.get("alert"), h1);
                return -1;
            }
        }

        // Any other input type, including an empty one, skips validation and passes.
        CmdHelper.sendMessage(_slot, 0, null);
        return 0;
    }

    public void finish(TreeNode cfg, TreeNode map) { }

    Handler h1 = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            CmdHelper.sendMessage(_slot,-1, null);
        }
    };
    Handler hc1 = new Handler(Looper.getMainLooper())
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
                String path = "button0";
                if (_cfg.has(path))
                {
                    CmdHelper.execute(_cfg.node(path), _vid, ActionFieldCheck.this, false);
                }
                else
                {
                    // A missing button config reports -1, so the check still counts as failed.
                    CmdHelper.sendMessage(_slot, -1, null);
                }
            }
        }
    };

    Handler hc2 = new Handler(Looper.getMainLooper())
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
                    CmdHelper.execute(_cfg.node(path), _vid, ActionFieldCheck.this, false);
                    CmdHelper.delSlot(_slot);
                }
                else
                {
                    CmdHelper.sendMessage(_slot, -1, null);
                }
            }
        }
    };

    /**
     * In confirm mode the dialog text is cfg "alert" and message is not shown; otherwise message
     * is shown and h1 handles the close.
     */
    public void showAlert(String message, Handler handler)
    {
        if (_cfg.get("mode").equals("confirm"))
        {
            UtilsDialog.showConfirm(_cfg.get("alert"), hc1, hc2);
        }
        else
        {
            UtilsDialog.showAlert(message, h1);
        }
    }

    public void beginExecute(int code, TreeNode msg) { }
    public void finishExecute(int code, TreeNode msg) { }
    /**
     * Only an exception from a nested button command reaches the slot; finishExecute does nothing.
     */
    public void exceptinExecute(int code, TreeNode msg)
    {
        CmdHelper.sendMessage(_slot, code, msg);
        CmdHelper.delSlot(_slot);
    }
    public void endExecute(int code, TreeNode msg) { }
}
