/*
 * Compares two values from map, named by cfg "first" and "second", and either reports success 0 on
 * the slot or shows an alert and returns -1, with hCall sending -1 once the alert closes.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Callback.Alert;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActionFieldCompare implements IAction
{
    protected TreeNode _cfg;
    protected int _slot;

    static Alert alertCallback = new Alert() {
        @Override
        public void execute(int index) { }
    };

    public String type() { return "fldcmp"; }

    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        String f1 = cfg.get("first");
        String f2 = cfg.get("second");
        String tp = cfg.get("input");
        String v1 = map.get(f1);
        String v2 = map.get(f2);
        String cp = cfg.get("compare");

        _slot = slot;

        // Input "paswd" always requires equal values and ignores "compare".
        if (tp.equals("paswd"))
        {
            // compareTo here acts as exact, case-sensitive string equality, so "Abc" and "abc"
            // differ.
            if (v1.compareTo(v2) != 0)
            {
                UtilsDialog.showAlert("lang.alert.field.paswdcmp", hCall);
                return -1;
            }
        }
        else if (cp.equals("eq"))
        {
            // With compare "eq" the check fails when the values match, e.g. "a" and "a"; any other
            // compare value, including empty, fails when they differ.
            if (v1.compareTo(v2) == 0)
            {
                UtilsDialog.showAlert(cfg.get("alert"), hCall);
                return -1;
            }
        }
        else
        {
            if (v1.compareTo(v2) != 0)
            {
                UtilsDialog.showAlert(cfg.get("alert"), hCall);
                return -1;
            }
        }

        CmdHelper.sendMessage(_slot, 0, null);

        return 0;
    }

    public void finish(TreeNode cfg, TreeNode map) { }

    Handler hCall = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            CmdHelper.sendMessage(_slot,-1, null);
        }
    };
}
