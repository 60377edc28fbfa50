/*
 * Closes screens. When UtilsField.btOffline is true it only completes the slot. With "popall" set
 * to "1" it returns to the main screen. Otherwise "widget" mode removes the widget from the top
 * activity, and any other mode pops the current controller. Each path completes the slot with code
 * 0.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionMngFinish implements IAction , IAction.Delegate
{
    protected TreeNode _cfg;
    protected int _slot;
    protected int _slot2;

    @Override
    public String type()
    {
        return "fldcmp";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        if( UtilsField.btOffline() )
        {
            CmdHelper.sendMessage(slot, 0, null);
            return 0;
        }
        else
        {
            // Animation defaults to on and is turned off only when "animated" is present and not
            // above 0, e.g. "0" or "-1".
            boolean animated = true;
            if (cfg.get("popall").equals("1"))
            {
                ControllerHelper.showMain();
                CmdHelper.sendMessage(slot, 0, null);
            } else
            {
                if (cfg.has("animated"))
                {
                    if (cfg.getInt("animated") > 0) animated = true;
                    else animated = false;
                }
                if(cfg.get("mode").equals("widget"))
                    ConfigActivity.topActivity().removeWidget();
                else ControllerHelper.popControler(animated);
                CmdHelper.sendMessage(slot, 0, null);
            }
        }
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
    }

    @Override
    public void exceptinExecute(int code, TreeNode msg)
    {
        // Forwards nested failures with their code and message to _slot2.
        CmdHelper.sendMessage(_slot2,code, msg);
    }

    @Override
    public void endExecute(int code, TreeNode msg)
    {
    }
}
