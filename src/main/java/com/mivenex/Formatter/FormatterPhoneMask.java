/*
 * Replaces every character of a value except the last four with asterisks.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

public class FormatterPhoneMask implements IFormatter {

    public FormatterPhoneMask(){}

    @Override
    public String type(){return null;}

    @Override
    public String format(TreeNode cfg, TreeNode map, String val){
        int len = val.length();
        String buf = "*********************************************", s;
        // Values of 4 or fewer characters, or 30 or more, pass through unmasked. For example,
        // "0123456789" becomes "******6789", using at most 25 of the 45 stars.
        if (len > 4 && len < 30){
            String ret = buf.substring(0, len - 4);
            s = ret + val.substring(len - 4);
        }else{
            s = val;
        }
        return s;
    }

    @Override
    public String parser(TreeNode cfg, TreeNode map, String val){
        return null;
    }
}
