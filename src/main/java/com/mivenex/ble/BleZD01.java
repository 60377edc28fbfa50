/*
 * Drives one BLE device type over a hex-text packet protocol: getCmd(type,data,en) builds each
 * packet and BluetoothControl.sendCfg sends it. Replies arrive as hex text in onRecvice, which
 * frames them by type into buf and mlen, then hands each complete packet to onMessage through
 * getResponse and parseMsg. On connect, setConnect derives a six-digit password with getkey and
 * starts the handshake in sendValid. Replies of type 0A, 0B and 1F move the static btmode toward
 * MODE_VALID or force the password to be set again. Only in MODE_VALID does sendCmd transmit,
 * keeping one request in _req until a reply or timeout clears it.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 蓝牙设备命令处理
 * 
 * 数据包格式：0xCD + 类型 + 数据 + 校验和(字节累加和的低8位)
 * */
public class BleZD01 extends IBleCmd {
	
	
	/** 认证鉴权模式*/
	final static int MODE_UNKNOWN 	= 0x00;
	/**
	 * Handshake stages held in btmode; isValid() tests for MODE_VALID and sendValid runs only
	 * while btmode is numerically below it, so the order of these values matters.
	 */
	final static int MODE_GET_RAND 	= 0x01;
	final static int MODE_SET_RAND 	= 0x02;
	final static int MODE_VALID 	= 0x03;
	

	/**
	 * Static, so the stage is shared by every instance: MODE_UNKNOWN after disconnect,
	 * MODE_GET_RAND on connect, MODE_SET_RAND after a 1F reply, MODE_VALID after an accepted 0A
	 * reply.
	 */
	static int  btmode		= 0;//0 初始
	
	
	final String gsFill = "00000000000000000000000000000000";
	/**
	 * Bumped once per packet built in getCmd and wrapped back to 0 after 0xFF; the value is not
	 * written into the packet.
	 */
	static int gsSequence = 0;
	public static boolean btencode = true;
	
	static String	btrand 		= "";
	static String	btrandkey 	= "";//rand的key
	static String	enbtrand	= "";
	static String	btfirm		= "";
	static String	enbtfirm	= "";
	
	static String _cmd 			= "";//记录最后一次发送的命令TRCD
	static String _trcd 		= "";
	static String _paswd		= "";//记录发送的鉴权自定义密码6位
	/**
	 * 0 makes sendValid run the full set-password sequence instead of a plain check; getkey sets
	 * it to 0xFF, a 0B reply to 1, and a 1F or rejected 0A reply back to 0.
	 */
	static int _spaswd			= 0;//设置过设备的密码
	static int _crckey			= 0;
	static int gsi		= 0;
	long _stime;
	private long _stimer;
	private Timer _timer;
	long _thtime;

	
	//接收消息
	String buf		= "";
	/**
	 * Expected length of the current packet in hex characters (two per byte), chosen from its type
	 * byte; 0 means buf is still looking for a CD header.
	 */
	int mlen		= 0;//设置需要接收的包长
	private Lock _lock = new ReentrantLock();
	/**
	 * Counts runThread calls so validation retries run on every fourth call and RSSI reads on
	 * every second.
	 */
	private int _validseq = 0;//记录握手次数
	
	/**
	 * The one request awaiting a reply; getCmd(trcd,node) writes its _seq, and sendCmd, onMessage
	 * or runThread set it back to null.
	 */
	CmdRequest _req;
	
