/*
 * Checks whether a bound phone number exists. With a number, the slot completes with code 0.
 * Without one, an end message goes to the slot and a confirm dialog opens. Its two buttons run the
 * nested "button0" or "button1" commands through h1 and h2. Those nested commands report back
 * through finishExecute and exceptinExecute, which forward to the stored slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionMngChkPhone implements IAction, IAction.Delegate
{
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;

    @Override
    public String type()
    {
        return "fldcmp";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        // Stored because the dialog handlers run later and need the config, slot and view id.
        _cfg = cfg;
        _slot = slot;
        _vid = vid;
        String phone = UtilsField.bphone();
        if( phone.isEmpty() )
        {
            CmdHelper.sendEndMessage(_slot,0,null);
            UtilsDialog.showConfirmConfig(cfg, h1, h2);
        }
        else CmdHelper.sendMessage(_slot, 0, null);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode msg)
    {
    }
    @Override
    public void beginExecute(int code, TreeNode msg)
    {
    }

    @Override
    public void finishExecute(int code, TreeNode msg)
    {
        CmdHelper.sendMessage(_slot,code,msg);
    }

    @Override
    public void exceptinExecute(int code, TreeNode msg)
    {
        CmdHelper.sendMessage(_slot,code,msg);
    }

    @Override
    public void endExecute(int code, TreeNode msg)
    {
    }


    Handler h1 = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // An arg1 of -1 means the dialog was cancelled and completes the slot with -1; any
            // other value runs button0 if it is configured, else completes with 0.
            int idx = msg.arg1;
            if(idx==-1) CmdHelper.sendMessage(_slot,-1,null);
            else
            {
                String path = "button0";
                if (_cfg.has(path)) CmdHelper.execute(_cfg.node(path), _vid, ActionMngChkPhone.this, false);
                else CmdHelper.sendMessage(_slot, 0, null);
            }
        }
    };
    Handler h2 = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Same flow as h1, but for the second button's "button1" commands.
            int idx = msg.arg1;
            if(idx==-1) CmdHelper.sendMessage(_slot,-1,null);
            else
            {
                String path = "button1";
                if (_cfg.has(path)) CmdHelper.execute(_cfg.node(path), _vid, ActionMngChkPhone.this, false);
                else CmdHelper.sendMessage(_slot, 0, null);
            }
        }
    };
}
