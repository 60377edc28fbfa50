/*
 * Formats one field for display. It reads the value named by cfg "field" from the data map and
 * picks a formatter by cfg "format.type" from a shared static registry. It returns the formatted
 * text, or the raw value when no formatter applies.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

import java.util.Map;
import java.util.TreeMap;

public class FormatterHelper {

    static Map<String, IFormatter> _fmts = new TreeMap<>();

    /**
     * Fills the registry lazily on first use; the isEmpty check makes later calls no-ops.
     */
    static void init(){
        if (_fmts.isEmpty() == true){
            _fmts.put("dict", new FormatterDict());
            _fmts.put("date", new FormatterDate());
            _fmts.put("latlng", new FormatterLatLng());
            _fmts.put("phoneMask", new FormatterPhoneMask());
            _fmts.put("sub", new FormatterSub());
            _fmts.put("multiply", new FormatterMultiply());
        }
    }

    public static String format(TreeNode cfg, TreeNode map){
        String field = cfg.get("field");
        String val = map.get(field);
        String format = cfg.get("format.type");
        init();
        if (!format.isEmpty()){
            IFormatter fmt = _fmts.get(format);
            // An unknown type name finds no formatter, so the raw field value is returned.
            if (fmt != null){
                val = fmt.format(cfg, map, val);
            }
        }
        return val;
    }

    public static String parser(TreeNode cfg, TreeNode map){
        return "";
    }
}
