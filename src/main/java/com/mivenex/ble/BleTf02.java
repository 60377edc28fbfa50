/*
 * Implements a Bluetooth command channel for a vehicle device. It builds hex frames with a
 * sequence number and checksum, optionally AES-encrypts them, sends them through BluetoothControl,
 * and reassembles and decodes incoming frames. Connecting moves btmode from MODE_UNKNOWN to
 * MODE_GET_RAND, and periodic checkThread ticks then send a type 33 validation frame. The device's
 * reply supplies btrand, the key for later frames, and sets MODE_VALID. Only in that mode does
 * sendCmd turn a transaction code into a frame and record the pending request in _req, which
 * onMessage completes on a reply with the matching sequence and runThread times out.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Mode, key and sequence state are static, so every instance shares one handshake and one sequence
 * counter.
 */
public class BleTf02 extends IBleCmd {
    final static int MODE_UNKNOWN=0;
    final static int MODE_GET_RAND=1;
    final static int MODE_SET_RAND=2;
    final static int MODE_VALID=3;

    /**
     * Moves forward through the MODE constants and returns to MODE_UNKNOWN only on disconnect;
     * checks such as btmode<MODE_VALID rely on their numeric order.
     */
    static int btmode=MODE_UNKNOWN;
    /**
     * When true, outgoing frames take getCmd's encrypted path; incoming 11 and 12 frames are
     * decrypted regardless of how they were sent.
     */
    public static boolean btencode=true;
    /**
     * Frame sequence number, kept in 0..255 by getCmd and sent as two hex digits.
     */
    static int gsSequence = 0;
    /**
     * Session key taken from the validation reply; runThread treats it as usable only at 32 hex
     * characters.
     */
    static String btrand="";
    static String btrandkey="";
    static String enbtrand="";
    static String btfirm="";
    static String enbtfirm="";
    static int gsi=0;

    int _init;
    /**
     * Send time of the current request and the deadline two seconds later that runThread checks.
     */
    long _stime;
    long _thtime;
    CmdRequest _req;
    String _setpaswd;
    char _spaswd;

    /**
     * _cmdlock guards _req across sendCmd, onMessage and runThread; _seqlock is taken inside it
     * while a reply is matched.
     */
    private Lock _cmdlock=new ReentrantLock();
    private Lock _seqlock=new ReentrantLock();
    private long _stimer;

    public BleTf02(){
    }

    @Override
    public void sendCmd(CmdRequest req)
    {
        // Runs one timer tick first, which may time out the previous request or resend validation.
        checkThread();
        if(btmode==MODE_VALID && BluetoothControl.isConnected()) {
            _cmdlock.lock();
            _req=req;
            // An empty _seq lets getCmd stamp this request with the sequence number of the frame
            // it builds.
            _req._seq="";

            String cmd=getCmd(req._trcd, req._keys);

            _stime = System.currentTimeMillis();
            // runThread fails the request if no matching reply arrives within 2000 ms.
            _thtime = _stime + 2000;

            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");
            BluetoothControl.sendCfg(cmd);
            ControllerHelper.addLoadingText("lang.tips.response");
            _cmdlock.unlock();
            return;
        }

        // Not validated or not connected: the handler is signalled at once and the request is
        // dropped.
        if(req._hb!=null)
            req._hb.sendEmptyMessage(0);
        _req=null;
    }

    String _paswd;

    int getkey(){
        // Requires btkey() to return at least 30 characters, otherwise substring throws.
        _paswd = UtilsField.btkey().substring(0, 30);
        return 0;
    }

