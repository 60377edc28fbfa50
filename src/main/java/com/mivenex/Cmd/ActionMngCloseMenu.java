/*
 * Takes no config and completes the slot with code 0 as soon as it runs. Of the Delegate
 * callbacks, only the failure callback has a body.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

public class ActionMngCloseMenu implements IAction, IAction.Delegate
{
    protected TreeNode _cfg;
    protected int _slot;
    protected int _slot2;
    protected int _vid;

    @Override
    public String type()
    {
        return "clsmenu";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        CmdHelper.sendMessage(slot,0,null);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode map)
    {
    }
    @Override
    public void beginExecute(int code, TreeNode msg)
    {
    }

    @Override
    public void finishExecute(int code, TreeNode msg)
    {
    }

    @Override
    public void exceptinExecute(int code, TreeNode msg)
    {
        // Passes nested failures on to _slot2 with their code and message.
        CmdHelper.sendMessage(_slot2,code, msg);
    }

    @Override
    public void endExecute(int code, TreeNode msg)
    {
    }
}
