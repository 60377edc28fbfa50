/*
 * Copies a JSON object into a TreeNode tree. Nested objects and arrays become child nodes through
 * tree.node(name), and other values are stored as strings with tree.set. Array elements are named
 * by index as four uppercase hex digits in brackets, so index 10 becomes "[000A]". parse returns
 * false for null or empty text, for a syntax error, or when the top value is not an object, which
 * the cast reports as a ClassCastException.
 */
package com.mivenex.Utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TreeJson {
    public static boolean parse(TreeNode tree, String js)
    {
        boolean result = false;

        if (js != null && js.isEmpty() == false) {
            try {
                JSONTokener jsonParser = new JSONTokener(js);
                JSONObject json = (JSONObject) jsonParser.nextValue();

                result = parser(tree, json);
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (ClassCastException e){
                e.printStackTrace();
            }
        }
        return result;
    }

    protected static boolean parser(TreeNode tree, JSONObject json)
    {
        boolean result = false;

        Iterator<String> it = json.keys();
        while(it.hasNext()) {
            String name = it.next();

            JSONObject obj = json.optJSONObject(name); // be null is ok!
            if (obj != null) {
                if (!parser(tree.node(name), obj))
                    return result;
            } else {
                JSONArray arr = json.optJSONArray(name);
                if (arr == null) {
                    // Numbers and booleans are stored in their string form.
                    tree.set(name,json.optString(name));
                } else {
                    if (!parser(tree.node(name), arr))
                        return result;
                }
            }
        }

        result = true;
        return result;
    }

    protected static boolean parser(TreeNode tree, JSONArray json)
    {
        for(int i = 0;i < json.length(); ++i)
        {
            String name = String.format("[%04X]", i);

            if (json.optJSONObject(i) != null) {
                JSONObject obj = json.optJSONObject(i);
                parser(tree.node(name), obj);
            } else if (json.optJSONArray(i) != null) {
                JSONArray obj = json.optJSONArray(i);
                parser(tree.node(name), obj);
            } else if (json.optString(i) != null) {
                tree.set(name,json.optString(i));
            }
        }

        return true;
    }
}
