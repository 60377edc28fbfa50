package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * A field formatter: format turns a stored value into display text, parser goes back.
 */
public interface IFormatter {
    public String type();
    public String format(TreeNode cfg, TreeNode map, String val);
    public String parser(TreeNode cfg, TreeNode map, String val);
}
