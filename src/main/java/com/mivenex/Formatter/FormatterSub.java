/*
 * Subtracts the operand named by format.opr2 from the one named by format.opr1 and returns the
 * result as text. The operands come from the runtime config, the current device node, or the data
 * map, depending on databind.type. The passed value is ignored. A parse failure yields an empty
 * string.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

public class FormatterSub implements IFormatter {

    public FormatterSub(){}

    @Override
    public String type(){return null;}

    @Override
    public String format(TreeNode cfg, TreeNode map, String val){
        String opr1 = cfg.get("format.opr1"), opr2 = cfg.get("format.opr2");
        // Here format.type picks the arithmetic: "double" parses as float, "long" as long,
        // anything else as int, widening to long or float when the operands need it.
        String type = cfg.get("format.type");
        String val1 = "", val2 = "";
        TreeNode dev;
        String ret = "";

        // When databind.type is set, databind.config must be non-empty or the method returns "" at
        // once. Its value is not otherwise used here.
        if (!cfg.get("databind.type").isEmpty()){
            String tp = cfg.get("databind.type");
            String key = cfg.get("databind.config");
            if (key.isEmpty())
                return "";
            if (tp.equals("config")){
                val1 = MyApplication.gsRuntime().get(opr1);
                val2 = MyApplication.gsRuntime().get(opr2);
            }else if (tp.equals("dev")){
                dev = UtilsField.curdev();
                if (dev != null) {
                    val1 = dev.get(opr1);
                    val2 = dev.get(opr2);
                }
            }
        }else{
            // Without databind, the operand names are fields of the data map.
            val1 = map.get(opr1);
            val2 = map.get(opr2);
        }

        try {
            if ("double".equals(type))
                ret = (""+(Float.parseFloat(val1) - Float.parseFloat(val2)));
            else if ("long".equals(type))
                ret = (""+(Long.parseLong(val1) - Long.parseLong(val2)));
            else {
                // A failed or overflowing int parse falls back to long, then to float. For
                // example, "10" and "3" give "7", and "2.5" and "1" give "1.5".
                try {
                    ret = (""+(Integer.parseInt(val1) - Integer.parseInt(val2)));
                }
                catch (NumberFormatException e1) {
                    try {
                        ret = (""+(Long.parseLong(val1) - Long.parseLong(val2)));
                    }
                    catch (NumberFormatException e2) {
                        ret = (""+(Float.parseFloat(val1) - Float.parseFloat(val2)));
                    }
                }
            }
        }
        catch (NumberFormatException e) {;}
        catch (Exception e) {
            // Exceptions other than number-format ones are logged, and ret stays empty.
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public String parser(TreeNode cfg, TreeNode map, String val){
        return null;
    }
}