    @Override
    public void sendValid(){
        // Sends only in MODE_GET_RAND or MODE_SET_RAND; unknown means disconnected, and a valid
        // link needs no handshake.
        if(btmode<MODE_VALID && btmode!=MODE_UNKNOWN)
        {
            String cmd=cmdValid();
            BluetoothControl.sendCfg(cmd);
        }
        // runThread may call sendValid again, but that nested tick advances _validseq past the
        // multiple of four, so the recursion stops after one level.
        checkThread();
    }
    @Override
    public void setConnect(boolean con)
    {
        if(!con) {
            //更新蓝牙状态
            btmode = MODE_UNKNOWN;
            // Cancels any timer so nothing fires on a dropped link.
            clear();
            UtilsField.updateBtSt();
        }
        else {
            // Starts the handshake; the validation frame goes out on this or a later tick, once
            // _validseq reaches a multiple of four.
            btmode = MODE_GET_RAND;
            checkThread();
            getkey();
            UtilsField.updateBtSt();
        }
    };

    /**
     * Key for frames sent or received before btrand exists.
     */
    final String gsFill = "00000000000000000000000000000000";

    String buf;
    @Override
    public boolean onRecvice(String msg){
        boolean ret = false;

        // A positive mlen means a frame start was already found and characters are being
        // collected.
        if(mlen>0)
        {
            buf += msg;
        }
        else
        {
            buf += msg;
            // Drops one hex byte at a time until the buffer starts with the FF frame marker,
            // stopping once fewer than six characters remain.
            while (buf.length() >= 6 && !buf.substring(0,2).equals("FF"))
                buf = buf.substring(2);
            if (buf.length() >= 2) {
                // Every frame is taken as 40 hex characters, that is 20 bytes.
                mlen = 40;
            }
        }

        // Only one frame is consumed per call; extra characters stay in buf for the next call.
        if(mlen>0 && buf.length() >= mlen)
        {
            onMessage();
            ret = true;
        }
        return ret;
    }

    public void parserStatus(IBleCmd.BtMsg msg) {
        TreeNode dev=UtilsField.curdev();
        char[] bytes= Hex.hex2char(msg.msg);
        // Status payloads shorter than ten hex characters are ignored.
        if (dev==null || msg.msg.length() < 10)
            return;
        TreeNode lloc=dev.node("lloc");

        try {
            boolean moving = (bytes[0]&1)>0;
            // The trsq byte selects what the frame reports: 35 the lock state, 24 and 26 accessory
            // and engine off or on, 27 the trunk.
            if(msg.trsq.equals("35")){
                if(msg.trcd.equals("01"))
                    lloc.set("lockst", "1");
                else
                    lloc.set("lockst", "0");
            }else if(msg.trsq.equals("24")){
                lloc.set("acc", "0");
                lloc.set("eng", "0");
            }else if(msg.trsq.equals("26")){
                lloc.set("acc", "1");
                lloc.set("eng", "1");
            }else if(msg.trsq.equals("27")){
                if(msg.trcd.equals("01"))
                    lloc.set("trunk", "1");
                else
                    lloc.set("trunk", "0");
            }

            UtilsField.parseVstStatus(lloc);
            UtilsField.sendUpdate(0,null);
            //Delegate 接口的实现类
            IAction.Delegate call = ConnTcpStatus.getWait();
            UtilsField.parseStatus(lloc);
            UtilsField.updateDevStatus(lloc);
            // A waiting caller is released only when the parsed accessory state equals the flag it
            // waits for, and the wait is cleared so it fires once.
            if(call != null && UtilsField.getStAcc(lloc)==ConnTcpStatus.getWaitFlag()) {
                call.finishExecute(0, null);
                ConnTcpStatus.clearWait();
            }
        }catch (NullPointerException e)
        {
        } catch (Exception e) {
        }
    }
    /**
     * Status frames, the validation reply and type 35 frames return early; any other frame is
     * matched against the pending request.
     */
    public void onMessage(){
        IBleCmd.BtMsg msg=new IBleCmd.BtMsg();
        if (!getResponse(msg))
            return;
        if(null==msg.trcd || null==msg.type )
            return;

        if(msg.type.equals("69")) {
            parserStatus(msg);
            return;
        }
        else if(msg.type.equals("33")){
            // The reply's sequence byte plus its payload become the session key that getCmd and
            // parseMsg use for 12 frames.
            btrand=msg.trsq+msg.msg;
            btmode=MODE_VALID;
            UtilsField.updateBtSt();
            BLESend.Unlock();
            return;
        }else if(msg.type.equals("35")) {
            return;
        }

        // A matched reply is answered with return code 000000 through CmdHelper, and _req is
        // cleared so runThread does not time it out.
        _cmdlock.lock();
        if (_req != null) {
            _seqlock.lock();
            if ((_req._seq==null) && msg.trcd.equals("12")) {
                if(_req._hbs!=null)
                    _req._hbs.sendEmptyMessage(0);

                _req._bleparm = "suc";
                MyApplication.gsTxnRecv().clear();
                UtilsField.setRetCode(MyApplication.gsTxnRecv(),"000000");
                CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                _req = null;
                UtilsDialog.hideWaiting();
            }else if (_req._seq.equals(msg.trsq)) {
                if(_req._hbs!=null)
                    _req._hbs.sendEmptyMessage(0);

                _req._bleparm = "suc";
                MyApplication.gsTxnRecv().clear();
                UtilsField.setRetCode(MyApplication.gsTxnRecv(),"000000");
                CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                _req = null;
                UtilsDialog.hideWaiting();
            }
            _seqlock.unlock();
        }
        _cmdlock.unlock();
    }

