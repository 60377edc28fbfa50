/*
 * Copies field values between the runtime store, the last received transaction and the swap node.
 * In "save" mode each entry of the "runvar" node maps a source key to a runtime key; the values
 * are copied and then persisted. In other modes the field view is refreshed from the swap node,
 * which is first refilled from a runtime path when source is "runtime". The slot completes with
 * code 0.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.Iterator;
import java.util.Set;

public class ActionFieldUpdate implements IAction
{
    protected TreeNode _cfg;
    protected int _slot;

    @Override
    public String type()
    {
        return null;
    }

    @Override
    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        String mode = cfg.get("mode");
        String src = cfg.get("source");
        if(mode.equals("save"))
        {
            if( cfg.has("runvar") )
            {
                TreeNode node2 = cfg.node("runvar");
                Set<String> lst = node2.enumerator(-1);
                Iterator<String> it = lst.iterator();
                while (it.hasNext())
                {
                    String ikey = it.next();
                    String ival = node2.get(ikey);
                    // Entries with an empty target key are skipped, so they write nothing to the
                    // runtime store.
                    if( ival.isEmpty() ) continue;

                    // With source "recv" the value comes from the received body, otherwise from
                    // the map; e.g. runvar {phone: "user.tel"} stores the map's phone under
                    // runtime key user.tel.
                    if( src.equals("recv") ) MyApplication.gsRuntime().set(ival, MyApplication.gsTxnRecv().node("body").get(ikey));
                    else MyApplication.gsRuntime().set(ival, map.get(ikey));
                }

                UtilsField.save();
            }
        }
        else
        {
            if(src.equals("swap")) ViewHelper.updateField(vid, MyApplication.gsSwap());
            else if(src.equals("runtime"))
            {
                String path = cfg.get("path");
                String node = cfg.get("node");
                // Clearing first drops nodes left by earlier refreshes, so the view sees only the
                // copied subtree under the configured node name.
                MyApplication.gsSwap().clear();
                MyApplication.gsSwap().node(node).copy(MyApplication.gsRuntime().node(path));
                ViewHelper.updateField(vid, MyApplication.gsSwap());
            }
        }
        CmdHelper.sendMessage(slot,0,null);
        return 0;
    }

    @Override
    public void finish(TreeNode cfg, TreeNode map)
    {
    }
}
