/*
 * Static entry points that turn UI events into named action strings handed to
 * CmdHelper.ctrlAction, most with -1 as the last argument and some with a Delegate listener that
 * gets the results. Each such method returns 0 whatever the action does. A few carry their own
 * logic: login shows the login screen on the UI thread, onVoice maps spoken text to a configured
 * action string, and queryDevSt lets through at most one device-status query per 3 s. Several
 * constants share a value, so lock and its background variant, unlock and its variant, trunk and
 * trunk_open, and stop and foreStop each send the same action.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

import java.util.Iterator;
import java.util.Set;

public class SendAction {

    /**
     * Time in ms of the last device-status query, shared by queryDevSt and queryDevStForce;
     * starting at 0 lets the first throttled call through.
     */
    static long tmst = 0;

    static final String gsctlLock = "actions.device.303110";
    static final String gsctlLockBg = "actions.device.303110";
    static final String gsctlUnLock = "actions.device.303115";
    static final String gsctlUnLockBg = "actions.device.303115";
    static final String gsctlTrunk = "actions.device.303130";
    static final String gsctlTrunkOpen =    "actions.device.303130";
    static final String gsctlTrunkClose =   "actions.device.303131";
    static final String gsctlStart =        "actions.device.303120";
    static final String gsctlStop =         "actions.device.303124";
    static final String gsctlPainc =        "actions.device.303101";
    static final String gsctlOilSet =       "actions.device.303004";
    static final String gsctlOilCut =       "actions.device.303005";

    static final String gsPaswdModify = "actions.user.paswd.modify_alert";
    static final String gsLockPhoneModify = "actions.user.unlock_login";
    static final String gsDelWarn = "actions.device.103211";
    static final String gsDelHistory = "actions.device.103210";
    static final String gsForceStop = "actions.device.303124";
    static final String gsLearn = "actions.device.303103";
    static final String gsPayCtrl = "actions.sys.pay";
    static final String gsPayExpireCtrl = "actions.sys.payexpire";
    static final String gsPayCallForce = "actions.manager.pay.online_force";
    static final String gsDeviceExpireQry = "actions.device.201018";
    static final String gsPayCallQry = "actions.manager.pay.query_result";

    static final String gsHistoryCtrl = "actions.map.showHistory";
    static final String gsMapTrack = "actions.map.track";
    static final String gsNaviCtrl = "actions.map.naviCar";

    public static int appSetSave() {
        CmdHelper.ctrlAction("actions.sys.savesetting", -1);
        return 0;
    }

    public static int learn() {
        CmdHelper.ctrlAction(gsLearn, -1);
        return 0;
    }

    public static int foreStop() {
        CmdHelper.ctrlAction(gsForceStop, -1);
        return 0;
    }

    public static int oilset() {
        CmdHelper.ctrlAction(gsctlOilSet, -1);
        return 0;
    }

    public static int oilcut() {
        CmdHelper.ctrlAction(gsctlOilCut, -1);
        return 0;
    }

    public static int bleOflScan(){
        CmdHelper.ctrlAction("actions.sys.bleoflcon", -1);
        return 0;
    }

    public static int listtermst(){
        CmdHelper.ctrlAction("actions.device.listtermst", -1);
        return 0;
    }

    public static int listinstst(){
        CmdHelper.ctrlAction("actions.device.listinstst", -1);
        return 0;
    }

    public static int lock() {
        CmdHelper.ctrlAction(gsctlLock, -1);
        return 0;
    }

    public static int unlock() {
        CmdHelper.ctrlAction(gsctlUnLock, -1);
        return 0;
    }

    public static int start() {
        CmdHelper.ctrlAction(gsctlStart, -1);
        return 0;
    }

    public static int stop() {
        CmdHelper.ctrlAction(gsctlStop, -1);
        return 0;
    }

    /**
     * Sends the same action as trunk_open; only trunk_close uses a different code.
     */
    public static int trunk() {
        CmdHelper.ctrlAction(gsctlTrunkOpen, -1);
        return 0;
    }

    public static int trunk_open() {
        CmdHelper.ctrlAction(gsctlTrunkOpen, -1);
        return 0;
    }

    public static int trunk_close() {
        CmdHelper.ctrlAction(gsctlTrunkClose, -1);
        return 0;
    }

    public static int painc() {
        CmdHelper.ctrlAction(gsctlPainc, -1);
        return 0;
    }

    public static int queryWarn(TreeNode map) {

        return 0;
    }

    /**
     * UI work runs through runOnUiThread on the top activity; with no activity on top nothing is
     * shown and 0 is still returned.
     */
    public static int login() {
        if (ConfigActivity.topActivity() != null) {
            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                public void run() {
                    UtilsDialog.hideWaiting();
                    ControllerHelper.showLogin("LoginController");
                }
            });
        }
        return 0;
    }

    public static int resetLoignPhone() {
        // The waiting indicator is hidden before the unlock-login action starts.
        UtilsDialog.hideWaiting();
        CmdHelper.ctrlAction(gsLockPhoneModify, -1);
        return 0;
    }

    public static int modifyPasswd() {
        CmdHelper.ctrlAction(gsPaswdModify, -1);
        return 0;
    }

    /**
     * The listener goes through the three-argument ctrlAction overload and is how the caller
     * learns of the outcome.
     */
    public static int delWarn(IAction.Delegate listen) {
        CmdHelper.ctrlAction(gsDelWarn, listen, -1);
        return 0;
    }

    public static int delHistory(IAction.Delegate listen) {
        CmdHelper.ctrlAction(gsDelHistory, listen, -1);
        return 0;
    }

    public static int historyController(IAction.Delegate listen) {
        CmdHelper.ctrlAction(gsHistoryCtrl, listen, -1);
        return 0;
    }

    public static int trackController(IAction.Delegate listen) {
        CmdHelper.ctrlAction(gsMapTrack, listen, -1);
        return 0;
    }

    public static int naviToCar(IAction.Delegate listen) {
        CmdHelper.ctrlAction(gsNaviCtrl, listen, -1);
        return 0;
    }

    public static int payController(IAction.Delegate listen) {
        CmdHelper.ctrlAction(gsPayCtrl, listen, -1);
        return 0;
    }

    public static int payExpireController(IAction.Delegate listen) {
        CmdHelper.ctrlAction(gsPayExpireCtrl, listen, -1);
        return 0;
    }

    public static int payCallForce(IAction.Delegate listen) {
        CmdHelper.ctrlAction(gsPayCallForce, listen, -1);
        return 0;
    }

    public static int devExpireQry(IAction.Delegate listen) {
        CmdHelper.ctrlAction(gsDeviceExpireQry, listen, -1);
        return 0;
    }

    public static int payCallQry(IAction.Delegate listen) {
        CmdHelper.ctrlAction(gsPayCallQry, listen, -1);
        return 0;
    }

    /**
     * Lowercases the text and scans the keys of the "lang.voice" node; the first key found as a
     * substring wins, is shown as a toast and its mapped value is returned. When several keys
     * match, the set's iteration order decides the winner, and "" is returned when none match.
     * Example: "please lock the car" with a key "lock" returns node.get("lock").
     */
    public static String onVoice(String str) {
        TreeNode node = Lang.node("lang.voice");
        str = str.toLowerCase();
        Set<String> lst = node.enumerator(-1);
        Iterator<String> it = lst.iterator();
        while (it.hasNext()) {
            final String key = it.next();
            int idx = str.indexOf(key);
            if (idx >= 0) {
                if (ConfigActivity.topActivity() != null) {
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            ToastUtil.makeText(key, 48);
                        }
                    });
                }
                return node.get(key);
            }
        }
        return "";
    }

    public static void lockbg(){

    }

    public static void unlockbg(){

    }

    public static void bindqq(){
        CmdHelper.ctrlAction("actions.third.bind.showqq", -1);
    }

    public static void bindwx(){
        CmdHelper.ctrlAction("actions.third.bind.showwx", -1);
    }

    /**
     * Throttle: with tmst at 10000, a call at 12000 (2000 ms later) is dropped, while one at 13001
     * is sent and moves tmst to 13001.
     */
    public static void queryDevSt(){
        long t = System.currentTimeMillis();
        if (t - tmst > 3000) {
            tmst = t;
            CmdHelper.ctrlAction("actions.device.203100", -1);
        }
    }

    /**
     * Always sends, yet also restarts the throttle window, so a queryDevSt within the next 3 s is
     * dropped.
     */
    public static void queryDevStForce(){
        long t = System.currentTimeMillis();
        tmst = t;
        CmdHelper.ctrlAction("actions.device.203100", -1);
    }

    public static void queryAddr(){
        CmdHelper.ctrlAction("actions.map.203201", -1);
    }

    public static void queryDevMap(){
        CmdHelper.ctrlAction("actions.device.203122", -1);
    }

    public static void bindDevice(){
        CmdHelper.ctrlAction("actions.device.binddev", -1);
    }

    public static void queryDevLight(int vid){
        // The vehicle id takes the place of the -1 that the other actions pass.
        CmdHelper.ctrlAction("actions.device.203104", vid);
    }
}
