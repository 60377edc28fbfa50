/*
 * Runs a Bluetooth device session over frames written as hex strings. The shared static mode is
 * set to get-rand on connect and to set-rand by one special reply. It becomes valid once a type
 * "33" reply stores the session random, which then serves as the AES key. getCmd builds every
 * outgoing frame: FF00 is plain, FF11 is encrypted with the field key before validation, and FF12
 * is encrypted with the random afterwards, each closed by a byte-sum checksum. onRecvice collects
 * chunks in buf and resynchronises on a header; onMessage then cuts one frame through getResponse
 * and parseMsg and dispatches it by type, either to the status parsers or to completing the
 * pending CmdRequest. checkThread is a periodic tick that paces revalidation, RSSI reads, distance
 * reports and request timeouts.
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

public class BleYZ02 extends IBleCmd {
    /**
     * The values must stay ascending, because the code tests "btmode < MODE_VALID" to mean "not
     * yet validated", and that covers both UNKNOWN and the two rand stages.
     */
    final static int MODE_UNKNOWN = 0;
    final static int MODE_GET_RAND = 1;
    final static int MODE_SET_RAND = 2;
    final static int MODE_VALID = 3;

    /**
     * Static, so every instance sees one session state: setConnect sets UNKNOWN or GET_RAND,
     * parseMsg sets SET_RAND on an FF050200 reply, and onMessage sets VALID on a type "33" reply.
     */
    static int btmode = MODE_UNKNOWN;
    /**
     * When true, the validation, beacon, make, start, lock and stop frames are built encrypted;
     * cmdTimer passes false and always sends a plain FF00 frame.
     */
    public static boolean btencode = true;

    /**
     * Incremented before each frame is built and wrapped from 255 back to 0, so it always fits the
     * two hex digits written into the frame.
     */
    static int gsSequence = 0;

    /**
     * Session AES key for FF12 frames, taken from a type "33" reply; runThread keeps re-sending
     * validation while its length is not 32.
     */
    static String btrand = "";
    static String btrandkey = "";

    static String enbtrand = "";
    static String btfirm = "";
    static String enbtfirm = "";
    static int gsi = 0;

    int _init;
    String _setpaswd;
    char _spaswd;
    /**
     * _stime is the send time of the current request and _thtime its deadline 2000 ms later, which
     * runThread compares against its tick time.
     */
    long _stime;
    long _thtime;

    /**
     * _cmdlock guards _req between sendCmd and the reply handling in onMessage; _seqlock is only
     * ever taken nested inside it.
     */
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();

    String _paswd;

    /**
     * Holds at most one pending request; it is cleared when a matching reply arrives, on timeout,
     * or when it nears its expiry.
     */
    CmdRequest _req;

    final String gsFill = "00000000000000000000000000000000";

    private Timer _timer;
    private long _stimer;

    /**
     * Receive accumulator of hex characters; mlen is the frame length being awaited, and 0 means
     * the next chunk should be scanned for a header.
     */
    String buf;
    int mlen = 0;

    private Lock _lock = new ReentrantLock();
    /**
     * Tick counter for runThread; its remainders modulo 2, 4 and 8 decide which periodic actions
     * fire on a given tick.
     */
    private int _validseq = 0;

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

    @Override
    public String getValid() {
        // Builds a fresh validation frame, so each call also advances gsSequence.
        return cmdValid();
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

    @Override
    public void sendCmd(CmdRequest req) {
        // Runs one tick first, which may time out an older pending request before this one
        // replaces it.
        checkThread();

        // A command goes out only when the session is validated and the link is up; otherwise the
        // request's handler is signalled at once and nothing is transmitted.
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _cmdlock.lock();

            _req = req;
            // Emptied so that getCmd stamps this frame's sequence number into it; onMessage later
            // matches that value against the reply's trsq.
            _req._seq = "";
            String cmd = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            _thtime = _stime + 2000;

            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");
            BluetoothControl.sendCfg(cmd);
            ControllerHelper.addLoadingText("lang.tips.response");

            _cmdlock.unlock();

        } else {
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
            }
            _req = null;
        }
    }

    int getkey() {
        // Keeps the first 30 characters of the field key; substring throws if the key is shorter
        // than that.
        _paswd = UtilsField.btkey().substring(0, 30);
        return 0;
    }

    @Override
    public void sendValid() {
        // Validation is sent only while not yet validated and while connState reports 2; the tick
        // afterwards also keeps the periodic work going.
        if (btmode < MODE_VALID && BluetoothControl.connState() == 2) {
            String cmd = cmdValid();
            BluetoothControl.sendCfg(cmd);
        }
        checkThread();
    }

    @Override
    public void setConnect(boolean con) {
        // Disconnect resets the mode and cancels the timer, while connect starts at GET_RAND, runs
        // a tick and reloads the key; both refresh the displayed Bluetooth state.
        if (!con) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            btmode = MODE_GET_RAND;
            checkThread();
            getkey();
            UtilsField.updateBtSt();
        }
    }

    @Override
    public boolean onRecvice(String msg) {
        boolean ret = false;
        // While a frame length is pending, chunks are only appended; otherwise the buffer is
        // resynchronised first.
        if (mlen > 0) {
            buf += msg;
        } else {
            buf += msg;

            // Drops two hex characters (one byte) at a time until the buffer starts with FF00,
            // FF11 or FF12, or fewer than 6 characters remain; for example, "12FF12…" loses "12".
            while (buf.length() >= 6) {
                if (buf.substring(0,4).equals("FF00")) {
                    break;
                }
                if (buf.substring(0,4).equals("FF11")) {
                    break;
                }
                if (buf.substring(0,4).equals("FF12")) {
                    break;
                }
                buf = buf.substring(2);
            }

            // Once at least 2 characters remain, the expected length is fixed at 40 hex characters
            // (20 bytes), whether or not a header was found.
            if (buf.length() >= 2) {
                mlen = 40;
            }
        }

        // A frame is handled only once 40 characters are present, and any surplus stays in buf for
        // the next call; the method returns true only when a frame was dispatched.
        if (mlen > 0 && buf.length() >= mlen) {
            onMessage();
            ret = true;
        }
        return ret;
    }

    public void parserStatus(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        // Needs a current device and a body of at least 10 hex characters; trsq picks the field
        // and trcd its value, so trsq "35" with trcd "01" sets lockst to 1.
        char[] b = Hex.hex2char(msg.msg);
        if (dev != null && msg.msg.length() >= 10) {
            TreeNode loc = dev.node("lloc");
            try {
                if ((b[0] & 0x1) > 0) {
                }
                if (msg.trsq.equals("35")) {
                    if (msg.trcd.equals("01")) {
                        loc.set("lockst", "1");
                    } else {
                        loc.set("lockst", "0");
                    }
                } else if (msg.trsq.equals("24")) {
                    loc.set("acc", "0");
                    loc.set("eng", "0");
                } else if (msg.trsq.equals("26")) {
                    loc.set("acc", "1");
                    loc.set("eng", "1");
                } else if (msg.trsq.equals("27")) {
                    if (msg.trcd.equals("01")) {
                        loc.set("trunk", "1");
                    } else {
                        loc.set("trunk", "0");
                    }
                }

                UtilsField.parseVstStatus(loc);

                UtilsField.sendUpdate(0, null);
                // The waiting delegate is read before the status is parsed and is finished only
                // when the parsed acc state equals its wait flag; it is then cleared so it
                // completes only once.
                IAction.Delegate call = ConnTcpStatus.getWait();

                UtilsField.parseStatus(loc);
                UtilsField.updateDevStatus(loc);

                if (call != null && UtilsField.getStAcc(loc) == ConnTcpStatus.getWaitFlag()) {
                    call.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }

            } catch (NullPointerException e1) {

            } catch (Exception e) {
            }
        }
    }

    public void parserStatus69(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        char[] b = Hex.hex2char(msg.msg);
        if (dev != null && msg.msg.length() >= 10) {
            TreeNode loc = dev.node("lloc");
            try {
                if ((b[0] & 0x1) > 0) {
                }

                // vst must be 16 characters; an empty, wrongly sized or all-zero value is replaced
                // by the default before it is spliced.
                String vst = loc.get("vst");
                if (!vst.isEmpty() && vst.length() == 16) {
                    if (vst.equals("0000000000000000")) {
                        vst = "0000001000000000";
                    }
                } else {
                    vst = "0000001000000000";
                }

                // Rebuilds the 16-character vst: body characters 2–8, then the bytes at 10–12 and
                // 8–10 in swapped order, then the old vst from index 10; for the body
                // "AABBCCDDEEFF" this gives "BBCCDD"+"FF"+"EE"+old tail.
                String st = msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + vst.substring(10);
                loc.set("vst", st);

                UtilsField.sendUpdate(0, null);
                IAction.Delegate call = ConnTcpStatus.getWait();

                UtilsField.parseVstStatus(loc);
                UtilsField.updateDevStatus(loc);

                if (call != null && UtilsField.getStAcc(loc) == ConnTcpStatus.getWaitFlag()) {
                    call.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }

            } catch (NullPointerException e1) {

            } catch (Exception e) {
            }
        }
    }

    public void onMessage() {
        BtMsg msg = new BtMsg();

        // Only frames that parsed with both type and trcd set are dispatched; every other frame
        // type is treated as a possible reply to the pending request.
        if (getResponse(msg) && msg.trcd != null && msg.type != null) {
            if (msg.type.equals("69")) {
                parserStatus69(msg);
            }
            else if (msg.type.equals("33")) {
                // For a 40-character frame the trsq gives 2 characters and the body 30, so the
                // random is 32 characters, which is the length runThread checks for.
                btrand = msg.trsq + msg.msg;

                btmode = MODE_VALID;
                UtilsField.updateBtSt();
            }
            else if (msg.type.equals("35") || msg.type.equals("39") || msg.type.equals("3A")) {
                _cmdlock.lock();
                if (_req != null) {
                    _seqlock.lock();
                    // The request completes on a reply of type 35 or 3A when its _seq is null, or
                    // when its _seq equals the reply's trsq; completion signals _hbs, resets the
                    // shared receive tree with code "000000", posts it to the slot and hides the
                    // waiting dialog.
                    if (_req._seq == null && (msg.trcd.equals("35") || msg.trcd.equals("3A"))) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        MyApplication.gsTxnRecv().clear();
                        UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                        CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                        _req = null;

                        UtilsDialog.hideWaiting();
                    }
                    else if (_req._seq.equals(msg.trsq)) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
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
            else {
                _cmdlock.lock();
                if (_req != null) {
                    _seqlock.lock();
                    // For the remaining types, a null _seq is completed only by trcd "12";
                    // otherwise the sequence must match, exactly as in the branch above.
                    if (_req._seq == null && msg.trcd.equals("12")) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
                        _req._bleparm = "suc";
                        MyApplication.gsTxnRecv().clear();
                        UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                        CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                        _req = null;

                        UtilsDialog.hideWaiting();
                    } else if (_req._seq.equals(msg.trsq)) {
                        if (_req._hbs != null) {
                            _req._hbs.sendEmptyMessage(0);
                        }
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

    @Override
    public boolean getResponse(BtMsg msg) {
        boolean ret = false;
        // Slices off exactly mlen characters and resets mlen, so the next onRecvice call hunts for
        // a new header.
        if (buf.length() >= mlen) {
            String rsp = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            ret = parseMsg(rsp, msg);
        }
        return ret;
    }

    public boolean parseMsg(String rsp, BtMsg msg) {
        boolean ret = false;
        if (rsp.length() >= 6) {
            // A reply starting FF050200 only moves the mode to SET_RAND and yields no message, so
            // the caller gets false.
            if (rsp.substring(0,8).equals("FF050200")) {
                btmode = MODE_SET_RAND;
            } else {
                if (chkRsp(rsp)) {
                    try {
                        msg.pack = rsp;
                        // The second byte selects the key: "11" uses the field key and "12" uses
                        // the session random. The ciphertext between the 3-byte header and the
                        // checksum byte must be whole 16-byte blocks; a 40-character frame gives
                        // 32 characters, which is one block.
                        if (btencode) {
                            String sk = rsp.substring(2, 4);
                            if (sk.equals("11")) {
                                String en = rsp.substring(6, rsp.length() - 2);
                                if (en.length() % 32 != 0) {
                                    return ret;
                                }
                                String btkey = UtilsField.btkey(null);
                                String dn = AESEbcHelper.decrypt(en, btkey );
                                // The header and the checksum are put back around the plaintext,
                                // so the offsets below apply to plain and decrypted frames alike.
                                rsp = rsp.substring(0, 6) + dn + rsp.substring(rsp.length() - 2);
                            } else if (sk.equals("12")) {
                                String en = rsp.substring(6, rsp.length() - 2);
                                if (en.length() % 32 != 0) {
                                    return ret;
                                }
                                String dn = AESEbcHelper.decrypt(en, btrand);
                                rsp = rsp.substring(0, 6) + dn + rsp.substring(rsp.length() - 2);
                            }
                        }
                        // type is characters 4–6, trsq 6–8, and the body runs from 8 up to the
                        // final two checksum characters; trcd simply mirrors type.
                        msg.type = rsp.substring(4,6);
                        msg.trsq = rsp.substring(6, 8);
                        msg.msg = rsp.substring(8, rsp.length() - 2);
                        msg.trcd = msg.type;
                        if (msg.msg == null) {
                            msg.msg = "";
                        }
                    } catch (StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // ret is set even when a slice threw partway through; onMessage then relies on
                    // its null checks of trcd and type.
                    ret = true;
                }
            }
        }
        return ret;
    }

    public boolean chkRsp(String rsg) {
        return true;
    }

    @Override
    public void clear() {
        // Cancels and drops the timer under _lock; it is called on disconnect.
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

    private void runThread() {
        // Example: on tick 8, revalidation fires if needed (every 4th tick), RSSI is read (every
        // 2nd) and a distance report is tried (every 8th); the first two run only while connected.
        _validseq++;

        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {

            if (btmode < MODE_VALID || btrand.length() != 32 ) {
                if (_validseq % 4 == 0) {
                    sendValid();
                }
            }

            if (_validseq % 2 == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }

        if (_validseq % 8 == 0) {
            sendDis();
        }

        // Past the 2 s deadline, the request is reported through _hb or as code EC0174 to its
        // slot; if only _req._expire minus 3 has passed, it is dropped without notice.
        if (_req != null) {
            if (_stimer > _thtime) {
                if (_req._hb != null) {
                    _req._hb.sendEmptyMessage(0);
                } else {
                    UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                }
                _req = null;
            } else if (_stimer > _req._expire - 3) {
                _req = null;
            }
        }
    }

    private void sendDis() {
        // Distance reports go out only when validated, and always as a plain type "34" frame.
        if(btmode == MODE_VALID) {
            String cmd = cmdTimer();
            BluetoothControl.sendCfg(cmd);
        }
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
    public void initFrimUpdate(OnBleMsg call, int flag) {

    }

    public String getCmd(String type, String msg, boolean enc)
    {
        UtilsField.btkey(null);

        // Incrementing before use means the first frame carries 01, and 255 is followed by 0.
        gsSequence++;
        if (gsSequence > 255) {
            gsSequence = 0;
        }
        // Pads the body with zeros and cuts it to 30 hex characters; 8 header characters plus 30
        // plus 2 checksum characters make the 40 that onRecvice expects.
        String smsg = (msg + "0000000000000000000000000000").substring(0, 30);

        // Only the first frame built while a request has an empty _seq claims its sequence number.
        if(_req != null && _req._seq.isEmpty()){
            _req._seq = String.format("%02X", gsSequence);
        }
        String cmd;
        int i;
        if(enc){
            if(btmode < MODE_VALID) {
                cmd = String.format("FF11%s%02X%s", type, gsSequence, smsg);
            } else {
                cmd = String.format("FF12%s%02X%s", type, gsSequence, smsg);
            }
        } else {
            cmd = String.format("FF00%s%02X%s", type, gsSequence, smsg);
        }
        // the checksum is taken over the plain frame, before any encryption
        char[] send = Hex.hex2char(cmd);
        // The checksum is the sum of all plain frame bytes modulo 256; for example, bytes FF and
        // 02 sum to 0x101, which gives 01.
        int len = send.length;
        int sum = 0;
        for (i = 0; i < len; i++) {
            sum += send[i];
        }
        int shl = sum % 256;

        // Sequence plus body, 32 hex characters or one AES block, is encrypted with the field key
        // before validation and with btrand after; the sequence then travels only inside the
        // ciphertext.
        if(enc){
            cmd = String.format("%02X%s", gsSequence, smsg);
            String key;
            if(btmode < MODE_VALID) {
                key=UtilsField.btkey(null);
            } else {
                key=btrand;
            }
            String enmsg = AESEbcHelper.encrypt(cmd, key);
            if(btmode < MODE_VALID) {
                cmd = String.format("FF11%s%s", type, enmsg);
            } else {
                cmd = String.format("FF12%s%s", type, enmsg);
            }
        } else {
            // The plain frame is rebuilt unchanged, so the checksum computed above still matches
            // it.
            cmd = String.format("FF00%s%02X%s", type, gsSequence, smsg);
        }

        return cmd + String.format("%02X", shl);
    }

    public String cmdTimer() {
        String su = String.format("%02X", MyApplication.gsIbeacon().getDis());
        String cmd = getCmd("34", su, false);
        return cmd;
    }

    public String cmdValid() {
        // Fixed validation body; storing it in _paswd overwrites the value getkey set.
        String su = "303030303030";
        _paswd = su;
        String cmd = getCmd("33", su, btencode);
        return cmd;

    }

    public String cmdBeacon(String msg) {
        String cmd = getCmd("39", msg, btencode);
        return cmd;
    }

    public String cmdMake(String msg) {
        // Wraps the payload as AA55, a length byte (payload bytes plus 2), the payload and a
        // checksum over everything after AA55. For example, "0102" gives length 03 and sum
        // 03+01+02=06, so the result is "AA5503010206", which is then sent as type 35.
        int len = msg.length() / 2 + 2;
        String cmd = "AA55" + String.format("%02X", len);
        cmd += msg;
        char[] send = Hex.hex2char(cmd);
        len = send.length;
        int i;
        int sum = 0;
        for (i=2; i<len; i++) {
            sum += send[i];
        }
        int shl = sum % 256;
        cmd = cmd + String.format("%02X", shl);
        return getCmd("35", cmd, btencode);
    }

    public String cmdStart(String msg) {
        TreeNode dev = UtilsField.curdev();
        // The stop delay is the device's stopdelay as two hex digits; with no device, or a value
        // of 0, it falls back to 1E.
        String delay = "1E";
        if (dev != null) {
            dev.get("stopdelay");
            delay = String.format("%02X", dev.getInt("stopdelay"));
        }
        if (delay.equals("00")) {
            delay = "1E";
        }

        // The delay is appended as the last byte of the start body.
        String ms = msg+delay;
        String cmd = getCmd("3A", ms, btencode);
        return cmd;
    }

    public String cmdLock(String msg) {
        String cmd = getCmd("3A", msg, btencode);
        return cmd;
    }

    public String cmdStop(String msg) {
        String cmd = getCmd("3A", msg, btencode);
        return cmd;
    }

    public String cmdPainc() {
        String msg = "00000100";
        String cmd = getCmd("3A", msg, btencode);
        return cmd;
    }

    @Override
    public String getCmd(String trcd, TreeNode keys) {
        // Maps each transaction code to a builder with a fixed body pattern; keys is not
        // consulted, and an unmatched code yields an empty string.
        return (trcd.equals("303130")) ? cmdLock("08000000") :
                (trcd.equals("303131")) ? cmdLock("00080000") :
                        (trcd.equals("303124")) ? cmdStop("00002000") :
                                (trcd.equals("303125")) ? cmdStop("00020000") :
                                        (trcd.equals("303126")) ? cmdStop("00030000") :
                                                (trcd.equals("303127")) ? cmdStop("00070000") :
                                                        (trcd.equals("303120")) ? cmdStart("020000") :
                                                                (trcd.equals("303121")) ? cmdStart("030000") :
                                                                        (trcd.equals("303122")) ? cmdStart("070000") :
                                                                                (trcd.equals("303101")) ? cmdPainc() :
                                                                                        (trcd.equals("303103")) ? cmdStart("00004000") :
                                                                                                (trcd.equals("303110")) ? cmdLock("00010000") :
                                                                                                        (trcd.equals("303111")) ? cmdLock("00050000") :
                                                                                                                (trcd.equals("303115")) ? cmdLock("01000000") :
                                                                                                                        (trcd.equals("303116")) ? cmdLock("05000000") :
                                                                                                                                (trcd.equals("303132")) ? cmdStart("00040000") :
                                                                                                                                        (trcd.equals("303133")) ? cmdStart("04000000") :
                                                                                                                                                (trcd.equals("303112")) ? cmdBeacon("00010000") :
                                                                                                                                                        (trcd.equals("303117")) ? cmdBeacon("01000000") :
                                                                                                                                                                (trcd.equals("303119")) ? cmdBeacon("80000000") :
                                                                                                                                                                        "";
    }

}
