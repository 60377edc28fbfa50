/*
 * Keeps one global string table in a TreeNode and reads and writes it through static methods that
 * go via the latest constructed instance. List and array entries use keys shaped like
 * "name[idx].field". loadLang picks an XML asset path from the app config or the previous
 * language, clears the table and fills it, and falls back to a built-in Chinese or English file if
 * that load fails.
 */
package com.mivenex.Utils;

import android.content.Context;

import java.util.Locale;

public class Lang {
    /**
     * Assigned by the constructor; every static accessor dereferences it, so a Lang must be
     * constructed before any of them is called.
     */
    public static Lang gsLang;
    /**
     * Language of the last loadLang call; it builds the default path when the config has no
     * application.lang entry.
     */
    protected static String _strLang = "cn";
    protected TreeNode      _lang = new TreeNode();

    public Lang(){
        gsLang = this;
    }

    public static void set(String name, String val) {gsLang._lang.set(name, val);}

    public static void addList(String list, int idx, String name, String val){
        // For example, addList("menu", 2, "title", v) stores v under "menu[2].title".
        String key = String.format("%s[%d].%s", list, idx, name);
        gsLang._lang.set(key, val);
    }
    public static void addArray(String array, int idx, String val){
        String key = String.format("%s[%d].val", array, idx);
        gsLang._lang.set(key, val);
    }

    public static String get(String name)
    {
        String val = gsLang._lang.get(name);
        // An empty value counts as missing. A missing key falls back to its own name, so
        // get("Save") yields "Save".
        if (val.isEmpty())
        {
            // Fall back to the key itself, except for "lang." and "sysrun" keys
            if ((name.length() <= 5 || name.substring(0, 5).compareTo("lang.") != 0) &&
                    (name.length() <= 5 || name.substring(0, 6).compareTo("sysrun") != 0))
                val = name;
        }
        return val;

    }
    public static String getDict(String path, String name) {
        String val = gsLang._lang.get(path + "." + name);
        // getDict("color", "red") tries "color.red" first, then "color.default".
        if (val.isEmpty())
            val = gsLang._lang.get(path + ".default");
        return val;
    }

    public static String getList(String list, int idx, String name){
        String key = String.format("%s[%d].%s", list, idx, name);
        return gsLang._lang.get(key);
    }
    public static String getArray(String array, int idx){
        String key = String.format("%s[%d].val", array, idx);
        return gsLang._lang.get(key);
    }

    public static TreeNode node(String name) {
        TreeNode node = gsLang._lang.node(name);
        return node;
    }


    public boolean loadLang(TreeNode appcfg, Context ctx, String lang){
        LoadXml xmlload = new LoadXml();
        String path;
        if (lang.isEmpty()) {
            Locale locale = ctx.getResources().getConfiguration().locale;
            lang = locale.getLanguage();
        }
        // Without application.lang, the path uses _strLang, which is the previous language and not
        // the requested one. It starts as "cn".
        if (appcfg.has("application.lang")){
            if (appcfg.has("application.lang." + lang))
                path = appcfg.get("application.lang." + lang);
            else
                path = appcfg.get("application.lang.default");
        }
        else
            path = "lang/string_" + _strLang + ".xml";

        // Clearing first stops keys from a former language from surviving into the new one.
        gsLang._lang.clear();
        if (!xmlload.load(ctx, path, gsLang._lang))
        {
            // "cn" and "zh" fall back to the Chinese file and every other code to English. This
            // second load's result is not checked, so the method returns true either way.
            if (lang.equals("cn") || lang.equals("zh"))
                path = "lang/string_cn.xml";
            else if (lang.equals("en"))
                path = "lang/string_en.xml";
            else
                path = "lang/string_en.xml";

            xmlload.load(ctx, path, gsLang._lang);
        }
        _strLang = lang;
        return true;
    }

    public static String get(TreeNode data, String name){
        // The value found in data is itself used as the lookup key.
        return get(data.get(name));
    }

    public static String getMsg(String code){return gsLang._lang.get("lang.code." + code);}
}
