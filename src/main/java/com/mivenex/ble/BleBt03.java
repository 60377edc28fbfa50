/*
 * Sends commands to a vehicle device over Bluetooth and parses its replies. Frames are built as
 * hex text: a header, a sequence byte, a 14-byte payload and a checksum. When btencode is set, the
 * payload is AES-encrypted. On connect, a random session key is sent under a base key; the
 * device's "31" reply switches btmode to MODE_VALID, and a "00" reply drops back and redoes the
 * handshake. sendCmd tracks one pending request in _req, which a reply with the same sequence
 * completes or which runThread times out on each checkThread call. Mode, keys, sequence counter
 * and last command are static, so every instance shares them.
 */
package com.mivenex.ble;

import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.security.SecureRandom;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleBt03 extends IBleCmd
{
    /**
     * When true, payloads are encrypted and a connect starts the key handshake; when false,
     * setConnect goes straight to MODE_VALID and getCmd builds unencrypted "010100" frames.
     */
    public static boolean btencode = true;
    /**
     * btrand is the 32-hex-char session key: the 28 random hex chars in btrandkey plus "FFFF".
     * Only btrandkey travels to the device, inside the "31" frame.
     */
    static String btrand = "";
    static String btrandkey = "";
    /**
     * Handshake state. Callers test it with "< MODE_VALID", so the order of the constants below
     * matters.
     */
    static int btmode = 0;
    final static int MODE_UNKNOWN = 0;
    final static int MODE_GET_RAND = 1;
    final static int MODE_SET_RAND = 2;
    final static int MODE_VALID = 3;

    /**
     * gsSequence is the sequence byte of the last frame built and wraps from 255 to 0; gsi counts
     * key frames sent since the last connect.
     */
    static int gsSequence = 0;
    static int gsi = 0;


    /**
     * Hex text received but not yet cut off as a frame.
     */
    String buf;
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    /**
     * Padding for payloads; its length minus 4 (28 hex chars, 14 bytes) is the fixed payload size
     * used by getCmd and cmdValid.
     */
    final String gsFill = "00000000000000000000000000000000";

    public BleBt03()
    {
    }

	/**
	 * Frames go out only after the handshake is done and the link is up; otherwise the caller is
	 * released at once through its handler or by hiding the waiting dialog.
	 */
	@Override
	public synchronized void sendCmd(CmdRequest req)
	{
	    checkThread();
		if(btmode == MODE_VALID && BluetoothControl.isConnected())
		{
			String value = ""; 
			// These codes do not replace _req, so their replies are not matched and no timeout is
			// tracked for them.
			if(req._trcd.equals("303112") || req._trcd.equals("303117") || req._trcd.equals("303119"))
			{
				value = getCmd(req._trcd,req._keys);
	    	}
			else
			{
			    // Clearing _seq makes getCmd stamp this request with the new frame's sequence
			    // byte, which onMessage compares with the reply's trsq; runThread enforces the
			    // 3000 ms reply deadline.
			    _req = req;
	            _req._seq = "";
				value = getCmd(req._trcd,req._keys);
	            _stime = System.currentTimeMillis();
	            _thtime = _stime + 3000;
			}
			// An empty frame means getCmd built nothing (an unmapped code, or no current device
			// for the alarm-flag code), so the request is released.
			if(!value.isEmpty())
			{
			    if(!BluetoothControl.sendCfg(value))
			    {
			    }
			}
			else
			{
			    if(req._hb != null)
			    {
			        req._hb.sendEmptyMessage(0);
			    }
			    else
			    {
			        UtilsDialog.hideWaiting();
			    }
			    _req = null;
			}
		}
		else
		{
		    if(req._hb != null)
		    {
		        req._hb.sendEmptyMessage(0);
		    }
		    else
		    {
		        UtilsDialog.hideWaiting();
		    }
		    _req = null;
		}
	}

	/**
	 * A key frame is sent only before the handshake finishes and when connState() reports 2. The
	 * trailing checkThread advances runThread's counter, so when runThread calls this on a
	 * multiple of 4, the nested tick is not a multiple of 4 and does not send again.
	 */
	@Override
	public void sendValid()
	{
	    if(btmode < MODE_VALID && BluetoothControl.connState() == 2)
		{
		    String value = cmdValid();
		    BluetoothControl.sendCfg(value);
		    gsi++;
		}
		checkThread();
	}

	@Override
	public void setConnect(boolean con)
	{
		// Resetting the mode forces a new handshake on the next connect; btrand is kept, so
		// cmdValid reuses it while it is still 32 chars.
		if(!con) 
		{
		    btmode = MODE_UNKNOWN;
			UtilsField.updateBtSt();
			clear();
		}
		else
		{
		    if(btencode)
		    {
		        gsi =0;
		    	btmode = MODE_GET_RAND;
		    }
		    else
		    {
		        btmode = MODE_VALID;
		    }
			checkThread();
			UtilsField.updateBtSt();
		}
	}
	
	/**
	 * Length in hex chars of the frame being assembled; 0 while no header has been read.
	 */
	int mlen = 0;
	/**
	 * Drops one byte at a time until "FF55" leads, then reads the length byte: mlen = len*2 + 6
	 * adds the header and length byte. For example, "00FF5514..." loses "00", and length 0x14 = 20
	 * gives mlen 46, the size getCmd builds. At most one frame is passed on per call; the rest
	 * stays in buf.
	 */
	@Override
	public boolean onRecvice(String msg)
	{
    	boolean rtc = false;
		buf += msg;
		if(buf.length() > 2)
		{
		    if(mlen == 0)
		    {
		        while(buf.length() >= 6)
				{
				    if(!buf.substring(0,2).equals("FF") || !buf.substring(2,4).equals("55"))
				    {
				    	buf = buf.substring(2);
				    }
				    else
				    {
				        break;
				    }
				}
			    // With fewer than 6 chars left, mlen stays 0 and the frame waits for more data.
			    if(buf.length() >= 6)
			    {
			        mlen = Integer.parseInt(buf.substring(4,6),16) * 2 + 6;
			    }
		    }
		    if(mlen > 0 && buf.length() >= mlen)
		    {
		        onMessage();
		        rtc = true;
		    }
		}
		return rtc;
	}

	/**
	 * Needs a current device and at least 18 hex chars (9 bytes) of payload, and writes into the
	 * device's "lloc" node; any exception is swallowed.
	 */
	public void parserStatus(IBleCmd.BtMsg msg)
	{
	    TreeNode dev = UtilsField.curdev();
		char[] b = Hex.hex2char(msg.msg);
		if(dev != null && msg.msg.length() >= 18)
		{
		    TreeNode lloc = dev.node("lloc");
		    try
		    {
		        String vst;
                if((b[0] & 0x01) > 0)
                {
                }
                vst = lloc.get("vst");
                // A missing, wrong-length or all-zero stored vst falls back to a default so that
                // substring(10) below has 16 chars to cut.
                if(vst.isEmpty() || vst.length() != 16) vst = "0000001000000000";
                if(vst.equals("0000000000000000")) vst = "0000001000000000";
                // Payload bytes 1–3, then byte 5 before byte 4, then the old tail of six chars:
                // 6+2+2+6 = 16. For example, payload "00AABBCC1122..." gives "AABBCC2211" plus the
                // tail.
                vst = msg.msg.substring(2,8)+msg.msg.substring(10,12)+msg.msg.substring(8,10)+vst.substring(10);
                lloc.set("vst", vst);
                Log.e("lzhvst",vst);
                // Bytes 6, 7 and 8 are stored as decimal text; for example, "0C" becomes "12".
                lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(12,14),16));
                lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(14,16),16));
                lloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(16,18),16));
                UtilsField.parseVstStatus(lloc);
                UtilsField.sendUpdate(0, null);
                // The waiter is read before the node is re-parsed, and it is finished and cleared
                // only when the parsed acc state equals the flag it waits for.
                IAction.Delegate call = ConnTcpStatus.getWait();
                UtilsField.parseStatus(lloc);
                UtilsField.updateDevStatus(lloc);
                if(call != null)
                {
                    if(UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag())
                    {
                        call.finishExecute(0, null);
                        ConnTcpStatus.clearWait();
                    }
                }
		    }
		    catch(NullPointerException e)
		    {
		    }
		    catch(Exception e)
		    {
		    }
		}
	}
	
	
	/**
	 * A "31" reply ends the handshake and sends an unlock frame built with the new key. For other
	 * types, a pending request completes when the reply sequence equals its _seq (or on type "12"
	 * with no _seq): it is marked "suc", _hbs is signalled and "000000" is posted to its slot. A
	 * type "12" reply with another sequence also clears it, but posts nothing.
	 */
	public synchronized void onMessage()
	{
		IBleCmd.BtMsg msg = new IBleCmd.BtMsg();
    	if(getResponse(msg))
		{
			if(msg.trcd == null || msg.type == null) return;
			if(msg.type.equals("69"))
			{
				parserStatus(msg);
			}
			else if(msg.type.equals("31"))
			{
			    btmode = MODE_VALID;
			    UtilsField.updateBtSt();
				String cmd = cmdUnLock("01000000");
				BluetoothControl.sendCfg(cmd);
			}
			else if(_req != null)
			{
		        if(_req._seq == null && msg.trcd.equals("12"))
		        {
		            UtilsDialog.hideWaiting();
		            _req._bleparm = "suc";
                    if(_req._hbs != null) _req._hbs.sendEmptyMessage(0);
                    MyApplication.gsTxnRecv().clear();
                    UtilsField.setRetCode(MyApplication.gsTxnRecv(),"000000");
                    CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                    _req = null;
		        }
		        else if(_req._seq.equals(msg.trsq))
				{
				    UtilsDialog.hideWaiting();
				    _req._bleparm = "suc";
				    if(_req._hbs != null) _req._hbs.sendEmptyMessage(0);
		            MyApplication.gsTxnRecv().clear();
		            UtilsField.setRetCode(MyApplication.gsTxnRecv(),"000000");
                    CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                    _req = null;
				}
				else if(msg.trcd.equals("12"))
				{
	                _req._bleparm = "suc";
	                if(_req._hbs != null) _req._hbs.sendEmptyMessage(0);
				    _req = null;
				    UtilsDialog.hideWaiting();
				}
			}
			else if(msg.trcd.equals("12"))
			{
                UtilsDialog.hideWaiting();
			}
		}
	}
	
	/**
	 * Cuts the first mlen chars off buf and resets mlen, so onRecvice looks for a new header next
	 * time.
	 */
	@Override
	public boolean getResponse(IBleCmd.BtMsg msg)
	{
		boolean rc = false;
		if(buf.length() >= mlen)
		{
			String rsp = buf.substring(0,mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			rc = parseMsg(rsp, msg);
		}
		return rc;	
	}

	/**
	 * Hex offsets: 0–4 header, 4–6 length, 6–12 protocol bytes, then type, sequence, payload, and
	 * the checksum in the last 2 chars. Frames under 14 chars are dropped.
	 */
	public boolean parseMsg(String rsp,IBleCmd.BtMsg msg)
	{
		boolean rc = false;
		if(rsp.length() < 14) return rc;
		if(chkRsp(rsp))
		{
			try
			{
				msg.pack = rsp;
				if(btencode)
				{
				    // The encrypted part runs from char 12 to before the checksum and must be
				    // whole 16-byte blocks (multiples of 32 hex chars). It is decrypted with
				    // btrand and spliced back, so the offsets below hold in both cases.
				    if(!rsp.substring(10,12).equals("00"))
                    {
                        String en = rsp.substring(12, rsp.length() - 2);
                        if(en.length() % 32 != 0)
                        {
                            Log.e("lzhble invalid response",rsp);
                            return rc;
                        }
                        String dn = AESEbcHelper.decrypt(en, btrand);
                        rsp = rsp.substring(0, 12) + dn + rsp.substring(rsp.length() - 2);
                    }
				}
				// Type "00" drops the mode to MODE_GET_RAND and sends a new key frame, then
				// resends the last remembered command, if any. It returns false, so onMessage does
				// not dispatch it.
				if(rsp.substring(12,14).equals("00"))
				{
				    btmode = MODE_GET_RAND;
                    if(!_trcd.isEmpty() && !_trcd.equals("31"))
                    {
                    	String cmd = _cmd;
	                    sendValid();
	                    BluetoothControl.sendCfg(cmd);
	                    _trcd = "";
	                    _cmd = "";
                    }
                    else
                    {
                        sendValid();
                    }
					return rc;
				}
				msg.type = rsp.substring(12,14);
				msg.trsq = rsp.substring(14,16);
				msg.msg = rsp.substring(16,rsp.length() - 2);
				msg.trcd = msg.type;
				if(msg.msg == null) msg.msg = "";
			}
	        catch(StringIndexOutOfBoundsException ex)
	        {
	            ex.printStackTrace();
	        }
	        catch(NumberFormatException ex)
	        {
	            ex.printStackTrace();
	        }
			rc = true;
		}
		else
		{
			Log.e("lzhBLECY002","invalid response:"+rsp);
		}
		return rc;
	}

	public boolean chkRsp(String msg)
	{
		return true;
	}

	@Override
	public void clear()
	{
		_lock.lock();
		if(_timer != null) 
		{
			_timer = null;
		}
		_lock.unlock();
	}

	/**
	 * Runs one tick of runThread on the calling thread; sendCmd, sendValid and setConnect(true)
	 * call it.
	 */
	@Override
	public void checkThread()
    {
        runThread();
    }
	
		
	/**
	 * The single request awaiting a reply; _thtime is its reply deadline in ms and _validseq
	 * counts ticks.
	 */
	CmdRequest _req;
    private Thread _timer;
    long _stime;
    private long _stimer;
    long _thtime;
    private Lock _lock = new ReentrantLock();
    private long _validseq = 0;
    /**
     * While connected, every 4th tick resends the key frame if the mode is not valid or btrand is
     * not 32 chars, and every 2nd tick requests RSSI. A request past its reply deadline is
     * released (via its handler, or else with "EC0174"); otherwise, one past _expire - 3 gets
     * "EC0177". Deadlines are checked only when a tick runs.
     */
    private synchronized void runThread()
	{
    	_stimer = System.currentTimeMillis();
    	_validseq++;
		if(BluetoothControl.isConnected())
		{
		    if((btmode < MODE_VALID || btrand.length() != 32) && ((_validseq % 4) == 0))
			{
		    	sendValid();
			}
		    if((_validseq % 2) == 0)
		    {
                BluetoothControl.onReadRemoteRssi();
		    }
		}
		if(_req != null)
		{
		    try
		    {
		        if(_stimer > _thtime)
		        {
		            if(_req._hb != null)
		            {
		                _req._hb.sendEmptyMessage(0);
		            }
		            else
		            {
    	                UtilsDialog.hideWaiting();
    		            UtilsMsg.response(_req._slot, _req._mode, "EC0174");
		            }
		            _req = null;
		        }
		        else if(_stimer > _req._expire - 3)
		        {
		            UtilsDialog.hideWaiting();
		            UtilsMsg.response(_req._slot, _req._mode, "EC0177");
		            _req = null;
		        }
		    }
		    catch(Exception ex)
		    {
		        UtilsDialog.hideWaiting();
		    }
		}
	}

	public String getCmd(String type,String msg,boolean en)
	{
		String enmsg, rc;
		char[] cmd;
		int flen;
		UtilsField.btkey(null);
	    // The sequence advances before use; after 255 it restarts at 0.
	    gsSequence++;
	    if(gsSequence > 255) gsSequence = 0;
		int tlen;
		// For example, "01000000" gets 20 zeros appended; a longer payload loses everything past
		// char 28.
		msg = (msg + gsFill).substring(0,gsFill.length()-4);
		// A pending request with no sequence takes this frame's, e.g. gsSequence 10 gives "0A".
		if(_req != null && (_req._seq == null || _req._seq.isEmpty()))
		{
			_req._seq = String.format("%02X", gsSequence);
		}
		if(btmode < MODE_VALID)
		{
			 // The length byte 20 counts "0103", the mode byte ("11" before the handshake, "12"
			 // after), type, sequence, 14 payload bytes and the checksum: 3+16+1.
			 rc = String.format("FF55%02X010311%s%02X%s",18+2,type,gsSequence,msg);
		}
		else
		{
			 rc = String.format("FF55%02X010312%s%02X%s",18+2,type,gsSequence,msg);
		}
		// checksum over the plain frame
		cmd = Hex.hex2char(rc);
		int len = cmd.length;
		int sum = 0;
		for (int i = 0; i<len; i++)
		{
			sum += cmd[i];
		}
		// Only the low 8 bits are kept, e.g. a sum of 0x2A5 gives "A5".
		int shl = sum % 256;
		if(en)
		{
			// Type, sequence and payload are 32 hex chars, one 16-byte block, so the frame is 46
			// chars, as onRecvice expects for length 20.
			enmsg = String.format("%s%02X%s",type,gsSequence,msg);
			tlen = 18+2;
			String key = "";
			// Before the handshake the key comes from UtilsField.btkey; after it, the key is
			// btrand, whose first 28 chars went out in the "31" frame.
			if(btmode < MODE_VALID)
			{
				key = UtilsField.btkey(null);
			}
			else
			{
				key = btrand;
			}
			enmsg = AESEbcHelper.encrypt(enmsg, key);
			if(btmode < MODE_VALID)
			{
				rc = String.format("FF55%02X010311%s",tlen,enmsg);
			}
			else
			{
				rc = String.format("FF55%02X010312%s",tlen,enmsg);
			}
		}
		else
		{
			// This unencrypted form uses "010100", and its length is 6 + 14 = 20 bytes.
			flen = 0;
	    	tlen = flen + 6 + msg.length()/2;
	    	rc = String.format("FF55%02X010100%s%02X%s",tlen,type,gsSequence,msg);
		}
		rc = String.format("%s%02X", rc,shl);
		// Every frame except the key frame is remembered so that parseMsg can resend it after a
		// new handshake.
		if(!type.equals("31"))
		{
			_trcd = type;
			_cmd = rc;
		}
		return rc;
	}
	
	static String _cmd = "";
	static String _trcd = "";

  	public String cmdTimer()
	{
		String str = getCmd("34","",btencode);
		return str;
	}

	static String enbtrand = "";
	static String btfirm = "";
	static String enbtfirm = "";

	/**
	 * A new key is made only when btrand is not 32 chars: 14 random bytes give 28 hex chars, and
	 * "FFFF" completes a 16-byte key. Sent through sendValid, the mode is below MODE_VALID, so the
	 * "31" frame is encrypted with the base key.
	 */
	public String cmdValid()
	{
	    if(btrand.length() != 32)
	    {
	    SecureRandom random = new SecureRandom();
	    StringBuilder sb = new StringBuilder();
	    for(int i = 0; i < 14; i++) sb.append(String.format("%02X", random.nextInt(256)));
	    btrandkey = sb.toString();
	    btrandkey += gsFill;
	    btrandkey = btrandkey.substring(0,gsFill.length() - 4);
	    btrand = btrandkey + "FFFF";
	    }
	    String str = getCmd("31",btrandkey,btencode);
        return str;
	}

    public String cmdLock(String msg)
    {
        String str = getCmd("12",msg,btencode);
        return str;
    }

    public String cmdBeacon(String msg)
	{
		String str = getCmd("36",msg,btencode);
		return str;
	}
	
    public String cmdUnLock(String msg)
    {
        String str = getCmd("12",msg,btencode);
        return str;
    }
    
    public String cmdTrunkOpen()
    {
        String str = getCmd("12","08000000",btencode);
        return str;
    }

    public String cmdTrunkClose()
    {
        String str = getCmd("12","00080000",btencode);
        return str;
    }

	/**
	 * Appends a delay byte from "stopdelay" in hex, or "1E" when there is no device or the value
	 * is 0; e.g. 10 with "020000" gives "0200000A".
	 */
	public String cmdStart(String msg)
	{
	    TreeNode dev = UtilsField.curdev();
		String delay = "1E";
		if(dev != null)
		{
		    dev.get("stopdelay");
			delay = String.format("%02X", dev.getInt("stopdelay"));
		}
		if(delay.equals("00")) delay = "1E";
		String str = getCmd("12",msg + delay,btencode);
		return str;
	}

	public String cmdStop(String msg)
	{
		String str = getCmd("12",msg,btencode);
		return str;
	}
	
    public String cmdPainc()
    {
    	String str = getCmd("12","00000100",btencode);
    	return str;
    }

	@Override
	public boolean isValid()
	{
	    return btmode == MODE_VALID;
	}

    /**
     * True in every state after a connect, not only once the handshake is done.
     */
    public boolean isConnect()
    {
        return btmode != MODE_UNKNOWN;
    }

    /**
     * The same unlock frame that onMessage sends after the "31" reply.
     */
    @Override
	public String getValid()
	{
		return cmdUnLock("01000000");
	}

	
	/**
	 * Maps request codes to frames; several codes share a payload, and unknown codes give "",
	 * which sendCmd treats as unsendable.
	 */
	@Override
	public String getCmd(String trcd, TreeNode node)
	{
		if(trcd.equals("303130"))//trunk open
		{
			return cmdTrunkOpen();
		}
		else
		if(trcd.equals("303131"))//trunk close
		{
			return cmdTrunkClose();
		}
		else
		if(trcd.equals("303124"))
		{
			return cmdStop("00002000");
		}
		else
		if(trcd.equals("303125"))
		{
			return cmdStop("00002000");
		}
		else
		if(trcd.equals("303126"))
		{
			return cmdStop("00002000");
		}
		else
		if(trcd.equals("303127"))
		{
			return cmdStop("00002000");
		}
		else
		if(trcd.equals("303120"))
		{
			return cmdStart("020000");
		}
		else
		if(trcd.equals("303121"))
		{
			return cmdStart("030000");
		}
		else
		if(trcd.equals("303122"))
		{
			return cmdStart("070000");
		}
		else
		if(trcd.equals("303101"))//panic
		{
			return cmdPainc();
		}
		else
		if(trcd.equals("303103"))
		{
			return cmdStart("00004000");
		}
		else
		if(trcd.equals("303110"))
		{
			return cmdLock("00010000");
		}
		else
		if(trcd.equals("303111"))
		{
			return cmdLock("00050000");
		}
		else
		if(trcd.equals("303115"))
		{
			return cmdUnLock("01000000");
		}
		else
		if(trcd.equals("303116"))
		{
			return cmdUnLock("05000000");
		}
		else
		if(trcd.equals("303112"))
		{
			return cmdBeacon("01000000");
		}
		else
		if(trcd.equals("303117"))
		{
			return cmdBeacon("00010000");
		}
		else
		if(trcd.equals("303132"))
		{
			return cmdStart("00040000");
		}
		else
		if(trcd.equals("303133"))
		{
			return cmdStart("04000000");
		}
    	else
    	if(trcd.equals("303310"))
    	{
    		String str = "";
    		TreeNode dev = UtilsField.curdev();
			if(dev == null) return str;
			// alarm flags packed into a 16 bit binary string
			str += node.getBoolStr("vibrate_enable");
			str += node.getBoolStr("vibrate_call");
			str += node.getBoolStr("vibrate_sms");
			str += node.getBoolStr("dooropen_enable");
			str += node.getBoolStr("dooropen_call");
			str += node.getBoolStr("dooropen_sms");
			str += "00";
			str += node.getBoolStr("start_enable");
			str += node.getBoolStr("start_call");
			str += node.getBoolStr("start_sms");
			str += node.getBoolStr("");
			str += node.getBoolStr("telectrl");
			str += node.getBoolStr("slience");
			str += node.getBoolStr("voltlow");
			str += node.getBoolStr("taskstart");
			// If every flag reads "1", the string is 1111110011111111, which gives "FCFF", sent as
			// type "38".
			int cal = Integer.parseInt(str,2);
			str = String.format("%04X", cal);
			str = getCmd("38",str,btencode);
			return str;
    	}
    	else
    	if(trcd.equals("303311"))
    	{
    		String str = "";
			str += node.getBoolStr("start");
			str += node.getBoolStr("stop");
			str += node.getBoolStr("lock");
			str += node.getBoolStr("unlock");
			str += node.getBoolStr("notifylock");
			str += node.getBoolStr("notifydoor");
			str += "0000000000";
			// E.g. only "start" set: a 1 then 15 zeros gives "8000", sent as type "3A".
			int cal = Integer.parseInt(str,2);
			str = String.format("%04X", cal);
			str = getCmd("3A",str,btencode);
			return str;
    	}
    	else
    	if(trcd.equals("303301"))//set password
    	{
    		// A prefix byte, then the length in decimal digits, then the text bytes in the default
    		// charset; "1234" gives "0304" + "31323334". getCmd keeps 28 hex chars, so text beyond
    		// 12 bytes is cut.
    		String str = "03" + String.format("%02d", node.get("passwd").length());
    		str += Hex.bytesToHexString(node.get("passwd").getBytes());
    		str = getCmd("39",str,btencode);
    		return str;
    	}
    	else
        if(trcd.equals("303321"))//add driver phone
        {
            // The driver phone and the first control phone share prefix "01"; the second control
            // phone uses "02".
            String str = "01" + String.format("%02d", node.get("drv_phone").length());
            str += Hex.bytesToHexString(node.get("drv_phone").getBytes());
            str = getCmd("39",str,btencode);
            return str;
        }
        else
        if(trcd.equals("303322"))
        {
            String str = "01" + String.format("%02d", node.get("ctlphone1").length());
            str += Hex.bytesToHexString(node.get("ctlphone1").getBytes());
            str = getCmd("39",str,btencode);
            return str;
        }
		else
        if(trcd.equals("303323"))
        {
			String str = "02" + String.format("%02d", node.get("ctlphone2").length());
			str += Hex.bytesToHexString(node.get("ctlphone2").getBytes());
			str = getCmd("39",str,btencode);
            return str;
        }
		else
		{
			return "";
		}
	}
	@Override
	public void sendFirmInfo(String call)
	{
	}
	@Override
	public void sendFirm(String call)
	{
	}
	@Override
	public void sendFirmCheck(String call)
	{
	}
	@Override
	public void sendFirmUpdate(String call)
	{
	}
    @Override
    public void initFrimUpdate(IBleCmd.OnBleMsg call, int flat)
    {
    }
	
	@Override
	public int bleLock()
	{
		return 0;
	}
	
	@Override
	public int bleUnLock()
	{
		return 0;
	}

	/**
	 * Unlocks when lloc.lockst is above 0 and otherwise locks, then updates the flag, plays a
	 * sound and refreshes the UI; it returns 1 whether or not anything was sent.
	 */
	@Override
	public int bleShake()
	{
		TreeNode dev = UtilsField.curdev();
		if(dev != null && BLESend.isValid())
		{
            if(dev.getInt("lloc.lockst")>0)
            {
                dev.set("lloc.lockst", "0");
                BLESend.Unlock();
                MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
				ControllerHelper.sendUpdate(0, null);
            }
            else
            {
                BLESend.Lock();
                dev.set("lloc.lockst", "1");
                MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
				ControllerHelper.sendUpdate(0, null);
            }
		}
		return 1;
	}
}
