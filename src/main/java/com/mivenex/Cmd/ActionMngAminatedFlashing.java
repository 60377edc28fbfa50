/*
 * Starts flashing on every view creator matched by the "bind" id within view vid, using the loop
 * count and delay from config. The slot then completes with code 0. The Delegate callbacks are
 * empty, so nested results are not forwarded anywhere.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.Iterator;
import java.util.List;

public class ActionMngAminatedFlashing implements IAction, IAction.Delegate
{
    TreeNode _cfg;
    int _slot;
    int _vid;

    @Override
    public String type()
    {
        return "";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        String cid = cfg.get("bind");
        int loop = cfg.getInt("loop");
        // The delay is configured in seconds and turned into milliseconds, e.g. 0.5 becomes 500;
        // anything under 1 ms truncates to 0.
        int delay = (int)(cfg.getFloat("delay")*1000);

        List<IViewCreator> lst = ViewHelper.getCreator2(vid, cid);
        if( lst!=null )
        {
            Iterator<IViewCreator> it = lst.iterator();
            while (it.hasNext())
            {
                IViewCreator view = it.next();
                view.flashing(loop, delay);
            }
        }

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
    }

    @Override
    public void endExecute(int code, TreeNode msg)
    {
    }
}
