/*
 * Dispatches named actions and tracks asynchronous replies. A registry maps action names to
 * classes, and getAction builds a new instance on each call. The execute, ctrlAction and
 * viewAction methods take a command invoker from a reuse pool and run it. Each pending call gets
 * an integer slot that maps to its delegate and, optionally, an absolute deadline; sendMessage and
 * sendEndMessage deliver results to the slot, and checkTimeout fails overdue slots with EC0121.
 * runUpdateStateDo asks the TCP status action to listen to every known device id.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CmdHelper {
    /**
     * Action name to class; it is filled once by init and read by getAction.
     */
    protected static TreeMap<String, Class> _inst = new TreeMap<>();
    /**
     * Slot id to the delegate waiting for that slot's result; it is guarded by _lock.
     */
    protected static TreeMap<Integer, IAction.Delegate> _calls = new TreeMap<>();
    /**
     * Slot id to an absolute deadline in epoch milliseconds; only slots created with timeout=true
     * have an entry.
     */
    protected static TreeMap<Integer, Long> _timeout = new TreeMap<>();
    /**
     * Pool of idle invokers; newInvoker takes from the front and delInvoker appends.
     */
    protected static ArrayList<CmdIvoker> _invoke = new ArrayList<>();
    /**
     * Next slot id; it only ever increments, so ids are not reused.
     */
    protected static int _index = 0;
    /**
     * Guards _index, _calls and _timeout; it is reentrant, so a delegate running under it on the
     * same thread can take it again.
     */
    private static Lock _lock = new ReentrantLock();
    protected static String _loadStep = "";

    /**
     * Fills the registry only when it is empty, so repeated calls from getAction cost only the
     * emptiness check.
     */
    protected static void init() {
        if (_inst.isEmpty()) {
            _inst.put("cmd", ActionCmd.class);
            _inst.put("cmdhttps", ActionCmdHttps.class);
            _inst.put("cmdmode", ActionCmdMode.class);
            _inst.put("cmdtcp", ActionCmdTcp.class);
            _inst.put("cmdhttps", ActionCmdHttps.class);
            _inst.put("cmdtcpstatus", ActionCmdTcpStatus.class);
            _inst.put("cmdconfirm", ActionCmdConfirm.class);
            _inst.put("cmdbtcheck", ActionCmdBtCheck.class);
            _inst.put("cmdbt", ActionCmdBt.class);

            _inst.put("clsmenu", ActionMngCloseMenu.class);
            _inst.put("getfile", ActionMngGetFile.class);
            _inst.put("sendlog", ActionDialogSendLog.class);
            _inst.put("audio", ActionDeviceAudio.class);
            _inst.put("vibrate", ActionDeviceVibrate.class);
            _inst.put("btkey", ActionDeviceBtKey.class);
            _inst.put("gearbox", ActionDeviceGearbox.class);
            _inst.put("pushreg", ActionDevicePushReg.class);
            _inst.put("devinfo", ActionDeviceInfo.class);
            _inst.put("devstart", ActionDeviceStart.class);
            _inst.put("devst", ActionDeviceStatus.class);
            _inst.put("devexp", ActionDeviceExpire.class);
            _inst.put("devsetst", ActionDeviceSetStatus.class);
            _inst.put("amiflash", ActionMngAminatedFlashing.class);
            _inst.put("devlstterm", ActionDeviceListTerm.class);
            _inst.put("devlstinst", ActionDeviceListInst.class);
            _inst.put("toast", ActionDialogToast.class);
            _inst.put("alert", ActionDialogAlert.class);
            _inst.put("tips", ActionDialogTips.class);
            _inst.put("confirm", ActionDialogConfirm.class);
            _inst.put("confirm2", ActionDialogConfirm2.class);
            _inst.put("updchk", ActionMapHistory.class);
            _inst.put("updchk", ActionMngCheckUpdate.class);
            _inst.put("finish", ActionMngFinish.class);
            _inst.put("login", ActionMngLogin.class);
            _inst.put("role", ActionMngRole.class);
            _inst.put("updapp", ActionMngUpdate.class);
            _inst.put("delay", ActionMngDelay.class);
            _inst.put("if", ActionMngIF.class);
            _inst.put("showapp", ActionShowMain.class);
            _inst.put("controller", ActionControler.class);
            _inst.put("ctrlalpha", ActionAlphaControler.class);
            _inst.put("replacecontroller", ActionReplaceControler.class);

            _inst.put("fldcmp", ActionFieldCompare.class);
            _inst.put("fldchk", ActionFieldCheck.class);
            _inst.put("fldmake", ActionFieldMake.class);
            _inst.put("fldparse", ActionFieldParser.class);
            _inst.put("fldtouch", ActionFieldTouch.class);

            _inst.put("callphone", ActionMethodCallPhone.class);
            _inst.put("openurl", ActionMethodOpenUrl.class);
            _inst.put("updfld", ActionFieldUpdate.class);
            _inst.put("savebind", ActionSaveBind.class);
            _inst.put("chkphone", ActionMngChkPhone.class);
            _inst.put("payinv", ActionPayCall.class);
            _inst.put("paychk", ActionPayCheck.class);
            _inst.put("setpaswd", ActionMngSetPaswd.class);

            _inst.put("input", ActionMngInput.class);
            _inst.put("navi", ActionMapNavi.class);

            _inst.put("shareqq", ActionThirdQQ.class);
            _inst.put("sharewx", ActionThirdWexin.class);

            _inst.put("login18gps", ActionMngLogin18gps.class);
            _inst.put("scancode", ActionScanCode.class);
        }
    }

    /**
     * Runs node on a pooled invoker, reporting to listen under viewid; it returns the invoker's
     * result.
     */
    public static int execute(TreeNode node, int viewid, IAction.Delegate listen, boolean timeout) {
        int ret = -1;
        CmdIvoker ptr = newInvoker();
        if (ptr != null) {
            ptr.setTarget(listen);
            ret = ptr.execute(viewid, node);
        }
        return ret;
    }

    /**
     * Same as the listener form, but with view id -1 and no delegate bound.
     */
    public static int execute(TreeNode node, boolean timeout) {
        int ret = -1;
        CmdIvoker ptr = newInvoker();
        if (ptr != null)
            ret = ptr.execute(-1, node);
        return ret;
    }

    /**
     * Returns a new instance on every call, so actions never share state through the registry. It
     * returns null for an unknown name, or when the class cannot be instantiated without
     * arguments.
     */
    public static IAction getAction(String name) {
        IAction item = null;
        init();
        Class clazz = _inst.get(name);
        if (clazz != null) {
            try {
                Object o = clazz.newInstance();
                item = (IAction) o;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else
            Log.e("lzhCmdHelper", "get action failed:" + name);
        return item;
    }

    /**
     * Runs an action by name instead of by command tree, with no delegate.
     */
    public static int ctrlAction(String name, int viewid) {
        CmdIvoker ptr = newInvoker();
        int ret = -1;
        if (ptr != null)
            ret = ptr.execute(name, viewid);
        return ret;
    }

    /**
     * The delegate is bound only when it is non-null, so a pooled invoker keeps whatever target it
     * already had.
     */
    public static int ctrlAction(String name, IAction.Delegate listen, int viewid) {
        int ret = -1;
        CmdIvoker ptr = newInvoker();
        if (ptr != null) {
            if (listen != null)
                ptr.setTarget(listen);
            ret = ptr.execute(name, viewid);
        }
        return ret;
    }

    /**
     * Clears Command._trcd and marks the application as in the foreground before the view's
     * command runs.
     */
    public static int viewAction(int viewIdx, TreeNode node, IAction.Delegate listen) {
        int ret = -1;
        CmdIvoker ptr = newInvoker();
        Command._trcd = "";
        MyApplication.setForceground();
        if (ptr != null) {
            if (listen != null)
                ptr.setTarget(listen);
            ret = ptr.execute(viewIdx, node);
        }
        return ret;
    }

    /**
     * Restarts both the TCP connection check and the application's background thread check.
     */
    public static void restartCheck() {
        ConnTcpStatus.checkConn();
        MyApplication.getInstance().checkThread();
    }

    public static void stopCheck() {
    }

    /**
     * The deadline adds a 3000 ms margin to the server timeout; for example, a 30000 ms timeout
     * requested at time T expires at T + 33000.
     */
    public static int getSlot(IAction.Delegate slot, boolean timeout) {
        _lock.lock();
        int idx = _index;
        _index++;
        _calls.put(idx, slot);
        if (timeout) {
            long tm = System.currentTimeMillis() + Server.getTimeout() + 3000;
            _timeout.put(idx, tm);
            Log.i("lzhgetSlot", "" + idx + " tm:" + tm);
        }
        _lock.unlock();
        return idx;
    }

    /**
     * True while a delegate is still registered, meaning the slot has not yet ended, been deleted
     * or timed out.
     */
    public static boolean hasSlot(int slot) {
        boolean res = false;
        _lock.lock();
        IAction.Delegate call = _calls.get(slot);
        if (call != null)
            res = true;
        _lock.unlock();
        return res;
    }

    /**
     * Removes the slot and its deadline; it always returns 0, even when the slot is unknown.
     */
    public static int delSlot(int slot) {
        Log.i("lzhdelSlot", "" + slot);
        _lock.lock();
        _timeout.remove(slot);
        _calls.remove(slot);
        _lock.unlock();
        return 0;
    }

    /**
     * Fails every overdue slot that still has a delegate, once, by removing it from both maps
     * before the callback.
     */
    public static void checkTimeout() {
        _lock.lock();
        try {
            Set<Integer> keys = _timeout.keySet();
            Iterator<Integer> it = keys.iterator();
            long val;
            int slot;
            long tm = System.currentTimeMillis();
            IAction.Delegate call;
            while (it.hasNext()) {
                slot = it.next();
                val = _timeout.get(slot);
                // Deadlines are compared with the current time only, so a slot is failed on the
                // first check after its deadline passes.
                if (val < tm) {
                    call = _calls.get(slot);
                    if (call != null) {
                        _calls.remove(slot);
                        it.remove();
                        TreeNode msg = new TreeNode();
                        // The failure message carries ret code EC0121 and asks the receiver to
                        // show an alert.
                        UtilsField.setRetCode(msg, "EC0121");
                        msg.set("invoke_show_alert", "1");
                        // The callback runs while the lock is held. A delegate that deletes slots
                        // from inside it, on this thread, changes _timeout during this iteration.
                        call.finishExecute(-1, msg);
                        Log.i("lzhalert Slot", slot + " to" + val + " cur" + tm);
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            // A concurrent change is absorbed here, and the remaining expired slots wait for the
            // next check.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            _lock.unlock();
        }
    }

    /**
     * The delegate is looked up under the lock but called outside it, so a callback never blocks
     * other slot operations. It returns -1 when the slot is gone.
     */
    public static int sendMessage(int slot, int code, TreeNode msg, boolean remove) {
        _lock.lock();
        IAction.Delegate call = _calls.get(slot);
        _lock.unlock();
        if (call != null) {
            // With remove=false the slot stays registered, so a caller can deliver several
            // intermediate results to it.
            call.finishExecute(code, msg);
            if (remove) {
                _lock.lock();
                _calls.remove(slot);
                _timeout.remove(slot);
                Log.i("lzhsendMessage", "remove slot:" + slot);
                _lock.unlock();
            }
            return 0;
        } else
            return -1;
    }

    /**
     * Delivers a result but keeps the slot open.
     */
    public static int sendMessage(int slot, int code, TreeNode msg) {
        return sendMessage(slot, code, msg, false);
    }

    /**
     * Final delivery: it calls endExecute and then always removes the slot and its deadline; it
     * returns -1 when the slot is unknown.
     */
    public static int sendEndMessage(int slot, int code, TreeNode msg) {
        _lock.lock();
        IAction.Delegate call = _calls.get(slot);
        _lock.unlock();
        if (call != null) {
            call.endExecute(code, msg);
            _lock.lock();
            _calls.remove(slot);
            _timeout.remove(slot);
            Log.i("lzhsendMessage", "remove slot:" + slot);
            _lock.unlock();
            return 0;
        } else
            return -1;
    }

    /**
     * Reuses the oldest pooled invoker, or creates one when the pool is empty; the pool itself is
     * not locked.
     */
    public static CmdIvoker newInvoker() {
        CmdIvoker ptr;
        if (_invoke.isEmpty()) {
            ptr = new CmdIvoker();
        } else {
            ptr = _invoke.get(0);
            _invoke.remove(0);
        }
        return ptr;
    }

    /**
     * Returns an invoker for reuse; the caller must not use it afterwards, because the next
     * newInvoker may hand it out.
     */
    public static void delInvoker(CmdIvoker ptr) {
        _invoke.add(ptr);
    }

    /**
     * Polling only makes sense with a logged-in user, so it is skipped when uid is empty.
     */
    public static void runUpdateState() {
        if (!UtilsField.uid().isEmpty())
            runUpdateStateDo();
    }

    /**
     * Builds {"listen": {tid: "1", ...}} with one entry per device that has a non-empty tid.
     */
    public static void runUpdateStateDo() {
        TreeNode json = new TreeNode();
        TreeNode devs = UtilsField.devices();
        if (devs != null){
            TreeNode listen = json.node("listen");
            TreeNode dev;
            Set<String> lst = devs.enumerator(-1);
            Iterator<String> it = lst.iterator();
            boolean send = false;
            while (it.hasNext()) {
                dev = devs.node(it.next());
                // Devices without a tid are skipped and do not count toward sending.
                if (!dev.get("tid").isEmpty()){
                    if (dev.get("lloc.sdt").isEmpty()) {
                        listen.set(dev.get("tid"), "1");
                    }else{
                        listen.set(dev.get("tid"), "1");
                    }
                    send = true;
                }
            }
            // The status action runs only when at least one device id was added, using the
            // devstatus action configuration and view and slot ids of -1.
            if (send){
                IAction action = getAction("cmdtcpstatus");
                if (action != null)
                    action.execute(MyApplication.gsAppCfg().node("actions.mng.devstatus"), json, -1, -1);
            }
        }
    }

    public static void stopUpdateState() {
    }
    /**
     * Records the current loading stage, which getLoadStep reports back.
     */
    public static void setLoadStep(String loadStep){
        _loadStep = loadStep;
    }

    public static String getLoadStep() {
        return _loadStep;
    }

}
