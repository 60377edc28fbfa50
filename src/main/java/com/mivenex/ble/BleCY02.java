/*
 * Implements a hex-string Bluetooth protocol for one device type. Outgoing frames start with FF55
 * and carry a length, an encryption byte, an optionally AES-encrypted body and checksums; they are
 * sent through BluetoothControl. Incoming hex fragments are reassembled into frames, decrypted and
 * dispatched. A handshake moves btmode from unknown through fetching and confirming a device
 * random to valid, and only in the valid mode does sendCmd forward user requests. Each runThread
 * tick, reached through checkThread, resends handshake frames, polls RSSI, times out pending
 * requests and drives the firmware-update stages held in btfmode. Protocol state is static, so
 * every instance shares it.
 */
package com.mivenex.ble;

import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleCY02 extends IBleCmd {
	/**
	 * Handshake stages held in btmode. Code compares them with < and >, so their numeric order
	 * matters: below MODE_SET_RAND a random is requested, and MODE_VALID gates user commands.
	 */
	static final int MODE_UNKNOWN = 0;
	static final int MODE_GET_RAND = 1;
	static final int MODE_SET_RAND = 2;
	static final int MODE_VALID = 3;
	
	/**
	 * Firmware-update stages held in btfmode. getCmd uses the firmware key for any stage above
	 * FIRM_SET_RAND, so the order of these values matters.
	 */
	static final int FIRM_UNKNOWN = 11;
	static final int FIRM_GET_VER = 12;
	static final int FIRM_GET_RAND = 13;
	static final int FIRM_SET_RAND = 14;
	static final int FIRM_PACKET_SET = 15;
	static final int FIRM_PACKET_GET = 16;
	static final int FIRM_PACKET_FIN = 17;
	static final int FIRM_FIRM_CHECK = 18;
	static final int FIRM_FIRM_RESULT = 19;
	
	static int btmode = MODE_UNKNOWN;
	static int btfmode = FIRM_UNKNOWN;
	/**
	 * When true, every frame built by the cmd helpers is encrypted, and parseMsg decrypts replies
	 * according to their encryption byte.
	 */
	public static boolean btencode = true;
	/**
	 * Frame sequence counter, incremented for each built frame and wrapped from 255 back to 0 so
	 * it fits in one hex byte.
	 */
	static int gsSequence = 0;
	/**
	 * btrand is the random taken from a 6701 reply and is the AES key for type-30 frames. enbtrand
	 * is that random encrypted with the device key and sent in the 27/02 confirm frame.
	 */
	static String btrand = "", enbtrand = "";
	/**
	 * Firmware-session counterparts: the random from a 6703 reply keys type-20 frames, and its
	 * encrypted form is sent in the 27/04 frame.
	 */
	static String btfirm = "", enbtfirm = "";
	static int gsi = 0;
	/**
	 * getCmd appends the first padl*2 characters of this string so that the encrypted body fills
	 * whole 16-byte blocks.
	 */
	final String gsFill = "00000000000000000000000000000000";
	
	private Timer _timer;
	/**
	 * _stime is when the last request was sent; _thtime is 2000 ms later, and runThread times the
	 * request out after that point.
	 */
	long _stime, _thtime;
	/**
	 * Request waiting for a reply; cleared on reply, on timeout or when the link is down at send
	 * time.
	 */
	CmdRequest _req;
	/**
	 * Received hex not yet consumed; mlen below is the hex length of the frame at its head, or 0
	 * while no header has been read.
	 */
	String buf;
	int mlen = 0;

	private Lock _lock = new ReentrantLock();
	/**
	 * Counts handshake ticks in runThread; a handshake frame goes out on every fourth tick.
	 */
	private int _validseq = 0;
	
	private long _stimer;
	
	@Override
	public synchronized void sendCmd(CmdRequest req) {
		String cmd = getCmd(req._trcd, req._keys);
		if (btmode == MODE_VALID) {
			if (BluetoothControl.isConnected()) {
				_req = req;
				
				// Starts the 2000 ms window that runThread checks against _thtime.
				_stime = System.currentTimeMillis();
				_thtime = _stime + 2000;
				ControllerHelper.addLoadingText("lang.tips.loading");
				ControllerHelper.addLoadingText("lang.tips.command");
				ControllerHelper.addLoadingText("lang.tips.conn_tcp");
				ControllerHelper.addLoadingText("lang.tips.request");
				ControllerHelper.addLoadingText("lang.tips.wait_srv");
				BluetoothControl.sendCfg(cmd);
				ControllerHelper.addLoadingText("lang.tips.response");
			} else {
				_req = null;
			}
		}
	}
	
	@Override
	public void sendValid() {
		String cmd;
		if (btmode < MODE_SET_RAND) 
			cmd = cmdGetBtRand();
		else if (btmode == MODE_SET_RAND) 
			cmd = cmdSetBtRand();
		else
			return;
		BluetoothControl.sendCfg(cmd);
	}
	
	@Override
	public void setConnect(boolean con) {
        if (!con) btmode = MODE_UNKNOWN;
        btmode = MODE_UNKNOWN;
        checkThread();
    }
	
	@Override
	public synchronized boolean onRecvice(String msg) {
		boolean rst = false;
		if (mlen > 0) {
			buf += msg;
		} else {
			buf += msg;
			while (buf.length() >= 6 && !buf.substring(0, 4).equals("FF55")) {
				buf = buf.substring(2);
			}
			if (buf.length() >= 6) {
				mlen = (Integer.parseInt(buf.substring(4, 6), 16) + 4) * 2;
			}
		}
		if (mlen > 0 && buf.length() >= mlen) {
			onMessage();
			rst = true;
		}
		return rst;
	}
	
	public void parserStatus(IBleCmd.BtMsg msg) {
		// Updates the current device's lloc node from a 62/01 status payload of at least 44 hex
		// chars (22 bytes). Nothing changes without a current device.
		TreeNode dev = UtilsField.curdev();
		char b[] = Hex.hex2char(msg.msg);
		if (dev != null && msg.msg.length() >= 44) {
			TreeNode lloc = dev.node("lloc");
			try {
				try {
					String vst = lloc.get("vst");
					// A missing, short or all-zero vst is replaced by a default first, so the
					// substrings below have enough characters.
					if (vst == null || vst.length() < 10) {
						vst = "0000001000000000";
					} else if (vst.equals("0000000000000000")) {
						vst = "0000001000000000";
					}
					// Rebuilds the first ten chars from payload bytes 0-1, payload byte 3, the old
					// vst byte 3 and payload byte 2, then keeps the old vst from char 10 on, so
					// vst keeps its length.
					vst = msg.msg.substring(0, 4) + msg.msg.substring(6, 8)
							+ vst.substring(6, 8) + msg.msg.substring(4, 6)
							+ vst.substring(10);
					lloc.set("vst", vst);
					// Volt is byte 6 of the payload times ten; mileage is the 32-bit value in hex
					// chars 12-19; speed is the byte at hex 28.
					lloc.set("volt", "" + b[6] * 10);

					lloc.set("mileage",""+Integer.parseInt(msg.msg.substring(12,20),16));
					lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(28, 30), 16));
					UtilsField.parseVstStatus(lloc);
					UtilsField.sendUpdate(0, null);

					IAction.Delegate call = ConnTcpStatus.getWait();
					UtilsField.parseStatus(lloc);
					UtilsField.updateDevStatus(lloc);
					// A TCP status call waiting on this device completes once the parsed acc state
					// equals the flag it waits for, and is then cleared.
					if (call != null && UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag()) {
						call.finishExecute(0, null);
						ConnTcpStatus.clearWait();
					}
				} catch (NullPointerException e) {
					Log.e("lzhBLECY002", "parse status failed " + msg.pack, e);
				}
			} catch (Exception e) {
				Log.e("lzhBLECY002", "parse status failed " + msg.pack, e);
			}
		}
	}
	
	public void onMessage() {
		// Routes one parsed frame; frames missing type, id or trcd are ignored. Type 62 with id 01
		// is status. Any other type-62 frame, or any frame once the handshake is valid, completes
		// the pending request and feeds the firmware stages. Before validation, frames drive the
		// handshake.
		BtMsg msg = new BtMsg();
		if (getResponse(msg) && msg.trcd != null && msg.type != null
				&& msg.id != null) {
			if (msg.type.equals("62")) { // status 
				if(msg.id.equals("01")){
					parserStatus(msg);
        		}else {
					if (_req != null) {
						CmdHelper.sendMessage(_req._slot, 0, null);
						_req = null;
						UtilsDialog.hideWaiting();
					}
					if (btfmode != FIRM_UNKNOWN){
						onFirmRsp(msg);
					}
				}
			} else {
				switch (btmode) {
				case MODE_VALID:
					if (_req != null) {
						CmdHelper.sendMessage(_req._slot, 0, null);
						_req = null;
					}
					if (btfmode != FIRM_UNKNOWN)
						onFirmRsp(msg);
					break;
				default:
					// 6702 success ends the handshake: btmode becomes valid and user commands are
					// accepted.
					if (msg.trcd.equals("6702") && msg.msg.length() >= 2) {
						if (msg.msg.substring(0, 2).equals("01")) {
							btmode = MODE_VALID;
							UtilsField.updateBtSt();
							Log.w("BLECY002", "btget key valid success " + msg.pack);
						} else {
							Log.e("lzhBLECY002", "btget key valid failed "
									+ msg.pack);
						}
					} else if (msg.trcd.equals("6701") && msg.msg.length() > 3) {
						// 6701 success stores the random, which starts at hex 6 after the status
						// byte and two more bytes. It encrypts the random with the device key,
						// saves it, and sends the confirm frame at once.
						if (msg.msg.substring(0, 2).equals("01")) {
							btmode = MODE_SET_RAND;
							btrand = msg.msg.substring(6);
							enbtrand = AESEbcHelper.encrypt(btrand,
									UtilsField.btkey());
							UtilsVar.setBTRand(btrand);
							sendValid();
							Log.w("BLECY002", "btget key success ["
									+ msg.pack);
						} else {
							Log.e("lzhBLECY002", "btget key failed "
									+ msg.pack);
						}
					}
					break;
				}
			}
		}

	}
	
	@Override
	public boolean getResponse(BtMsg msg) {
        boolean rst = false;
        if (buf.length() >= mlen) {
        	String rsp = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            rst = parseMsg(rsp, msg);
        }
        return rst;
    }
	
	/**
	 * Frame layout in hex chars: 0-3 FF55, 4-5 length, 8-9 encryption byte, body from 10, and a
	 * 4-char tail. With encryption on, the body between 10 and length-4 is decrypted with the key
	 * the byte selects: 20 firmware random, 30 session random, 10 device key. It must be whole
	 * 32-char blocks. A string index or number error is logged and still yields true with fields
	 * set so far, and onMessage's null checks catch that case.
	 */
	public boolean parseMsg(String rsp, BtMsg msg) {
		boolean rst = false;
        if (rsp.length() >= 13) {
            if (chkRsp(rsp)) {
            	try{
            	msg.pack = rsp;
            	if (btencode) {
                    String encd = rsp.substring(8, 10);
                    if (encd.equals("20")) {
                        String en = rsp.substring(10, rsp.length() - 4);
                        if (en.length() % 32 != 0) {
                            Log.e("lzhble invalid response", rsp);
                            return rst;
                        }
                        String dn = AESEbcHelper.decrypt(en, btfirm);
                        rsp = rsp.substring(0, 10) + dn + rsp.substring(rsp.length() - 4);
                    } else if (encd.equals("30")) {
                        String en = rsp.substring(10, rsp.length() - 4);
                        if (en.length() % 32 != 0) {
                            Log.e("lzhble invalid response", rsp);
                            return rst;
                        }
                        String dn = AESEbcHelper.decrypt(en, btrand);
                        rsp = rsp.substring(0, 10) + dn + rsp.substring(rsp.length() - 4);
                    } else if (encd.equals("10")) {
                        String en = rsp.substring(10, rsp.length() - 4);
                        if (en.length() % 32 != 0) {
                            Log.e("lzhble invalid response", rsp);
                            return rst;
                        }
                        String dn = AESEbcHelper.decrypt(en, UtilsField.btkey());
                        rsp = rsp.substring(0, 10) + dn + rsp.substring(rsp.length() - 4);
                    }
                }
                msg.type = rsp.substring(10, 12);
                msg.id = rsp.substring(12, 14);
                // flen is the pad count. The payload runs from hex 20 up to the pad, inner
                // checksum and 4-char tail: with flen 9, 18 + 6 chars are cut from the end.
                msg.flen = Integer.parseInt(rsp.substring(18, 20), 16);
                msg.msg = rsp.substring(20, rsp.length()-6-msg.flen*2);
                msg.trcd = msg.type + msg.id;
                	                
                if(msg.msg == null) {
                	msg.msg = "";
                }
                Log.e("lzh"+"EXTRA_DATA"+msg.flen,msg.msg);
                
            	} catch (StringIndexOutOfBoundsException e) {
            		e.printStackTrace();	            		
            	}catch (NumberFormatException e) {
            		e.printStackTrace();	            		
            	}
                
                rst = true;
            } else {
                Log.e("lzhBLECY002", "invalid response:" + rsp);
            }
        }
        return rst;
	}
	
	/**
	 * Accepts every frame, so the 13-char minimum is parseMsg's only length gate.
	 */
	public boolean chkRsp(String msg) {
        return true;
    }
	
	@Override
	public void clear() {
		// Cancels and drops the timer under _lock so concurrent clears do not cancel it twice.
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
	 * One tick. While connected and either not validated or without a 32-hex-char session random,
	 * it counts ticks and resends handshake on every fourth. RSSI is read whenever the count is
	 * even; after validation the count stops changing. A pending request past _thtime gets an
	 * empty message on its handler or an EC0174 response. Otherwise, past its expiry minus 3, it
	 * gets EC0177 and the waiting dialog closes.
	 */
	private synchronized void runThread() {
		_stimer = System.currentTimeMillis();  
        if (BluetoothControl.isConnected()) {
            if (btmode < MODE_VALID || btrand.length() !=32) {
            	_validseq++;
                if (_validseq % 4 == 0) {
                	sendValid();
                }
            }
            if(_validseq % 2 == 0){
        		BluetoothControl.onReadRemoteRssi();
        	}
        }
        if (_req != null) {
			if (_stimer > _thtime) {
				if (_req._hb != null) {
					_req._hb.sendEmptyMessage(0);
				} else {
					UtilsMsg.response(_req._slot, _req._mode, "EC0174");
				}
				_req = null;
			} else if (_stimer > (_req._expire - 3)) { // 需要提前退出
				UtilsDialog.hideWaiting();
				UtilsMsg.response(_req._slot, _req._mode, "EC0177");
				_req = null;
			}
		}
        checkFirm();
	}
	
	/**
	 * Builds a frame. Example: msg "0110" (2 bytes) encrypted gives padl 16-(2+6)%16 = 8, so 16
	 * zero chars are appended. mlen is 2+8+1 = 11 (0x0B) and bl is 19 (0x13). The inner plaintext
	 * of type, id, seq, mlen, padl, msg and checksum is 16 bytes, one AES block. The result is
	 * FF55 13 30 10, the ciphertext, the outer checksum and 00.
	 */
	public String getCmd(String type, String id, String msg, boolean en) {
		int bl = msg.length() / 2;
		int padl = 0, mlen = 0;
		String cmd;
		UtilsField.btkey(null);
		gsSequence++;
		if (gsSequence > 0xFF) gsSequence = 0;
		if (en) {
            // Pads so that the 5 header bytes, the payload, the pad and the checksum byte together
            // fill whole 16-byte blocks.
            padl = (bl + 6) % 16;
            if (padl > 0) {
                padl = 16 - padl;
                msg += gsFill.substring(0, padl * 2);
            }
            // mlen counts payload, pad and the checksum byte; bl adds 8 for the outer header and
            // the inner header bytes.
            mlen = bl + padl + 1;
            bl = mlen + 8;
            if (btfmode > FIRM_SET_RAND) {
                cmd = String.format("20%s%s%02X%02X%02X%s", type, id, gsSequence, mlen, padl, msg);
            } else if (btmode < MODE_VALID) {
                cmd = String.format("10%s%s%02X%02X%02X%s", type, id, gsSequence, mlen, padl, msg);
            } else {
            	cmd = String.format("30%s%s%02X%02X%02X%s", type, id, gsSequence, mlen, padl, msg);
            }
        } else {
            mlen = bl + padl + 1;
            bl = mlen + 8;
            cmd = String.format("01%s%s%02X%02X%02X%s", type, id, gsSequence, mlen, padl, msg);
        }
		// The inner checksum sums the bytes of the unencrypted form, including the leading
		// encryption byte, modulo 256.
		char[] send = Hex.hex2char(cmd);
        int len = send.length;
        int sum = 0;
        for (int i = 0; i < len; i++) sum += send[i];
        sum = sum % 256;
        int sbl = sum;
        // Inner plaintext omits the encryption byte but ends with the checksum just computed.
        cmd = String.format("%s%s%02X%02X%02X%s%02X", type, id, gsSequence, mlen, padl, msg, sbl);
        if (en) {
            String key, enmsg;
            // Key choice matches the type byte: firmware random during firmware transfer, device
            // key before validation, session random afterwards.
            if (btfmode > FIRM_SET_RAND) {
                key = btfirm;
                enmsg = AESEbcHelper.encrypt(cmd, key);
                cmd = String.format("%02X3020%s", bl, enmsg);
            } else if (btmode < MODE_VALID) {
                key = UtilsField.btkey(null);
                enmsg = AESEbcHelper.encrypt(cmd, key);
                cmd = String.format("%02X3010%s", bl, enmsg);
            } else {
                key = btrand;
                enmsg = AESEbcHelper.encrypt(cmd, key);
                cmd = String.format("%02X3030%s", bl, enmsg);
            }
        } else {
        	cmd = String.format("%02X3001%s", bl, cmd);
        }
        
        // The outer checksum covers the length byte, 30, the encryption byte and the body, but not
        // FF55.
        char[] send1 = Hex.hex2char(cmd);
        int len1 = send1.length;
        sum = 0;
        for (int i = 0; i < len1; i++) sum += send1[i];
        sum = sum % 256;        
        int shl = sum;
        if (en) {
        	cmd = String.format("FF55%s%02X00", cmd, shl);
        } else {
            cmd = String.format("FF55%s%02X00", cmd, shl);
        }        
    	
        return cmd;
	}
	
	/**
	 * Lock, unlock, trunk, stop and panic frames are all type 2F with an empty payload; only the
	 * sub id differs.
	 */
	public String cmdLock(String sub) {
		String cmd = getCmd("2F", sub, "", btencode);
		return cmd;
	}
	
	public String cmdUnLock(String sub) {
		String cmd = getCmd("2F", sub, "", btencode);
		return cmd;
	}
	
	public String cmdTrunkOpen() {
		String cmd = getCmd("2F", "05", "", btencode);
		return cmd;
	}
	
	public String cmdTrunkClose() {
		String cmd = getCmd("2F", "06", "", btencode);
		return cmd;
	}
	
	/**
	 * Payload is stopdelay as one hex byte, e.g. 10 gives "0A"; no device or a zero delay gives
	 * 1E.
	 */
	public String cmdStart(String sub) {
		TreeNode dev = UtilsField.curdev();
		String msg = "1E";
		if (dev != null) {
			dev.get("stopdelay");
			msg = String.format("%02X", dev.getInt("stopdelay"));
		}
		if (msg.equals("00")) msg = "1E";
		String cmd = getCmd("2F", sub, msg, btencode);
		return cmd;
	}
	
	public String cmdStop(String sub) {
		String cmd = getCmd("2F", sub, "", btencode);
		return cmd;
	}
	
	public String cmdPainc() {
		String cmd = getCmd("2F", "07", "", btencode);
		return cmd;
	}
	
	public String cmdGetBtRand() {
		// Random request 27/01 with payload 0110; its reply 6701 carries the random.
		String cmd = getCmd("27", "01", "0110", btencode);
		return cmd;
	}
	
	public String cmdSetBtRand() {
		// Confirm frame 27/02 carries the encrypted random; its reply 6702 decides validation.
		String cmd = getCmd("27", "02", "0110" + enbtrand, btencode);
		return cmd;
	}
	
	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}
	
	public boolean isConnect() {
		return (btmode != MODE_UNKNOWN);
	}
	
	@Override
	public String getValid() {
		return cmdUnLock("04");
	}

	@Override
	public String getCmd(String trcd, TreeNode node) {
		return trcd.equals("303130") ? cmdTrunkOpen() : trcd.equals("303131") ? cmdTrunkClose() : trcd.equals("303096") ? (node.get("mode")
				.equals("1") ? cmdStart("01") : cmdStop("02")) : trcd.equals("303125") ? cmdStart("02") : trcd.equals("303126") ? cmdStart("14")
				: trcd.equals("303127") ? cmdStart("15") : trcd.equals("303120") ? cmdStart("01") : trcd.equals("303121") ? cmdStart("12")
						: trcd.equals("303122") ? cmdStart("13") : trcd.equals("303123") ? cmdStart("18") : trcd.equals("303101") ? cmdPainc()
								: trcd.equals("303098") ? (node.get("mode").equals("1") ? cmdLock("03") : cmdUnLock("04"))
										: trcd.equals("303110") ? cmdStart("03") : trcd.equals("303111") ? cmdLock("10") : trcd
												.equals("303115") ? cmdStart("04") : trcd.equals("303116") ? cmdUnLock("11") : "";
	}
    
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
        
    /**
     * Firmware driver run on each tick. GET_VER, GET_RAND and SET_RAND resend their frames every
     * tick. In PACKET_SET and PACKET_GET, once 3000 or 2000 ms pass since s_time, the listener is
     * asked to resend (3401/3601). Timeouts with n_retry 0 to 5 ask for a resend; the seventh
     * reports 0000 and stops. s_time is refreshed only by the send methods.
     */
    public void checkFirm() {
        switch (btfmode) {
            case FIRM_GET_VER:
                getVersion();
                break;
            case FIRM_GET_RAND:
                cmdGetFireRand();
                break;
            case FIRM_SET_RAND:
                cmdSetFirmRand();
                break;
            case FIRM_PACKET_SET:
                if (System.currentTimeMillis() - s_time >= 3000) {
                    if (n_retry++ > 5) {
                        if (_call != null) {
                            BtMsg msg = new BtMsg();
                            msg.trcd = "0000";
                            _call.onBleMsg(msg);
                        }
                        btfmode = FIRM_UNKNOWN;
                    } else {
                        if (_call != null) {
                            BtMsg msg = new BtMsg();
                            msg.trcd = "3401";
                            _call.onBleMsg(msg);
                        }
                    }
                }
                break;
            case FIRM_PACKET_GET:
                if (System.currentTimeMillis() - s_time >= 2000) {
                    if (n_retry++ > 5) {
                        if (_call != null) {
                            BtMsg msg = new BtMsg();
                            msg.trcd = "0000";
                            _call.onBleMsg(msg);
                        }
                        btfmode = FIRM_UNKNOWN;
                    } else {
                        if (_call != null) {
                            BtMsg msg = new BtMsg();
                            msg.trcd = "3601";
                            _call.onBleMsg(msg);
                        }
                    }
                }
                break;
            case FIRM_PACKET_FIN:
                break;
            // After 2000 ms the listener is told with 3701 and the check frame is sent, which
            // restarts the timer.
            case FIRM_FIRM_CHECK:
                if (System.currentTimeMillis() - s_time >= 2000) {
                    if (_call != null) {
                        BtMsg msg = new BtMsg();
                        msg.trcd = "3701";
                        _call.onBleMsg(msg);
                    }
                    sendFirmCheckSend();
                }
                break;
            // Notifies with 3721 and resends 37/21 every tick until a 7721 reply resets the stage.
            case FIRM_FIRM_RESULT:
                if (_call != null) {
                    BtMsg msg = new BtMsg();
                    msg.trcd = "3721";
                    _call.onBleMsg(msg);
                }
                sendFirmUpdateSend();
                break;
        }
    }
        
    /**
     * Handles firmware replies when a listener is set. 6205 gives the version from hex 6 and ends
     * that stage. 6703 stores the firmware random and sends 27/04. 6704 moves to packet sending,
     * and 7401 moves to packet fetching. 7701 success moves to the result stage, and 7721 ends the
     * update. Every handled reply clears n_retry and is forwarded to _call.
     */
    public void onFirmRsp(IBleCmd.BtMsg msg) {
        boolean rst = false;
        if (msg.msg != null && msg.msg.length() >= 2 && _call != null) {
            if (msg.trcd.equals("6205") && msg.msg.length() > 6) {
                if (msg.msg.substring(0, 2).equals("01")) {
                	
                	msg.value = msg.msg.substring(6);
                    Log.w("BLECY002", "btget version valid success " + msg.pack);
                    rst = true;
                    btfmode = FIRM_UNKNOWN;                    
                } else {
                    Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                }
            } else if (msg.trcd.equals("6703") && msg.msg.length() >= 2) {
                if (msg.msg.substring(0, 2).equals("01")) {
                    btfmode = FIRM_SET_RAND;
                    btfirm = msg.msg.substring(6);
                    enbtfirm = AESEbcHelper.encrypt(btfirm, UtilsField.btkey());
                    cmdSetFirmRand();
                    Log.w("BLECY002", "btget version valid success " + msg.pack);
                    rst = true;
                } else {
                    Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                }
            } else if (msg.trcd.equals("6704") && msg.msg.length() >= 2) {
                if (msg.msg.substring(0, 2).equals("01")) {
                	btfmode = FIRM_PACKET_SET;                	
                    rst = true;
                } else {
                    Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                }
            } else if (msg.trcd.equals("7401") && msg.msg.length() >= 2) {
                if (msg.msg.substring(0, 2).equals("01")) {
                	btfmode = FIRM_PACKET_GET;                	
                    rst = true;
                } else {
                    Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                }
            } else if (msg.trcd.equals("7401") && msg.msg.length() >= 2) {
                if (msg.msg.substring(0, 2).equals("01")) {                    
                    rst = true;
                } else {
                    rst = true;
                    Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                }
            } else if (msg.trcd.equals("7601") && msg.msg.length() >= 2) {
                if (msg.msg.substring(0, 2).equals("01")) {                    
                    rst = true;
                } else {
                    rst = true;
                    Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                }
            } else if (msg.trcd.equals("7701") && msg.msg.length() >= 2) {
                if (msg.msg.substring(0, 2).equals("01")) {                   
                    rst = true;
                    sendFirmUpdate("");
                } else {
                    rst = true;
                    Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                }
            } else if (msg.trcd.equals("7721") && msg.msg.length() >= 2) {
                btfmode = FIRM_UNKNOWN;                
                if (msg.msg.substring(0, 2).equals("01")) {                   
                    rst = true;
                } else {
                    rst = true;
                    Log.e("lzhBLECY002", "btget version valid failed " + msg.pack);
                }
            }
            if (rst) n_retry = 0;
            if (rst && _call != null) {
                _call.onBleMsg(msg);
            }
        }
    }
        
    /**
     * Builds and sends a frame without touching s_time, so no firmware timer restarts.
     */
    public void sendCmd(String type, String code, String msg) {
        String cmd = getCmd(type, code, msg, btencode);
        BluetoothControl.sendCfg(cmd);        
    }
        
    /**
     * Sends at once and returns the frame as well; checkFirm calls it every tick while the stage
     * is GET_RAND.
     */
    public String cmdGetFireRand() {
    	String cmd = getCmd("27", "03", "0110", btencode);
    	BluetoothControl.sendCfg(cmd);
        return cmd;
    }
    
    public String cmdSetFirmRand() {
        String cmd = getCmd("27", "04", "0110" + enbtfirm, btencode);
        BluetoothControl.sendCfg(cmd);
        return cmd;
    }
        
    public void getVersion() {
    	String cmd = getCmd("22", "05", "01FF", btencode);
    	s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);        
    }

    @Override
    public void sendFirmInfo(String msg) {
        // Payload is 01, the byte count, then the data: "AABB" becomes "0102AABB". Stamping s_time
        // restarts checkFirm's 3000 ms wait.
        String cmd = getCmd("34", "01", String.format("01%02X%s", msg.length() / 2, msg), btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);        
    }

    @Override
    public void sendFirm(String msg) {
        // Stamping s_time restarts checkFirm's 2000 ms wait for this packet's reply.
        String cmd = getCmd("36", "01", msg, btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);        
    }

    @Override
    public void sendFirmCheck(String msg) {
        btfmode = FIRM_FIRM_CHECK;
    }    
    public void sendFirmCheckSend() {
        String cmd = getCmd("37", "01", "", btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);        
    }

    @Override
    public void sendFirmUpdate(String msg) {
        btfmode = FIRM_FIRM_RESULT;
    }    
    public void sendFirmUpdateSend() {
        String cmd = getCmd("37", "21", "", btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    @Override
    public void initFrimUpdate(IBleCmd.OnBleMsg call, int flag) {
        if (call == null) {
            _call = call;
            btfmode = FIRM_UNKNOWN;
        } else {
            _call = call;
            if (flag == 0) {
                btfmode = FIRM_GET_VER;
                getVersion();
            } else if (flag == 1) {
                btfmode = FIRM_GET_RAND;
                cmdGetFireRand();
            }
        }
    }
        
    /**
     * Like cmdGetFireRand, but also stamps s_time.
     */
    public void sendFirmGetRand() {
        String cmd = getCmd("27", "03", "0110", btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    /**
     * Like cmdSetFirmRand, but also stamps s_time.
     */
    public void sendFirmSetRand() {
        String cmd = getCmd("27", "04", "0110" + enbtfirm, btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }
    
    /**
     * n_retry counts packet-stage timeouts; s_time is the time of the last timed firmware send in
     * ms.
     */
    public int n_retry = 0;
    public long s_time = 0;
	/**
	 * Receives firmware progress and replies; null means nothing is reported.
	 */
	public OnBleMsg _call;
}
