/*
 * Implements one vehicle Bluetooth protocol on top of IBleCmd, turning app transaction codes into
 * hex command frames and handling the frames the device sends back. getCmd(String, TreeNode) maps
 * a code to a payload, the cmd* helpers wrap it, and the three-argument getCmd adds sequence,
 * checksum and optional AES encryption before BluetoothControl.sendCfg sends it. Incoming hex
 * arrives through onRecvice, which resynchronises on a frame header and hands fixed-length frames
 * to onMessage via getResponse and parseMsg. At most one request is tracked in _req at a time.
 * runThread, driven by checkThread, retries or expires that request, re-sends validation and sends
 * the periodic distance frame, while btmode records how far the validation handshake has
 * progressed.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleYZ00 extends IBleCmd {
	// guards _timer
	private Lock _lock = new ReentrantLock();				
	
	int _init;
	/**
	 * The single request awaiting a reply; it is cleared when a matching reply arrives, on timeout
	 * or expiry, or after the last retry in runThread.
	 */
	CmdRequest 	_req;
	long		_stime;	// send start time
	long		_thtime;	// response deadline  
	
	
	public static final char TST_AUTO_LEFT =' ';
	public static final char TST_VCL_LOK = ' ';
	public static final char TST_VCL_ENG = (char)0x10;
	public static final int TST_STATUS1 = 1;
	public static final int TST_STATUS2 = 2;
	
	/**
	 * Timestamp of the latest runThread pass, compared against send times and deadlines.
	 */
	private long _stimer;	
	long		_contime;		// connect time
	private Timer _timer;

	String _paswd;
	String _setpaswd;
	char _spaswd;

	@Override
	public synchronized void sendCmd(CmdRequest req) {
	    // Runs a housekeeping pass first, so a stale earlier request is resolved or timed out
	    // before _req is overwritten.
	    checkThread();
		if(btmode != MODE_VALID || BluetoothControl.isConnected() == false) {
			// Without a validated, connected link the caller is notified through _hb with message
			// 0 and nothing is sent.
			if(req._hb != null)
				req._hb.sendEmptyMessage(0);
			_req = null;
			return;
		}
		_req = req;
		// An empty _seq lets the three-argument getCmd fill in the sequence number of the frame
		// being built, which reply matching in onMessage then compares with trsq.
		_req._seq = "";
		String cmd;	
		cmd = getCmd(req._trcd, req._keys);
		
		_req._blecmd = cmd;
		_stime = System.currentTimeMillis();
		// runThread answers the client once this 2000 ms deadline passes without a reply, except
		// for shake, lock and unlock, which follow their own retry timing.
		_thtime = _stime + 2000;		
		
		ControllerHelper.addLoadingText("lang.tips.command");
		ControllerHelper.addLoadingText("lang.tips.conn_tcp");
		ControllerHelper.addLoadingText("lang.tips.request");
		ControllerHelper.addLoadingText("lang.tips.wait_srv");
		BluetoothControl.sendCfg(cmd);
		ControllerHelper.addLoadingText("lang.tips.response");
		return;
	}

    /**
     * Counts runThread passes; every second pass reads RSSI and every fourth resends validation
     * while the link is not validated.
     */
    private int _validseq;
    int getkey() {
        return 0;
    }
    
	@Override
    public void setConnect(boolean con){	
	    // On disconnect the handshake state resets to MODE_UNKNOWN and the timer is cancelled, so
	    // validation must start again on the next connect.
	    if(con == false) {
	        btmode = 0;
	        clear();
	        UtilsField.updateBtSt();
        } else {
            _contime = System.currentTimeMillis();
            // A new connection starts the handshake at MODE_GET_RAND, and the housekeeping pass
            // that follows can send the first validation frame.
            btmode = MODE_GET_RAND;        
            checkThread();
	        getkey();
            UtilsField.updateBtSt();

        }
	}

    @Override
    public void sendValid() {
        // Validation is only sent before MODE_VALID is reached; the checkThread call after it
        // re-enters runThread and bumps _validseq again, so that nested pass does not resend.
        if(btmode < MODE_VALID && BluetoothControl.isConnected()) {
            String cmd = cmdValid();
            BluetoothControl.sendCfg(cmd);
        }
        checkThread();
    }
    
	/**
	 * The modes are ordered, and comparisons such as btmode < MODE_VALID rely on that numeric
	 * order.
	 */
	final static int MODE_UNKNOWN =0;
	final static int MODE_GET_RAND=1;
	final static int MODE_SET_RAND=2;
	final static int MODE_VALID=3;
	int btmode= MODE_UNKNOWN;
	/**
	 * When true, commands go out as FF11/FF12 encrypted frames and incoming FF11/FF12 bodies are
	 * decrypted in parseMsg.
	 */
	public boolean btencode = true;
	
	/**
	 * Per-frame sequence number; getCmd increments it before use and wraps 256 back to 0, so it
	 * always fits two hex digits.
	 */
	int gsSequence = 0;
	static int gsi = 0;
	final String gsFill = "00000000000000000000000000000000";
	

	/**
	 * Accumulates received hex text until a whole frame is present.
	 */
	String buf;	
	/**
	 * Length in hex characters of the frame being collected; 0 means no header has been found yet.
	 */
	int mlen = 0;			
	@Override
	public synchronized boolean onRecvice(String msg) {
	    boolean ret = false;
		buf += msg;
		if(buf.length()>2) {
			if(mlen == 0) {
				// Drops one byte (two hex characters) at a time until the buffer starts with FF00,
				// FF11 or FF12; for example "12FF12…" becomes "FF12…".
				while(buf.length()>=6 )  {
					if(buf.substring(0, 4).equals("FF00") == false 
							&& buf.substring(0, 4).equals("FF11") == false
							&& buf.substring(0, 4).equals("FF12") == false)
						buf = buf.substring(2);		
					else
						break;
				}
				// Every frame is taken as 40 hex characters (20 bytes), matching the 4+2+32+2
				// layout getCmd builds for outgoing frames.
				if(buf.length() >= 6)
					mlen = 40;
		
			}
			// Only one frame is handled per call, and any surplus stays in buf for the next call.
			if(mlen > 0 && buf.length() >= mlen) {
				onMessage();
				ret = true;
			}
		}
		return ret;
	}
	
    /**
     * Updates lloc fields from a status reply according to msg.trsq, then refreshes the device
     * views; parseMsg sets msg.trcd equal to the frame type.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        char[] b = Hex.hex2char(msg.msg);
        
        // Payloads shorter than 10 hex characters, or no current device, leave the status
        // untouched.
        if(dev == null || msg.msg.length() < 10)
            return;
        TreeNode lloc = dev.node("lloc");
        try {
            int status = (int)b[0] & 0x01;
            if(status > 0) {
            }            
            if (msg.trsq.equals("35")==true) {
                if (msg.trcd.equals("01")==true)
                    lloc.set("lockst", "1");    // 鎖車
                else
                    lloc.set("lockst", "0");    // 解鎖                
            } else if (msg.trsq.equals("24")==true) {   // 關引擎
                lloc.set("acc", "0");    // 關閉
                lloc.set("eng", "0");
            } else if (msg.trsq.equals("26")==true) {   // Engine Start
                lloc.set("acc", "1");    // 起動
                lloc.set("eng", "1");
            } else if (msg.trsq.equals("27")==true) {   // 掀開行李箱
                if (msg.trcd.equals("01")==true)
                    lloc.set("trunk", "1");
                else
                    lloc.set("trunk", "0");
            }

            UtilsField.parseVstStatus(lloc);
            UtilsField.sendUpdate(0,null);
            // The pending wait is read before parseStatus runs and is completed only when the acc
            // bit computed from the new status equals the flag it waits for.
            IAction.Delegate call = ConnTcpStatus.getWait();
            UtilsField.parseStatus(lloc);    
    		UtilsField.updateDevStatus(lloc);  
            if(call != null) {
                int bit = UtilsField.getStAcc(lloc);
                if(bit == ConnTcpStatus.getWaitFlag()) {
                    call.finishExecute(0, null);   
                    ConnTcpStatus.clearWait();
                    }   
            }            
        } catch (NullPointerException e){
        } catch (Exception e){        
        }
    }
    /**
     * Rebuilds the 16-character vst string from a type-69 payload and completes any pending wait
     * whose flag now matches.
     */
    public void parserStatus69(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        char[] b = Hex.hex2char(msg.msg);
        
        if(dev == null || msg.msg.length() < 10)
            return;
        TreeNode lloc = dev.node("lloc");
        try {
            int status = (int)b[0] & 0x01;
            if(status > 0) {
            }            
            String vst = lloc.get("vst");   // vehicle status
            // A missing, wrongly sized or all-zero vst is replaced by the default pattern, so the
            // last six characters spliced in below always come from a 16-character string.
            if(vst.isEmpty() || vst.length()!= 16)
                vst = "0000001000000000";
            else if(vst.equals("0000000000000000"))
                vst = "0000001000000000";
            String st = "";
            // Takes msg characters 2..8, then 10..12, then 8..10, then stored vst from 10; for msg
            // "AABBCCDDEEFF" and the default vst this gives "BBCCDDFFEE000000". The slices need at
            // least 12 characters, and a shorter payload ends in the catch below without updating
            // lloc.
            st = msg.msg.substring(2,2+6) + msg.msg.substring(10,10+2) + msg.msg.substring(8,8+2) + vst.substring(8+2);
            {
                vst = st;
                lloc.set("vst", vst);            
                UtilsField.sendUpdate(0,null);
                IAction.Delegate call = ConnTcpStatus.getWait();
                UtilsField.parseVstStatus(lloc);    
        		UtilsField.updateDevStatus(lloc);  
                if(call != null) {
                    int bit = UtilsField.getStAcc(lloc);
                    if(bit == ConnTcpStatus.getWaitFlag()) {
                        call.finishExecute(0, null);   
                        ConnTcpStatus.clearWait();
                        }   
                }        
            }
        } catch (NullPointerException e){
        } catch (Exception e){        
        }
    }    
	 
	/**
	 * Dispatches one complete frame by type: 69 updates vehicle status, 33 finishes validation, 39
	 * acknowledges beacon lock or unlock, and 35 or other types complete the pending request.
	 */
	public void onMessage() {	
		BtMsg msg = new BtMsg();		 
		
		if(getResponse(msg) && msg.trcd != null && msg.type != null) {		
			
			if(msg.type.equals("69")) {
			    parserStatus69(msg);
			
			} else if (msg.type.equals("33")==true) {	// 接收加密隨機碼
				// btrand becomes the session key that parseMsg and getCmd use for FF12 frames;
				// while the frame stays 40 characters, trsq (2) plus msg (30) give the 32
				// characters runThread expects.
				btrand = msg.trsq + msg.msg;
				btmode = MODE_VALID;    					
				UtilsField.updateBtSt();
			}  else if (msg.type.equals("34")==true) {

			}  else if (msg.type.equals("39")==true) {	// beacon command	
			    // With a request pending, its code decides which acknowledgement time to stamp;
			    // without one, pkecmd (set in getCmd) identifies the lock or unlock that was sent.
			    if(_req != null) {
    			    if(_req._trcd.equals("303117")) {
    			        BLESend._tmunlock = System.currentTimeMillis();  
    			       }
    			    else if(_req._trcd.equals("303112")) {
    	                BLESend._tmlock = System.currentTimeMillis();       
    			        }
    			    _req = null;
			        pkecmd = "";
			    }
			    else if(pkecmd.equals("303117")) {
                    BLESend._tmunlock = System.currentTimeMillis();  
                    pkecmd = "";    
                    }
			    else if(pkecmd.equals("303112")) {
                    BLESend._tmlock = System.currentTimeMillis();   
                    pkecmd = "";    
                    }
			        
		    }  else if (msg.type.equals("35")==true) {
		        if(_req != null) {
		            // A reply completes the request when it carries the request's sequence number;
		            // the shared gsTxnRecv node is cleared, given code 000000 and sent to the
		            // request's slot.
		            if(_req._seq == null && msg.trcd.equals("35")) {
                        if(_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);   
                            }
                        _req._bleparm = "suc";
		                MyApplication.gsTxnRecv().clear();
		            	UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
		            	CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
		            	UtilsDialog.hideWaiting();
		            	_req = null;	// free 
		            } else if(_req._seq.equals(msg.trsq)) {
		                if(_req._hbs != null) {
		                    _req._hbs.sendEmptyMessage(0);   
		                    }
                        _req._bleparm = "suc";
		                MyApplication.gsTxnRecv().clear();
                        UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                        CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                        _req = null;    // free 
                        UtilsDialog.hideWaiting();                        
                    }
		        }
			}  else {
				
				if(_req != null) {
					// Same completion path as type 35, used for the type-12 frames built by
					// cmdStart, cmdStop and cmdPainc.
					if(_req._seq == null && msg.trcd.equals("12")) {
	                    if(_req._hbs != null) {
	                        _req._hbs.sendEmptyMessage(0);   
	                        }		        
                        _req._bleparm = "suc";
	                    MyApplication.gsTxnRecv().clear();
	                	UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
	                	CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
						_req = null;	// free 
						UtilsDialog.hideWaiting();
						
					} else if(_req._seq.equals(msg.trsq)) { 
	                    if(_req._hbs != null) {
	                        _req._hbs.sendEmptyMessage(0);   
	                        }		      
                        _req._bleparm = "suc";
	                    MyApplication.gsTxnRecv().clear();
	                	UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
	                	CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
	                    _req = null;    // free 
                        UtilsDialog.hideWaiting(); 
					}
				}
			}
		}
	}
	
	
		
	@Override
	public boolean getResponse(BtMsg msg) {
		boolean ret = false;
		// Cuts exactly mlen characters off buf and resets mlen, so onRecvice searches for a fresh
		// header next time; with mlen 0 the cut is empty and parseMsg returns false.
		if(buf.length() >= mlen) {
			String rsp = buf.substring(0, mlen);
			buf = buf.substring(mlen);
			mlen = 0;
			ret = parseMsg(rsp, msg);
		}
		return ret;
	}

	public boolean parseMsg(String rsp, BtMsg msg) {
		boolean ret = false;
		if(rsp.length() >= 6) {		
			// This prefix only moves the handshake to MODE_SET_RAND; the frame is not parsed and
			// false is returned.
			if(rsp.substring(0, 8).equals("FF050200")){
				btmode = MODE_SET_RAND;
			}
			else if(chkRsp(rsp)) {
				try {
				    msg.pack = rsp;
				    // FF11 bodies are decrypted with the stored device key and FF12 bodies with
				    // btrand; the body lies between the 6-character header and the 2-character
				    // checksum.
				    if(btencode) {
    					String sk = rsp.substring(2, 4);
    					if(sk.equals("11")) {	// 解密命令
    						String en = rsp.substring(6, rsp.length()-2);						
    						// An AES block is 16 bytes, so a body that is not a multiple of 32 hex
    						// characters is rejected.
    						if(en.length()%32 != 0)
    							return ret;
    						String btkey = UtilsField.btkey(null);
    						String dn = AESEbcHelper.decrypt(en, btkey);
    						rsp = rsp.substring(0, 6) + dn + rsp.substring(rsp.length()-2);
    					} else if(sk.equals("12")) {	// 解密命令
    						String en = rsp.substring(6, rsp.length()-2);						
    						if(en.length()%32 != 0)
    							return ret;
    						String dn = AESEbcHelper.decrypt(en, btrand);
    						rsp = rsp.substring(0, 6) + dn + rsp.substring(rsp.length()-2);
    					} 
				    }
						
					// Frame layout is header (4), type (2), sequence (2), payload, checksum (2);
					// trcd is set to the type, which the handlers in onMessage compare against.
					msg.type = rsp.substring(4, 6);
					msg.trsq = rsp.substring(6, 8);
					msg.msg = rsp.substring(8, rsp.length()-2);
					msg.trcd = msg.type;
					if( msg.msg == null)
				    	msg.msg= "";

				} catch (StringIndexOutOfBoundsException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}	
				// True is returned even when a parse exception was printed, so onMessage also
				// checks that type and trcd are not null.
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Accepts every frame; parseMsg does no checksum test of its own.
	 */
	public boolean chkRsp(String msg) {
		return true;
	}

	@Override
	public void clear() {
		_lock.lock();
		if(_timer != null){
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
	 * Periodic housekeeping shared by sendCmd, setConnect and sendValid; it is synchronized with
	 * the other entry points through the same object monitor.
	 */
	private synchronized void runThread() {//// run main    
		_validseq++;
		_stimer = System.currentTimeMillis();

		if(BluetoothControl.isConnected()) {
		    if(btmode < MODE_VALID || btrand.length() != 32) {
			    if (_validseq%4==0) {
			    	sendValid();
			        }
			    }
		    if(_validseq%2==0) {
		        BluetoothControl.onReadRemoteRssi();
		    }
		}		
		// If no frame has gone out for more than 900 ms, the distance frame is sent, which sendDis
		// does only after validation.
		if(_stimer - BluetoothControl.tmsend >900)
		    sendDis();

		try { 
			if(_req != null) { 
				// Shake, lock and unlock are resent instead of timed out: once after 900 ms (_ret
				// 11 blocks a second early resend) and again after 1900 ms, when the request is
				// dropped.
				if (_req._trcd != null && _req._trcd.equals("303119") || _req._trcd != null && _req._trcd.equals("303112") || _req._trcd != null && _req._trcd.equals("303117") ) { // shake, lock, unlock: resend
					if(_stimer - _req._tmsend > 1900) {
		                BluetoothControl.sendCfg(_req._blecmd);
					    _req = null;
					    }
					else if(_stimer - _req._tmsend > 900 && _req._ret != 11 ) {
					    _req._ret = 11;
		                BluetoothControl.sendCfg(_req._blecmd);
					    }
					}
				else if(_stimer > _thtime) {	//response to client
	                if(_req._hb != null) {
	                    _req._hb.sendEmptyMessage(0);   
	                    }		    				    
				    else
				        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
					_req = null;
				} else if(_stimer > _req._expire - 3)	{
					UtilsDialog.hideWaiting();
					UtilsMsg.response(_req._slot, _req._mode, "EC0177");
					_req = null;
		    	}
			}
		} catch(Exception e){
			UtilsDialog.hideWaiting();
		}	
	}
	
	/**
	 * Empty strings keep the length() and equals() calls in runThread and onMessage from hitting
	 * null before the first handshake.
	 */
	public BleYZ00() {
		btrand = "";
		btrandkey = "";
		enbtrand = "";
		btfirm = "";
		enbtfirm = "";
		pkecmd ="";		
	}	
	

	/**
	 * Sends the beacon distance as an unencrypted type-34 frame, and only after validation.
	 */
	private void sendDis(){//// sends the beacon distance
	    String cmd;
		if(btmode == MODE_VALID) {
			cmd = cmdTimer();
            BluetoothControl.sendCfg(cmd);
			}	
	}
    /**
     * Builds one command frame: payload padded or cut to 30 hex characters, prefixed by header,
     * type and sequence, and followed by a checksum.
     */
    public String getCmd(String type, String msg, boolean en) {
    	String key ,cmd, log, enmsg, fm;
		key = UtilsField.btkey(null);			
    	gsSequence++;
    	if(gsSequence > 0xFF)
    		gsSequence = 0;
    	// Short payloads are zero-filled and long ones truncated to 15 bytes; for example "2701"
    	// becomes "2701" followed by 26 zeros.
    	msg += "0000000000000000000000000000";
    	msg = msg.substring(0, 30);    
		// Fills in the sequence number of the pending request so its reply can be matched on trsq.
		if(_req != null && _req._seq.isEmpty())
			_req._seq = String.format("%02X", gsSequence);
    	fm = "";
    	if(en) {
    		if(btmode < BleYZ00.MODE_VALID)
    			fm = String.format("FF11%s%02X%s", type, gsSequence, msg);
    		else 
    			fm = String.format("FF12%s%02X%s", type, gsSequence, msg);  
    		}
    	else
			fm = String.format("FF00%s%02X%s", type, gsSequence, msg);

		log = "EXTRA_DATA BLE Send";
		LogManager.i(log,fm);	    
        // checksum over the plain frame
        int chk =0;
        char[] send = Hex.hex2char(fm);
        int len = send.length;         
		for(int i = 0; i < len; i++)
            chk += send[i];
	    chk = chk % 256;

		if(en) {
			// Sequence plus payload make 32 hex characters, exactly one AES block, encrypted with
			// the device key before validation and with btrand after it.
			cmd = String.format("%02X%s", gsSequence, msg);
			if(btmode < BleYZ00.MODE_VALID)
                key = UtilsField.btkey(null);
			else 
	            key = btrand;
	    	enmsg = AESEbcHelper.encrypt(cmd, key);
			if(btmode < BleYZ00.MODE_VALID)
				fm = String.format("FF11%s%s", type, enmsg);
			else 
			fm = String.format("FF12%s%s", type, enmsg);
		} else
			fm = String.format("FF00%s%02X%s", type, gsSequence, msg);
        // The final frame is 40 hex characters, the same fixed length that onRecvice expects for
        // replies.
        cmd = String.format("%s%02X", fm, chk);
        return cmd;
    }
	public String cmdTimer() {
    	String cmd = getCmd("34", String.format("%02X", MyApplication.gsIbeacon().getDis()), false);
		return cmd;		
	}
	
	/**
	 * btrand holds the session key from the type-33 reply; pkecmd remembers the last beacon lock
	 * or unlock code so a type-39 acknowledgement can be attributed after _req is gone.
	 */
	String btrand,btrandkey, enbtrand, btfirm, enbtfirm,pkecmd;	
	public String cmdValid() {
		String cmd;		
		// While the link is not yet validated, this frame goes out as FF11 under the device key.
		_paswd = "303030303030";	
    	cmd = getCmd("33", _paswd, btencode);
		return cmd;		
	}
	public String cmdBeacon(String msg) {
		String cmd;
    	cmd = getCmd("39", msg, btencode);
		return cmd;		
	}
	/**
	 * Wraps msg in an inner packet: "AA55", a length byte (payload bytes + 2), the payload and a
	 * checksum over the length and payload bytes, all sent as type 35. For "2701": length 4,
	 * checksum 0x04+0x27+0x01 = 0x2C, giving "AA550427012C".
	 */
	public String cmdMake(String msg) {
		String cmd;		
        int chk =0;
        cmd = "AA55" + String.format("%02X", msg.length()/2+2);
        cmd += msg;
        char[] send = Hex.hex2char(cmd);
        int len = send.length;
        for(int i = 2; i < len; i++)
            chk += send[i];
        chk = chk % 256;
       	cmd += String.format("%02X", chk);
    	cmd = getCmd("35", cmd, btencode);
		return cmd;		
	}
	/**
	 * Appends the device stop delay as one hex byte; with no current device, or a delay of 0, "1E"
	 * is used instead.
	 */
	public String cmdStart(String msg) {
		String cmd;
		TreeNode dev =  UtilsField.curdev();
		String delay = "1E";
		if(dev != null) {
			String sdelay = dev.get("stopdelay");
			delay = String.format("%02X", dev.getInt("stopdelay"));
		}
		if(delay.equals("00"))
			delay = "1E";
    	cmd = getCmd("12", msg + delay, btencode);
		return cmd;		
	}	
	public String cmdStop(String msg) {
		String cmd;
    	cmd = getCmd("12", msg, btencode);
		return cmd;		
	}
	public String cmdPainc() {
		String cmd;
    	cmd = getCmd("12", "00000100", btencode);
		return cmd;		
	}
	@Override
	public boolean isValid() {
		return btmode == MODE_VALID;
	}
    /**
     * True as soon as a connection starts the handshake, even before validation completes.
     */
    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }    
	@Override
	public String getValid() {
		return cmdValid();
	}	

	/**
	 * Maps a transaction code to a complete frame; lock and unlock go out as type-39 beacon frames
	 * and record pkecmd, and an unknown code yields an empty string.
	 */
	@Override
	public String getCmd(String at, TreeNode resp){//// maps a transaction code to its BLE command
		String cmd="";		
		if (at.equals("303130")==true)
			cmd = cmdMake("2701");	
		else if (at.equals("303131")==true)
			cmd = cmdMake("2701");	
		else if (at.equals("303124")==true)
            cmd = cmdMake("2602");   
		else if (at.equals("303125")==true)
            cmd = cmdMake("2602");   
		else if (at.equals("303126")==true)
            cmd = cmdMake("2602");   
		else if (at.equals("303127")==true)
            cmd = cmdMake("2602");   
		else if (at.equals("303120")==true)
			cmd = cmdMake("2601");	
		else if (at.equals("303121")==true)
			cmd = cmdMake("2601");	
		else if (at.equals("303122")==true)
			cmd = cmdMake("2601");	
		else if (at.equals("303101")==true){
			cmd = cmdMake("2501");	
			}
		else if (at.equals("303103")==true){
			cmd = cmdMake("00004000");	
			}			
		else if (at.equals("303110")==true)
			cmd = cmdMake("2301");	
		else if (at.equals("303111")==true)
			cmd = cmdMake("2301");	
		else if (at.equals("303115")==true)
			cmd = cmdMake("2302");	
		else if (at.equals("303116")==true)
			cmd = cmdMake("2302");
		else if (at.equals("303132")==true)
			cmd = cmdMake("2203");	
		else if (at.equals("303133")==true)
			cmd = cmdMake("2204");	
		else if (at.equals("303112")==true) // 鎖車
			{
			pkecmd = at;
			cmd = cmdBeacon("00010000");
			}
		else if (at.equals("303117")==true) // 解鎖
			{
			pkecmd = at;
			cmd = cmdBeacon("01000000");
			}
		else if (at.equals("303119")==true) {	// shake
			cmd = cmdMake("2309");
			}
		return cmd;
	}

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
    public void initFrimUpdate(OnBleMsg call, int update) {
        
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
     * Records a lock without sending a frame; it needs PKE enabled, the unlock counter ahead of
     * the lock counter and more than 4000 ms since a recorded unlock, and it returns -1 otherwise.
     */
    @Override
    public int sendBleLockSet() {
        int ret = -1;
        if(UtilsField.isBlePke() == false  
                || BLESend._unlocked <= BLESend._locked 
                || BLESend._timeunlock <= 0
                || System.currentTimeMillis() - BLESend._timeunlock <= 4000)
        
            return ret;    
        BLESend._locked = BLESend._unlocked;
        BLESend._tmlock = BLESend._timelock = System.currentTimeMillis();             
        return 0;
    }     
    @Override
    public int sendBleLock() {
        int ret = -1;
        // Locks only when the unlock counter is ahead, or the counters are equal with no lock
        // acknowledgement stamped and at least 3000 ms since the last lock; in every case the last
        // unlock must be recorded and more than 4000 ms old.
        if(!UtilsField.isBlePke()
                || isValid() ==false
                || (BLESend._unlocked != BLESend._locked || BLESend._tmlock !=0) && BLESend._unlocked <= BLESend._locked
                || (BLESend._unlocked <= BLESend._locked && (BLESend._tmlock !=0 || System.currentTimeMillis() - BLESend._timelock < 3000))
                || BLESend._timeunlock <= 0
                || System.currentTimeMillis() - BLESend._timeunlock <= 4000)
            return ret;

        CmdRequest req = new CmdRequest();
        req._keys = new TreeNode();   

        req._ip = "";                
        req._domain = "";                
        req._domain2 = "";                
        req._domain3 = "";                
        req._port = Server.getPortCmd();       
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout;
        req._slot = -1;
        req._mode = 1;
        req._tmsend = System.currentTimeMillis();
        req._trcd = "303112";
        sendCmd(req);
        
        // Brings the counters level and clears _tmlock, which the type-39 acknowledgement in
        // onMessage sets again.
        BLESend._locked = BLESend._unlocked;
        BLESend._tmlock = 0;             
        BLESend._timelock = System.currentTimeMillis();             
        return 0;
    }    

    @Override
    public int sendBleUnlock() {
        int ret = -1;
        // Unlocks when both counters are 0 or below, or when they differ with no unlock
        // acknowledgement stamped and at least 2900 ms since the last unlock; equal positive
        // counters refuse.
        if(!UtilsField.isBlePke()
                || isValid() ==false
                || BLESend._unlocked != BLESend._locked 
                && (BLESend._tmunlock != 0 || System.currentTimeMillis() - BLESend._timeunlock < 2900)
                || (BLESend._unlocked == BLESend._locked && BLESend._unlocked > 0))
            return ret;

        CmdRequest req = new CmdRequest();
        req._keys = new TreeNode();   

        req._ip = "";                
        req._domain = "";                
        req._domain2 = "";                
        req._domain3 = "";                
        req._port = Server.getPortCmd();       
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout;
        req._slot = -1;
        req._mode = 1;
        req._tmsend = System.currentTimeMillis();
        req._trcd = "303117";
        sendCmd(req);
        
        // Puts the unlock counter one ahead, for example locked 3 gives unlocked 4, which a later
        // lock levels again.
        BLESend._unlocked = BLESend._locked+1;
        BLESend._tmunlock = 0;   
        BLESend._timeunlock = System.currentTimeMillis();            
        return 0;
    }



    @Override
    public void sendShake() {
        // Shake is sent only when the config value is positive and the link is validated;
        // runThread then handles its resends.
        int shk = MyApplication.gsRuntime().getInt("config.bleshake");
        if(shk > 0 && isValid()) {
            CmdRequest req = new CmdRequest();
            req._keys = new TreeNode();   
            req._ip = Server.getIp();                
            req._domain = Server.getDomain();                
            req._domain2 = Server.getDomain2();                
            req._domain3 = Server.getDomain3();                
            req._port = Server.getPortCmd();       
            req._timeout = Server.getTimeout();
            req._expire = System.currentTimeMillis() + req._timeout;
            req._tmsend = System.currentTimeMillis();
            req._slot = -1;
            req._mode = 1;
            req._trcd = "303119";
            sendCmd(req);

            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
            }
        return;
    }


}