    int mlen=0;
    @Override
    public boolean getResponse(IBleCmd.BtMsg msg){
        boolean rsp=false;
        // Cuts exactly mlen characters off the front of buf and resets mlen, so onRecvice looks
        // for the next FF marker.
        if(buf.length()>=mlen) {
            String pack=buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen=0;
            rsp=parseMsg(pack, msg);
        }
        return rsp;
    }

    public boolean parseMsg(String rsp,IBleCmd.BtMsg msg){
        boolean ret=false;
        if(rsp.length()<6)
            return ret;

        // A frame with this prefix moves the handshake to MODE_SET_RAND without filling msg, so
        // the call returns false.
        if (rsp.substring(0,8).equals("FF050200")){
            btmode=MODE_SET_RAND;
        }
        else if (chkRsp(rsp)) {
            try{
                msg.pack=rsp;
                if(btencode) {
                    // Characters 4..6 say how the body is encrypted: 11 with gsFill, 12 with
                    // btrand; other values are read as plain text.
                    String sk=rsp.substring(4,6);
                    if(sk.equals("11")) {
                        String en = rsp.substring(6, rsp.length() - 2);
                        // AES blocks are 16 bytes, so the hex ciphertext must be a multiple of 32
                        // characters, otherwise the frame is rejected.
                        if (en.length() % 32 != 0)
                            return ret;
                        UtilsField.btkey(null);
                        String btkey=gsFill;
                        String dn = AESEbcHelper.decrypt(en, btkey);
                        // The decrypted text replaces the body between the header and the trailing
                        // checksum byte.
                        rsp = rsp.substring(0, 6) + dn + rsp.substring(rsp.length() - 2);
                    }
                    else if(sk.equals("12")) {
                        String en = rsp.substring(6, rsp.length() - 2);
                        if (en.length() % 32 != 0)
                            return ret;
                        String dn = AESEbcHelper.decrypt(en, btrand);
                        rsp = rsp.substring(0, 6) + dn + rsp.substring(rsp.length() - 2);
                    }
                }
                // Type comes from characters 4..6 and the sequence from 6..8; the payload runs up
                // to the last two characters, which hold the checksum, and trcd simply repeats the
                // type.
                msg.type=rsp.substring(4,6);
                msg.trsq=rsp.substring(6,8);
                msg.msg=rsp.substring(8,rsp.length()-2);
                msg.trcd=msg.type;
                if(null==msg.msg)
                    msg.msg="";
            }catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Set even when a substring exception was caught, so msg fields may stay null;
            // onMessage checks trcd and type for that.
            ret = true;
        }
        return ret;
    }

    public boolean chkRsp(String msg) {

        return true;
    }

    private Lock _lock = new ReentrantLock();
    private Timer _timer;

