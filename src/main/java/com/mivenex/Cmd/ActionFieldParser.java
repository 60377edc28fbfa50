package com.mivenex.Cmd;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

public class ActionFieldParser implements IAction
{
    protected TreeNode _cfg;
    protected int _vid;
    protected int _slot;

    public String type() { return "fldparse"; }

    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        String trcd = cfg.get("code");
        String field = cfg.get("field");
        TreeNode dev = UtilsField.curdev();
        char[] ptr;
        char chr;

        if (trcd.equals("303420"))
        {
            if (field.isEmpty())
            {
                CmdHelper.sendMessage(slot, 0, null);
                return 0;
            }

            // the device options as ActionFieldMake packs them (byte 0: 0x20 horn alert, 0x10 auto
            // lock, 0x08 flash light, 0x02 repair mode; byte 1: 0x01 local mode)
            if (dev != null && MyApplication.gsTxnRecv().node("body").get(field).length() == 8)
            {
                ptr = Hex.decodeHex(MyApplication.gsTxnRecv().node("body").get(field).toCharArray());
                chr = ptr[0];

                dev.set("devset.hornalert", (chr & 0x20) > 0 ? "1" : "0");
                dev.set("devset.autolock", (chr & 0x10) > 0 ? "1" : "0");
                dev.set("devset.flushlight", (chr & 0x08) > 0 ? "1" : "0");
                dev.set("devset.reparemode", (chr & 0x02) > 0 ? "1" : "0");
                dev.set("devset.localmode", (ptr[1] & 0x01) > 0 ? "1" : "0");
            }
        }
        else if (trcd.equals("303552"))
        {
            if (dev == null)
            {
                CmdHelper.sendMessage(slot, 0, null);
                return 0;
            }

            if (MyApplication.gsTxnRecv().node("body").get(field).length() == 2)
            {
                ptr = Hex.decodeHex(MyApplication.gsTxnRecv().node("body").get(field).toCharArray());
                chr = ptr[0];

                dev.set("alertset.301201", (chr & 0x02) > 0 ? "1" : "0");
                dev.set("alertset.301202", (chr & 0x04) > 0 ? "1" : "0");
                dev.set("alertset.301204", (chr & 0x08) > 0 ? "1" : "0");
                dev.set("alertset.301205", (chr & 0x10) > 0 ? "1" : "0");
                dev.set("alertset.301203", (chr & 0x20) > 0 ? "1" : "0");
            }
        }
        else if (trcd.equals("303553"))
        {
            if (dev == null)
            {
                CmdHelper.sendMessage(slot, 0, null);
                return 0;
            }

            if (MyApplication.gsTxnRecv().node("body").get(field).length() == 4)
            {
                ptr = Hex.decodeHex(MyApplication.gsTxnRecv().node("body").get(field).toCharArray());
                chr = ptr[0];

                dev.set("alertset.301611", (chr & 0x01) > 0 ? "1" : "0");
                dev.set("alertset.301610", (chr & 0x02) > 0 ? "1" : "0");
                dev.set("alertset.301601", (chr & 0x04) > 0 ? "1" : "0");
                dev.set("alertset.301602", (chr & 0x08) > 0 ? "1" : "0");
                dev.set("alertset.301603", (chr & 0x10) > 0 ? "1" : "0");
                dev.set("alertset.301509", (chr & 0x20) > 0 ? "1" : "0");
                dev.set("alertset.301606", (chr & 0x40) > 0 ? "1" : "0");
                dev.set("alertset.301511", (chr & 0x80) > 0 ? "1" : "0");

                chr = ptr[1];
                dev.set("alertset.301506", (chr & 0x01) > 0 ? "1" : "0");
                dev.set("alertset.301302", (chr & 0x02) > 0 ? "1" : "0");
                dev.set("alertset.301507", (chr & 0x04) > 0 ? "1" : "0");
                dev.set("alertset.301501", (chr & 0x20) > 0 ? "1" : "0");
                dev.set("alertset.301502", (chr & 0x40) > 0 ? "1" : "0");
                dev.set("alertset.301503", (chr & 0x80) > 0 ? "1" : "0");
            }
        }
        else if (trcd.equals("303421"))
        {
            if (MyApplication.gsTxnRecv().node("body").get(field).length() == 4)
            {
                ptr = Hex.decodeHex(MyApplication.gsTxnRecv().node("body").get(field).toCharArray());
                dev = MyApplication.gsTxnRecv().node("body");
                chr = ptr[0];

                dev.set("blepke", (chr & 0x01) > 0 ? "1" : "0");
                dev.set("lockuwnd", (chr & 0x02) > 0 ? "1" : "0");
                dev.set("okeyuwnd", (chr & 0x04) > 0 ? "1" : "0");
                dev.set("lckuwnd", (chr & 0x08) > 0 ? "1" : "0");
                dev.set("ulkdwnd", (chr & 0x10) > 0 ? "1" : "0");
                dev.set("lockvoic", (chr & 0x20) > 0 ? "1" : "0");
                dev.set("findlight", (chr & 0x40) > 0 ? "1" : "0");
                dev.set("findsound", (chr & 0x80) > 0 ? "1" : "0");

                chr = ptr[1];
                dev.set("gdlock", (chr & 0x01) > 0 ? "1" : "0");
                dev.set("gpunlock", (chr & 0x02) > 0 ? "1" : "0");
                dev.set("gpson", (chr & 0x04) > 0 ? "1" : "0");
                dev.set("blesw", (chr & 0x08) > 0 ? "1" : "0");
            }
        }
        else if (trcd.equals("100071"))
        {
            UtilsVar.setAppSave("0");
        }

        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    public void finish(TreeNode cfg, TreeNode map) { }

    public static final char TST_NOTIFY1 = '\u0000';
    public static final char TST_NOTIFY2 = '\u0001';

    public static final char TST_NTY_GPS = '\u0001';
    public static final char TST_NTY_SPD = '\u0001';
    public static final char TST_NTY_STOP = '\u0004';
    public static final char TST_NTY_START = '\u0002';
    public static final char TST_NTY_VIB = '\u0004';
    public static final char TST_NTY_ULTRASONIC = '\u0002';
    public static final char TST_NTY_DOR_OPEN = '\u0001';
    public static final char TST_NTY_DOR = '\u0008';
    public static final char TST_NTY_TPMS = '\u0080';
    public static final char TST_NTY_TRIP = '\u0020';
    public static final char TST_NTY_BELT_M = '\u0020';
    public static final char TST_NTY_LOW_BAT = '\u0002';
    public static final char TST_NTY_BAT = '\u0040';
    public static final char TST_NTY_LOCK = '\u0008';
    public static final char TST_NTY_UNLOCK = '\u0010';
    public static final char TST_NTY_ACC = '\u0010';
    public static final char TST_NTY_FUEL = '\u0004';
    public static final char TST_NTY_FEN_IN = '\u0040';
    public static final char TST_NTY_FEN_OUT = '\u0080';
    public static final char TST_NTY_FEN_HOT = '\u0020';
}
