/*
 * Turns a timestamp string into date text using the pattern in format.fmt. It only formats; parser
 * returns null.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;

public class FormatterDate implements IFormatter {

    public FormatterDate(){}

    @Override
    public String type(){return null;}

    @Override
    public String format(TreeNode cfg, TreeNode map, String val){
        String fmt = cfg.get("format.fmt");
        long tm = 0;
        try{
            // A 10-character value is read as seconds and scaled to milliseconds, so "1700000000"
            // becomes 1700000000000. Other lengths are taken as milliseconds already.
            if (val.length() == 10){
                tm = Long.parseLong(val) * 1000;
            }else{
                tm = Long.parseLong(val);
            }
        }
        catch (Exception e){}

        // Unparseable input leaves tm at 0 and is still formatted. Only an empty string comes back
        // unchanged.
        return !val.isEmpty() ? DateTime.format(tm, fmt, 0) : val;
    }

    @Override
    public String parser(TreeNode cfg, TreeNode map, String val){
        return null;
    }
}
