/*
 * Shows a confirm dialog built from the return code and message in the incoming map, with a
 * Bluetooth prompt appended and both buttons labelled through Lang. Each button handler reports to
 * the slot that execute saved. finishExecute and exceptinExecute both forward their code and
 * message to that slot and then release it with CmdHelper.delSlot.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;

public class ActionCmdConfirm implements IAction,IAction.Delegate{
	protected TreeNode _cfg;
	protected int _slot;
	protected int _vid;
	
	@Override
	public String type(){
		return "fldcmp";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode map,int slot,int vid){
		String code=UtilsField.getRetCode(map);
		String msg=UtilsField.getRetMsg(map);
		String btn1=Lang.get("lang.bluetooth.usebt");
		String btn2=Lang.get("lang.common.cancel");
		_cfg=cfg;
		_slot=slot;
		_vid=vid;

		// The Bluetooth prompt goes on its own line below the return message.
		msg=msg+"\n"+Lang.get("lang.bluetooth.sendbt");
		UtilsDialog.showConfirm(null,code,msg,btn1,btn2,useBtHandler,cancelHandler);

		return 0;
	}
	/**
	 * Sending over Bluetooth reports code 0 to the slot; cancel reports -1.
	 */
	Handler useBtHandler=new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg){
			CmdHelper.sendMessage(_slot,0,null);
		}
	};
	Handler cancelHandler=new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg){
			CmdHelper.sendMessage(_slot,-1,null);
		}
	};

	@Override
	public void finish(TreeNode cfg, TreeNode map) {}

	@Override
	public void beginExecute(int code,TreeNode msg){}
	@Override
	public void finishExecute(int code,TreeNode msg){
		// The slot gets its message before it is deleted. In the other order the message would go
		// to a slot that had already been released.
		CmdHelper.sendMessage(_slot,code,msg);
		CmdHelper.delSlot(_slot);
	}
	@Override
	public void exceptinExecute(int code,TreeNode msg){
		// The slot is released in the same order as in finishExecute, message first.
		CmdHelper.sendMessage(_slot,code,msg);
		CmdHelper.delSlot(_slot);
	}
	@Override
	public void endExecute(int code,TreeNode msg){}
}
