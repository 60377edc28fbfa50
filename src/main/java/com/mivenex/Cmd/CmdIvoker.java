/*
 * Runs a configured action as a chain of steps, one step at a time. Each step's completion
 * callback starts the next step. Both entry points reset the shared transaction node _txn, collect
 * the keys of the action's "steps" node, take a slot from CmdHelper, optionally show a waiting
 * dialog, and start the first applicable step through the private execute(boolean). Each step's
 * action reports back through the IAction.Delegate callbacks. finishExecute either starts the next
 * step or releases the slot, hides the dialog and forwards the result to the target given to
 * setTarget. The chain state (_it, _txn, _curcfg, _slot) is held in fields, and calling an entry
 * point again resets it.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class CmdIvoker  implements IAction.Delegate {
    /**
     * Receiver of the chain's final outcome. Every forwarding call checks it for null, so it may
     * stay unset.
     */
    IAction.Delegate 	_call;
    int			_slot;
    String      _sound;
    /**
     * Holds the step keys of the running action. Each entry call replaces it with the steps node's
     * enumerator result, and _it walks it.
     */
    public Set<String>  _list = new TreeSet<String>();
    public TreeNode _actions;
    public TreeNode _step;
    public TreeNode _cfg;
    IAction         _curaction;
    TreeNode        _curcfg;
    /**
     * Field set handed to every step's action. It carries values from earlier steps into later
     * ones unless a step asks for a reset.
     */
    public TreeNode _txn = new TreeNode();
    public TreeNode _rsp = new TreeNode();
    public Iterator<String> _it;
    /**
     * Set only by the config-node entry point from "loadstep". It is published to CmdHelper for
     * the run and cleared again on success or failure.
     */
    String          _loadStep = "";
    int     _index = 0;
    /**
     * View whose creators supply fields before a step and receive reply fields after it. A
     * negative id turns off both directions.
     */
    int     _viewid;
    boolean _loading = false;
    boolean _showReset = false;
    boolean _showAlert = false;

    void setTarget(IAction.Delegate call) {
        _call = call;
    }

    /**
     * Starts the named action from the app config. Here _cfg is the action node itself, so each
     * step's finish receives that node. This path never reads "loadstep". It returns 0 whether or
     * not a step started.
     */
    int execute(String name,int viewid) {
        _viewid = viewid;
        _list.clear();
        // Starts an empty transaction so fields from a previous run do not leak into this one.
        _txn.clear();
        _index = 0;

        _actions = MyApplication.gsAppCfg().node(name);
        _cfg = _actions;
        _step = _actions.node("steps");
        _list = _step.enumerator(-14);

        _loading = UtilsField.getShowLoading(_actions);

        _it = _list.iterator();
        // With no steps, no slot is taken, no dialog appears and no callback will follow.
        if(!_list.isEmpty()) {
            if(_loading) {
                UtilsDialog.showWaiting();
            }
            // The slot identifies this run in every step's execute call. It is released with
            // delSlot when the chain ends or aborts.
            _slot = CmdHelper.getSlot(this,_loading);
            Log.i("lzhCmdIvoker get",""+_slot);
            execute(true);
        }

        return 0;
    }

    /**
     * Two cases: the node names a shared action through its "action" string, or it carries the
     * action inline under its "action" child. For example, action="login" loads the app-config
     * node "login", while an empty value uses node.node("action"). _cfg stays the caller's node
     * either way.
     */
    int execute(int viewIdx, TreeNode node) {
        String stract = node.get("action");

        _viewid = viewIdx;
        _cfg = node;
        _list.clear();
        _txn.clear();
        _index = 0;

        if(!stract.isEmpty()) {
            _actions = MyApplication.gsAppCfg().node(stract);
            _step = _actions.node("steps");
        }
        else {
            _actions = node.node("action");
            _step = _actions.node("steps");
        }

        _list = _step.enumerator(-14);

        _loading = UtilsField.getShowLoading(_actions);
        _loadStep = _actions.get("loadstep");

        if(!_list.isEmpty()) {
            if(_loading) {
                UtilsDialog.showWaiting();
            }

            _it = _list.iterator();

            // A load step is published before the first step runs, and the top activity, if any,
            // prepares its load view for it.
            if(!_loadStep.isEmpty()) {
                CmdHelper.setLoadStep(_loadStep);
                if(ConfigActivity.topActivity() != null) {
                    ConfigActivity.topActivity().initLoadView();
                }
            }

            _slot = CmdHelper.getSlot(this,_loading);
            Log.i("lzhCmdIvoker get",""+_slot);
            execute(true);
        }
        return 0;
    }

    /**
     * Starts at most one step per call. Steps are skipped when "runlang" is set and differs from
     * the current language, or when "skiplang" matches it. If no remaining step applies, the
     * method returns 1 with _curaction null.
     */
    private int execute(boolean init) {
        String key;

        // Cleared first, so a return of 1 or -1 leaves no earlier action for finishExecute to call
        // finish on.
        _curaction = null;

        while(_it.hasNext()) {
            key = _it.next();
            _curcfg = _step.node(key);
            // The action is looked up before the language filters, but a null result only matters
            // for a step that passes them.
            IAction ptr = CmdHelper.getAction(UtilsField.getType(_curcfg));
            String rlang = _curcfg.get("runlang");
            if(!rlang.isEmpty()){
                if (!rlang.equals(Distribute.getLanguage()))//如何和语言不同不执行
                    continue;
            }

            rlang = _curcfg.get("skiplang");
            if(!rlang.isEmpty()){
                if (rlang.equals(Distribute.getLanguage()))//如何和语言相同也不执行
                    continue;
            }

            // An unknown step type aborts the whole chain. _index jumps to the list size, the slot
            // is released and the dialog hidden. No delegate callback is made, and the caller sees
            // -1.
            if(ptr == null) {
                _index = _list.size();
                CmdHelper.delSlot(_slot);
                if(_loading)
                    UtilsDialog.hideWaiting();
                Log.i("lzhCmdIvoker del",""+_slot);
                return -1;
            }

            // A reset step discards fields gathered so far. The sources below then refill the
            // transaction for this step.
            if(UtilsField.getReset(_curcfg) > 0) {
                _txn.clear();
            }

            // Fill order is: view fields, then static "fields", then runvar, txnvar and devvar. A
            // later source overwrites an earlier one that uses the same key.
            if(_viewid >= 0 && UtilsField.getLoadData(_curcfg)) {
                List<IViewCreator> viewList = ViewHelper.getViewList(_viewid);
                if (viewList != null) {
                    Iterator<IViewCreator> itv = viewList.iterator();
                    while (itv.hasNext()) {
                        itv.next().setField(_txn);
                    }
                }
            }

            if(_curcfg.has("fields")) {
                TreeNode fields = _curcfg.node("fields");
                _txn.copy(fields);
            }

            // runvar maps a transaction key to a runtime variable name. A value is copied only
            // when it is non-empty, so an empty runtime value keeps what _txn already had.
            if(_curcfg.has("runvar")) {
                TreeNode runvar = _curcfg.node("runvar");
                Set<String> lst2 = runvar.enumerator(-1);
                Iterator<String> it = lst2.iterator();
                while(it.hasNext()) {
                    String ikey = it.next();
                    String ival = runvar.get(ikey);

                    if(!MyApplication.gsRuntime().get(ival).isEmpty()) {
                        _txn.set(ikey,MyApplication.gsRuntime().get(runvar.get(ikey)));
                    }
                }
            }

            // txnvar looks first in the swap store and then falls back to another _txn key. For
            // example, {"amount":"total"} with an empty swap "total" and _txn "total"="5" sets
            // _txn "amount" to "5".
            if(_curcfg.has("txnvar")) {
                TreeNode txnvar = _curcfg.node("txnvar");
                Set<String> lst2 = txnvar.enumerator(-1);
                Iterator<String> it = lst2.iterator();
                while(it.hasNext()) {
                    String ikey = it.next();
                    String ival = txnvar.get(ikey);

                    if(!MyApplication.gsSwap().get(ival).isEmpty()) {
                        _txn.set(ikey,MyApplication.gsSwap().get(txnvar.get(ikey)));
                    }
                    else if(!_txn.get(ival).isEmpty())
                    {
                        _txn.set(ikey,_txn.get(txnvar.get(ikey)));
                    }
                }
            }

            // devvar copies values from the current device. With no current device the whole block
            // is skipped.
            if(_curcfg.has("devvar")) {
                TreeNode txnvar = _curcfg.node("devvar");
                TreeNode dev = UtilsField.curdev();

                Set<String> lst2 = txnvar.enumerator(-1);
                Iterator<String> it = lst2.iterator();
                if(dev != null) {
                    while (it.hasNext()) {
                        String ikey = it.next();
                        String ival = txnvar.get(ikey);

                        if (!dev.get(ival).isEmpty()) {
                            _txn.set(ikey,dev.get(ival));
                        }
                    }
                }
            }

            if(_curcfg.get("flowchar").equals("init"))
                ControllerHelper.initLoading();

            // Recorded before the action runs, because finishExecute uses it to call finish on the
            // step that reported.
            _curaction = ptr;
            ptr.execute(_curcfg,_txn,_slot,_viewid);

            // Returns right after starting one step. The loop only continues past steps skipped by
            // the language rules.
            return 0;
        }

        return 1;
    }

    @Override
    public void beginExecute(int slot, TreeNode msg) {

    }

    @Override
    public void exceptinExecute(int slot, TreeNode msg) {
        // Hides the dialog and passes the exception on. The slot is not released on this path.
        if(_loading)
            UtilsDialog.hideWaiting();
        if(_call != null)
            _call.exceptinExecute(slot,msg);
    }

    @Override
    public void finishExecute(int slot, TreeNode msg) {
        // Failure path: release the slot, hide the dialog, maybe show an alert, report to the
        // target as an exception rather than a finish, play the action's sound and clear the load
        // step. The sound plays only here.
        if(!UtilsField.getSucceed(msg,slot) ) {
            CmdHelper.delSlot(_slot);

            if(_loading)
                UtilsDialog.hideWaiting();

            if(msg != null){
                // Return code EC0130 always shows the response and sets _showReset, so dismissing
                // it lets hAlert open the reset controller.
                if(UtilsField.getRetCode(msg).equals("EC0130")) {
                    _showReset = true;
                    _showAlert = true;
                    UtilsDialog.showResponse(msg,hAlert);
                }
                else {
                    // Other failures alert unless the action's mode is "slient". Marking
                    // invoke_show_alert on the message keeps the same message object from raising
                    // a second alert.
                    if(!_actions.get("mode").equals("slient") && !msg.get("invoke_show_alert").equals("1")) {
                        _showAlert = true;
                        msg.set("invoke_show_alert","1");
                        UtilsDialog.showResponse(msg, hAlert);
                    }
                }
            }

            if(_call != null)
                _call.exceptinExecute(slot,msg);

            Log.i("lzhCmdIvoker del",""+_slot);

            if(!_actions.get("sound").isEmpty()) {
                MediaUtil.audio(_actions.get("sound"));
            }

            if(!_loadStep.isEmpty()) {
                CmdHelper.setLoadStep("");
            }
        }
        else {
            // Success path: finish the current step against _cfg, then push the received body to
            // the view if the step asks for updatedata.
            if(_curaction != null)
                _curaction.finish(_cfg,msg);

            if(_curcfg != null && _viewid >= 0 && UtilsField.getUpdateData(_curcfg) ) {
                List<IViewCreator> viewList = ViewHelper.getViewList(_viewid);
                if (viewList != null) {
                    Iterator<IViewCreator> itv = viewList.iterator();
                    while (itv.hasNext()) {
                        itv.next().updateField(MyApplication.gsTxnRecv().node("body"));
                    }
                }
            }

            // The chain ends when no keys remain or when all remaining steps are skipped (result
            // 1). A result of 0 means the next step started and its callback continues the chain.
            // A result of -1 means the abort already released the slot.
            if(!_it.hasNext() || execute(false) == 1) {
                CmdHelper.delSlot(_slot);

                if(_loading)
                    UtilsDialog.hideWaiting();

                if(_call != null)
                    _call.finishExecute(slot,msg);

                Log.i("lzhCmdIvoker del",""+_slot);

                if(!_loadStep.isEmpty()) {
                    CmdHelper.setLoadStep("");
                }
            }
        }
    }

    @Override
    public void endExecute(int slot, TreeNode msg) {
        // Releases the slot and hides the dialog before passing the end notice on.
        CmdHelper.delSlot(_slot);
        if(_loading)
            UtilsDialog.hideWaiting();
        if(_call != null)
            _call.endExecute(slot,msg);
    }

    /**
     * Any message handled here reports a finish with slot -1 and no message. getSucceed then
     * decides whether the chain advances or takes the failure path.
     */
    Handler _hcall = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            finishExecute(-1,null);
        }
    };

    /**
     * Handed to showResponse as its callback. It acts only after an EC0130 reply has set
     * _showReset, and then opens the showReset controller.
     */
    Handler hAlert = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if(_showReset) {
                ControllerHelper.startControler(MyApplication.gsAppCfg().node("actions.manager.paswd.showReset"),true);
            }
        }
    };
}
