/*
 * Packs on/off settings from map into a hex string stored back in map under the cfg "field" key,
 * with the bit layout chosen by cfg "code", then reports success 0. Long.parseLong with radix 2
 * throws NumberFormatException if any getBoolStr piece is not made of 0 and 1 digits.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class ActionFieldMake implements IAction
{
    protected TreeNode _cfg;
    protected int _vid;
    protected int _slot;

    public String type() { return "fldmake"; }

    public int execute(TreeNode cfg, TreeNode map, int slot, int vid)
    {
        String trcd = cfg.get("code");
        String field = cfg.get("field");
        long cal;
        String val = "";

        // An empty target field skips all packing, even for code "100071".
        if (field.isEmpty())
        {
            CmdHelper.sendMessage(slot, 0, null);
            return 0;
        }

        // Top byte from high to low: two zeros, hornalert, autolock, flushlight, a fixed 1,
        // reparemode, autolock; then seven zeros and localmode. All flags off gives "04000000";
        // hornalert alone gives "24000000".
        if (trcd.equals("303420"))
        {
            val += "00";
            val += map.getBoolStr("hornalert");
            val += map.getBoolStr("autolock");
            val += map.getBoolStr("flushlight");
            val += "1";
            val += map.getBoolStr("reparemode");
            val += map.getBoolStr("autolock");
            val += "0000000" + map.getBoolStr("localmode");
            val += "00000000";

            // Eight more zeros complete 32 bits, which fit a long, and %08X keeps leading zeros.
            cal = Long.parseLong(val + "00000000", 2);
            map.set(field, String.format("%08X", cal));
        }
        else if (trcd.equals("303552"))
        {
            // Eight bits: two zeros, then 301203, 301205, 301204, 301202, 301201 from 0x20 down to
            // 0x02, and a fixed low 1, so all off gives "01" and only 301201 gives "03".
            cal = Long.parseLong(val + "00" + map.getBoolStr("301203") + map.getBoolStr("301205") + map.getBoolStr("301204") + map.getBoolStr("301202") + map.getBoolStr("301201") + "1", 2);
            map.set(field, String.format("%02X", cal));
        }
        else if (trcd.equals("303553"))
        {
            // Eleven flags fill 0x8000 down to 0x0020, two zero bits follow, then 301507, 301302,
            // 301506; only 301501 on gives "0020".
            val += map.getBoolStr("301511") + map.getBoolStr("301606") + map.getBoolStr("301509") + map.getBoolStr("301603") + map.getBoolStr("301602") +
                    map.getBoolStr("301601") + map.getBoolStr("301610") + map.getBoolStr("301611") + map.getBoolStr("301503") + map.getBoolStr("301502") + map.getBoolStr("301501") + "00" +
                    map.getBoolStr("301507") + map.getBoolStr("301302") + map.getBoolStr("301506");

            cal = Long.parseLong(val, 2);
            map.set(field, String.format("%04X", cal));
        }
        else if (trcd.equals("303421"))
        {
            // Sixteen bits: eight flags, four zero bits, then four flags. %04X gives 4 digits.
            val += map.getBoolStr("findsound") + map.getBoolStr("findlight") + map.getBoolStr("lockvoic") + map.getBoolStr("ulkdwnd") +
                    map.getBoolStr("lckuwnd") + map.getBoolStr("okeyuwnd") + map.getBoolStr("lockuwnd") + map.getBoolStr("blepke") +
                    "0000" + map.getBoolStr("blesw") + map.getBoolStr("gpson") + map.getBoolStr("gpunlock") + map.getBoolStr("gdlock");

            cal = Long.parseLong(val, 2);
            map.set(field, String.format("%04X", cal));
        }
        else if (trcd.equals("100071"))
        {
            // Writes to the fixed key "role_mark" instead of the cfg field.
            map.set("role_mark", UtilsField.getAppSetting());

        }

        CmdHelper.sendMessage(slot, 0, null);
        return 0;
    }

    public void finish(TreeNode cfg, TreeNode map) { }

}
