/*
 * Registers the device with the XG push service, first turning on vendor push channels chosen by
 * app config keys, and reports the resulting token to the backend. Each upload path stores the
 * token with UtilsVar.setPushToken, clears the shared MyApplication.gsTxnSend() buffer, then runs
 * ActionDevicePushReg with that buffer as both arguments. regXgPush uploads any token already
 * cached at once, and uploads again from its callback when registration succeeds.
 */
package com.mivenex.push;

import android.util.Log;

import com.mivenex.Cmd.ActionDevicePushReg;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.export.UtilsVar;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

public class PushUtils
{
    /**
     * 注销信鸽推送的方法
     */
    public static void unregXgPush(){
        // unregisterPush uses the activity held in ConfigActivity._mainActivity, so that field
        // must already be set.
        XGPushManager.unregisterPush(ConfigActivity._mainActivity);
    }

    /**********这里把推送的token发生到后台***********/
    public static void sendXgPush()
    {
        String token= XGPushConfig.getToken(ConfigActivity._mainActivity); //信鸽推送的token
        // A null or empty token means registration has not produced one yet; nothing is sent here,
        // and the onSuccess callback in regXgPush covers the upload once a token arrives.
        if (token != null && !token.isEmpty()) {
            UtilsVar.setPushToken(token);

            // The shared send buffer is cleared before it is passed as both the request and the
            // second argument of ActionDevicePushReg.
            MyApplication.gsTxnSend().clear();
            ActionDevicePushReg.instance().execute(MyApplication.gsTxnSend(), MyApplication.gsTxnSend(), 0, 0);
        }
    }
    /**
     * 注册信鸽推送的方法
     */
    public static void regXgPush(){
        // Each vendor block runs only when its config value equals "1"; the huawei block only
        // enables other-channel push, while the meizu and xiami blocks also pass their AppID and
        // AppKey values from config.
        if (MyApplication.gsAppCfg().get("application.push.huawei.enable").equals("1")) {
            XGPushConfig.enableOtherPush(MyApplication.getInstance(), true);
        }
        if (MyApplication.gsAppCfg().get("application.push.meizu.enable").equals("1")) {
            XGPushConfig.enableOtherPush(MyApplication.getInstance(), true);
            XGPushConfig.setMzPushAppId(MyApplication.getInstance(), MyApplication.gsAppCfg().get("application.push.meizu.AppID"));
            XGPushConfig.setMzPushAppKey(MyApplication.getInstance(), MyApplication.gsAppCfg().get("application.push.meizu.AppKey"));
        }
        if (MyApplication.gsAppCfg().get("application.push.xiami.enable").equals("1")) {
            String xmAppID = MyApplication.gsAppCfg().get("application.push.xiami.AppID");
            String xmAppKey = MyApplication.gsAppCfg().get("application.push.xiami.AppKey");
            XGPushConfig.setMiPushAppId(MyApplication.getInstance(), MyApplication.gsAppCfg().get("application.push.xiami.AppID"));
            XGPushConfig.setMiPushAppKey(MyApplication.getInstance(), MyApplication.gsAppCfg().get("application.push.xiami.AppKey"));
            XGPushConfig.enableOtherPush(MyApplication.getInstance(), true);
        }
        //注册信鸽推送
        XGPushManager.registerPush(MyApplication.getInstance(),new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                // data is cast straight to String, then handled exactly as in sendXgPush.
                String token= (String) data;
                if (token != null && !token.isEmpty()) {
                    UtilsVar.setPushToken(token);
                
                    MyApplication.gsTxnSend().clear();
                    ActionDevicePushReg.instance().execute(MyApplication.gsTxnSend(), MyApplication.gsTxnSend(), 0, 0);
                }
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                // A failure is only logged with the message; there is no retry here.
                Log.i("lzhfailed",msg);
            }
        });
        //先判断token是否存，存在直接上传，不存在注册返回成功直接上传
        String token= XGPushConfig.getToken(ConfigActivity._mainActivity); //信鸽推送的token
        // A token cached from an earlier run is uploaded right away without waiting for the
        // registration callback.
        if (token != null && !token.isEmpty()) {
            UtilsVar.setPushToken(token);

            MyApplication.gsTxnSend().clear();
            ActionDevicePushReg.instance().execute(MyApplication.gsTxnSend(), MyApplication.gsTxnSend(), 0, 0);
        }
    }
}
