/*
 * Runs a framed hex-string protocol over a Bluetooth link. It builds outgoing frames, reassembles
 * and decrypts incoming ones, and tracks a pairing handshake in a static mode value. After
 * setConnect(true) sets MODE_GET_RAND, each runThread tick may send a validation frame carrying a
 * random session key. A type 31 reply then sets MODE_VALID, and from that point frames are
 * encrypted with that key instead of the device key. sendCmd keeps one pending CmdRequest under
 * _cmdlock and tags it with the frame's sequence number; onMessage completes it when a matching
 * reply arrives, and runThread fails it on timeout. Type 69 frames are decoded into the current
 * device's "lloc" node.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleBt00 extends IBleCmd {
	private Lock _cmdlock;
	private Lock _seqlock;
	public BleBt00() {
		// _cmdlock guards _req across sendCmd, onMessage and runThread; _seqlock is taken only
		// inside onMessage while _cmdlock is held.
		_cmdlock = new ReentrantLock(); 
		_seqlock = new ReentrantLock(); 
		// Thirty-two zeros right-pad payloads before getCmd cuts them to 28 hex digits.
		gsFill = "00000000000000000000000000000000";
		// An mlen of 0 means no frame header has been found in buf yet.
		mlen=0;
		_lock = new ReentrantLock(); 
		_validseq=0;
	}
	/**
	 * Lock, unlock and shake do nothing here and return 0.
	 */
	@Override
	public int bleLock() {
		return 0;
	}
	@Override
	public int bleUnLock() {
		return 0;
	}
	@Override
	public int bleShake() {
		return 0;
	}
	@Override
	public void sendCmd(CmdRequest req) {
		// Each send also runs a tick, which can retry the handshake or expire the previous
		// request.
		checkThread();
		// Frames are sent only once the handshake reached MODE_VALID and the link is up. Otherwise
		// the request is dropped and its _hb handler, if set, gets message 0.
		if(btmode==MODE_VALID&&BluetoothControl.isConnected()){
			_cmdlock.lock();
			try {
			_req = req;
			// An empty sequence lets getCmd stamp the request with the sequence it writes into
			// this frame; onMessage later matches that against the reply's trsq.
			_req._seq = "";
			String cmd = getCmd(_req._trcd,_req._keys);
			_stime = System.currentTimeMillis();
			// The reply deadline is 2000 ms after sending, and runThread compares its own clock
			// reading against it.
			_thtime= _stime +2000;
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(cmd);
			ControllerHelper.addLoadingText("lang.tips.response");
			} finally {
				_cmdlock.unlock();
			}
		}else{
			if(req._hb != null)
				req._hb.sendEmptyMessage(0);
			_req = null;
		}
	}
	@Override
	public void sendValid() {
		// Only modes 1 and 2 send a validation frame; nothing is sent while unknown or already
		// valid.
		if(btmode<MODE_VALID&&btmode!=0){
			String cmd = cmdValid();
			BluetoothControl.sendCfg(cmd);
			gsi++;
		}
	}
	@Override
	public void setConnect(boolean con) {
		// Disconnect resets the shared mode and cancels the timer; connect starts the handshake at
		// MODE_GET_RAND.
		if(!con){
			btmode = MODE_UNKNOWN;
			clear();
			UtilsField.updateBtSt();
		}else{
			btmode = MODE_GET_RAND;
			checkThread();
			UtilsField.updateBtSt();
		}
	}
	/**
	 * Appends a hex chunk and returns true once a full frame was consumed. While no length is
	 * known, leading hex pairs are dropped until buf starts with "FF" and holds 6 digits. Any
	 * leftover digits stay in buf.
	 */
	@Override
	public boolean onRecvice(String msg) {
		boolean ret = false;
		if(mlen>0)
			buf+=msg;
		else
		{
			buf+=msg;
			// skip until a frame header "FF"
			while(buf.length()>=6&&!buf.substring(0,2).equals("FF")){
				buf=buf.substring(2);
			}
			if(buf.length()>=6)
			{
				// The length byte times 2 plus 4 header digits gives the frame size in hex digits;
				// a length byte of 05 means 14 digits.
				mlen=(Integer.parseInt(buf.substring(2,4),16)*2+4);
			}
		}
		if(mlen>0&&buf.length()>=mlen){
			onMessage();
			ret = true;
		}
		return ret;
	}
	/**
	 * Needs a current device and at least 10 hex digits of payload. Exceptions are swallowed, so
	 * any fields set before a failing substring stay stored.
	 */
	public void parserStatus(BtMsg msg){
		TreeNode dev=UtilsField.curdev();
		char[] bytes = Hex.hex2char(msg.msg);
		if (dev != null && msg.msg.length() >= 10) {
			TreeNode lloc = dev.node("lloc");
			try {
				if ((bytes[0] & 0x01) > 0) 
				{
				} 
				String vst=lloc.get("vst");
				// The old vst is reused only if it has 16 digits and is not all zeros; otherwise a
				// default supplies the tail copied below.
				if(vst.isEmpty()||vst.length()!=16){
					vst="0000001000000000";
				}else if(vst.equals("0000000000000000")){
					vst="0000001000000000";
				}
				// New vst takes payload digits 2–8, then the bytes at 10–12 and 8–10 in swapped
				// order, then the old vst's last six digits. For example, "0011223344556677" gives
				// "1122335544" plus the old tail.
				String st=msg.msg.substring(2,8)+msg.msg.substring(10,12)+msg.msg.substring(8,10)+vst.substring(10);
				lloc.set("vst", st);
				// Single bytes at 12–18 are stored in decimal, so "0C" becomes "12"; mileage reads
				// four bytes at 18–26.
				lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(12,14),16));
				lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(14,16),16));
				lloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(16,18),16));
				lloc.set("mileage", "" + Integer.parseInt(msg.msg.substring(18,26),16));
				UtilsField.parseVstStatus(lloc);
				UtilsField.sendUpdate(0, null);
				// The waiting callback is fetched before parseStatus. It is finished only if the
				// parsed acc state equals its flag, then cleared so it fires once.
				IAction.Delegate call = ConnTcpStatus.getWait();
				UtilsField.parseStatus(lloc);
				UtilsField.updateDevStatus(lloc);
				if(call!=null && UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag()){
					call.finishExecute(0,null);
					ConnTcpStatus.clearWait();
				}
			} catch (java.lang.NullPointerException e) {
			} catch (Exception e) {
			}
		}		
	}
	/**
	 * Consumes one frame. Type 69 is status, and type 31 completes the handshake and sends a
	 * beacon frame. Any other type may complete the pending request.
	 */
	public void onMessage() {
		BtMsg msg = new BtMsg();
		if (getResponse(msg)) {
			if (msg.trcd == null || msg.type == null)
				return;
			if (msg.type.equals("69")) {
				parserStatus(msg);
			} else if(msg.type.equals("31")){
				// From here getCmd uses header byte 12 and the session key btrand.
				btmode = MODE_VALID;
				UtilsField.updateBtSt();
				String cmd = cmdBeacon("00000000");
				BluetoothControl.sendCfg(cmd);
			}else{
				// Holding _cmdlock stops runThread from expiring or replacing _req while it is
				// matched.
				_cmdlock.lock();
				if (_req != null) {
					_seqlock.lock();
					// A null _seq matches any type 12 reply; a set _seq must equal the reply's
					// trsq. On a match the caller gets return code 000000 in the shared receive
					// node and _req is cleared.
					if(_req._seq==null&&msg.trcd.equals("12")){
						if (_req._hbs != null)
							_req._hbs.sendEmptyMessage(0);
						_req._bleparm = "suc";
						MyApplication.gsTxnRecv().clear();
						UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
						CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
						_req = null;
						UtilsDialog.hideWaiting();
					}
					else if (_req._seq.equals(msg.trsq)) {
						if (_req._hbs != null)
							_req._hbs.sendEmptyMessage(0);
						_req._bleparm = "suc";
						MyApplication.gsTxnRecv().clear();
						UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
						CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
						_req = null;
						UtilsDialog.hideWaiting();
					}
					_seqlock.unlock();
				}
				_cmdlock.unlock();
			}
		}
	}
	/**
	 * Cuts exactly mlen digits from buf and resets mlen so onRecvice looks for the next header.
	 */
	@Override
	public boolean getResponse(BtMsg msg) {
		boolean ret = false;
		if(buf.length()>=mlen){
			String rsp = buf.substring(0,mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			ret = parseMsg(rsp,msg);
		}
		return ret;
	}
	/**
	 * Layout: "FF", length byte, mode byte at 4–6, type, sequence, payload, checksum byte. A frame
	 * starting FF050200 only sets MODE_SET_RAND and returns false.
	 */
	public boolean parseMsg(String rsp,BtMsg msg) {
		boolean ret = false;
		if(rsp.length()<6)
			return ret;
		else if(rsp.startsWith("FF050200"))
			btmode = MODE_SET_RAND;
		else if(chkRsp(rsp)==false)
		{
		}
		else{
			try{
				msg.pack = rsp;
				// Mode byte 11 is decrypted with the device key and any other with btrand. The
				// body between header and checksum must be whole 32-digit blocks, or the frame is
				// dropped.
				if(btencode==true){
					if(rsp.substring(4,6).equals("11")){
						String en=rsp.substring(6,rsp.length()-2);
						if(en.length()%32!=0) return ret;
						String dn=AESEbcHelper.decrypt(en, UtilsField.btkey(null));
						// The decrypted body is spliced back between the 6-digit header and the
						// checksum, so the offsets below match a plain frame.
						rsp=rsp.substring(0,6)+dn+rsp.substring(rsp.length()-2);
					}
					else
					{
						String en=rsp.substring(6,rsp.length()-2);
						if(en.length()%32!=0) return ret;
						String dn=AESEbcHelper.decrypt(en, btrand);
						rsp=rsp.substring(0,6)+dn+rsp.substring(rsp.length()-2);						
					}
				}
				msg.type = rsp.substring(6,8);
				msg.trsq = rsp.substring(8,10);
				msg.msg = rsp.substring(10,rsp.length()-2);
				msg.trcd = msg.type;
				if (msg.msg == null) 
					msg.msg = "";
			} catch (StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			ret=true;
		}
		return ret;
	}
	public boolean chkRsp(String msg) {
		return true;
	}
	@Override
	public void clear() {
		// _lock makes cancelling and nulling _timer a single step.
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
		_lock.unlock();
	}
	@Override
	public void checkThread() {
		runThread();
	}
	/**
	 * Tick. When connected and valid with a 32-digit session key it asks for RSSI; otherwise it
	 * retries validation on every fourth tick (4, 8, 12…).
	 */
	private void runThread() {
		_stimer = System.currentTimeMillis();
		if(BluetoothControl.isConnected()){
			if(btmode>=MODE_VALID&&btrand.length()==32)
			{
				BluetoothControl.onReadRemoteRssi();
			}
			else
			{
				_validseq++;
				if(_validseq%4==0)
					sendValid();
			}
		}
		_cmdlock.lock();
		try {
		if (_req != null) {
			// Past the 2000 ms deadline, _hb is signalled if set, else the slot gets EC0174.
			// Before that, a request past its _expire minus 3 gets EC0177.
			if (_stimer > _thtime) {
				if(_req._hb != null)
					_req._hb.sendEmptyMessage(0);
				else
					UtilsMsg.response(_req._slot,_req._mode,"EC0174");
				_req = null;
			}
			else if(_stimer > (_req._expire-3))
			{
				UtilsDialog.hideWaiting();
				UtilsMsg.response(_req._slot,_req._mode,"EC0177");
				_req = null;
			}
		}
		} finally {
			_cmdlock.unlock();
		}
	}
	/**
	 * Mode byte is 00 for plain frames, 11 before the handshake and 12 after. The payload is
	 * zero-padded or cut to 28 digits, so "08000000" gains 20 zeros.
	 */
	public String getCmd(String type, String msg,boolean en){
		String key=UtilsField.btkey(null);
		String cmd,enmsg;
		gsSequence++;
		// The sequence wraps to 0 after 255: 255 increments to 256 and is reset.
		if(gsSequence>0xFF) gsSequence=0x00;
		msg = (msg+gsFill).substring(0, 28); 
		if(_req!=null&&_req._seq.isEmpty()){
			_req._seq=String.format("%02X", gsSequence);
		}
		// Payload is always 14 bytes, so the length byte is 14+4 = 0x12 for every frame built
		// here.
		int blen=msg.length()/2+4,tlen=blen;
		if(en){
			if(btmode<MODE_VALID){
				cmd=String.format("FF%02X11%s%02X%s",tlen,type,gsSequence,msg);			
			}
			else
			{
				cmd=String.format("FF%02X12%s%02X%s",tlen,type,gsSequence,msg);	
			}
		}
		else
		{
			cmd=String.format("FF%02X00%s%02X%s",tlen,type,gsSequence,msg);
		}
		// checksum over the plain frame
		char[] send = Hex.hex2char(cmd);
		int len = send.length;
		int sum = 0;
		for (int i = 0; i < len; ++i) {
			sum += send[i];
		}
		int shl=sum % 0x100;
	
		if(en){
			blen=msg.length()/2+4;tlen=blen;
			// Type, sequence and payload make 32 hex digits, one 16-byte AES block.
			cmd=String.format("%s%02X%s", type, gsSequence,msg);
			if(btmode<MODE_VALID) key=UtilsField.btkey(null);
			else key=btrand;
			enmsg=AESEbcHelper.encrypt(cmd,key);
			if(btmode<MODE_VALID)
				cmd=String.format("FF%02X11%s",tlen,enmsg);
			else
				cmd=String.format("FF%02X12%s",tlen,enmsg);
		}
		else
		{
			blen=msg.length()/2+4;tlen=blen;
			cmd=String.format("FF%02X00%s%02X%s",tlen,type,gsSequence,msg);
		}
		cmd=String.format("%s%02X",cmd,shl);
		return cmd;
	}
	public String cmdTimer(){
		String cmd = getCmd("34","",btencode);
		return cmd;
	}
	public String cmdValid(){
		// Keys are made once: 14 random bytes give 28 digits, and FFFF makes btrand 32. Only
		// btrandkey, exactly filling the payload, is sent.
		if(btrand.length()!=32)
		{
			btrandkey=randomHex(14);
			btrandkey+=gsFill;
			btrandkey=btrandkey.substring(0,28);
			btrand=btrandkey+"FFFF";
		}
		String cmd = getCmd("31",btrandkey,btencode);
		return cmd;
	}
	/**
	 * Returns count SecureRandom bytes as 2*count uppercase hex digits.
	 */
	private static String randomHex(int count){
		byte[] b = new byte[count];
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}
	public String cmdBeacon(String msg){
		String cmd = getCmd("36",msg,btencode);
		return cmd;
	}
	public String cmdLock(String msg){
		String cmd = getCmd("12",msg,btencode);
		return cmd;
	}
	public String cmdUnLock(String msg){
		String cmd = getCmd("12",msg,btencode);
		return cmd;
	}
	public String cmdTrunkOpen(){
		String cmd = getCmd("12","08000000",btencode);
		return cmd;
	}
	public String cmdTrunkClose(){
		String cmd = getCmd("12","00080000",btencode);
		return cmd;
	}
	public String cmdStart(String msg){
		// Appends a delay byte from stopdelay, or 1E with no device or a zero value. A stopdelay
		// of 10 gives 0A, so "020000" becomes "0200000A".
		TreeNode dev=UtilsField.curdev();
		String delay="1E";
		if(dev!=null){
			dev.get("stopdelay");
			delay=String.format("%02X", dev.getInt("stopdelay"));
		}
		if(delay.equals("00")) delay="1E";
		String cmd = getCmd("12",msg+delay,btencode);
		return cmd;
	}
	public String cmdStop(String msg){
		String cmd = getCmd("12",msg,btencode);
		return cmd;
	}
	public String cmdPainc(){
		String cmd = getCmd("12","00000100",btencode);
		return cmd;
	}
	@Override
	public boolean isValid() {
		return btmode==MODE_VALID;
	}
	public boolean isConnect() {
		return btmode!=MODE_UNKNOWN;
	}
	@Override
	public String getValid() {
		return cmdUnLock("01000000");
	}
	/**
	 * Maps a transaction code to one frame; unknown codes return "". Most codes reuse type 12 with
	 * fixed payloads, and settings codes use types 38, 39 and 3A.
	 */
	@Override
	public String getCmd(String trcd, TreeNode node) {
		String ret = "";
		if (trcd.equals("303130"))
			ret = cmdTrunkOpen();
		else if (trcd.equals("303131"))
			ret = cmdTrunkClose();
		else if (trcd.equals("303096")){
			if(node.get("mode").equals("1"))
				ret = getCmd("12","02000000",btencode);
			else
				ret = getCmd("12","00020000",btencode);
		}
		else if (trcd.equals("303124"))
			ret = cmdStop("00002000");
		else if (trcd.equals("303125"))
			ret = cmdStop("00020000");
		else if (trcd.equals("303126"))
			ret = cmdStop("00030000");
		else if (trcd.equals("303127"))
			ret = cmdStop("00070000");
		else if (trcd.equals("303120"))
			ret = cmdStart("020000");
		else if (trcd.equals("303121"))
			ret = cmdStart("030000");
		else if (trcd.equals("303122"))
			ret = cmdStart("070000");
		else if (trcd.equals("303101"))
			ret = cmdPainc();
		else if (trcd.equals("303103"))
			ret = cmdStart("00004000");
		else if (trcd.equals("303098"))
		{
			if(node.get("mode").equals("1"))
				ret = cmdLock("00010000");
			else
				ret = cmdUnLock("01000000");
		}
		else if (trcd.equals("303110"))
			ret = cmdLock("00010000");
		else if (trcd.equals("303111"))
			ret = cmdLock("00050000");
		else if (trcd.equals("303115"))
			ret = cmdUnLock("01000000");
		else if (trcd.equals("303116"))
			ret = cmdUnLock("05000000");
		else if (trcd.equals("303112"))
			ret = cmdBeacon("01000000");
		else if (trcd.equals("303117"))
			ret = cmdBeacon("00000000");
		else if (trcd.equals("303132"))
			ret = cmdStart("00040000");
		else if (trcd.equals("303133"))
			ret = cmdStart("04000000");
		else if (trcd.equals("303310")) {
			// With no current device this code returns "" without building a frame.
			TreeNode dev=UtilsField.curdev();
			if(dev==null) return "";
			String bval="";
			int val;
			// If each flag yields one binary digit, with the fixed "00" this is 16 digits read as
			// base 2 and printed as four hex digits. Only the first flag set gives 8000.
			bval+=node.getBoolStr("vibrate_enable");
			bval+=node.getBoolStr("vibrate_call");
			bval+=node.getBoolStr("vibrate_sms");
			bval+=node.getBoolStr("dooropen_enable");
			bval+=node.getBoolStr("dooropen_call");
			bval+=node.getBoolStr("dooropen_sms");
			bval+="00";
			bval+=node.getBoolStr("start_enable");
			bval+=node.getBoolStr("start_call");
			bval+=node.getBoolStr("start_sms");
			bval+=node.getBoolStr("");
			bval+=node.getBoolStr("telectrl");
			bval+=node.getBoolStr("slience");
			bval+=node.getBoolStr("voltlow");
			bval+=node.getBoolStr("taskstart");
			val=Integer.parseInt(bval,2);
			String sval=String.format("%04X", val);
			ret = getCmd("38",sval,btencode);
		}
		else if (trcd.equals("303311")) {
			String bval="";
			int val;
			bval+=node.getBoolStr("start");
			bval+=node.getBoolStr("stop");
			bval+=node.getBoolStr("lock");
			bval+=node.getBoolStr("unlock");
			bval+=node.getBoolStr("notifylock");
			bval+=node.getBoolStr("notifydoor");
			// Six flags plus ten zeros fill 16 bits, so only "start" set gives 8000.
			bval+="0000000000";
			val=Integer.parseInt(bval,2);
			String sval=String.format("%04X", val);
			ret = getCmd("3A",sval,btencode);
		}
		else if (trcd.equals("303301")) {
			// Slot prefix, the length as two decimal digits, then the bytes in hex: "1234" gives
			// 030431323334. Past 12 bytes, getCmd's 14-byte limit cuts the value.
			String cmd = "03"+String.format("%02d", node.get("passwd").length());
			cmd+=Hex.bytesToHexString(node.get("passwd").getBytes());
			ret = getCmd("39",cmd,btencode);
		}
		else if (trcd.equals("303321")) {
			String cmd = "01"+String.format("%02d", node.get("drv_phone").length());
			cmd+=Hex.bytesToHexString(node.get("drv_phone").getBytes());
			ret = getCmd("39",cmd,btencode);
		}
		else if (trcd.equals("303322")) {
			String cmd = "01"+String.format("%02d", node.get("ctlphone1").length());
			cmd+=Hex.bytesToHexString(node.get("ctlphone1").getBytes());
			ret = getCmd("39",cmd,btencode);
		}
		else if (trcd.equals("303323")) {
			String cmd = "02"+String.format("%02d", node.get("ctlphone2").length());
			cmd+=Hex.bytesToHexString(node.get("ctlphone2").getBytes());
			ret = getCmd("39",cmd,btencode);
		}
		else if (trcd.equals("303331")) {
			String cmd = "01"+String.format("%02d", node.getInt("idx"));
			// First three bytes of pname, padded with '0' characters, then eight digits of the
			// encoded paswd.
			cmd+=Hex.bytesToHexString((node.get("pname")+"000").getBytes()).substring(0,6);
			cmd+=Password.encode(node.get("paswd")).substring(0,8);
			ret = getCmd("38",cmd,btencode);
		}
		else if (trcd.equals("303332")) {
			String cmd = "02"+String.format("%02d", node.getInt("idx"));
			ret = getCmd("38",cmd,btencode);
		}
		else if (trcd.equals("303333")) {
			String cmd = "0300";
			cmd+=Password.encode(UtilsUUID.getClientSSN()).substring(0,7);
			ret = getCmd("38",cmd,btencode);
		}
		else if (trcd.equals("303334")) {
			String cmd = "0400";
			cmd+=Password.encode(node.get("paswd")).substring(0,13);
			ret = getCmd("38",cmd,btencode);
		}
		return ret;
	}

	/**
	 * Firmware hooks do nothing in this class.
	 */
	@Override
	public void sendFirmInfo(String call) {
		
	}
	@Override
	public void sendFirm(String call) {
		
	}
	@Override
	public void sendFirmCheck(String call) {
		
	}
	@Override
	public void sendFirmUpdate(String call) {
		
	}
	@Override
	public void initFrimUpdate(OnBleMsg call, int flag) {
	}
//////////////////////////////////////////////////////////////////////////////
// 成员变量
//////////////////////////////////////////////////////////////////////////////
	CmdRequest _req;
	/**
	 * Cancelled and nulled by clear under _lock.
	 */
	private Timer _timer;
	/**
	 * Tick counter that spaces validation retries four ticks apart.
	 */
	private int _validseq;
	/**
	 * Send time and reply deadline of the pending request, in milliseconds.
	 */
	long _stime,_thtime;
	private long _stimer;
	/**
	 * Modes are ordered; tests such as btmode<MODE_VALID rely on the order.
	 */
	static final int MODE_UNKNOWN=0;
	static final int MODE_GET_RAND=1;
	static final int MODE_SET_RAND=2;
	static final int MODE_VALID=3;
	/**
	 * Static, so it switches encryption both ways for every instance.
	 */
	public static boolean												btencode=true;
	/**
	 * Mode and sequence are static and shared by every instance.
	 */
	static int 															btmode=MODE_UNKNOWN,gsSequence = 0;
	final String 														gsFill;
	/**
	 * clear does not reset these, so after a reconnect cmdValid reuses the existing 32-digit
	 * session key.
	 */
	static String 														btrand="",btrandkey="",enbtrand="",btfirm="",enbtfirm="";
	static int															gsi=0;
	static int															i=0;
	/**
	 * Received hex digits not yet consumed as a frame.
	 */
	String buf;
	/**
	 * Expected size of the current frame in hex digits.
	 */
	int mlen;
	private Lock _lock;
}
