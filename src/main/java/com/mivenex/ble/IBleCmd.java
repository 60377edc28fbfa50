/*
 * Base for device-specific BLE command handlers: subclasses supply connection, packet building,
 * receive parsing, validation and firmware hooks, and this class adds lock, unlock and shake
 * actions built on sendCmd. The lock and unlock helpers share counters and timestamps in BLESend,
 * so a lock requires an earlier unlock and repeats are spaced out. Each helper builds a CmdRequest
 * with slot -1, mode 1 and an expiry of now plus Server.getTimeout(), which the subclass timeout
 * check reads.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * 蓝牙命令处理基类
 * */
public abstract class IBleCmd {
	/** 当前车辆广播中 长灯短灯设防*/
	public static final int TST_STATUS1 = 0x01;
	/**当前车辆广播中下防盗锁*/
	public static final int TST_STATUS2 = 0x02;

	/**当前车辆广播中ENG字样*/
	public static final char TST_VCL_ENG	= 0x10;
	/**当前车辆广播中LOK字样*/
	public static final char TST_VCL_LOK	= 0x20;
	/**自动移动位置*/
	public static final char TST_AUTO_LEFT  = 0x20;
	
	
	public abstract void initFrimUpdate(OnBleMsg call, int flat );
	
	/** 同步建立连接状态*/
	public abstract void setConnect(boolean con);
	
	/** 命令发送*/
	public abstract void sendCmd(final CmdRequest req);
	
	/** 命令组合*/
	public abstract String getCmd(final String trcd,final TreeNode node);
	
	/**
	 * 功能：提取包头对象信息，
	 * @param msg  解析结果
	 */
	public abstract boolean getResponse(final BtMsg msg);
	
	/**
	 * 蓝牙接收到消息*/
	public abstract boolean onRecvice(final String msg);
	
	/**
	 * 检查认证与请求超时*/
	public abstract void checkThread();
	
	/**
	 * 清理定时*/
	public abstract void clear();
	
	/** 蓝牙消息*/
	public class BtMsg {
		/** Packet:CD*/
		public String pack;
		/** 交易码*/
		public String txncode;
		/** 模式*/
		public String mode;
		/**数据段长度*/
		public int flen;
		/** 数据:Value */
		public String value;
		/** ID*/
		public String id;
		/** 命令码:TRCD*/
		public String trcd;
		/** 命令类型*/
		public String type;
		/** TRSQ*/
		public String trsq;
		/** message信息:*/
		public String msg;
		
	}

	/** 判断蓝牙连接状态*/
	public abstract boolean isValid();

	/** 获得蓝牙验证串 */
	public abstract String getValid();
	
	/** 执行蓝牙验证 */
	public abstract void sendValid();

	
	/**
	 * 功能：发送固件信息
	 * */
	public abstract void sendFirmInfo(String call);
	/** 功能：固件版本检测发送*/
	public abstract void sendFirm(String call);
	/** 
	 * 功能：固件检查*/
	public abstract void sendFirmCheck(String call);

	/**
	 * 功能：开始固件升级
	 *	*/
	public abstract  void sendFirmUpdate(String call);


	/** 消息回调 */
	public interface OnBleMsg {
		/** 传递从Blutooth中命令解析状态*/
		public void onBleMsg(BtMsg obj);
	}
	
	/** 蓝牙锁闭状态设置*/
	public int sendBleLockSet() {//4秒内不允许再次发送
		// Marks a pending unlock as locked without sending anything: needs PKE enabled, more
		// unlocks than locks and the last unlock over 4 s ago; returns 0 only when it updates the
		// counters.
		int res = -1; //正常
		if (UtilsField.isBlePke() ) { //1 配置启用本功能
		 if (BLESend._unlocked > BLESend._locked 
				 && BLESend._timeunlock > 0 
				 && System.currentTimeMillis()-BLESend._timeunlock > 4 * 1000 ) {
				BLESend._locked = BLESend._unlocked; //解锁4秒后记为已闭锁
				// A nonzero _tmlock blocks sendBleLock while the counts are equal, since that path
				// needs _tmlock == 0.
				BLESend._tmlock = BLESend._timelock = System.currentTimeMillis();
				res = 0;
			}
		}//支持蓝牙
		return res;
	}
	
