/*
 * Drives a Bluetooth vehicle link using hex-string frames. It builds command frames, moves a
 * session mode from connection through password validation, and joins incoming hex fragments into
 * 20-character frames. It also writes status frames into fields of the current device tree.
 * setConnect starts validation through sendValid. onRecvice buffers data and hands each complete
 * frame to onMessage, which reads it through getResponse and parseMsg, then either marks the link
 * valid or answers the pending request. sendCmd sends only while the link is valid and connected,
 * and runThread enforces its deadline on each tick. Most session state is static and is shared by
 * every instance.
 */
package com.mivenex.ble;

import android.os.SystemClock;
import android.util.Log;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BleTQ05 extends IBleCmd {
    /**
     * Modes are ordered so that btmode < MODE_VALID means the link is not yet validated; sendValid
     * and runThread rely on this.
     */
    final static int MODE_UNKNOWN = 0;
    final static int MODE_GET_RAND = 1;
    final static int MODE_SET_RAND = 2;
    final static int MODE_VALID = 3;
    static int btmode = MODE_UNKNOWN;

    public static boolean btencode = true;

    /**
     * Incremented before use by getCmd and reset when it passes 255, so frames carry sequences
     * 1..255, then 0, 1, and so on.
     */
    static int gsSequence = 0;
    final String gsFill = "00000000000000000000000000000000";
    /**
     * buf holds received hex text not yet consumed; mlen is the expected frame length in
     * characters, or 0 while searching for a frame start.
     */
    String buf = "";
    int mlen = 0;
    static String btrand = "";
    static String btrandkey = "";
    static String enbtrand = "";
    static String btfirm = "";
    static String enbtfirm = "";
    static String _cmd = "";
    static String _trcd = "";
    static String _paswd = "";
    static int _spaswd = 0;
    static int _crckey = 0;
    static int gsi = 0;
    CmdRequest _req;
    long _stime;
    long _thtime;

    /**
     * Computes a bitwise CRC-16 with polynomial 0x1021, processing each character most significant
     * bit first, seeded with key and kept to 16 bits.
     */
    public int do_crc_16(char[] message, int key)
    {
        int crc_reg=key;
        int current;

        for (int i=0;i<message.length;i++) {
            // Places the character in the high byte; the mask keeps only its low 8 bits.
            current = message[i] << 8 & 0xffff;
            for (int j=0;j<8;j++) {
                // Casting to short turns bit 15 into the sign, so a negative XOR means the top
                // bits of register and data differ and the polynomial is applied after the shift.
                if (((short)crc_reg ^ (short)current) < 0)
                    crc_reg=((crc_reg << 1) ^ 0x1021) & 0xffff;
                else
                    crc_reg = (crc_reg << 1) & 0xffff;
                current = (current << 1) & 0xffff;
            }
        }

        return crc_reg & 0xffff;
    }

    /**
     * Builds the six-character password from the first six digits of the stored key, padding with
     * "1212121212"; e.g. key "A1B2" gives "12" then "121212". It sets _spaswd nonzero so sendValid
     * validates directly, and it always returns 0.
     */
    public static int getkey() {
        String key = UtilsField.btkey();
        int i=0;
        int j=0;
        char[] ptr = key.toCharArray();
        _paswd = "";
        // take up to six digits from the key, padded to six characters
        for (i=0,j=0;i<6 && j<ptr.length;j++) {
            if (ptr[j]>='0' && ptr[j]<='9') {
                _paswd += ptr[j];
                i++;
            }
        }

        _paswd += "1212121212";
        _paswd = _paswd.substring(0,6);
        _spaswd = 0xFF;

        _crckey = 0x5aa5;
        return 0;
    }

    @Override
    public synchronized void sendCmd(CmdRequest req) {
        checkThread();

        if (!(btmode==MODE_VALID && BluetoothControl.isConnected())) {
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            }
            _req = null;
            return;
        }

        // _req must be set before getCmd, which copies the frame sequence into _req._seq.
        _req = req;
        String cmd = getCmd(req._trcd,req._keys);
        _stime = System.currentTimeMillis();
        // runThread treats any tick after this 5000 ms deadline as a timeout for the pending
        // request.
        _thtime = _stime+5000;
        BluetoothControl.sendCfg(cmd);
    }

    public String cmdValid(String pwd) {
        // Frame type "FF" carries the password; onMessage treats an FF reply whose payload is "01"
        // as success.
        String cmd = getCmd("FF",pwd,btencode);
        return cmd;
    }

    @Override
    public void sendValid() {
        if (btmode<MODE_VALID && BluetoothControl.isConnected()) {
            if (_spaswd==0) sendSetPaswd();
            else {
                String cmd = cmdValid(_paswd);
                BluetoothControl.sendCfg(cmd);
            }
            gsi++;
        }

        checkThread();
    }

    String cmdSetPaswd(String pwd) {
        String cmd = getCmd("07",pwd,btencode);
        return cmd;
    }

    void sendSetPaswd() {
        // Validates with the fixed password "123456", waits 300 ms on the calling thread, then
        // sends the "07" frame to store _paswd; onMessage ignores "07" replies.
        String cmd = cmdValid("123456");
        BluetoothControl.sendCfg(cmd);
        SystemClock.sleep(300);
        BluetoothControl.sendCfg(cmdSetPaswd(_paswd));
    }

    @Override
    public void setConnect(boolean con) {
        // Disconnect resets the mode and cancels the timer; connect derives the password before
        // sendValid, which reads _paswd.
        if (!con) {
            btmode = MODE_UNKNOWN;
            UtilsField.updateBtSt();
            clear();
        }
        else {
            btmode = MODE_GET_RAND;
            getkey();
            checkThread();

            sendValid();
            UtilsField.updateBtSt();
        }
    }

    @Override
    public synchronized boolean onRecvice(String msg) {
        boolean ret = true;

        if (mlen<=0) {
            buf += msg;

            while (buf.length()>=6) {
                if (buf.substring(0,2).equals("2A")) {
                    mlen = 20;
                    break;
                }

                if (buf.substring(0,2).equals("28")) {
                    mlen = 20;
                    break;
                }

                buf = buf.substring(2);
            }
        }
        else
            buf += msg;

        if (mlen>0) {
            if (buf.length()>=mlen) {
                if (buf.substring(18,20).equals("23"))
                    onMessage();
                else if (buf.substring(18,20).equals("29"))
                    onMessage();
                else {
                    buf = buf.substring(2);
                    ret = false;
                }
            }
            else
                ret = false;
        }
        else
            ret = false;

        return ret;
    }

    /**
     * Decodes the first status byte bit by bit. For the door, lock and trunk bits, a set bit
     * writes "0" and a clear bit writes "1", while bit 0 writes "1" to acc and eng when set. dorst
     * becomes "1" if any door bit is clear, and window fields are always reset to "0". E.g. 0x3F
     * gives acc/eng "1", doors "0", dorst "0", lockst "0", trunk "1".
     */
    public void parserStatus(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        char[] b = Hex.hex2char(msg.msg);

        if (dev==null || msg.msg.length()<4) return;

        TreeNode lloc = dev.node("lloc");
        lloc.set("wnd_lf", "0");
        lloc.set("wnd_lb", "0");
        lloc.set("wnd_rf", "0");
        lloc.set("wnd_rb", "0");
        if ((b[0]&0x1)>0x0) {
            lloc.set("acc", "1");
            lloc.set("eng","1");
        }
        else {
            lloc.set("acc", "0");
            lloc.set("eng", "0");
        }

        lloc.set("dorst","0");
        if ((b[0]&0x2)>0x0)
            lloc.set("dor_lf", "0");
        else {
            lloc.set("dor_lf", "1");
            lloc.set("dorst", "1");
        }
        if ((b[0]&0x4)>0x0)
            lloc.set("dor_lb", "0");
        else {
            lloc.set("dor_lb", "1");
            lloc.set("dorst", "1");
        }
        if ((b[0]&0x8)>0x0)
            lloc.set("dor_rf", "0");
        else {
            lloc.set("dor_rf", "1");
            lloc.set("dorst", "1");
        }
        if ((b[0]&0x10)>0x0)
            lloc.set("dor_rb", "0");
        else {
            lloc.set("dor_rb", "1");
            lloc.set("dorst", "1");
        }
        if ((b[0]&0x20)>0x0) {
            lloc.set("lockst","0");
            lloc.set("vcl_ant","0");
        }
        else {
            lloc.set("lockst","1");
            lloc.set("vcl_ant","1");
        }
        if ((b[0]&0x40)>0x0)
            lloc.set("trunk","0");
        else
            lloc.set("trunk","1");

        UtilsField.sendUpdate(0, null);
    }

    public void onMessage() {
        BtMsg msg = new BtMsg();

        // FF replies also have type 2A, so trcd is tested first. A rejected password clears
        // _spaswd and retries at once, and a caught NullPointerException still lets the waiting
        // dialog hide. Status frames update the device only while a request is pending.
        if (getResponse(msg) &&  msg.trcd!=null && msg.type!=null)
        {
            if (msg.trcd.equals("FF")) {
                if (msg.msg.equals("01")) {
                    btmode = MODE_VALID;
                    UtilsField.setBtOnline(UtilsField.tid(), true);
                }
                else {
                    _spaswd = 0;
                    sendValid();
                }
            }
            else if (msg.trcd.equals("07")) {
            }
            else if (msg.type.equals("2A")) {
                if (_req!=null) {
                    try {
                        MyApplication.gsTxnRecv().clear();
                        UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                        CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                        _req = null;
                    }
                    catch (NullPointerException ex) {}

                    UtilsDialog.hideWaiting();
                }
            }
            else if (msg.type.equals("RS")) {
                if (_req!=null) {
                    try {
                        MyApplication.gsTxnRecv().clear();
                        UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                        CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                        _req = null;
                    }
                    catch (NullPointerException ex) {}
                    parserStatus(msg);
                    UtilsDialog.hideWaiting();
                }
            }
        }
    }

    @Override
    public boolean getResponse(BtMsg msg) {
        boolean ret = false;

        if (buf.length() >= mlen) {
            String rsp = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;

            ret = parseMsg(rsp, msg);
        }

        return ret;
    }

    /**
     * "2A" frames give trcd from characters 12-14, payload byte 14-16 and sequence 16-18; "28"
     * frames give a three-byte payload from 12-18 with type and trcd "RS". Characters 2-12 are not
     * read. Any other 20-character frame also returns true with fields left null, which onMessage
     * filters out.
     */
    public boolean parseMsg(String rsp,BtMsg msg) {
        boolean ret = false;

        if (rsp.length()==20) {
            if (chkRsp(rsp)) {
                if (rsp.substring(0,2).equals("2A")) {
                    msg.trcd = rsp.substring(12,14);
                    msg.trsq = rsp.substring(16,18);
                    msg.msg = rsp.substring(14,16);
                    msg.type = "2A";
                    if (msg.msg==null) msg.msg = "";
                }
                else if (rsp.substring(0,2).equals("28")) {
                    msg.msg = rsp.substring(12,18);
                    msg.type = "RS";
                    msg.trcd = "RS";
                    if (msg.msg==null) msg.msg = "";
                }
                ret = true;
            }
            else
                Log.e("lzhBLECY002","invalid response:"+rsp);
        }

        return ret;
    }

    public boolean chkRsp(String msg) {
        return true;
    }

    @Override
    public void clear() {
        // _lock guards replacing and cancelling _timer.
        _lock.lock();
        if (_timer!=null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    private long _stimer;
    private Timer _timer;
    private Lock _lock = new ReentrantLock();

    @Override
    public synchronized void checkThread() {
        runThread();
    }

    private int _validseq = 0;

    /**
     * Each call is one tick. While connected, every 4th tick re-sends validation if still
     * unvalidated, every 2nd reads RSSI, and every 6th sends a "00" keep-alive frame; tick 12 does
     * all three. A pending request past _thtime gets empty message 0 or EC0174. One within 3 ms of
     * its own _expire gets EC0177.
     */
    public void runThread() {
        _validseq++;

        _stimer = System.currentTimeMillis();

        if (BluetoothControl.isConnected()) {
            if (btmode<MODE_VALID && (_validseq%4)==0 ) sendValid();
            if (_validseq%2==0) BluetoothControl.onReadRemoteRssi();
            if (_validseq%6==0) {
                String cmd = getCmd("00","00",btencode);
                BluetoothControl.sendCfg(cmd);
            }
        }

        try {
            if (_req != null) {
                if (_stimer > _thtime) {
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    } else
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        }
        catch (Exception ex) {
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * Frame layout: "2A", terminal id, type, payload, two-digit hex sequence, "23". E.g. after
     * sequence 9, type "05" with payload "00" gives "2A" + id + "05000A23".
     */
    public String getCmd(String type,String msg,boolean en) {
        String cmd = "";
        int dlen = msg.length()/2;
        gsSequence += 1;
        if (gsSequence>255) gsSequence = 0;
        String sq = String.format("%02X",gsSequence);
        cmd = "2A";
        int flen = 0;
        if (_req!=null) _req._seq = sq;

        cmd += UtilsField.tid();
        cmd += type;
        cmd += msg;
        cmd += String.format("%02X",gsSequence);
        cmd += "23";

        return cmd;
    }

    public String cmdLock(String msg) {
        // Type and payload are a single hex digit each, so together they fill one byte position.
        String cmd = getCmd("3","5",btencode);

        return cmd;
    }

    public String cmdUnLock(String msg) {
        String unlock = getCmd("3","4",btencode);
        return unlock;
    }

    @Override
    public boolean isValid() { return btmode==MODE_VALID;}

    public boolean isConnect() {return btmode!=MODE_UNKNOWN;}

    @Override
    public String getValid() {
        return cmdUnLock("4");
    }

    @Override
    public String getCmd(String trcd,TreeNode node) {
        String cmd = "";

        if (trcd.equals("303130")) cmd = getCmd("05","00",btencode);
        else if (trcd.equals("303131")) cmd = getCmd("05","00",btencode);
        else if (trcd.equals("303101")) cmd = getCmd("06","00",btencode);
        else if (trcd.equals("303124")) cmd = getCmd("04","00",btencode); // 1开锁，0关锁
        else if (trcd.equals("303125")) cmd = getCmd("04","00",btencode); // 前除霜
        else if (trcd.equals("303126")) cmd = getCmd("04","00",btencode); // 开尾箱
        else if (trcd.equals("303127")) cmd = getCmd("04","00",btencode); // 后除霜
        else if (trcd.equals("303120")) cmd = getCmd("03","00",btencode); // 未知
        else if (trcd.equals("303121")) cmd = getCmd("03","00",btencode); // 锁车求救
        else if (trcd.equals("303122")) cmd = getCmd("03","00",btencode); // 照车灯闪烁
        else if (trcd.equals("303103")) cmd = ""; // 查询参数
        else if (trcd.equals("303110")) cmd = getCmd("02","00",btencode); // ＡＣＣ
        else if (trcd.equals("303111")) cmd = getCmd("02","00",btencode); // 热车
        else if (trcd.equals("303115")) cmd = getCmd("01","00",btencode); // 1开锁，0关锁
        else if (trcd.equals("303116")) cmd = getCmd("01","00",btencode); // 开闭窗
        else if (trcd.equals("303132")) cmd = ""; // 轨迹参数设置
        else if (trcd.equals("303133")) cmd = ""; // 故障诊断

        if (cmd.isEmpty()) return cmd;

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
    public void initFrimUpdate(OnBleMsg call,int flat) {}

    /**
     * These three report 0 without sending any frame.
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
}
