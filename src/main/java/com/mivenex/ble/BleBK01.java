/*
 * Abstract base for BLE command handlers that declares state and mode codes and gives do-nothing
 * versions of the lock, unlock, shake and firmware calls. Sequence, random, packet and wait state
 * sit in static fields, so every subclass instance shares them. Request, timing and lock objects
 * are kept per instance.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdRequest;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BleBK01 extends IBleCmd {

    /**
     * State codes come in pairs: a wait state and its matching status state, 10/11, 20/21 and
     * 30/31.
     */
    static final int STATE_WAIT_BIND = 10;
    static final int STATE_WAIT_BIND_STATUS = 11;
    static final int STATE_WAIT_LOCK = 20;
    static final int STATE_WAIT_LOCK_STATUS = 21;
    static final int STATE_WAIT_CHARGE = 30;
    static final int STATE_WAIT_CHARGE_STATUS = 31;
    static final int MODE_SET_RAND = 1;
    static final int MODE_GET_RAND = 2;
    static final int MODE_VALID = 3;
    static final int MODE_STEP_CMD = 10;
    static final int MODE_STEP_ASK = 11;
    static final int MODE_STEP_RSP = 12;
    static final int MODE_UNKNOWN = 0;
    /**
     * Static, so a mode set by one handler instance is seen by all of them, and it starts at
     * MODE_UNKNOWN.
     */
    static int btmode = MODE_UNKNOWN;
    public static boolean btencode = true;

    static int gsSequence = 0;
    static int mlen = 0;
    static int cmd_send = 0;
    static boolean wait_bind = false;
    static boolean wait_charge = false;
    static String btrand = "";
    static String btpack = "";

    long _bgtime;
    CmdRequest _req;
    long _stime;
    String buf;
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    final String gsFill = "00000000000000000000000000000000";
    long state_time = 0;
    int state_mode = 0;
    boolean _reqtxnkey = false;

    /**
     * Returns 0 without sending anything; subclasses override it to act.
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

    /**
     * The firmware calls below do nothing unless a subclass overrides them.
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
    public void initFrimUpdate(OnBleMsg call, int flat) {
    }
}