    @Override
    public void clear()
    {
        // _lock serialises cancelling and clearing the timer.
        _lock.lock();
        if(null!=_timer) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    private int _validseq = 0;

    @Override
    public void checkThread()
    {
        runThread();
    }

    private void runThread(){
        _stimer = System.currentTimeMillis();
        if(BluetoothControl.isConnected()) {
            // A 32-character btrand is a 16-byte key; once it is present, a tick only polls signal
            // strength.
            if (btmode >= MODE_VALID && btrand.length() == 32) {
                BluetoothControl.onReadRemoteRssi();
            } else {
                // retry validation on every fourth tick
                if (++_validseq % 4 == 0) sendValid();
            }
        }
        _cmdlock.lock();
        try {
        if(null!=_req) {
            // Past the 2000 ms deadline set by sendCmd, the caller gets either its handler signal
            // or the error response EC0174.
            if (_stimer > _thtime) {
                if (_req._hb != null)
                    _req._hb.sendEmptyMessage(0);
                else
                    UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                _req=null;
            }
            else if (_stimer > _req._expire - 3) {
                _req = null;
            }
        }
        } finally {
            _cmdlock.unlock();
        }
    }
    public String getCmd(final String type,String msg,boolean en){
        String key="";
        UtilsField.btkey(null);
        String cmds;
        // Wraps from 255 to 0, so sequences run 1..255, 0, 1 and so on.
        gsSequence++;
        if(gsSequence>255) gsSequence=0;
        // Payload is padded or cut to 28 hex characters (14 bytes); for example 00080000 becomes
        // 00080000 followed by twenty zeros.
        String ret=(msg+"000000000000000000000000000000").substring(0,28);
        // Only the first frame built for a request stamps its sequence, as two uppercase hex
        // digits.
        if(null!=_req && _req._seq.isEmpty())
            _req._seq=String.format("%02X", gsSequence);

        if(en){
            if(btmode<MODE_VALID)
                cmds=String.format("FF11%s%02X%s", type,gsSequence, ret);
            else
                cmds=String.format("FF12%s%02X%s", type,gsSequence,ret);
        }else{
            cmds=String.format("FF00%s%02X%s", type,gsSequence ,ret);
        }
        // Checksum is the sum of the plain frame's values modulo 0x100, taken before encryption;
        // for type 35, sequence 01 and payload 00080000 unencrypted that is FF+35+01+08 = 0x13D,
        // giving 3D.
        char b[]=Hex.hex2char(cmds);
        int bl=b.length;
        int sum = 0;
        for (int i=0;i<bl;i++) {
            sum += b[i];
        }
        int shl = sum % 0x100;
        if(en){
            // Only the sequence and payload, 30 hex characters, are encrypted; the sent frame is
            // the marker, the ciphertext and the checksum, without the type.
            cmds=String.format("%02X%s", gsSequence ,ret);
            // Before validation the gsFill key is used and the frame is marked 11; afterwards it
            // is btrand and 12, matching parseMsg's decryption.
            if(btmode<MODE_VALID) {
                UtilsField.btkey(null);
                key=gsFill;
            }
            else {
                key=btrand;
            }
            String enmsg=AESEbcHelper.encrypt(cmds,key);
            if(btmode<MODE_VALID)
                cmds=String.format("FF11%s", enmsg);
            else
                cmds=String.format("FF12%s", enmsg);
        }else {
            cmds=String.format("FF00%s%02X%s", type,gsSequence,ret);
        }
        return String.format("%s%02X", cmds,shl);
    }

    public String cmdTimer(){
        String rsp = getCmd("34","",btencode);
        return rsp;
    }
    public String cmdValid(){
        _paswd = "000000000000000000000000000000";
        String str = getCmd("33",_paswd,btencode);
        return str;
    }
    public String cmdBeacon(String msg){
        String rsp = getCmd("36",msg,btencode);
        return rsp;
    }
    public String cmdMake(String msg){
        String rsp = getCmd("35",msg,btencode);
        return rsp;
    }
    public String cmdStart(String msg){
        // Appends the device's stopdelay as one hex byte, so 45 becomes 2D; with no device, or a
        // value of 0, it uses 1E.
        TreeNode dev = UtilsField.curdev();
        String stop = "1E";
        if(dev!=null) {
            String mv = dev.get("stopdelay");
            stop = String.format("%02X", dev.getInt("stopdelay"));
        }
        if(stop.equals("00"))
            stop="1E";
        String rsp = getCmd("12",msg+stop,btencode);
        return rsp;
    }

    public String cmdStop(String msg){
        String rsp = getCmd("12",msg,btencode);
        return rsp;
    }
    public String cmdPainc(){
        // Uses type 12 with a fixed payload, like cmdStart and cmdStop.
        String rsp = getCmd("12","00000100",btencode);
        return rsp;
    }

    @Override
    public boolean isValid(){return btmode==MODE_VALID;}

    /**
     * True from the moment the link is up, before validation completes.
     */
    public boolean isConnect(){return btmode!=MODE_UNKNOWN ;}

    @Override
    public String getValid(){
        String cmd = cmdValid();
        return cmd;
    }

    @Override
    public String getCmd(String trcd,TreeNode msg){

        String cmd = "";

        // Each known transaction code maps to a fixed type 35 payload, except 303101, which builds
        // the type 12 frame from cmdPainc; an unknown code yields an empty string.
        if(trcd.equals("303130"))
        {
            cmd = cmdMake("08000000");
        }
        else if(trcd.equals("303131"))
        {
            cmd = cmdMake("00080000");
        }
        else if(trcd.equals("303124"))
        {
            cmd = cmdMake("00002000");
        }
        else if(trcd.equals("303125"))
        {
            cmd = cmdMake("00020000");
        }
        else if(trcd.equals("303126"))
        {
            cmd = cmdMake("00030000");
        }
        else if(trcd.equals("303127"))
        {
            cmd = cmdMake("00070000");
        }
        else if(trcd.equals("303120"))
        {
            cmd = cmdMake("020000");
        }
        else if(trcd.equals("303121"))
        {
            cmd = cmdMake("030000");
        }
        else if(trcd.equals("303122"))
        {
            cmd = cmdMake("070000");
        }
        else if(trcd.equals("303101"))
        {
            cmd = cmdPainc();
        }
        else if(trcd.equals("303103"))
        {
            cmd = cmdMake("00004000");
        }
        else if(trcd.equals("303110"))
        {
            cmd = cmdMake("00010000");
        }
        else if(trcd.equals("303111"))
        {
            cmd = cmdMake("00050000");
        }
        else if(trcd.equals("303115"))
        {
            cmd = cmdMake("01000000");
        }
        else if(trcd.equals("303116"))
        {
            cmd = cmdMake("05000000");
        }
        else if(trcd.equals("303112"))
        {
            cmd = cmdMake("01000000");
        }
        else if(trcd.equals("303117"))
        {
            cmd = cmdMake("00000000");
        }
        else if(trcd.equals("303132"))
        {
            cmd = cmdMake("00040000");
        }
        else if(trcd.equals("303133"))
        {
            cmd = cmdMake("04000000");
        }

        return cmd;
    }

    /**
     * Firmware transfer is not handled by this channel; these calls do nothing.
     */
    @Override
    public void sendFirmInfo(String cmd){
    }
    @Override
    public void sendFirm(String cmd){
    }
    @Override
    public void sendFirmCheck(String cmd){
    }
    @Override
    public void sendFirmUpdate(String cmd){
    }
    @Override
    public void initFrimUpdate(IBleCmd.OnBleMsg callback, int offset){
    }
    /**
     * Lock, unlock and shake return 0 without sending anything.
     */
    @Override
    public int bleLock(){
        return 0;
    }
    @Override
    public int bleUnLock(){
        return 0;
    }
    @Override
    public int bleShake(){
        return 0;
    }
}
