/*
 * Plays the audio file named by the config's "file" entry when one is given and UtilsField.sound()
 * is above zero. It then reports code 0 to the slot whether or not anything played. Its Delegate
 * callbacks do nothing.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionDeviceAudio implements IAction,IAction.Delegate{
	TreeNode _cfg;
	int _slot;
	int _vid;

	@Override
	public String type(){
		return "";
	}

	@Override
	public int execute(TreeNode cfg,TreeNode msg,int slot,int vid){
		String file=cfg.get("file");
		if (!file.isEmpty() && UtilsField.sound()>0){
			MediaUtil.audio(file);
		}
		CmdHelper.sendMessage(slot,0,null);
		return 0;
	}
	@Override
	public void finish(TreeNode cfg, TreeNode map) {}

	@Override
	public void beginExecute(int code,TreeNode msg){}
	@Override
	public void finishExecute(int code,TreeNode msg){}
	@Override
	public void exceptinExecute(int code,TreeNode msg){
	}
	@Override
	public void endExecute(int code,TreeNode msg){}
}
