/*
 * Compares the two map fields named by the "first" and "second" config keys. Equal values complete
 * the slot with code 0. Different values show the configured alert, and hCall reports -1 on the
 * slot when the dialog messages it.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActionMapHistory implements IAction
{
    protected TreeNode _cfg;
    protected int _slot;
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
        String f1 = cfg.get("first");
        String f2 = cfg.get("second");
        String v1 = map.get(f1);
        String v2 = map.get(f2);
        // Stored in a field because hCall runs later and needs the slot.
        _slot = slot;

        if( !v1.equals(v2) ) UtilsDialog.showAlert(cfg.get("alert"), hCall);
        else CmdHelper.sendMessage(_slot, 0, null, true);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode map)
    {}
}