	/** 蓝牙锁闭处理*/
	public int sendBleLock() {//4秒内不允许再次发送
		int res = -1; 
		//判断是否有操作了，操作完成后肯定unlock == locked
		if (UtilsField.isBlePke() 
				&& isValid() 
				&& ((BLESend._locked == BLESend._unlocked 
						&& BLESend._tmlock == 0)
						|| BLESend._locked < BLESend._unlocked)
				&& (BLESend._locked < BLESend._unlocked
						|| (BLESend._tmlock == 0
							&& System.currentTimeMillis()-BLESend._timelock >= 900))
				&& BLESend._timeunlock > 0 
				&& System.currentTimeMillis()-BLESend._timeunlock > 4 * 1000) { //4秒有效
			
			//发送命令
			CmdRequest req = new CmdRequest();
			req._keys = new TreeNode();
			req._ip 		= "";
			req._domain 	= "";
			req._domain2 	= "";
			req._domain3 	= "";
			req._port		= Server.getPortCmd();
			req._timeout	= Server.getTimeout() ;
			req._expire		= System.currentTimeMillis()+req._timeout; 
			req._slot 		= -1;
			req._mode		= 1;
			req._trcd		= "303112";
			
			sendCmd(req);
			
			// Equal counts mean no unlock is pending, so another lock must wait 900 ms.
			BLESend._locked = BLESend._unlocked;
			BLESend._tmlock = 0; 
			BLESend._timelock =System.currentTimeMillis();
			res = 0;
		}
		return res;
	}
	
	
	
	public int sendBleUnlock() {//4秒内不允许再次发送
		int res = -1; 
		//判断是否有操作了，操作完成后肯定unlock == locked
		if (UtilsField.isBlePke() 
				&& isValid() 
				&& (BLESend._unlocked == BLESend._locked
				       || (BLESend._tmunlock == 0
				    		   && System.currentTimeMillis()-BLESend._timeunlock >= 900))
				       ) { //上次点解锁或者900毫秒后
			if (BLESend._unlocked > 0) {//已解锁过时需确认设备处于闭锁状态
				TreeNode dev = UtilsField.curdev();
				if (dev == null) return res;
				// vst must be 16 hex chars (8 bytes) with bit 0x20 of byte 2 set; otherwise -1 is
				// returned without sending.
				String vst = dev.get("lloc.vst");
				if (vst.length() == 16 
						&& (Hex.hex2byte(vst)[2] & TST_VCL_LOK) == TST_VCL_LOK ) { //只有闭锁才能点开锁进行解锁
				} else return res; //只有闭锁下才能执行发送
			}
			
			//发送命令
			CmdRequest req = new CmdRequest(); 
			req._keys = new TreeNode();
			req._ip 		= "";
			req._domain 	= "";
			req._domain2 	= "";
			req._domain3 	= "";
			req._port		= Server.getPortCmd();
			req._timeout	= Server.getTimeout() ;
			req._expire		= System.currentTimeMillis()+req._timeout; 
			req._slot 		= -1;
			req._mode		= 1;
			req._trcd		= "303117";
			
			sendCmd(req);
			
			// E.g. _locked 2 gives _unlocked 3, which opens sendBleLock's pending-unlock path
			// after 4 s and holds off another unlock for 900 ms.
			BLESend._unlocked = BLESend._locked + 1; //需要+1 否则不可用
			BLESend._tmunlock = 0; 
			BLESend._timeunlock =System.currentTimeMillis();
			res = 0;
		}
		return res;
		
	}
	
	public void setScreen(boolean on) {}
	public  void sendShake() {
		//配置启用震动且蓝牙已认证时发送震动命令并播放提示音
		if (MyApplication.gsRuntime().getInt("config.bleshake")>0 ) 
		{
			if ( isValid()) {
				// The 303119 request is sent and the "shake" sound played only when bleShake()
				// returns 0 or less.
				if (bleShake() <= 0 ) {
					//发送命令
					CmdRequest req = new CmdRequest();
					req._keys 		= new TreeNode();
					req._ip 		= Server.getIp(); 
					req._domain 	= Server.getDomain(); 
					req._domain2 	= Server.getDomain2();
					req._domain3 	= Server.getDomain3();
					req._port		= Server.getPortCmd();
					req._timeout	= Server.getTimeout();
					req._expire		= System.currentTimeMillis()+req._timeout;
					req._tmsend		= System.currentTimeMillis();
					req._slot 		= -1;
					req._mode		= 1;
					req._trcd		= "303119";
					
					sendCmd(req);
					
					
					MediaUtil.onMP("shake",MyApplication.getInstance(), 1);
				}
				 
			}
		}
	}
	/** 蓝牙闭锁 */
	public abstract int bleLock ();
	/** 蓝牙解锁 */
	public abstract int bleUnLock ();
	/** 蓝牙震动 */
	public abstract int bleShake ();

	
	
}
