/*
 * Asks a server whether a newer app version exists. execute keeps the caller's slot in _slot2,
 * takes a fresh slot with this object as delegate and sends the "updchk" request. finishExecute
 * frees that slot and compares body.version with the installed version. It offers the update
 * dialog when the server version is newer and a path is given, or shows an up-to-date toast. In
 * every case it then hides the waiting dialog and passes the reply to the caller's slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Callback;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;
import com.mivenex.update.UpdateManager;

public class ActionMngCheckUpdate  implements IAction, IAction.Delegate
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
        _slot2 = slot;
        // The fresh slot routes the HTTP reply to finishExecute below instead of straight back to
        // the caller.
        _slot = CmdHelper.getSlot(this, false);

        Command.sendHttp("updchk", cfg, map, 1, _slot);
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
        CmdHelper.delSlot(_slot);
        // A null reply skips the version check but still closes the waiting dialog and forwards
        // the code.
        if(msg==null)
        {
            UtilsDialog.hideWaiting();
            CmdHelper.sendMessage(_slot2,code,msg);
        }
        else {
            // Versions shorter than five characters, such as "1.2", skip the check; longer ones
            // are compared to the installed version component by component.
            if (msg.get("body.version").length() >= 5) {
                if (compareVersion(msg.get("body.version"), Distribute.getAppVersion()) > 0) {
                    String ver = Distribute.getAppVersion();
                    msg.get("body.version");
                    String path = msg.get("body.path");

                    if (compareVersion(msg.get("body.version"), ver) > 0 && !path.isEmpty()) {
                        UpdateManager um = new UpdateManager(ConfigActivity.topActivity(), path);
                        um.showNoticeDialog();
                    }
                } else {
                    ToastUtil.makeText(ConfigActivity.topActivity(), Lang.get("lang.update.last"), 0, -1);
                }
            }
            UtilsDialog.hideWaiting();
            CmdHelper.sendMessage(_slot2, code, msg);
        }
    }

    @Override
    public void exceptinExecute(int code, TreeNode msg)
    {
        CmdHelper.sendMessage(_slot2,code,msg);
    }

    @Override
    public void endExecute(int code, TreeNode msg)
    {
    }

    /**
     * Splits both versions on dots and compares them part by part, padding the shorter one with
     * "0". Numeric parts of different lengths compare by length, so "1.10.0" beats "1.9.0" because
     * "10" has 2 digits against 1. Other parts compare as strings. Returns a positive, zero or
     * negative value.
     */
    static int compareVersion(String a, String b)
    {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c = (x.length() != y.length() && x.matches("\\d+") && y.matches("\\d+"))
                    ? x.length() - y.length() : x.compareTo(y);
            if (c != 0) return c;
        }
        return 0;
    }

    static Callback.Alert alertCallback =new Callback.Alert()
    {
        @Override
        public void execute(int btn)
        {

        }
    };
}
