/*
 * Compares the config version markers in a server reply with the stored ones. It stores each
 * changed marker and asks for a config fetch once if any changed. It also merges pay settings into
 * the app config.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsVar;

import java.util.Set;

public class CmdTransfer {
    /**
     * A null reply does nothing. A marker counts only when its reply value is non-empty and
     * differs from the stored one. For example, stored "3" and reply "4" stores "4" and marks an
     * update. An empty reply value never clears a stored marker.
     */
    public static void checkResp(TreeNode rsp) {
        boolean update = false;

        if(rsp != null) {
            if(!rsp.get("app.actions").isEmpty() && !UtilsVar.getString("appcfg.actions_get").equals(rsp.get("app.actions"))) {
                UtilsVar.setString("appcfg.actions_get",rsp.get("app.actions"));
                update = true;
            }

            if(!rsp.get("app.application").isEmpty() && !UtilsVar.getString("appcfg.application_get").equals(rsp.get("app.application"))) {
                UtilsVar.setString("appcfg.application_get",rsp.get("app.application"));
                update = true;
            }

            if(!rsp.get("app.widget").isEmpty() && !UtilsVar.getString("appcfg.widget_get").equals(rsp.get("app.widget"))) {
                UtilsVar.setString("appcfg.widget_get",rsp.get("app.widget"));
                update = true;
            }

            if(!rsp.get("app.dict").isEmpty() && !UtilsVar.getString("appcfg.dict_get").equals(rsp.get("app.dict"))) {
                UtilsVar.setString("appcfg.dict_get",rsp.get("app.dict"));
                update = true;
            }

            // Each child of app.pay overwrites the same key in payinfo. This merge does not
            // trigger a config fetch by itself.
            if(rsp.get("app.updpay").equals("1")) {
                TreeNode cfg = MyApplication.gsAppCfg().node("payinfo");
                TreeNode wnd = rsp.node("app.pay");
                Set<String> lst = wnd.enumerator(-1);
                for (String key : lst) {
                    cfg.set(key,wnd.get(key));
                }
            }

            // One request covers any number of changed markers, and it is passed a null request.
            if(update) {
                ConfigHttps.putRequest(null);
            }
        }
    }
}
