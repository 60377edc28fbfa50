/*
 * Branches on whether a bound phone number exists: an empty number runs the nested "case0"
 * commands, otherwise "case1" runs. A missing case node completes the slot with 0. Nested commands
 * run with this object as delegate, so their finish or failure is forwarded to the stored slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionMngIF implements IAction, IAction.Delegate
{
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;

    @Override
    public String type()
    {
        return "if";
    }

    /**
     * Maps a branch index to a "case" node, e.g. idx 1 selects "case1". An idx of -1 instead
     * completes the slot with -1.
     */
    public void onAction(int idx)
    {
        if(idx==-1) CmdHelper.sendMessage(_slot,-1,null);
        else
        {
            String path = "case"+idx;
            if( _cfg.has(path) ) CmdHelper.execute(_cfg.node(path), _vid, ActionMngIF.this, false);
            else CmdHelper.sendMessage(_slot,0,null);
        }
    }

    @Override
    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        _cfg = cfg;
        _slot = slot;
        _vid = vid;
        String phone = UtilsField.bphone();
        if( phone.isEmpty() ) onAction(0);
        else onAction(1);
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


    /**
     * Both handlers pass their message's arg1 to onAction, so a dialog choice can feed the same
     * branching as execute.
     */
    Handler h1 = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            int idx = msg.arg1;
            onAction(idx);
        }
    };
    Handler h2 = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            int idx = msg.arg1;
            onAction(idx);
        }
    };
}
