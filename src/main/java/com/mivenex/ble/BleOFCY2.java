/*
 * Frames, encrypts and parses a hex-text protocol for a Bluetooth LE device, runs a challenge
 * handshake before ordinary commands are let through, and drives a step-by-step firmware update.
 * Outgoing data goes through getCmd, which pads, checksums and AES-encrypts with a key chosen from
 * the handshake and firmware state, then wraps the result in an FF55 frame that
 * BluetoothControl.sendCfg transmits. Incoming chunks gather in buf through onRecvice until a
 * whole frame is present; getResponse and parseMsg then cut and decrypt it, and onMessage
 * dispatches it by type, id and btmode. btmode, btfmode, the random values and the sequence
 * counter are static, so every instance shares them, while the pending request, receive buffer and
 * password belong to one instance. Each checkThread call is one tick that retries the handshake,
 * times out the pending request and advances the firmware state machine.
 */
package com.mivenex.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleOFCY2 extends IBleCmd {

    /**
     * Firmware-update states held in btfmode. Their order matters: getCmd tests btfmode >
     * FIRM_SET_RAND, so FIRM_PACKET_SET and every later state encrypt with btfirm and mode byte
     * 20.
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

    /**
     * Time of the last firmware frame sent; checkFirm measures its 3 s and 2 s resend intervals
     * from this value.
     */
    public long s_time;
    /**
     * Resend counter for the packet states; checkFirm abandons the update once it has passed 5.
     */
    public int n_retry;

    //获取挑战码
    static final int MODE_UNKNOWN = 0;
    /**
     * Handshake stages held in btmode. sendValid and getCmd compare against them with < and ==, so
     * the numeric order is part of the logic.
     */
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    static int btmode = 0;//蓝牙状态
    static int btfmode = FIRM_UNKNOWN;//固件升级状态

    /**
     * When true, outgoing frames are encrypted and parseMsg decrypts incoming frames whose mode
     * byte is 20, 30, 10 or 40.
     */
    static public boolean btencode=true;

	/**
	 * Zero padding source; getCmd takes at most 15 bytes, which is 30 characters, from it.
	 */
	final String gsFill = "00000000000000000000000000000000";
    /**
     * Frame sequence number, incremented before each frame and wrapped from 256 back to 0 so it
     * always fits two hex digits.
     */
    static int  gsSequence = 0;
    /**
     * Random taken from a successful 6701 reply; it becomes the AES key for mode-30 frames once
     * the handshake is valid, and runThread treats any length other than 32 characters as not yet
     * obtained.
     */
    static String btrand = "";
    /**
     * btrand encrypted with btkey; cmdSetBtRand sends it back to answer the challenge.
     */
    static String enbtrand = "";
    /**
     * Firmware random from a 6703 reply; it is the key for mode-20 frames, and enbtfirm holds its
     * btkey-encrypted form for cmdSetFirmRand.
     */
    static String btfirm = "";
    static String enbtfirm = "";
    static int gsi = 0;
    /**
     * Set to 1 while the password dialog is pending so sendGetBtRand does not open a second one;
     * both dialog buttons reset it to 0.
     */
    public  int _clrlock = 0;
    /**
     * Receiver of firmware progress messages; set by initFrimUpdate, and onFirmRsp ignores replies
     * while it is null.
     */
    public IBleCmd.OnBleMsg _call;
    ////////////////////////////////////////////////////
    long _stime;//超时计时
    /**
     * Deadline for the pending request, set by sendCmd to send time plus 5000 ms and checked by
     * runThread.
     */
    long _thtime;//超时上线
    /**
     * Request waiting for a device reply; cleared when onMessage completes it, when runThread
     * times it out, or when sendCmd finds no connection.
     */
    CmdRequest _req;

    private Timer _timer;
    private long _stimer;

    String _uuid;//连接对应的uuid
    /**
     * Built by getkey as a two-digit mode prefix plus secret. null makes sendGetBtRand rebuild it;
     * an empty value makes sendGetBtRand ask the user instead.
     */
    String _paswd;//连接用的密码
    /**
     * New password from a 303330 request; onMessage stores it only after the device answers 6730
     * with status 01.
     */
    String _setpaswd;

    /**
     * Received hex text not yet consumed; mlen is the character length of the frame at its head,
     * or 0 while that length is still unknown.
     */
    String buf;
    int mlen = 0;

	/**
	 * Guards timer cancellation and sendGetBtRand; sendGetBtRand uses tryLock, so a call that
	 * finds it held skips the request instead of waiting.
	 */
	private Lock _lock;

    public BleOFCY2()
    {
        _lock = new ReentrantLock();
    }

    @Override
    public void sendCmd(CmdRequest req)
    {
        // The frame is built before the validity check, so gsSequence advances even when the
        // command is then dropped.
        String cmd = getCmd(req._trcd,req._keys);

        // Commands are dropped until the handshake reaches MODE_VALID; the request is not stored,
        // so runThread sends no timeout reply for it.
        if(btmode != MODE_VALID)
        {
            return;
        }

        if(BluetoothControl.isConnected())
        {
            // The request is kept so onMessage can complete it and runThread can fail it 5 seconds
            // after sending.
            _req = req;
            _stime = System.currentTimeMillis();
            _thtime = _stime + 5000;

            ControllerHelper.addLoadingText("lang.tips.loading");
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");

            BluetoothControl.sendCfg(cmd);

            ControllerHelper.addLoadingText("lang.tips.response");
        }else{
            // With no connection the request is discarded without a reply.
            _req = null;
        }

    }

    /**
     * Rebuilds _paswd from the configured mode and always returns 0. Mode 01 gives 01 plus the
     * stored password, mode 02 gives 02 plus the first 28 characters of btkey, and mode 03 gives
     * 03 plus up to 14 password characters and the client Bluetooth MAC. For any other mode, or
     * when the needed source is empty, _paswd stays empty, which sendGetBtRand turns into the
     * password dialog.
     */
    int getkey()
    {
    String key = UtilsField.btkey();
    Hex.bytesToHexString(BLESend.scanRecord);
    _uuid = BluetoothControl.MY_SERVICE_UUID_KEY;
    _paswd = "";

    String mode = MyApplication.gsAppCfg().get("application.btble.OF.mode");
    if (mode.equals("01") &&!UtilsBt.getBlePaswd().isEmpty()){
        _paswd  ="01"+UtilsBt.getBlePaswd();
        if(_paswd.equals("01"))
        {
            _paswd="";
        }
    }
    else if (mode.equals("02")&& !key.isEmpty()){
        // Requires btkey to hold at least 28 characters, otherwise substring throws.
        _paswd  = "02"+key.substring(0,28);
        if(_paswd.equals("02"))
        {
            _paswd="";
        }
    }
    else if (mode.equals("03") &&!UtilsBt.getBlePaswd().isEmpty())
    {
        // Math.min keeps a short password whole: abcd gives 03abcd followed by the MAC, while a
        // 20-character password is cut to its first 14.
        _paswd  ="03"+UtilsBt.getBlePaswd().substring(0,Math.min(14,UtilsBt.getBlePaswd().length())) + UtilsUUID.getClientBtMac();
        if(_paswd.equals("03"))
        {
            _paswd="";
        }
    }
    return 0;
    }

    /**
     * Moves the handshake forward one step: before a random exists it requests one, at
     * MODE_SET_RAND it sends the encrypted random back, and at MODE_VALID it does nothing.
     */
    @Override
    public void sendValid()
    {
        if(btmode < MODE_SET_RAND)
        {
            sendGetBtRand();//获取蓝牙挑战吗
        }
        else if(btmode == MODE_SET_RAND)
        {
            String cmd = cmdSetBtRand();
            BluetoothControl.sendCfg(cmd);
        }
    }


    /**
     * Resets the handshake to MODE_UNKNOWN on both connect and disconnect, runs one tick, then
     * reloads _paswd so the next request uses current settings.
     */
    @Override
    public void setConnect(boolean con)
    {

        if(!con)
        {
            btmode = MODE_UNKNOWN;
        }
        btmode = MODE_UNKNOWN;
        checkThread();

        getkey();
    }

    //接收到蓝牙信息
    @Override
    public boolean onRecvice(String msg)
    {
        // Appends a chunk and reports whether a full frame was handled. With no length known, two
        // hex characters at a time are dropped until buf starts with FF55; the byte after FF55
        // then gives the frame size as (value + 4) bytes, doubled for hex text. For example FF5530
        // gives (0x30 + 4) * 2 = 104 characters.
        boolean recvice = false;

        if(mlen > 0 )
        {
            buf += msg;
        }
        else
        {
            buf += msg;
            // Six characters are needed so the length byte is present; with fewer, the data waits
            // for the next chunk.
            while(buf.length() >= 6)
            {
                if(buf.substring(0,4).equals("FF55"))
                {
                    break;
                }
                else
                {
                    buf = buf.substring(2);//若果第一个字节不是0xff,循环进行移位处理
                }
            }

            if(buf.length() >= 6)
            {
                mlen = (Integer.parseInt( buf.substring(4,6),16) + 4)*2;
            }
        }
        // One frame is handled per call; a second frame already in buf stays there and is searched
        // for again when the next chunk arrives.
        if(mlen > 0)
        {
            if(buf.length() >= mlen)
            {
                onMessage();
                recvice = true;
            }
        }

        return recvice;
    }

    /**
     * Writes fields of a type 62, id 01 status report into the current device's lloc node and
     * triggers an update. The payload must be at least 44 hex characters (22 bytes); shorter
     * reports and calls with no current device are ignored.
     */
    public void parserStatus(BtMsg msg)
    {
        TreeNode dev = UtilsField.curdev();
        char[] chars = Hex.hex2char(msg.msg);
        if(dev == null)
        {
            return;
        }

        if(msg.msg.length() < 44) //ff553001620084612a08480000000000002b00000384510a0000045f05470003000000000000000000000000000b
        {
            return; //数据过短
        }

        TreeNode lloc = dev.node("lloc");
        try {
            String vst = lloc.get("vst");

            // A missing or all-zero previous vst is replaced with a default so the slices kept
            // from it below exist.
            if (vst.isEmpty())
            {
                vst = "0000001000000000";
            }else if (vst.equals("0000000000000000"))
            {
                vst = "0000001000000000";//or add 0x10 is locked
            }
            //1-2 登录包格式  FF553001 12 0084612A084800000000000000 2B 00000003 84510A0000 04 5F 05 47 0003000000000000000000000000000B
            vst = msg.msg.substring(0,4) + msg.msg.substring(6,8) + vst.substring(6,8) + msg.msg.substring(4,6) +vst.substring(10);
            lloc.set("vst", vst);//在线与定位状态
            // volt is the seventh decoded byte times 10, mileage is payload characters 12-19 read
            // as one hex integer, and speed is the byte at characters 28-29.
            lloc.set("volt", chars[6]*10 + ""); //电池电压
            lloc.set("mileage", Integer.parseInt(msg.msg.substring(12, 20),16)+""); //里程
            lloc.set("speed", Integer.parseInt(msg.msg.substring(28,30),16)+""); //速度
            UtilsField.parseVstStatusCy(lloc);
            UtilsField.sendUpdate(0, null);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Takes the completed frame from buf and dispatches it. Type 62 frames skip the handshake
     * switch: id 01 is a status report, any other id completes the pending request and, during an
     * update, goes to onFirmRsp. All other frames are handled according to btmode.
     */
    public void onMessage()
    {
        BtMsg msg = new BtMsg();

        //处理返回结果
        if(getResponse(msg))
        {
            // parseMsg can return true with these fields still null when a substring or number
            // parse threw, so they are checked here before any equals call.
            if((msg.trcd == null) || (msg.type == null) || (msg.id == null))
            {
                return;
            }
            else if(msg.type.equals("62"))
            {
                if(msg.id.equals("01"))
                {
                    parserStatus(msg);//更新状态信息
                }else {
                    if(_req != null) {
                        CmdHelper.sendMessage(_req._slot, 0, null);
                        _req = null;
                        UtilsDialog.hideWaiting();
                    }
                    if(btfmode != FIRM_UNKNOWN)
                    {
                        onFirmRsp(msg);
                    }
                }

                return;
            }

            switch (btmode) {
                case MODE_VALID:
                    // 6730 answers a 303330 password change: status 01 stores _setpaswd, rebuilds
                    // _paswd and completes the request; any other status only hides the waiting
                    // dialog.
                    if (msg.trcd.equals("6730")) {
                        if (msg.msg.length() >= 2) {
                            if (msg.msg.substring(0, 2).equals("01")) {
                                UtilsBt.setPaswd(_setpaswd);//保存密码
                                getkey();
                                if(_req != null) {
                                    CmdHelper.sendMessage(_req._slot, 0, null);
                                    _req = null;
                                }
                            }else
                            {
                            	UtilsDialog.hideWaiting();
                            }
                            break;
                        }
                    }

                    // Any other reply while validated completes the pending request and, during an
                    // update, is passed on to onFirmRsp.
                    if(_req != null) {
                        CmdHelper.sendMessage(_req._slot, 0, null);
                        _req = null;
                    }

                    if(btfmode != FIRM_UNKNOWN)
                    {
                        onFirmRsp(msg);
                    }
                    break;
                default:
                    // 6702 answers cmdSetBtRand; status 01 completes the handshake and tells the
                    // interface to refresh.
                    if (msg.trcd.equals("6702")) {
                        if (msg.msg.length() >= 2) {
                            if (msg.msg.substring(0, 2).equals("01")) {
                                btmode = MODE_VALID;
                                UtilsField.sendUpdate(0,null);
                                Log.w("BLECY002", "btget key valid success " + msg.pack);
                            }else {
                                Log.e("devBLECY002", "btget key valid failed " + msg.pack);
                            }
                        }
                    }
                    else if (msg.trcd.equals("6701")) {
                        if (msg.msg.length() >= 2) {
                            if (msg.msg.substring(0, 2).equals("01")) {
                                btmode = MODE_SET_RAND;
                                btrand = msg.msg.substring(6);//获取随机数
                                enbtrand = AESEbcHelper.encrypt(btrand, UtilsField.btkey());
                                UtilsVar.setBTRand(btrand);
                                sendValid();
                                Log.w("BLECY002", "btget key success [" + msg.pack);
                            } else if(msg.msg.length() >=4 && msg.msg.substring(0,4).compareToIgnoreCase("7F59") == 0)
                            {
                                UtilsBt.setPaswd("");
                                _paswd = null;
                                sendValid();
                            }
                            else
                            {
                                UtilsBt.setPaswd("");
                                _paswd = null;
                                sendValid();
                                Log.e("devBLECY002", "btget key failed " + msg.pack);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Cuts mlen characters off buf and parses them; mlen is reset first so the next onRecvice
     * starts a new search for FF55.
     */
    @Override
    public boolean getResponse(BtMsg msg)
    {
        boolean result = false;

        if(buf.length() >= mlen)
        {
            String	rsp = buf.substring(0,mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            result = parseMsg(rsp,msg);
        }

        return result;
    }

    /**
     * Decodes one frame into msg. Characters 8-9 hold the mode byte: 20 decrypts with btfirm, 30
     * with btrand, 10 or 40 with btkey, and any other value is read as plain text. The encrypted
     * part is everything between character 10 and the last 4 characters and must be whole 16-byte
     * AES blocks, 32 hex characters each.
     */
    public boolean parseMsg(String rsp,BtMsg msg) {
        boolean result = false;
        String encd;
        if (rsp.length() >= 13) {
            if (chkRsp(rsp)) {
                try {
                    msg.pack = rsp;
                    if(btencode == true)
                    {
                        encd = rsp.substring(8,10);
                        if(encd.equals("20")){
                            String en = rsp.substring(10,rsp.length()-4);
                            if((en.length() % 32) !=0){
                                Log.e("devble invalid response",rsp);
                                return result;
                            }
                            String dn=AESEbcHelper.decrypt(en,btfirm);
                            rsp = rsp.substring(0,10) + dn + rsp.substring(rsp.length()-4);
                        }else if (encd.equals("30")) {
                            String en = rsp.substring(10,rsp.length()-4);
                            if((en.length() % 32) !=0){
                                Log.e("devble invalid response",rsp);
                                return result;
                            }
                            String dn=AESEbcHelper.decrypt(en,btrand);
                            rsp = rsp.substring(0,10) + dn + rsp.substring(rsp.length()-4);
                        }else if(encd.equals("10")||encd.equals("40")){
                            String en=rsp.substring(10,rsp.length()-4);
                            if((en.length() % 32) !=0){
                                Log.e("devble invalid response",rsp);
                                return result;
                            }
                            String dn =AESEbcHelper.decrypt(en,UtilsField.btkey());
                            rsp=rsp.substring(0,10)+ dn+rsp.substring(rsp.length()-4);
                        }
                    }
                    // After decryption, type is at 10-11, id at 12-13 and the pad count at 18-19,
                    // with the payload from 20. The payload ends before the 6 trailing characters
                    // (inner checksum, outer checksum, 00) and the padding. With 64 characters and
                    // 5 pad bytes it runs from 20 to 48; if subtracting the padding would leave
                    // its end at 20 or before, only the trailing 6 are removed.
                    msg.type = rsp.substring(10, 12);
                    msg.id = rsp.substring(12, 14);
                    msg.flen = Integer.parseInt(rsp.substring(18, 20), 16);
                    if (rsp.length() - 6 - msg.flen * 2 > 20) {
                        msg.msg = rsp.substring(20, rsp.length() - 6 - msg.flen * 2);
                    } else {
                        msg.msg = rsp.substring(20, rsp.length() - 6);
                    }
                    msg.trcd = msg.type + msg.id;
                    if(msg.msg == null)
                    {
                        msg.msg = "";
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                result = true;
            }
            else
            {
                Log.e("devBLECY002", "invalid response:" + rsp);
            }
        }
        return result;

    }

    public boolean chkRsp(String msg)
    {
        return true;
    }



    @Override
    public void clear()
    {
        // Holds _lock so cancelling the timer cannot interleave with sendGetBtRand.
        _lock.lock();
        if(_timer != null)
        {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    @Override
    public void checkThread()
    {
        runThread();
    }

    /**
     * Tick counter for runThread: it only advances while the handshake is incomplete, the
     * handshake is re-sent on every fourth count, and RSSI is read whenever the count is even.
     */
    private int _validseq = 0;

    /**
     * One tick: handshake retry and RSSI read while connected, request timeout, then the firmware
     * step.
     */
    private void runThread()
    {
        _stimer = System.currentTimeMillis();
        if(BluetoothControl.isConnected())
        {
            if((btmode < MODE_VALID) || (btrand.length() != 32))
            {
                _validseq++;
                if(_validseq%4 == 0)
                    sendValid();//发送接入请求
            }

            if(_validseq%2 == 0)
            {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        if(_req != null)
        {
            // A pending request fails with EC0177 once the clock passes the 5 s deadline or its
            // own _expire minus 3, compared directly against the current time in milliseconds.
            if(_stimer > _thtime)
            {
                //超时
                UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                _req = null;
                UtilsDialog.hideWaiting();
            }
            else
            if(_stimer > (_req._expire-3))
            {
                UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                _req = null;
                UtilsDialog.hideWaiting();
            }
        }

        checkFirm();
        //used in firm update
    }

    //获取命令字符串
    public String getCmd(String type,String id,String msg,boolean en)
    {
        // Builds an outgoing frame in two layers. The inner body is type, id, sequence, body
        // length, pad count, payload and padding, then a byte-sum checksum mod 256 taken over that
        // body with the mode byte in front. When encrypting, padding makes payload plus 6 bytes a
        // multiple of 16: a 2-byte payload gives (2+6)%16 = 8, so 8 zero bytes are added, blen =
        // 2+8+1 = 11, tlen = 19, and the body is exactly one 16-byte AES block.
        int i;
        int flen = 0;
        int mlen = 0;

        String cmd = null,enmsg;
        int tlen;
        int blen;
        String key;

        int sum;
        int len;
        char[] send;

        UtilsField.btkey(null);//清空当前设备密钥
        mlen = msg.length()/2;
        // 255 becomes 256 and wraps to 0.
        gsSequence++;
        if(gsSequence > 0xff)
            gsSequence = 0;

        if(en == true)
        {
            flen = (mlen + 6)%16;
            if(flen > 0)
            {
                flen = 16 - flen;
                msg += gsFill.substring(0,flen *2);
            }

            blen = mlen+flen+1;
            tlen = blen + 8;

            // Mode byte choice: firmware states after FIRM_SET_RAND use 20, an unfinished
            // handshake uses 40, otherwise 30. The encryption step below picks btfirm, btkey or
            // btrand in the same order, and parseMsg uses the mode byte to choose the decryption
            // key, so the two branches must stay in step.
            if(btfmode>FIRM_SET_RAND) {
                cmd = String.format("20%s%s%02X%02X%02X%s", type, id, gsSequence, blen,flen, msg);
            }else
            if(btmode < MODE_VALID)
            {
                cmd = String.format("40%s%s%02X%02X%02X%s", type, id, gsSequence, blen,flen, msg);
            }
            else
            {
                cmd = String.format("30%s%s%02X%02X%02X%s", type, id, gsSequence, blen,flen, msg);
            }

        }
        else
        {
            flen = 0;
            blen = mlen+flen+1;
            tlen = blen + 8;
            cmd = String.format("01%s%s%02X%02X%02X%s", type, id, gsSequence, blen,flen, msg);
        }


        send = Hex.hex2char(cmd);
        sum = 0;
        len = send.length;
        for(i = 0; i < len;i++)
        {
            sum += send[i];
        }
        sum %= 256;

        int checksum = sum;

        // The body is rebuilt without the mode byte; the mode byte moves into the outer header
        // below.
        cmd = String.format("%s%s%02X%02X%02X%s%02X", type, id, gsSequence, blen,flen, msg,checksum);

        // The outer header is tlen, 30 and the mode byte, followed by the ciphertext or, with en
        // false, the plain body.
        if(en == true)
        {
            if(btfmode > FIRM_SET_RAND) {
                key = btfirm;
                enmsg = AESEbcHelper.encrypt(cmd, key);
                cmd = String.format("%02X3020%s", tlen, enmsg);
            }
            else
            if(btmode < MODE_VALID)
            {
                key = UtilsField.btkey();
                enmsg = AESEbcHelper.encrypt(cmd,key);
                cmd = String.format("%02X3040%s", tlen, enmsg);
            }
            else
            {
                key = btrand;
                enmsg = AESEbcHelper.encrypt(cmd,key);
                cmd = String.format("%02X3030%s", tlen, enmsg);
            }
        }
        else
        {
            cmd = String.format("%02X3001%s", tlen, cmd);
        }

        // Outer checksum: byte sum mod 256 over header and body, not counting FF55.
        send = Hex.hex2char(cmd);
        sum = 0;
        len = send.length;
        for(i = 0; i < len;i++)
        {
            sum += send[i];
        }
        sum %= 256;

        int checksum1 = sum;
        if(en == true)
        {
            // Final frame is FF55, header and body, outer checksum, then a 00 byte; both branches
            // build the same layout.
            cmd = String.format("FF55%s%02X00", cmd,checksum1);
        }
        else
        {
            cmd = String.format("FF55%s%02X00", cmd,checksum1);
        }
        return cmd;
    }

    /**
     * cmdLock, cmdUnLock and cmdStop build the same frame, type 2F with the given sub-id and no
     * payload, and differ only in name.
     */
    public String cmdLock(String sub)
    {
        String cmd = getCmd("2F",sub, "",btencode);
        return cmd;
    }
    public String cmdUnLock(String sub)
    {
        String cmd = getCmd("2F",sub, "",btencode);
        return cmd;
    }
    public String cmdTrunkOpen()
    {
        String cmd = getCmd("2F","05", "",btencode);
        return cmd;
    }
    public String cmdTrunkClose()
    {
        String cmd = getCmd("2F","06", "",btencode);
        return cmd;
    }
    /**
     * The payload is one byte from the device's stopdelay, defaulting to 1E when there is no
     * current device or the value formats as 00; values above 255 format to more than two hex
     * digits.
     */
    public String cmdStart(String sub)//发动自动熄火设置
    {
        String delay = "1E";
        TreeNode dev = UtilsField.curdev();
        if(dev != null)
        {
            dev.get("stopdelay");//延迟熄火时间
            delay = String.format("%02X",dev.getInt("stopdelay"));
        }
        if(delay.equals("00"))
        {
            delay = "1E";
        }

        String cmd = getCmd("2F",sub, delay,btencode);
        return cmd;
    }

    public String cmdStop(String sub)
    {
        String cmd = getCmd("2F",sub, "",btencode);
        return cmd;
    }


    public String cmdPainc()
    {
        String cmd = getCmd("2F","07", "",btencode);
        return cmd;
    }

    /**
     * Sends the random request, 27 01 with payload 020F plus _paswd, or opens the password dialog
     * when no password can be built. A call that finds _lock held returns without doing anything,
     * and _clrlock keeps a second dialog from opening while one is pending.
     */
    public void sendGetBtRand()
    {
        String cmd;

        if(_lock.tryLock())
        {
          try {
            if(_paswd == null)
            {
                getkey();  //如果当前键值没有,则获取键值
            }

            if( _paswd != null && (_paswd.isEmpty() == false))
            {
                cmd = getCmd("27", "01","020F"+_paswd,btencode);
                BluetoothControl.sendCfg(cmd);
            }else {
                if(_clrlock == 0)
                {
                    _clrlock = 1;
                    sendGetPaswd();
                }
            }
          } finally {
            _lock.unlock();
          }

        }
    }

    /**
     * Shows the password dialog on the top activity's UI thread. Cancel disconnects and forgets
     * the device; Connect with at least 4 characters stores the password, rebuilds _paswd and
     * sends the random request directly, while shorter input only shows an alert. Both buttons
     * reset _clrlock so a later failure can show the dialog again.
     */
    public void sendGetPaswd()
    {
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                final EditText inputServer = new EditText(ConfigActivity.topActivity());
                inputServer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
                builder.setTitle("密码错误,请重新输入连接密码")
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(inputServer)
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BluetoothControl.disconnect();
                                UtilsField.setBtOnline(UtilsBt.getBTName() ,false);
                                UtilsBt.clear();
                                UtilsBt.setBTMac("");
                                _paswd = "";
                                _clrlock = 0;
                            }
                        });

                builder.setPositiveButton("连接", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String paswd;
                                String cmd;
                                paswd = inputServer.getText().toString();
                                if (paswd.length() < 4) {
                                    UtilsDialog.showAlert("输入错误", "密码至少4位", "确定", null);
                                } else {
                                    UtilsBt.setPaswd(paswd);
                                    getkey();//取设置后的key
                                    cmd = getCmd("27", "01","020F"+_paswd,btencode);
                                    BluetoothControl.sendCfg(cmd);
                                }
                                _clrlock = 0;
                            }
                        });
                // Back presses and outside taps cannot dismiss it, so one of the two buttons
                // always runs and resets _clrlock.
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * Builds the challenge answer, payload 0210 followed by the encrypted random from the 6701
     * reply; sendValid does the transmitting.
     */
    public String cmdSetBtRand()
    {
        String cmd;

        //设置随机数
        cmd = getCmd("27", "02","0210"+enbtrand,btencode);

        return cmd;
    }

    @Override
    public boolean isValid()
    {
        return (btmode == MODE_VALID);
    }

    public boolean isConnect()
    {
        return (btmode != MODE_UNKNOWN);
    }

    @Override
    public String getValid()
    {
        return cmdUnLock("04");
    }

    /**
     * Maps request codes to frames; an unknown code gives an empty string, which sendCmd still
     * passes to sendCfg when the handshake is valid.
     */
    @Override
    public String getCmd(String trcd, TreeNode node)
    {
        String cmd = "";

        if(trcd.equals("303130"))
        {
            cmd = cmdTrunkOpen();
        }else
        if(trcd.equals("303131"))
        {
            cmd = cmdTrunkClose();
        }else
        if(trcd.equals("303125"))
        {
            cmd = cmdStart("02");
        }else
        if(trcd.equals("303126"))
        {
            cmd = cmdStart("14");
        }else
        if(trcd.equals("303127"))
        {
            cmd = cmdStart("15");
        }else
        if(trcd.equals("303120"))
        {
            cmd = cmdStart("01");
        }else
        if(trcd.equals("303121"))
        {
            cmd = cmdStart("12");
        }else
        if(trcd.equals("303122"))
        {
            cmd = cmdStart("13");
        }else
        if(trcd.equals("303101"))
        {
            cmd = cmdPainc();
        }else
        if(trcd.equals("303110"))
        {
            cmd = cmdStart("03");
        }else
        if(trcd.equals("303111"))
        {
            cmd = cmdLock("10");
        }else
        if(trcd.equals("303115"))
        {
            cmd = cmdStart("04");
        }else
        if(trcd.equals("303116"))
        {
            cmd = cmdUnLock("11");
        }else
        if(trcd.equals("303330"))
        {
            // 303330 changes the connection password, and _setpaswd is kept for onMessage to store
            // after a 6730 success. Mode 01 needs at least 28 characters in the new password and
            // mode 03 at least 14, or substring throws; in mode 02, or when no password is stored,
            // the payload is just the two-digit mode.
            String mode = MyApplication.gsAppCfg().get("application.btble.OF.mode");
            _setpaswd = node.get("paswd");
            if (mode.equals("01")&& !UtilsBt.getBlePaswd().isEmpty()){
                mode  ="01"+_setpaswd.substring(0,28);
            }
            else if (mode.equals("03")&& !UtilsBt.getBlePaswd().isEmpty()){
                mode  ="03"+_setpaswd.substring(0,14)+UtilsUUID.getClientBtMac();
            }

            cmd = getCmd("27", "30",mode,btencode);
        }


        return cmd;
    }



    /**
     * One firmware tick driven by btfmode. The version and random states resend their request on
     * every tick until onFirmRsp moves the state on. The packet states ask _call to resend (3401
     * or 3601) after 3 s or 2 s without a new send; while n_retry is 0 to 5 a resend is requested,
     * and at 6 the tick reports 0000 and ends the update.
     */
    public void checkFirm()
    {
        switch(btfmode)
        {
            case FIRM_UNKNOWN:
                break;
            case FIRM_GET_VER:
                getVersion();//(命令码0x22)，获取蓝牙模块的详细版本号
                break;
            case FIRM_GET_RAND:
                cmdGetFireRand();//获取固件随机数
                break;
            case FIRM_SET_RAND:
                cmdSetFirmRand();//设置固件随机数
                break;
            case FIRM_PACKET_SET:
                if(System.currentTimeMillis() - s_time >= 3000)//控制升级3s发送一次数据
                {
                    if(n_retry++ > 5)
                    {
                        if(_call != null)
                        {
                            BtMsg msg = new BtMsg();
                            msg.trcd = "0000";
                            _call.onBleMsg(msg);
                        }
                        btfmode = FIRM_UNKNOWN;
                        break;
                    }

                    if(_call != null)
                    {
                        BtMsg msg = new BtMsg();
                        msg.trcd = "3401";
                        _call.onBleMsg(msg);
                    }
                }
                break;
            case FIRM_PACKET_GET:
                if(System.currentTimeMillis() - s_time >= 2000)
                {
                    if(n_retry++ > 5)
                    {
                        if(_call != null)
                        {
                            BtMsg msg = new BtMsg();
                            msg.trcd = "0000";
                            _call.onBleMsg(msg);
                        }
                        btfmode = FIRM_UNKNOWN;
                        break;
                    }

                    if(_call != null)
                    {
                        BtMsg msg = new BtMsg();
                        msg.trcd = "3601";
                        _call.onBleMsg(msg);
                    }
                }
                break;
            // Repeats every 2 s because sendFirmCheckSend resets s_time; FIRM_FIRM_RESULT below
            // has no timer and sends on every tick.
            case FIRM_FIRM_CHECK:
                if(System.currentTimeMillis() - s_time >= 2000)
                {
                    if(_call != null)
                    {
                        BtMsg msg = new BtMsg();
                        msg.trcd = "3701";
                        _call.onBleMsg(msg);
                    }

                    sendFirmCheckSend();//发送同步请求（命令码：0x37 子命令0x01）
                }

                break;
            case FIRM_FIRM_RESULT:
                if(_call != null)
                {
                    BtMsg msg = new BtMsg();
                    msg.trcd = "3721";
                    _call.onBleMsg(msg);
                }


                sendFirmUpdateSend();//发送升级命令（命令码：0x37 子命令0x21）
                break;
        }

    }

    /**
     * Advances btfmode from device replies and forwards handled replies to _call. 6205 carries the
     * version from payload character 6 and ends the version step; 6703 gives the firmware random,
     * which is encrypted and sent back at once; 6704 success starts packet transfer; 7401 success
     * moves to FIRM_PACKET_GET; 7701 success moves to FIRM_FIRM_RESULT; 7721 ends the update
     * whatever its status.
     */
    public void onFirmRsp(BtMsg msg)
        {
            boolean firm = false;

            if(msg.msg == null)
            {
                return;
            }
            if(msg.msg.length() < 2)
            {
                return;
            }
            if(_call == null)
                return;

            if (msg.trcd.equals("6205")) {
                if (msg.msg.length() > 6) {
                    if (msg.msg.substring(0, 2).equals("01")) {
                        msg.value = msg.msg.substring(6);
                        Log.w("BLECY002", "btget version valid success " + msg.pack);
                        firm = true;
                        btfmode = FIRM_UNKNOWN;
                    }else {
                        Log.e("devBLECY002", "btget version valid failed " + msg.pack);
                    }
                }
            }
            else if (msg.trcd.equals("6703")) {
                if (msg.msg.length() >= 2) {
                    if (msg.msg.substring(0, 2).equals("01")) {
                        // btfmode is FIRM_SET_RAND, not above it, while cmdSetFirmRand runs, so
                        // that frame is still keyed by the handshake state; only after 6704 sets
                        // FIRM_PACKET_SET do frames switch to btfirm.
                        btfmode = FIRM_SET_RAND;
                        btfirm = msg.msg.substring(6);//获取随机数
                        enbtfirm = AESEbcHelper.encrypt(btfirm, UtilsField.btkey());
                        cmdSetFirmRand();
                        Log.w("BLECY002", "btget version valid success " + msg.pack);
                        firm = true;
                    }else {
                        Log.e("devBLECY002", "btget version valid failed " + msg.pack);
                    }
                }
            }
            else if (msg.trcd.equals("6704")) {
                if (msg.msg.length() >= 2) {
                    if (msg.msg.substring(0, 2).equals("01")) {
                        btfmode = FIRM_PACKET_SET;//告诉升级文件发送到那个文件包了
                        firm = true;
                    }else {
                        Log.e("devBLECY002", "btget version valid failed " + msg.pack);
                    }
                }
            }
            else if (msg.trcd.equals("7401")) {
                if (msg.msg.length() >= 2) {
                    if (msg.msg.substring(0, 2).equals("01")) {
                        btfmode = FIRM_PACKET_GET;//pack update success，获取到指定的文件包
                        firm = true;
                    }else {
                        Log.e("devBLECY002", "btget version valid failed " + msg.pack);
                    }
                }
            }
            else if (msg.trcd.equals("7401")) {
                if (msg.msg.length() >= 2) {
                    if (msg.msg.substring(0, 2).equals("01")) {//FIRM_PACKET_FIN 指定文件片后下一个
                        firm = true;
                    }else {
                        Log.e("devBLECY002", "btget version valid failed " + msg.pack);
                        firm = true;
                    }
                }
            }
            else if (msg.trcd.equals("7601")) {//得到文件传输成功，接下来就check
                if (msg.msg.length() >= 2) {
                    if (msg.msg.substring(0, 2).equals("01")) {
                        firm = true;
                    }else {
                        firm = true;
                        Log.e("devBLECY002", "btget version valid failed " + msg.pack);
                    }
                }
            }
            else if (msg.trcd.equals("7701")) {//同步cy传入code 升级
                if (msg.msg.length() >= 2) {
                    if (msg.msg.substring(0, 2).equals("01")) {
                        firm = true;
                        sendFirmUpdate("");//告诉ble同步成功并执行升级操作
                    }else {
                        firm = true;
                        Log.e("devBLECY002", "btget version valid failed " + msg.pack);
                    }
                }
            }
            else if (msg.trcd.equals("7721")) {
                btfmode = FIRM_UNKNOWN;
                if (msg.msg.length() >= 2) {
                    if (msg.msg.substring(0, 2).equals("01")) {
                        firm = true;
                    }else {
                        firm = true;
                        Log.e("devBLECY002", "btget version valid failed " + msg.pack);
                    }
                }
            }
            // Failures of 6205, 6703, 6704 and 7401 are only logged and not forwarded, while
            // failures of 7601, 7701 and 7721 still reach _call.
            if(firm) {
                if(_call != null)
                {
                    _call.onBleMsg(msg);
                }
            }
        }

        /**
         * Builds and sends in one step, without the validity check and pending-request tracking of
         * sendCmd(CmdRequest).
         */
        public void sendCmd(String type,String code,String msg) {
        String cmd=getCmd(type,code,msg,btencode);
        BluetoothControl.sendCfg(cmd);
    }

    /**
     * Sends the same frame as sendFirmGetRand but leaves s_time unchanged.
     */
    public String cmdGetFireRand()
    {
        String cmd;
        cmd = getCmd("27","03","0110",btencode);//通知ble设备并获取固件设备的随机数
                BluetoothControl.sendCfg(cmd);
                return cmd;
    }
    public String cmdSetFirmRand()
    {
        String cmd;
        cmd = getCmd("27","04","0110"+enbtfirm,btencode);
        BluetoothControl.sendCfg(cmd);
        return cmd;
    }

    public void getVersion() {
            String cmd = getCmd("22","05","01FF",btencode);
                s_time = System.currentTimeMillis();
                BluetoothControl.sendCfg(cmd);
        }

    @Override
    public void sendFirmInfo(String msg) {
        // Payload is 01, the byte count of msg, then msg: a 12-character msg gives 0106 followed
        // by it. Resetting s_time restarts checkFirm's resend timer.
        String cmd = getCmd("34","01",String.format("01%02X%s",msg.length()/2,msg),btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    @Override
    public void sendFirm(String msg) {
        String cmd = getCmd("36","01",msg,btencode);//msg为包数据
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    /**
     * Only changes state; checkFirm sends 37 01 on a later tick once 2 s have passed since s_time.
     */
    @Override
    public void sendFirmCheck(String msg) {
        btfmode = FIRM_FIRM_CHECK;
    }

    public void sendFirmCheckSend() {
        String cmd = getCmd("37","01","",btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    /**
     * Only changes state; checkFirm reports 3721 and sends 37 21 on each following tick until a
     * 7721 reply resets btfmode.
     */
    @Override
    public void sendFirmUpdate(String msg) {
        btfmode = FIRM_FIRM_RESULT;
    }

    public void sendFirmUpdateSend()//同步成功后发送升级请求
    {
        String cmd = getCmd("37","21","",btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
    }

    /**
     * A null callback ends any update by returning to FIRM_UNKNOWN; otherwise flag 0 starts with
     * the version query and flag 1 with the firmware random request, and any other flag stores the
     * callback but leaves btfmode as it was.
     */
    @Override
    public void initFrimUpdate(OnBleMsg call, int flag) {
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

    public void sendFirmGetRand()
    {

        String cmd = getCmd("27","03","0110",btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);

    }

    /**
     * Same frame as cmdSetFirmRand, but records s_time.
     */
    public void sendFirmSetRand()
    {
        String cmd = getCmd("27","04","0110"+enbtfirm,btencode);
        s_time = System.currentTimeMillis();
        BluetoothControl.sendCfg(cmd);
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
}