	/**
	 * Bitwise CRC-16, polynomial 0x1021, MSB first, seeded with key: each char's low byte is
	 * shifted into the top of current, and when bit 15 of crc_reg and current differ (the short
	 * casts make that XOR negative) the register is shifted and XORed with 0x1021, otherwise only
	 * shifted; every step is masked to 16 bits.
	 */
	public int do_crc_16(char[] message, int key) {
		char ch;
		int crc_reg = key;
		int current;
		int i, j;
		for (i = 0; i < message.length; i++) {
			ch = message[i];
			current = (((int) ch) << 8)&0xffff;
			for (j = 0; j < 8; j++) {
				if ((((short) crc_reg) ^ ((short) current)) < 0)
					crc_reg = ((crc_reg << 1) ^ 0x1021)&0xffff;
				else
					crc_reg = (crc_reg << 1)&0xffff;
				current = (current << 1)&0xffff;
			}
		}
		return crc_reg&0xffff;
	}

	
	/**获得设置信息*/
	public static int getkey() {
		 // Takes the first six decimal digits of UtilsField.btkey(), pads with 121212 and cuts to
		 // six, e.g. key "A1B2C3" gives "123"+"121212", then "123121"; the result is kept as hex
		 // text for the 0A and 0B packets.
		 String key = UtilsField.btkey();
		 int i = 0;
		 int j = 0;
		 char[] ptr = key.toCharArray();
		 
		 _paswd = "";
		 //取密钥中的前6位数字，不足用121212补齐
		 while ( i<6 && j<ptr.length) {
			 if (ptr[j]>='0' && ptr[j]<='9') {
				 _paswd += ptr[j];
				 i++;
			 }
			 j++;
		 }
		 
		 _paswd += "121212";
		 _paswd = _paswd.substring(0, 6);
		 _paswd = Hex.printHexString(_paswd.getBytes());
		 
		// A nonzero _spaswd makes the first sendValid after connect send a plain password check
		// rather than the set-password sequence.
		_spaswd = 0xFF;
		_crckey = 0x5AA5;
		 
		return 0;
	}

