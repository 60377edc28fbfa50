/*
 * Maps a raw value to localized text by looking up "<dict>.<value>" through Lang, where dict comes
 * from format.dict. When that lookup is empty it falls back to "<dict>.default".
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

public class FormatterDict implements IFormatter {

    public FormatterDict(){}

    @Override
    public String type(){return null;}

    @Override
    public String format(TreeNode cfg, TreeNode map, String val){
        String dict = cfg.get("format.dict");
        String path = dict + "." + val;
        String ret = Lang.get(path);
        if (ret.isEmpty())
            ret = Lang.get(dict +".default");
        return ret;
    }

    @Override
    public String parser(TreeNode cfg, TreeNode map, String val){
        return null;
    }
}
