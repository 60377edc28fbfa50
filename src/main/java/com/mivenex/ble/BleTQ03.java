/*
 * Implements a Bluetooth command channel to a device. Commands are built as text frames
 * "(type,seq,msg)", hex-encoded and passed to BluetoothControl.sendCfg. Replies are collected into
 * a buffer, split into fixed 18-character hex frames and turned into lock, engine and trunk fields
 * on the current device node. The static btmode field gates the flow: setConnect(true) derives a
 * password and sends validation, a type "31" reply moves to MODE_VALID, and only then does sendCmd
 * transmit. checkThread drives the periodic work, which covers validation retries, RSSI reads and
 * timeouts for the pending request.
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

public class BleTQ03 extends IBleCmd{
    /**
     * Connection stages stored in btmode; isValid compares against the literal 3, which equals
     * MODE_VALID.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;
    /**
     * Static, so every instance shares one connection stage, sequence counter and password.
     */
    static int btmode = 0;
    public static boolean btencode = true;
    /**
     * Frame sequence number, incremented before each frame and wrapped to 0 after 255.
     */
    static int gsSequence=0;
    static String btrand = "";
    static String btrandkey  = "";
    static String enbtrand = "";
    static String btfirm = "";
    static String enbtfirm = "";
    static String _cmd = "";
    static String _trcd = "";
    static String _paswd = "";
    /**
     * Nonzero makes sendValid send validation directly; zero makes it set the password first.
     */
    static int _spaswd = 0;
    static int _crckey= 0;
    static int gsi = 0;
    CmdRequest _req;
    long _stime;
    private long _stimer;
    /**
     * Deadline set by sendCmd three seconds after sending, checked by runThread.
     */
    long _thtime;
    private Timer _timer;
    final String gsFill = "00000000000000000000000000000000";

    /**
     * Receive buffer of hex text; mlen is the expected frame length, or 0 while still searching
     * for a frame start.
     */
    String buf = "";
    int mlen = 0;
    private Lock _lock = new ReentrantLock();
    /**
     * Call counter for runThread, used to spread validation retries and RSSI reads over calls.
     */
    private int _validseq=0;
    public BleTQ03(){
    }
    // CRC-16 with polynomial 0x1021, seeded with the given key
    public int do_crc_16(char[] message, int key) {
        int i, j, crc_reg = key, current;
        for (i = 0; i < message.length; i++) {
            // Only the low byte of each char is shifted into the high byte, because of the 0xffff
            // mask.
            current = (int)(message[i]) << 8 & 0xffff;
            for (j = 0; j < 8; j++) {
                // The short casts make the XOR negative exactly when bit 15 differs between
                // crc_reg and current, which decides whether the polynomial is applied.
                if (( (short)crc_reg ^ (short)current) < 0)
                    crc_reg = ((crc_reg << 1) ^ 0x1021) & 0xffff;
                else
                    crc_reg = crc_reg << 1 & 0xffff;
                current = current << 1 & 0xffff;
            }
        }
        return crc_reg&0xffff;
    }
    /**
     * Builds _paswd from the first six digits of UtilsField.btkey(), padding with "1212121212"
     * before cutting to six. For example, key "A1B2C3" gives "123" + padding, which becomes
     * "123121". It always returns 0.
     */
    public static  int getkey(){
        String key = UtilsField.btkey();
        int i=0;
        int j=0;
        char[] ptr = key.toCharArray();
        _paswd = "";
        for(i=0; i<6 && j<ptr.length; j++){
            if(ptr[j]>='0' && ptr[j]<='9'){
                _paswd += ptr[j];
                i++;
            }
        }
        _paswd += "1212121212";
        _paswd = _paswd.substring(0, 6);
        // Set nonzero so the first sendValid after connecting sends validation rather than the
        // set-password sequence.
        _spaswd = 0x00ff;
        _crckey = 0x5aa5;
        return 0;
    }
    @Override
    public synchronized void sendCmd(CmdRequest req){
        checkThread();
        // Requests made before validation, or while disconnected, are not sent; the caller's
        // handler gets an empty message and the request is dropped.
        if(btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _req = req;
            String cmd = getCmd( req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            _thtime = _stime + 3000;
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");
            BluetoothControl.sendCfg(cmd);
            ControllerHelper.addLoadingText("lang.tips.response");
        }else {
            // Sends only on the handler's Looper. Without this message a caller waiting on _hb
            // would get no reply.
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            }
            _req = null;
        }
    }
    /**
     * Validation frame of type "1" carrying the password digits.
     */
    public String cmdValid(String pwd){
        String cmd = getCmd("1", pwd, btencode);
        return cmd;
    }
    @Override
    public void sendValid(){
        // Does nothing once validated, so runThread can keep calling it without resending after
        // success.
        if(btmode < MODE_VALID && BluetoothControl.isConnected()) {
            if(_spaswd==0)
                sendSetPaswd();
            else {
                String cmd = cmdValid(_paswd);
                BluetoothControl.sendCfg(cmd);
            }
            gsi++;
        }
        checkThread();
    }
    String cmdSetPaswd(String pwd){
        String cmd = getCmd("2",pwd, btencode);
        return cmd;
    }
    /**
     * Validates with "123456" first, then sets _paswd with a type "2" frame. The 300 ms sleep
     * blocks the calling thread between the two frames.
     */
    void sendSetPaswd(){
        String cmd1 = cmdValid("123456");
        BluetoothControl.sendCfg(cmd1);
        SystemClock.sleep(300);
        String cmd2 = cmdSetPaswd(_paswd);
        BluetoothControl.sendCfg(cmd2);
    }
    @Override
    public void setConnect(boolean con){
        if(!con) {
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        }else {
            btmode = MODE_GET_RAND;
            // getkey must run before sendValid, which reads _paswd and _spaswd.
            getkey();
            checkThread();
            sendValid();
            UtilsField.updateBtSt();
        }
    }
    @Override
    public synchronized boolean onRecvice(String msg) {
        boolean ret = false;
        // While no frame is pending, leading hex byte pairs are dropped until the buffer starts
        // with "28". At least six characters must be buffered before testing.
        if (mlen <= 0 ) {
            buf += msg;
            while(buf.length() >= 6){
                if(buf.substring(0,2).equals("28")){
                    mlen = 18;
                    break;
                }else{
                    buf = buf.substring(2);
                }
            }
        }else {
            buf += msg;
        }
        // Returns true only when a whole 18-character frame was handled. Only one frame is handled
        // per call; any extra data stays in buf.
        if (mlen > 0 && buf.length() >= mlen) {
            onMessage();
            ret = true;
        }
        return ret;
    }

    public void parserStatus(BtMsg msg){
        TreeNode dev = UtilsField.curdev();
        String sta = "";
        Hex.hex2char(msg.msg);
        // Skips updates when no device is selected or the payload is shorter than one byte.
        if(dev==null || msg.msg.length() < 2)
            return;
        TreeNode lloc = dev.node("lloc");
        // Type "02" is lock state: "00" sets lockst and vcl_ant to "1", anything else sets them to
        // "0". Type "06" sets acc and eng, type "10" sets trunk.
        if(msg.type.equals("02")) {
            sta = msg.msg.substring(0,2);
            if(sta.equals("00")){
                lloc.set("lockst", "1");
                lloc.set("vcl_ant", "1");
            }else{
                lloc.set("lockst", "0");
                lloc.set("vcl_ant", "0");
            }
        } else  if(msg.type.equals("06")) {
            sta = msg.msg.substring(0,2);
            if(sta.equals("00")){
                lloc.set("acc", "0");
                lloc.set("eng", "0");
            }else{
                lloc.set("acc", "1");
                lloc.set("eng", "1");
            }
        }else if(msg.type.equals("10")) {
            sta = msg.msg.substring(0,2);
            if(sta.equals("00")){
                lloc.set("trunk", "0");
            }else{
                lloc.set("trunk", "1");
            }
        }
        // Listeners are notified even for types that changed no field.
        UtilsField.sendUpdate(0,null);
    }
    public void onMessage(){
        BtMsg msg = new BtMsg();
        if(getResponse(msg) && msg.trcd!=null && msg.type != null){
            // Type "31" is the validation reply. Payload "31" means success; anything else clears
            // _spaswd, so the retry goes through sendSetPaswd.
            if(msg.type.equals("31")) {
                if (msg.msg.equals("31")) {
                    btmode = MODE_VALID;
                    UtilsField.setBtOnline(UtilsField.tid(), true);
                } else {
                    _spaswd = 0;
                    sendValid();
                }
            }else if(msg.type.equals("32")) {
            }else if(_req != null) {
                try{
                    MyApplication.gsTxnRecv().clear();
                    UtilsField.setRetCode(MyApplication.gsTxnRecv(),"000000");
                    CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                    parserStatus(msg);
                    _req = null;
                }catch(java.lang.NullPointerException e){
                }
                UtilsDialog.hideWaiting();
            }
        }
    }
    @Override
    public boolean getResponse(BtMsg msg){
        boolean ret = false;
        String tmp = "";
        // Removes the frame from the buffer and resets mlen, so the next onRecvice call searches
        // for the "28" start again.
        if (buf.length() >= mlen) {
            tmp = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            ret = parseMsg(tmp, msg);
        }
        return ret;
    }
    public boolean parseMsg(String rsp, BtMsg msg){
        boolean ret = false;
        // Fixed positions in an 18-character frame: type at 2–3, sequence at 6–11 and payload at
        // 14–15. The characters between these fields are skipped, and trcd copies type.
        if(rsp.length() >= 18) {
            if (chkRsp(rsp)) {
                msg.type = rsp.substring(2,4);
                msg.trsq = rsp.substring(6,12);
                msg.msg = rsp.substring(14,16);
                msg.trcd = msg.type;
                if(msg.msg==null) msg.msg = "";
                ret = true;
            }else {
                Log.e("lzhBLECY002", "invalid response:" + rsp);
            }
        }
        return ret;
    }
    /**
     * Accepts every frame.
     */
    public boolean chkRsp(String msg){
        boolean ret = true;
        return ret;
    }
    @Override
    public void clear(){
        // The lock protects _timer from concurrent cancel and reset.
        _lock.lock();
        try{
            if(_timer != null) {
                _timer.cancel();
                _timer = null;
            }
        }finally {
            _lock.unlock();
        }
    }

    @Override
    public synchronized void checkThread(){
        runThread();
    }
    public void runThread(){
        // With a counter starting at 0, calls 2 and 4 request RSSI, and call 4 also resends
        // validation if not yet valid.
        _validseq++;
        _stimer = System.currentTimeMillis();
        if(BluetoothControl.isConnected()) {
            if(btmode < MODE_VALID && (_validseq%4)==0) sendValid();
            if((_validseq%2)==0) BluetoothControl.onReadRemoteRssi();
        }
        try{
            if(_req != null){
                // After the three-second deadline the handler is notified, or EC0174 is sent if
                // there is none. Otherwise, within three of the request's expiry, EC0177 is
                // reported. Both cases clear _req.
                if(_stimer  > _thtime){
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    }else {
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    }
                    _req = null;
                }else if(_stimer  > _req._expire-3){
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        }catch(Exception e){
            UtilsDialog.hideWaiting();
        }
    }
    public String  getCmd(String type, String msg, boolean en){
        String pk = "";
        String result = "";
        int mlen = msg.length()/2;
        int flen = 0;
        // Sequence runs 1..255 then 0, printed as three digits, and is stored on the pending
        // request so replies can be matched.
        gsSequence++;
        if(gsSequence > 0x00ff) gsSequence=0;
        if(_req != null){
            _req._seq =  String.format("%03d", gsSequence);
        }
        mlen += flen + 4;
        // Type "3", sequence 7 and payload "5" give "(3,007,5)", which is then hex-encoded byte by
        // byte.
        pk = String.format("(%s,%03d,%s)", type,gsSequence, msg);
        result = Hex.printHexString(pk.getBytes());
        return result;
    }
    /**
     * Both cmdLock and cmdUnLock ignore their argument and send the fixed action payloads "5" and
     * "4".
     */
    public String cmdLock(String msg){
        return getCmd( "3", "5", btencode);
    }
    public String  cmdUnLock(String msg){
        return getCmd( "3","4", btencode);
    }
    @Override
    public boolean isValid(){
        return btmode==3;
    }
    public boolean isConnect(){
        return btmode != MODE_UNKNOWN;
    }
    @Override
    public String getValid(){
        return cmdUnLock("4");
    }
    @Override
    public void sendFirmInfo(String call){}
    @Override
    public void sendFirm(String call){}
    @Override
    public void sendFirmCheck(String call){}
    @Override
    public void sendFirmUpdate(String call){}
    @Override
    public String getCmd(String trcd, TreeNode node){
        String cmd = "";
        if (trcd.equals("303130"))
            cmd = getCmd( "3","6", btencode);
        else if (trcd.equals("303131"))
            cmd = getCmd( "3","6", btencode);
        else if(trcd.equals("303101"))
            cmd = getCmd( "3","3", btencode);
        else if(trcd.equals("303124"))
            cmd = getCmd( "3","2", btencode);
        else if(trcd.equals("303125"))
            cmd = getCmd( "3","2", btencode);
        else if(trcd.equals("303126"))
            cmd = getCmd( "3","2", btencode);
        else if(trcd.equals("303127"))
            cmd = getCmd( "3","2", btencode);
        else if(trcd.equals("303120"))
            cmd = getCmd( "3","1", btencode);
        else if(trcd.equals("303121"))
            cmd = getCmd( "3","1", btencode);
        else if(trcd.equals("303122"))
            cmd = getCmd( "3","1", btencode);
        else if(trcd.equals("303103"))
            cmd = "";
        else if(trcd.equals("303110"))
            cmd = getCmd( "3","5", btencode);
        else if(trcd.equals("303111"))
            cmd = getCmd( "3","5", btencode);
        else if(trcd.equals("303115"))
            cmd = getCmd( "3","4", btencode);
        else if(trcd.equals("303116"))
            cmd = getCmd( "3","4", btencode);
        else if(trcd.equals("303132"))
            cmd = "";
        else if(trcd.equals("303133"))
            cmd = "";
        else
            cmd = "";
        if(cmd.isEmpty()){
        }
        return cmd;
    }

    @Override
    public void initFrimUpdate(OnBleMsg call, int flat) {

    }

    @Override
    public int bleLock() {
        // The lock, unlock and shake entry points send nothing and report 0.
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
}
