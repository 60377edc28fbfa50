/*
 * Compares two values from the incoming map, whose keys are named by the config's "first" and
 * "second" entries, and reports the result to the caller's slot. A match sends code 0 straight
 * away. A mismatch shows the configured alert and leaves the report to alertHandler, which reads
 * the slot saved in _slot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.mivenex.Utils.TreeNode;
import com.mivenex.export.UtilsDialog;

public class ActioFieldCheck implements IAction {
	protected TreeNode _cfg;
	protected int _slot;
	
	@Override
	public String type(){
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode map,int slot,int vid){
		String field=cfg.get("first");
		String field2=cfg.get("second");
		String val1=map.get(field);
		String val2=map.get(field2);
		_slot=slot;
		// TextUtils.equals counts two nulls as equal and otherwise compares contents.
		if (!TextUtils.equals(val1,val2)) {
			UtilsDialog.showAlert(cfg.get("alert"),alertHandler);
		}else {	
			CmdHelper.sendMessage(_slot,0,null,true);
		}
		return 0;
	}

	Handler alertHandler=new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg){
			// any button on the mismatch alert ends the check as failed
			CmdHelper.sendMessage(_slot,-1,null);
		}
	};
	@Override
	public void finish(TreeNode cfg, TreeNode map) {}
}
