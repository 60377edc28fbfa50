/*
 * Multiplies a numeric value by format.rate, renders it with three decimals and passes that text
 * through DensityUtil.subZeroAndDot.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;

import java.util.Locale;

public class FormatterMultiply implements IFormatter {

    public FormatterMultiply(){}

    @Override
    public String type(){return null;}

    @Override
    public String format(TreeNode cfg, TreeNode map, String val){
        float rate = cfg.getFloat("format.rate");
        String ret = val;
        try {
            // Locale.US keeps '.' as the decimal separator. For example, "2" with rate 1.5 gives
            // "3.000" before the trailing step.
            ret = String.format(Locale.US, "%.3f", Float.parseFloat(val) * rate);
            ret = DensityUtil.subZeroAndDot(ret);
        }
        catch (NumberFormatException e) {}
        return ret;
    }

    @Override
    public String parser(TreeNode cfg, TreeNode map, String val){
        return null;
    }
}