	@Override
	public synchronized void sendCmd(CmdRequest req) {
		// Runs before the mode check, so expired requests are reported and validation retried even
		// when this request is then dropped.
		checkThread();//发送前检查，判断是否需要重新认证
		if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
			// Must be assigned before getCmd(trcd,node), which writes _seq into _req for most
			// codes.
			_req = req;
			String CMD = getCmd(req._trcd,req._keys);
			// getCmd returns an empty command for 303103, so it is answered locally with EC0179
			// and nothing is transmitted.
			if (req._trcd.equals("303103")) { //不发送命令，直接响应
				MyApplication.gsTxnRecv().clear();
				UtilsField.setRetCode(MyApplication.gsTxnRecv(), "EC0179");
				CmdHelper.sendMessage(req._slot,0, MyApplication.gsTxnRecv());
				_req = null;
				UtilsDialog.hideWaiting();
				return;
			}
			_stime = System.currentTimeMillis();
			_thtime = _stime + 1000*10; //10秒响应 
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");//正在连接平台
			ControllerHelper.addLoadingText("lang.tips.request");//正在发送请求消息
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(CMD);
			ControllerHelper.addLoadingText("lang.tips.response");
			
		} else {
			// When not validated or not connected, the caller learns of it only through its
			// handler, if any, and the request is dropped.
			if (req._hb != null) req._hb.sendEmptyMessage(0);
			_req = null;
		}
	}

	
	public String cmdValid(String pwd) {
		
		String CMD = getCmd("0A", pwd ,btencode);
		return CMD;

	}
	
	//发送检查
	@Override
	public void sendValid() {
		String CMD,pwd;
		if (btmode < MODE_VALID && BluetoothControl.connState() == 2) {
			//check password 判断设置过密钥
			if (_spaswd == 0) {
				sendSetPaswd();
			}else {
				// Check data is a 01 prefix followed by the password hex from getkey.
				pwd = "01" + _paswd; 			
				CMD = cmdValid(pwd);
				BluetoothControl.sendCfg(CMD);
			}
			gsi++;
		}
		// checkThread may call sendValid again, but runThread increments _validseq first, so the
		// nested pass stops: e.g. count 4 triggers sendValid, whose checkThread makes it 5, which
		// sends nothing.
		checkThread();
	}
	
	//由初始密码000000改为新密码
	String cmdSetPaswd(String pwd) {
		String CMD,t;
		// Data is the default-password hex followed by the new password hex, so the device
		// replaces the default with _paswd.
		t = "303030303030" + pwd;
		CMD = getCmd("0B", t, btencode);
		return CMD;
	}
	
	//设置密码
	void sendSetPaswd() {
		String CMD,pwd,t;
		//检查密码
		pwd = "01303030303030";
		CMD = cmdValid(pwd);
		//发送初始密码
		t = "CD" + "0A" + "01" + "303030303030" + "00";
		BluetoothControl.sendCfg(t);
		SystemClock.sleep(100);//发送的两个包之间一定要有时间间隔
		BluetoothControl.sendCfg(CMD);

		SystemClock.sleep(100);//发送的两个包之间一定要有时间间隔
		
		//设置密钥
		CMD = cmdSetPaswd(_paswd);
		BluetoothControl.sendCfg(CMD);
	}
	
	//连接状态变化时初始化鉴权
	@Override
	public void setConnect(boolean con) {
		// Resetting the stage and cancelling the timer makes the next connection start the
		// handshake from scratch.
		if (con==false) {
			btmode 	= MODE_UNKNOWN;
			UtilsField.updateBtSt();
			clear();
		} else {
			btmode = MODE_GET_RAND;//新连接都需要重新认证
			// getkey must run before sendValid so _paswd holds the current password and _spaswd is
			// nonzero.
			getkey();
			checkThread();
			sendValid();
			UtilsField.updateBtSt();
		}

	}
	
	
	//对接收到数据入站处理
	//:false表示尚未收到完整的数据包
	@Override
	public  synchronized boolean onRecvice(String msg) {

		boolean bc=false; 
		
		if (mlen>0) {
			buf += msg;
		} else {
			buf += msg;
			// Drops one byte (two hex chars) at a time until the text starts with the CD header or
			// fewer than six chars remain.
			while (buf.length()>=6 && !buf.substring(0, 2).equals("CD")) {
				buf = buf.substring(2);
			}
			if (buf.length() >= 6) {
				//判断数据包长(十六进制字符数)
				String sl = buf.substring(2,4);
				// Lengths in hex chars: 10 means CD, type, two data bytes, checksum; 8 means one
				// data byte. An unknown type drops the CD so the next call resyncs.
				if(sl.equals("0A")) mlen = 10;
				else if(sl.equals("0B")) mlen = 8;
				else if(sl.equals("0C")) mlen = 8;
				else if(sl.equals("0D")) mlen = 10;
				else if(sl.equals("0E")) mlen = 8;
				else if(sl.equals("0F")) mlen = 10;
				else { mlen = 0; buf = buf.substring(2); }

			}
		}
		
		// At most one packet is consumed per call; any further chars wait in buf for the next
		// call.
		if (mlen>0 && buf.length()>=mlen) {
			 onMessage();
			 bc=true;
		}
		return bc;
		
	}

	/** 根据设备响应更新车辆状态*/
	public void parserStatus(BtMsg msg) {

		TreeNode dev = UtilsField.curdev();
		Hex.hex2char(msg.msg);
		// The first data byte is the status code; e.g. data C100 sets lockst and vcl_ant to 1,
		// while unknown codes change nothing but still trigger sendUpdate.
		if (dev!= null && msg.msg.length()>=4) {
			TreeNode lloc = dev.node("lloc");
			msg.type = msg.msg.substring(0, 2);
			if (msg.type.equals("C1")) {
				lloc.set("lockst",  "1");
				lloc.set("vcl_ant", "1");
			} else if (msg.type.equals("C2")) {
				lloc.set("lockst",  "0");
				lloc.set("vcl_ant", "0");
			} else if (msg.type.equals("C5")) {
				lloc.set("acc", "1");
				lloc.set("eng", "1");
			} else if (msg.type.equals("C6")) {
				lloc.set("acc", "0");
				lloc.set("eng", "0");
			}
			
			UtilsField.sendUpdate(0, null);
		}
		
	}
	
	//处理消息
	public void onMessage() {
		BtMsg msg = new BtMsg();
		if (getResponse(msg)==false 
				|| msg.trcd		== null
				|| msg.type		== null
				) {
			return;
		} 
		else if (msg.type.equals("1F")){
			//密码不正确，重新设置密码
			_spaswd = 0;
			btmode = MODE_SET_RAND;
		}
		else if (msg.type.equals("0A")){
			//判断密码
			if (msg.msg.length() == 4 && msg.msg.substring(0,2).equals("00")){
				btmode = MODE_VALID;
				UtilsField.setBtOnline(UtilsField.tid(), true);
			} else {
				_spaswd = 0;
				//密码不对，重新设置密码
				sendValid();
			}
		}
		else if (msg.type.equals("0B")){
			_spaswd = 1;//密码设置，登录
			sendValid();
		}
		else if (msg.type.equals("0D")){//更新状态包
			if (_req != null) {
				try {
					// In a 0D reply the second data byte is the result: 00 answers the slot with
					// 000000 and applies the status byte, anything else answers EC0101.
					if (msg.msg.length() == 4 && msg.msg.substring(2,4).equals("00")){
						//响应
						MyApplication.gsTxnRecv().clear();
						UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
						CmdHelper.sendMessage(_req._slot,0, MyApplication.gsTxnRecv());
						_req = null;
						parserStatus(msg);
					} else {
						MyApplication.gsTxnRecv().clear();
						UtilsField.setRetCode(MyApplication.gsTxnRecv(), "EC0101");
						CmdHelper.sendMessage(_req._slot,0, MyApplication.gsTxnRecv());
						_req = null; 
					}
				} catch (NullPointerException e) {}
				UtilsDialog.hideWaiting();
			}
		}
		else if (_req != null) 
		{
			try {
				// Other reply types complete the request only when they equal its recorded _seq;
				// the waiting dialog is hidden either way.
				if ( _req._seq.equals(msg.type)){//正常命令
					MyApplication.gsTxnRecv().clear();
					UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
					CmdHelper.sendMessage(_req._slot,0, MyApplication.gsTxnRecv());
					parserStatus(msg);
					_req = null;
				}
			} catch (NullPointerException e) {}
			UtilsDialog.hideWaiting();
			
		}
				
	}

	@Override
	public boolean getResponse(BtMsg msg) {

		boolean bc = false;
		String sRsp ="";
		if (buf.length() < mlen) return bc;
		sRsp = buf.substring(0,mlen);
		buf = buf.substring(mlen);
		// Clearing mlen makes the next onRecvice search for a new CD header.
		mlen = 0;

		bc = parseMsg(sRsp,msg);

		return bc;
	}

	public boolean parseMsg(String rsp, BtMsg msg) {

		boolean 	bc=false;

		if (rsp.length()>=8) {
			if (chkRsp(rsp)) {
				// Chars 2-3 are the type and the last two the checksum; the rest is data, e.g.
				// four data chars in a 10-char packet. trcd simply mirrors type.
				msg.type = rsp.substring(2,4);
				msg.msg = rsp.substring(4, rsp.length()-2 );
				msg.trcd = msg.type;
				
				if (msg.msg == null)   { msg.msg = "";}
				bc = true;
			} else {
				Log.e("lzhBLEZD001","invalid response:"+rsp);
			}
		}
		return bc;

	}
	
	//检查响应数据包结构，目前不做校验
	public boolean chkRsp(String msg) {

		return true;
	}

	
	@Override
	public void clear() {
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}
	
	
	@Override
	public synchronized void checkThread() {

		runThread();
		
	}
	public void runThread() {
		_validseq ++;
		_stimer = System.currentTimeMillis();
			if (BluetoothControl.isConnected()) {
				if (btmode < MODE_VALID && _validseq%4==0) sendValid(); //每间隔四次检查
				if (_validseq%2==0) BluetoothControl.onReadRemoteRssi(); //每间隔两次检查
			
			}
			//请求超时处理
			try {
				if ( _req != null) {
					// _expire is an absolute millisecond time (now plus timeout when the request
					// is built); once the clock passes it less 3 ms the slot gets EC0177.
					if (_stimer > _req._expire-3) { 
						//超时，提示错误
						UtilsDialog.hideWaiting();
						UtilsMsg.response(_req._slot, _req._mode, "EC0177");
						_req = null; //超时
					}
				}
			} catch (Exception e) {
				UtilsDialog.hideWaiting();
			}
	}
	
	
	//组装命令：CD + 类型 + 数据 + 校验和
	public String getCmd(String type, String msg, boolean en ) {
		String finalres="";
		int flen = 0 ; //扩充部分程序默认为空
		int mlen;
		mlen= msg.length()/2;
		
		gsSequence ++;
		if (gsSequence > 0xFF)  gsSequence = 0; //超过就需要从0开始
		
		String t ;
		char[] send;
		int len; 
		int idx;
		int sum; 
		int shl;
		
		int i = mlen + flen + 4;
		// Checksum is the sum of the char values Hex.hex2char yields for t, kept to its low 8
		// bits; e.g. bytes CD, 0A, 01 sum to 0xD8, giving "CD0A01D8".
		t = String.format("CD%s%s", type, msg);
		
		send = Hex.hex2char(t);
		len = send.length;
		sum = 0;
		for (idx=0; idx<len;idx++ ) {
			sum += send[idx];//check sum
		}
		shl = sum % 0x100;
		
		finalres = String.format("%s%02X", t, shl);//不扩充
		
		return finalres;

	}

	

	
	@Override public boolean isValid() {

		return btmode==MODE_VALID ;
	}
	/**
	 * True from connect until disconnect, even before validation completes.
	 */
	public boolean isConnect() {
		return btmode!= MODE_UNKNOWN ;
	}
	@Override public String getValid() {
		String CMD = getCmd("01", "c2", btencode );
		return CMD;
	}
	/**
	 * Maps each transaction code to a 0d packet whose single data byte selects the action;
	 * 303120-303122 leave _seq as it is, and 303103 or unknown codes return "". The node is not
	 * read, and _req must be set for codes that write _seq.
	 */
	@Override public String getCmd(String trcd, TreeNode node) {
		String CMD ="";
		
		if (trcd.equals("303130")) {
			CMD = getCmd("0d", "c3", btencode);
			_req._seq = "0d";
		} else if (trcd.equals("303131")) {
			CMD = getCmd("0d", "c3", btencode); 
			_req._seq = "0d";
		} else if (trcd.equals("303101")) {
			CMD = getCmd("0d", "c4", btencode); 
			_req._seq = "0d";
		} else if (trcd.equals("303124")) {
			CMD = getCmd("0d", "c6", btencode); 
			_req._seq = "0d";
		} else if (trcd.equals("303125")) {
			CMD = getCmd("0d", "c6", btencode); 
			_req._seq = "0d";
		} else if (trcd.equals("303126")) {
			CMD = getCmd("0d", "c6", btencode);
			_req._seq = "0d";
		} else if (trcd.equals("303127")) {
			CMD = getCmd("0d", "c6", btencode); 
			_req._seq = "0d";
		}else if (trcd.equals("303120")) {
			CMD = getCmd("0d", "c5", btencode); 
		}else if (trcd.equals("303121")) {
			CMD = getCmd("0d", "c5", btencode); 
		}else if (trcd.equals("303122")) {
			CMD = getCmd("0d", "c5", btencode); 
		}else if (trcd.equals("303103")) { //不发送命令
		}
		else if (trcd.equals("303110")) {
			CMD = getCmd("0d", "c1", btencode);
			_req._seq = "0d";
		}else if (trcd.equals("303111")) {
			CMD = getCmd("0d", "c1", btencode);
			_req._seq = "0d";
		}else if (trcd.equals("303115")) {
			CMD = getCmd("0d", "c2", btencode);
			_req._seq = "0d";
		}else if (trcd.equals("303116")) {
			CMD = getCmd("0d", "c2", btencode);
			_req._seq = "0d";
		}
		else {
			CMD = "";
		}

		if (CMD.isEmpty()) {
		}
		return CMD;

	}

	/**
	 * Firmware hooks do nothing for this device.
	 */
	@Override public void sendFirmInfo(String call) { }
	@Override public void sendFirm(String call) { }
	@Override public void sendFirmCheck (String call) { }
	@Override public void sendFirmUpdate(String call) {

	}

	@Override
	public void initFrimUpdate(OnBleMsg call, int flat) {
		
	}

	@Override
	public int bleLock() {
		return 0;
	}

	@Override
	public int bleUnLock() {
		return 0;
	}

	/**
	 * Returning 0 lets IBleCmd.sendShake go on to send request 303119 and play the sound.
	 */
	@Override
	public int bleShake() {
		return 0;
	}
	

}
