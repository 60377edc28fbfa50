/*
 * Writes a value into the field bound by the config. In "switch" mode it flips the bound value
 * between "1" and "0" and sends an update. Any other mode stores the configured "value" and
 * refreshes the field view for vid. Both paths then complete the caller's slot with code 0.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionFieldTouch implements IAction
{
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;

    @Override
    public String type()
    {
        return "fldmake";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        String mode = cfg.get("mode");
        String value = cfg.get("value");
        // When "bind" is "dev" and a current device exists, that device node replaces the passed
        // map for the field refresh below.
        if( cfg.get("bind").equals("dev") && UtilsField.curdev()!=null ) map = UtilsField.curdev();

        if(mode.equals("switch")) {
            if (ViewHelper.getBind(cfg).equals("1")) {
                ViewHelper.setBind(cfg,"0");
                UtilsField.sendUpdate(0,null);
            } else {
                ViewHelper.setBind(cfg,"1");
                UtilsField.sendUpdate(0,null);
            }
        }
        else {
            ViewHelper.setBind(cfg, value);
            ViewHelper.updateField(vid, map);
        }

        CmdHelper.sendMessage(slot,0,null);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode map)
    {
    }
}
