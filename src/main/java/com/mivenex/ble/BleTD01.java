/*
 * Drives a Bluetooth device that speaks a framed hex protocol. getCmd builds outgoing commands as
 * "FF55"-headed frames with a CRC-16 and a byte sum, and sends them through
 * BluetoothControl.sendCfg. On connect, setConnect derives a six-digit password with getkey and
 * starts a handshake, and onMessage moves btmode through its stages according to reply types 1F,
 * 30 and 31. sendCmd accepts app requests only once btmode is MODE_VALID, while runThread retries
 * validation, polls RSSI and times requests out. onRecvice gathers incoming text, getResponse
 * splits it into frames and parserStatus turns them into device state; most fields are static and
 * shared across instances.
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

public class BleTD01 extends IBleCmd{
    static final int MODE_UNKNOWN=0;
    static final int MODE_GET_RAND=1;
    static final int MODE_SET_RAND=2;
    static final int MODE_VALID=3;
    
    /**
     * Set to 0 on disconnect and 1 on connect, to 2 after a 1F reply and to 3 after a 30 reply;
     * sendCmd refuses work below 3.
     */
    static int btmode=0;//蓝牙模式：0-未连接；1-等待随机数；2-密码协商；3-密码校验；
    public static boolean btencode=true;// 是否加密
    
    static int gsSequence=0;//序列号
    final   String gsFill="00000000000000000000000000000000";
    static  String btrand="";//随机数
    static  String btrandkey="";
    static  String enbtrand="";//加密后的随机数
    static  String btfirm="";//固件信息
    static  String enbtfirm="";//加密后的固件信息
    
    static  String _cmd="";
    static  String _trcd="";//当前处理的交易
    CmdRequest _req;
    private long   _stimer;
    long _stime;
    /**
     * Send time plus 2000 ms; runThread times the request out once its own clock passes this
     * value.
     */
    long _thtime;
    String buf="";
    /**
     * Hex length of the frame being assembled, or 0 while no header has been found yet.
     */
    int mlen=0;
    
	static String _paswd="";
	/**
	 * getkey sets this to 0xFF and a 31 reply sets it to 1; a 1F reply sets it to 0, which makes
	 * sendValid set the password first.
	 */
	static int _spaswd=0;
	/**
	 * Seed that getCmd passes to do_crc_16 for every outgoing frame.
	 */
	static int _crckey=0;
	static int gsi=0;

	
	public BleTD01(){
		super();
	}
	
	/**
	 * CRC-16 with polynomial 0x1021, processed most significant bit first. Each byte is moved into
	 * the high half of a 16-bit word, and for each of its 8 bits the register shifts left, XORing
	 * in the polynomial when the top bits of register and data differ. The short casts turn that
	 * top bit into the sign, and the masks keep every value to 16 bits.
	 */
	public int do_crc_16(char msg[], int _seed) {
		int crc_reg = _seed;
		int poly = 0x1021;
		int data;

		for (int i = 0; i < msg.length; i ++) {
			/* 一字节放在2字节最高位 */
			data = ((int)msg[i] << 8) & 0xffff;

			/* 处理8个bit位 */
			for (int j = 0; j < 8; j ++) {

				if ((((short)crc_reg ^ (short)data) < 0)) {
                    crc_reg = ((crc_reg << 1) ^ poly) & 0xffff;
                } else {
                    crc_reg = (crc_reg << 1) & 0xffff;
                }

                data = (data << 1) & 0xffff;
            }

        }
        crc_reg &= 0xffff;
        return crc_reg;
    }
	
	/**
	 * Builds the password from the first six digits in UtilsField.btkey(), skipping other
	 * characters. For example, "A1B2C3D4" gives "1234", which is padded to "1234121212" and cut to
	 * "123412" before Hex.printHexString. An empty key yields "121212". It also sets _spaswd
	 * nonzero and resets the CRC seed.
	 */
	public static int getkey() {
    	String key=UtilsField.btkey();
    	int i=0;
    	int p=0;
    	char[] ptr=key.toCharArray();
    	_paswd="";
    	for(;i<6 && p<ptr.length;p++){
    		if(ptr[p]>='0' && ptr[p]<='9'){
    			_paswd+=ptr[p];
    			++i;
    		}
    	}
    	
    	// 不足6位时用"121212"补齐
    	_paswd+="121212";
    	_paswd=_paswd.substring(0,6);
    	_paswd=Hex.printHexString(_paswd.getBytes());
    	_spaswd=0xFF;
    	_crckey=0x5AA5;
    	return 0;
    }
	
	/**
	 * Refuses the request with an empty handler message, or code EC0174, unless the link is
	 * validated and connected. Otherwise _req is stored before getCmd runs, so that getCmd can
	 * record the reply type it waits for; runThread then checks the 2-second deadline.
	 */
	@Override
	public synchronized void sendCmd(CmdRequest  req){
		checkThread();
        if (btmode != MODE_VALID || !BluetoothControl.isConnected()) {
			if(req._hb!=null){
				req._hb.sendEmptyMessage(0);
			}else{
				UtilsMsg.response(req._slot,req._mode, "EC0174");
			}
			_req=null;
        }else{
	        _req=req;
	        String cmd=getCmd(req._trcd,req._keys);
	        _stime=System.currentTimeMillis();
	        _thtime=_stime+2000;
        	ControllerHelper.addLoadingText("lang.tips.command");
	        ControllerHelper.addLoadingText("lang.tips.conn_tcp");
	        ControllerHelper.addLoadingText("lang.tips.request");
	        ControllerHelper.addLoadingText("lang.tips.wait_srv");
	        BluetoothControl.sendCfg(cmd);
	        ControllerHelper.addLoadingText("lang.tips.response");
        }
    }
    
	public String cmdValid(String paswd){
		String cmd=getCmd("30",paswd,btencode);
		return cmd;
	}
	
	@Override
	public void sendValid(){
		// Runs only in modes 1 and 2. When _spaswd is 0 the password is set first; otherwise the
		// stored password is checked.
		if(btmode<3 && btmode!=0){
			if(_spaswd==0){
				sendSetPaswd();
			}else{
				String cmd=cmdValid(_paswd);
				BluetoothControl.sendCfg(cmd);
			}
			++gsi;
		}
		// sendValid and runThread call each other, but runThread resends only when _validseq%4 is
		// 0, and its next increment makes that nonzero, so the recursion stops after one round.
		checkThread();
		return;
	}
	
	String cmdSetPaswd(String setpaswd){
		String cmd=getCmd("31",setpaswd,btencode);
		return cmd;
	}
	
	/**
	 * Validates with the fixed initial password and then sends the new one under type 31; the 100
	 * ms sleep keeps the two frames apart.
	 */
	void sendSetPaswd(){
		// 先用初始密码校验，再设置新密码
		String cmd=cmdValid("313233343536");
		BluetoothControl.sendCfg(cmd);
		SystemClock.sleep(100);
		BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
	}
	
    @Override
	public void setConnect(boolean con){
    	if(!con){
    		btmode=MODE_UNKNOWN;//未连接
    		UtilsField.updateBtSt();
    		clear();
    	}else{
    		btmode=MODE_GET_RAND;//等待
    		getkey();
    		checkThread();
    		sendValid();
    		UtilsField.updateBtSt();
    	}
    }
    
    private Timer _timer;
    private Lock _lock=new ReentrantLock();
    @Override
    public void clear(){
        _lock.lock();
        if(_timer!=null){
            _timer.cancel();
            _timer=null;
		}
        _lock.unlock();
    }
    
    private int _validseq=0;
    @Override
    public void checkThread(){
    	runThread();
        return;
    }
        
    /**
     * While connected and not yet validated, every fourth call resends validation; every second
     * call asks for RSSI. A pending request fails with EC0174 once 2 seconds have passed since
     * sending, or with EC0177 once the clock passes _req._expire minus 3.
     */
    public synchronized void runThread(){
        ++_validseq;
    	_stimer=System.currentTimeMillis();
   		if(BluetoothControl.isConnected()){
   			if(btmode<3 && _validseq%4==0){
    			sendValid();
    		}

    		if(_validseq%2==0){
    			BluetoothControl.onReadRemoteRssi();
    		}
   		}
   		
        try{
			if(_req==null) {
			    return;
			}
			
			if(_stimer>_thtime){
				if(_req._hb!=null){
					_req._hb.sendEmptyMessage(0);
				}else{
					UtilsMsg.response(_req._slot,_req._mode, "EC0174");//超时
				}
				_req=null;//超过2秒
			}else if(_stimer>(_req._expire-3)){
				UtilsDialog.hideWaiting();
				UtilsMsg.response(_req._slot,_req._mode, "EC0177");
				_req=null;
			}
		}catch(Exception ex){
			UtilsDialog.hideWaiting();
		}
    }
    
    /**
     * The frame is FF 55, a length byte, a type byte, the data, the CRC low and high bytes, a sum
     * byte and 00. The length byte is the data bytes plus 4, so type "01" with data "000000"
     * starts "FF550701000000". The CRC covers everything before it; the sum adds the bytes from
     * the length byte on, CRC included, modulo 256. A CRC failure returns "". gsSequence counts
     * frames and wraps from 255 to 0.
     */
    public String getCmd(String seq,String sdata,boolean encode){
    	int flen=0;
    	int len=sdata.length()/2;

        gsSequence++;
        if(gsSequence>0xFF){gsSequence=0;}
    	String msg=sdata;
    	int blen=len+flen+4;
    	int tlen=blen;
    	msg=String.format("FF55%02X%s%s",tlen,seq,msg);
    	int crc=0;
    	try{
    		crc=do_crc_16(Hex.hex2char(msg),_crckey);
    	}catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    	// CRC低字节在前
    	String tcrc=String.format("%04X", crc);
    	msg=msg+tcrc.substring(2, 4)+tcrc.substring(0, 2);
    	
    	// 和校验：从第3个字节开始累加
    	char[] send=Hex.hex2char(msg);
    	int i=2;
    	int len2=send.length;
    	int crcsum=0;
    	for(;i<len2;i++){
            crcsum+=send[i];
        }
    	int chksum=crcsum%256;
    	msg=String.format("%s%02X",msg,chksum)+"00";
        return msg;
    }
    
    //设备相关的操作
    public void sendUnlock(){
    	BluetoothControl.sendCfg(cmdUnLock(""));
    }
    
    public String cmdLock(String sdata){
    	String smsg=getCmd("01","000000",btencode);
    	return smsg;
    }
    
    public String cmdUnLock(String sdata){
    	String smsg=getCmd("01","010000",btencode);
    	return smsg;
    }
    
    public String cmdTrunkClose(){
    	String smsg=getCmd("12","00080000",btencode);
    	return smsg;
    }
    
    /**
     * Ignores sdata. The data is 01, then the device's stopdelay as two decimal digits, then B0; a
     * stopdelay of 15 gives "0115B0". With no current device, or a delay of 0, it uses 30.
     */
    public String cmdStart(String sdata) {
    	String seconds="30";
    	TreeNode dev = UtilsField.curdev();
    	if(dev!=null){
    		dev.get("stopdelay");
    		seconds=String.format("%02d", dev.getInt("stopdelay"));
    	}
    	if(seconds.equals("00")){
    		seconds="30";
    	}
    	
    	String cmd=getCmd("05","01"+seconds+"B0",btencode);
		return cmd;
    }
    
    @Override
    public boolean isValid(){
    	return btmode == MODE_VALID;
    }
    
    public boolean isConnect(){
    	return btmode != MODE_UNKNOWN;
    }
    
    @Override
    public String getValid(){
        String cmd=cmdUnLock("01000000");
        return cmd;
    }
    
    @Override
    public String getCmd(String  trcd,TreeNode root){
        String cmd="";
        if(trcd.equals("303130")){
			cmd=getCmd("10","000000",btencode);
			if(_req!=null){
				_req._seq="10";
			}
		}else if(trcd.equals("303131")){
			cmd=getCmd("10","010000",btencode);
			if(_req!=null){
				_req._seq="10";
			}
		}else if(trcd.equals("303101")){
			cmd=getCmd("11","000000",btencode);
			if(_req!=null){
				_req._seq="11";
			}
		}else if(trcd.equals("303124")){
			cmd=getCmd("05","0000B0",btencode);
			if(_req!=null){
				_req._seq="06";
			}
		}else if(trcd.equals("303125")){
			cmd=getCmd("05","0000B0",btencode);
			if(_req!=null){
				_req._seq="06";
			}
		}else if(trcd.equals("303126")){
			cmd=getCmd("05","0000B0",btencode);
			if(_req!=null){
				_req._seq="06";
			}
		}else if(trcd.equals("303127")){
			cmd=getCmd("05","0000B0",btencode);
			if(_req!=null){
				_req._seq="06";
			}
		}else if(trcd.equals("303120")){
			cmd=cmdStart("020000");
			if(_req!=null){
				_req._seq="06";
			}
		}else if(trcd.equals("303121")){
			cmd=cmdStart("030000");
			if(_req!=null){
				_req._seq="06";
			}
		}else if(trcd.equals("303122")){
			cmd=cmdStart("070000");
			if(_req!=null){
				_req._seq="06";
			}
		}else if(trcd.equals("303103")){
		}else if(trcd.equals("303110")){
			cmd=getCmd("01","000000",btencode);
			if(_req!=null){
				_req._seq="02";
			}
		}else if(trcd.equals("303111")){
			cmd=getCmd("01","000000",btencode);
			if(_req!=null){
				_req._seq="02";
			}
		}else if(trcd.equals("303115")){
			cmd=getCmd("01","010000",btencode);
			if(_req!=null){
				_req._seq="02";
			}
		}else if(trcd.equals("303116")){
			cmd=getCmd("01","010000",btencode);
			if(_req!=null){
				_req._seq="02";
			}
		}else if(trcd.equals("303132")||trcd.equals("303133")){
		}else{
			cmd="";
		}
        
        if(cmd.isEmpty()){
        }
        return cmd;
    }

    @Override
    public synchronized boolean onRecvice(String cmd){
	    boolean result=false;
	    if(mlen>0){
	    	buf=buf+cmd;
	    }else{
	    	buf=buf+cmd;
	    	while(buf.length()>=6){
		    	if(buf.substring(0, 2).equals("FF") && buf.substring(2, 4).equals("55")){
		    		break;
		    	}
		    	buf=buf.substring(2);//无用帧
		    }
	    	
	    	if(buf.length()>=6){
	    		mlen=Integer.parseInt(buf.substring(4, 6),16)*2+8;
	    	}
    	}
	    
    	if(mlen>0 && buf.length()>=mlen){
    		onMessage();
    		return true;
    	}
    	return result;
    }
    
    @Override
    public boolean getResponse(BtMsg msg){
    	boolean result=false;
    	// Cuts exactly one frame off the buffer and resets mlen. Leftover text stays for the next
    	// onRecvice call, which rescans it for a header.
    	if(buf.length()>=mlen){
			String sdata=buf.substring(0,mlen);
			buf=buf.substring(mlen);
			mlen=0;
			result=parseMsg(sdata,msg);
		}
    	
    	return result;
    }
    
    public boolean parseMsg(String rsp,BtMsg msg){
    	boolean result=false;
    	String rspdata=rsp;
    	int len=rspdata.length();
    	
    	// Frames shorter than 11 bytes give false. The type is the fourth byte, and msg runs from
    	// the fifth byte up to the sum byte and trailing 00, so it still ends with the two CRC
    	// bytes.
    	if(len>=22){
    		if(chkRsp(rspdata)){
    			msg.type=rspdata.substring(6,8);
    			msg.msg=rspdata.substring(8,rspdata.length()-4);
    			msg.trcd=msg.type;
    			if(msg.msg==null){
    				msg.msg="";
    			}
    			result=true;
    		}else{
    			Log.e("lzhBLECY002","invalid response:"+rspdata);
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Reads only the first payload byte, and only when msg holds at least two bytes. A 00 means
     * locked in a type 02 reply, engine and accessory off in a 06 reply, and trunk closed in a 10
     * reply; any other value sets the opposite.
     */
    public void parserStatus(BtMsg msg){
    	TreeNode dev=UtilsField.curdev();    	
    	Hex.hex2char(msg.msg);
    	
    	if(dev!=null && msg.msg.length()>=4){
			TreeNode lloc=dev.node("lloc");
			if(msg.type.equals("02")){
				if(msg.msg.substring(0, 2).equals("00")){//锁车
					lloc.set("lockst","1");
					lloc.set("vcl_ant","1");
				}else{
					lloc.set("lockst","0");//开锁
					lloc.set("vcl_ant","0");
				}
			}else if(msg.type.equals("06")){
				if(msg.msg.substring(0, 2).equals("00")){
					lloc.set("acc","0");
					lloc.set("eng","0");
				}else{
					lloc.set("acc","1");
					lloc.set("eng","1");
				}
			}else if(msg.type.equals("10")){
				if(msg.msg.substring(0, 2).equals("00")){
					lloc.set("trunk","0");
				}else{
					lloc.set("trunk","1");
				}
			}
			
			UtilsField.sendUpdate(0, null);
        }
    }

    /**
     * Handshake replies come first: 1F clears _spaswd and sets mode 2, 30 sets mode 3 and marks
     * the device online, and 31 records the password as set and resends validation. Other replies
     * complete the pending request only when their type matches _req._seq, reporting success
     * 000000 before updating the status.
     */
    public void onMessage(){
        BtMsg msg=new BtMsg();
        if(getResponse(msg) && msg.trcd!=null && msg.type!=null){
        	if(msg.type.equals("1F")){
        		_spaswd=0;
        		btmode=MODE_SET_RAND;
        	}else if(msg.type.equals("30")){
        		btmode=MODE_VALID;
        		UtilsField.setBtOnline(UtilsField.tid(),true);
        	}else if(msg.type.equals("31")){
        		_spaswd=1;
        		sendValid();
        	}else if(_req!=null){
            	try{
            		if(_req._seq.equals(msg.type)){
		        		MyApplication.gsTxnRecv().clear();
		                UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
		                CmdHelper.sendMessage(_req._slot,0,MyApplication.gsTxnRecv());//默认成功
		                parserStatus(msg);
		                _req=null;
            		}
                }catch(java.lang.NullPointerException e){
                }
				
				UtilsDialog.hideWaiting();
	        }
        }
    }
    
    public boolean chkRsp(String msg){
        return true;
    }
 
    /**
     * The firmware methods take no action for this device.
     */
    @Override
    public void sendFirmInfo(String call){
	}
    
    @Override
	public void sendFirm(String call){
    }
	
	@Override
	public void sendFirmCheck(String call){
	}
    
    @Override
	public void sendFirmUpdate(String call){
	}
	
	@Override
	public void initFrimUpdate(OnBleMsg call,int flat){
	}
	
	/**
	 * Returns 0 and sends nothing; lock frames come from cmdLock and from getCmd.
	 */
	@Override
    public int bleLock(){
    	int result = 0;
    	return result;
    }
    
    @Override
	public int bleUnLock() {
    	int result=0;
    	return result;
    }

	@Override
	public int bleShake() {
		 int result=0;
	     return result;
	}
}
