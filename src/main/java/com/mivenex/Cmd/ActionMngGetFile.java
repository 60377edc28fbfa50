/*
 * Opens the system file picker for openable binary files, using request code 0x100 so the top
 * activity can route the result. Before launching, the last controller in ControllerHelper._update
 * that implements FileSelectUtils.Call becomes the activity's file callback. The slot completes
 * with code 0 without waiting for a file to be chosen.
 */
package com.mivenex.Cmd;

import android.content.Intent;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.TreeNode;

public class ActionMngGetFile implements IAction
{
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;

    @Override
    public String type()
    {
        return "if";
    }

    @Override
    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        _cfg = cfg;
        _slot = slot;
        _vid = vid;

        // The shown screen that takes a file (the firmware page) is the registered caller, as
        // FileSelectUtils.getFile registers one.
        for (ConfigController ctrl : ControllerHelper._update)
            if (ctrl instanceof FileSelectUtils.Call)
                ConfigActivity.topActivity()._fileCall = (FileSelectUtils.Call) ctrl;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Limits the picker to octet-stream content that can be opened as a stream.
        intent.setType("application/octet-stream");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        ConfigActivity.topActivity().startActivityForResult(intent, 0x100);

        CmdHelper.sendMessage(slot,0,null);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode msg)
    {
    }
}
