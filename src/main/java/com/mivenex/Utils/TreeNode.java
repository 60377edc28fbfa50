/*
 * Mutable tree of typed nodes addressed by dotted paths, which can be written out as JSON. Each
 * node is null, a scalar whose text is in _str, or a container (array or object) whose children
 * are in _map, and any node can carry '#'-prefixed attributes in _attrs. getKey splits a path one
 * segment at a time. node() walks the path and creates missing segments, nodeGet() only walks it,
 * and get/set add attribute handling on top of both. A type change through checkType drops data
 * the new type cannot hold, and the segments sysrun, swap and lloc send a walk into trees obtained
 * from MyApplication.
 */
package com.mivenex.Utils;

import android.graphics.Color;
import android.support.v4.util.ArrayMap;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class TreeNode {
    /**
     * Type codes work as bit flags: 0x01 marks scalar kinds that keep text in _str, 0x02 marks the
     * containers array (0x12) and object (0x22), and nullValue has no bits set.
     */
    public final static int nullValue = 0x0000;
    public final static int uintValue = 0x0021;
    public final static int intValue = 0x0011;
    public final static int listValue = 0x0010;
    public final static int realValue = 0x0041;
    public final static int strtipValue = 0x0201;
    public final static int booleanValue = 0x0101;
    public final static int stringValue = 0x0081;
    public final static int attrValue = 0x0008;
    public final static int arrayValue = 0x0012;
    public final static int objectValue = 0x0022;
    public final static int variantValue = 0x0401;

    /**
     * Masks for enumerator, where only the 0x08 bit adds attribute keys: treeAll (-1) has it set,
     * while treeLeafAll (-15) and treeNodeAll (-14) do not.
     */
    public final static int treeAll = -1;
    public final static int treeLeafAll = -15;
    public final static int treeNodeAll = -14;
    public final static int treeLeaf = 0x0001;
    public final static int treeNode = 0x0002;
    public final static int suiteValue =0x0004;
    public final static int nodeValue = 0x0006;
    public final static int treeNotAttr = 0x7;

    /**
     * Keys starting with this character name attributes rather than children, and the stored
     * attribute key keeps the '#'.
     */
    public final static char gsAttrPrefixChr = '#';

    /**
     * Scratch output of getKey: the first path segment and everything after the first dot. Callers
     * copy these into locals at once, because any later getKey on the same node overwrites them,
     * for example this.get inside node().
     */
    protected String _perkey;
    protected String _subkey;

    /**
     * Starts as nullValue (0) and changes only in checkType or replace.
     */
    protected int _type;
    protected String _str = "";
    /**
     * Created lazily by checkAttr; null means the node has no attributes.
     */
    protected ArrayMap<String, String> _attrs;
    /**
     * Children keyed by the literal segment text, brackets included.
     */
    protected ArrayMap<String, TreeNode> _map = new ArrayMap<>();

    public TreeNode() {
    }

    /**
     * Converts from the initial null type, so TreeNode(0) leaves the node null-typed.
     */
    public TreeNode(int tp) {
        checkType(tp);
    }

    public static TreeNode gsEditDev = null;

    /**
     * An attribute on a null node first turns it into an object, so toJson writes it inside
     * braces. String nodes keep their type, and toJson then writes only their text.
     */
    public void checkAttr() {
        if (_type == nullValue) {
            checkType(objectValue);
        }
        if (_attrs == null) {
            _attrs = new ArrayMap<>();
        }
    }

    /**
     * Converts the node to type tp and discards what the new type cannot hold; passing the current
     * type changes nothing.
     */
    public void checkType(int tp) {
        if (_type != tp) {
            // Scalar to container: _str is not reset, but it is no longer read, because
            // internalGet reads it only for string nodes.
            if ((_type&0x01) > 0 && (tp&0x02) > 0) {
                _map.clear();
                _type = tp;
            } else if (_type == arrayValue || _type == objectValue) {
                if (tp == arrayValue || tp == objectValue) {
                    _type = tp;
                    return;
                }
                Set<String> lst = _map.keySet();
                for (String key : lst) {
                    TreeNode p;
                    p = _map.get(key);
                }
                _map.clear();
            } else if (_type == stringValue) {
                if (_str == null) {
                    _str = new String();
                }
                _str = "";
            }
            if (tp == arrayValue || tp == objectValue) {
                _map.clear();
            } else if (tp == stringValue) {
                _str = "";
            }
            _type = tp;
        }
    }

    public void setType(int tp) {
        checkType(tp);
    }

    /**
     * Makes this a string node holding val. A container loses all of its children here, which is
     * how set() on a path that had a subtree replaces it with text.
     */
    public void internalSet(String val) {
        checkType(stringValue);

        _str = val;
    }

    /**
     * Returns 0 on success, and -1 when the key is empty or no node was resolved.
     */
    public int set(String key, String val) {
        int res = -1;

        getKey(key);
        String per = _perkey;
        String sub = _subkey;
        // An empty key writes nothing and keeps the -1 result.
        if (key.isEmpty()) {
        } else if (key.charAt(0) == gsAttrPrefixChr) {
            // A leading '#' stores an attribute on this node, turning a null node into an object.
            setAttrs(key, val);
            res = 0;
        } else {
            // A '#' later in the key targets an attribute of a deeper node: node() resolves the
            // head, and the tail from the '#' onward is stored there.
            int pos = key.indexOf('#');
            if (pos != -1) {
                TreeNode ptr = this.node(key.substring(0, pos - 1));
                if (ptr != null) {
                    res = ptr.set(key.substring(pos), val);
                }
            } else {
                // Example: set("a.b", "x") on an empty node makes it an object with child a, gives
                // a a child b, and turns b into a string node holding x.
                TreeNode ptr = this.node(key);
                if (ptr == null) {
                    return res;
                }
                ptr.internalSet(val);
                res = 0;
            }
        }
        return res;
    }

    public void setAttrs(String attr, String val) {
        checkAttr();
        _attrs.put(attr, val);
    }

    /**
     * Reads the value as an integer 0xRRGGBB and returns an opaque color. For example, 16744448
     * (0xFF8000) gives r=255, g=128, b=0; an unparsable value gives 0, which is opaque black.
     */
    public int getRgb(String key) {
        int nvalue = this.getInt(key);
        int r = (nvalue&0xFF0000) >> 16;
        int g = (nvalue&0xFF00) >> 8;
        int b =  nvalue & 0xFF;

        return Color.rgb(r, g, b);
    }

    /**
     * Returns def both when the path is missing and when it holds an empty string.
     */
    public String get(String key, String def) {
        String val = this.get(key);
        return !val.isEmpty() ? val : def;
    }

    /**
     * Walks the path with nodeGet instead of node, so a missing plain path is not created. An
     * empty key reads this node's text and '#attr' reads an attribute here. A key with a later '#'
     * reads its tail as an attribute of the node found from the head. Anything not found yields
     * "".
     */
    public String get(String key) {
        String val;

        if (key.isEmpty()) {
            val = internalGet();
        } else if (key.charAt(0) == gsAttrPrefixChr) {
            val = internalGet(key);
        } else {
            int pos = key.indexOf('#');
            if (pos == -1) {
                TreeNode ptr = nodeGet(key);
                val = ptr != null ? ptr.get("") : "";
            } else {
                TreeNode ptr = nodeGet(key.substring(0, pos-1));
                val = ptr != null ? ptr.get(key.substring(pos)) : "";
            }
        }
        return val;
    }

    /**
     * Only values that parse to a positive int give "1". Zero, negatives, text such as "yes", and
     * missing keys give "0".
     */
    public String getBoolStr(String key) {
        return getInt(key) > 0 ? "1" : "0";
    }

    /**
     * Empty, missing or non-integer text gives 0; for example, "12.5" fails Integer.parseInt and
     * yields 0, not 12.
     */
    public int getInt(String key) {
        int res = 0;

        String val = this.get(key);
        if (val.isEmpty()) res = 0;
        else {
            try {
                res = Integer.parseInt(val);
            }
            catch (NumberFormatException e)
            {
                res = 0;
            }
        }

        return res;
    }

    /**
     * Same rules as getInt over the long range; a parse failure also prints its stack trace.
     */
    public long getLong(String key) {
        String val = this.get(key);
        long res;

        if (val.isEmpty()) res = (long) 0;
        else {
            try {
                res = Long.parseLong(val);
            }
            catch (Exception e) {
                res = (long) 0;
                e.printStackTrace();
            }
        }
        return res;
    }

    public float getFloat(String node) {
        String val = this.get(node);
        float res;

        if (val.isEmpty()) res = 0;
        else {
            try {
                res = Float.parseFloat(val);
            }
            catch (Exception e) {
                res = 0;
            }
        }
        return res;
    }

    public double getDouble(String key) {
        String val = this.get(key);
        double res;

        if (val.isEmpty()) res = 0;
        else {
            try {
                res = Double.parseDouble(val);
            }
            catch (NumberFormatException e) {
                res = 0;
            }
        }

        return res;
    }

    /**
     * Returns a new TreeSet, not a view of the maps. Containers list their children, and any node
     * adds its attribute keys when tp has the attrValue bit. Keys sort as strings, so "10" comes
     * before "2", and '#' keys come before digits and letters.
     */
    public Set<String> enumerator(int tp) {
        Set<String> lst = new TreeSet<>();
        if (_type == arrayValue || _type == objectValue) {
            lst.addAll(_map.keySet());
            if (_attrs != null && (tp & attrValue) > 0) {
                lst.addAll(_attrs.keySet());
            }
        } else {
            if (_attrs != null && (tp & attrValue) > 0) {
                lst.addAll(_attrs.keySet());
            }
        }
        return lst;
    }

    /**
     * An empty key counts as present. A '#' key is present only when the attribute is non-empty. A
     * plain path is present when each segment exists, because the recursion ends on an empty
     * remainder, which returns true.
     */
    public boolean has(String key) {
        boolean res = true;

        getKey(key);
        String per = _perkey;
        String sub = _subkey;
        if (sub.isEmpty() && per.isEmpty()) {
        } else {
            if (_attrs != null && per.charAt(0) == gsAttrPrefixChr) {
                String v = _attrs.get(per);
                res = v != null && !v.isEmpty();
            } else {
                TreeNode ptr = _map.get(per);
                res = ptr != null ? ptr.has(sub) : false;
            }
        }
        return res;
    }

    /**
     * Removes only direct children, and the key is not split on dots, so "a.b" looks for a child
     * literally named a.b. An empty key, or a call on a non-container, resets this node to null
     * type but keeps its attributes.
     */
    public void erase(String key) {
        if (key.isEmpty() || (_type != arrayValue && _type != objectValue)) {
            this.checkType(nullValue);
            return;
        }
        TreeNode ptr = _map.get(key);
        if (ptr != null) {
            _map.remove(key);
        }
        return;
    }

    /**
     * Counts children for containers, and 1 for any non-null scalar; attributes are not counted.
     * toJson uses this to decide whether a child is written or replaced by {}.
     */
    public int size() {
        int res = 0;

        if (_type == arrayValue || _type == objectValue) {
            res = _map.size();
        } else {
            res = _type != nullValue ? 1 : 0;
        }
        return res;
    }

    /**
     * Only string-typed nodes yield their text; a node typed intValue or another scalar code reads
     * as "".
     */
    String internalGet() {
        return _type == stringValue ? _str : "";
    }

    /**
     * Missing attributes, and nodes with no attributes, read as "".
     */
    String internalGet(String key) {
        String res = "";
        if (_attrs != null) {
            res = _attrs.get(key);
            res = res != null ? res : "";
        }
        return res;
    }

    /**
     * Resolves one segment on this node and creates it as a null-typed child when it is missing;
     * an empty segment returns this node.
     */
    TreeNode internalNode(String key) {
        TreeNode ptr = this;

        if (key.isEmpty()) {
        } else {
            char ch = key.charAt(key.length()-1);
            // A segment ending in ']' forces this node to be an array, and the brackets stay part
            // of the stored key.
            if (ch == ']') {
                this.checkType(arrayValue);
                ptr = null;
                ptr = _map.get(key);
                if (ptr == null) {
                    ptr = new TreeNode(0);
                    _map.put(key, ptr);
                }
            } else {
                if (_type == arrayValue || _type == objectValue) {
                    ptr = _map.get(key);
                    if (ptr == null) {
                        ptr = new TreeNode(0);
                        try {
                            _map.put(key, ptr);
                        }
                        catch (ClassCastException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // A scalar or null node becomes an object here before the child is added, so
                    // any string value it held stops being readable.
                    this.checkType(objectValue);
                    ptr = null;
                    ptr = _map.get(key);
                    if (ptr == null) {
                        ptr = new TreeNode(0);
                        try {
                            _map.put(key, ptr);
                        }
                        catch (ClassCastException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return ptr;
    }

    /**
     * Non-creating counterpart of internalNode. Empty and '#' keys resolve to this node, so the
     * caller reads the attribute here. Scalar and null nodes have no children and give null.
     */
    TreeNode internalNodeGet(String key) {
        TreeNode ptr = this;

        if (key.isEmpty()) ptr = this;
        else if (key.charAt(0) == gsAttrPrefixChr) ptr = this;
        else {
            if (_type == objectValue || _type == arrayValue) {
                ptr = _map.get(key);
            } else {
                ptr = null;
            }
        }
        return ptr;
    }

    /**
     * Empties the children, the text and the attributes but keeps _type, so a cleared object still
     * serializes as {}.
     */
    public void clear() {
        if (_map != null) _map.clear();
        _str = "";

        if (_attrs != null) _attrs = null;
    }

    public int type() {
        return _type;
    }

    /**
     * Each child repeats the special-segment checks, so a sysrun or swap segment at any depth,
     * such as "a.swap.x", switches to the global tree from that point on.
     */
    public TreeNode nodeGet(String key) {
        TreeNode ptr = null;
        getKey(key);
        String per = _perkey;
        String sub = _subkey;
        if (per.equals("sysrun")) {
            ptr = MyApplication.gsRuntime().nodeGet(sub);
        } else if (per.equals("swap")) {
            ptr = MyApplication.gsSwap().nodeGet(sub);
        } else if (per.equals("lloc") && this.get("sys_dev").equals("1") && !this.get("tid").isEmpty()) {
            ptr = MyApplication.gsRuntime().node("state").node(this.get("tid")).node(sub);
        } else {
            ptr = internalNodeGet(per);
            if (ptr != null && !sub.isEmpty()) {
                ptr = ptr.nodeGet(sub);
            }
        }
        return ptr;
    }

    /**
     * Creating counterpart of nodeGet: node("a.b.c") on an empty node builds three nested levels
     * and returns c, turning scalar nodes along the way into objects.
     */
    public TreeNode node(String key) {
        TreeNode ptr = null;
        getKey(key);
        String per = _perkey;
        String sub = _subkey;
        if (per.equals("sysrun")) {
            ptr = MyApplication.gsRuntime().node(sub);
        } else if (per.equals("swap")) {
            ptr = MyApplication.gsSwap().node(sub);
        } else if (per.equals("lloc") && this.get("sys_dev").equals("1") && !this.get("tid").isEmpty()) {
            ptr = MyApplication.gsRuntime().node("state").node(this.get("tid")).node(sub);
        } else {
            ptr = internalNode(per);
            if (ptr != null && !sub.isEmpty()) {
                ptr = ptr.node(sub);
            }
        }
        return ptr;
    }

    /**
     * The path with "[]" appended is tried only when the first lookup returns null.
     */
    TreeNode nodeGet(String key, String attr, String val) {
        TreeNode ptr = node(key, attr, val);
        if (ptr == null) {
            ptr = node(key + "[]");
        }
        return ptr;
    }

    /**
     * Resolves each dotted segment with internalNode, creating missing ones, and passes attr and
     * val down unchanged to the last segment.
     */
    TreeNode node(String key, String attr, String val) {
        TreeNode ptr = null;

        getKey(key);
        String per = _perkey;
        String sub = _subkey;
        if (!sub.isEmpty()) {
            ptr = internalNode(per);
            ptr = ptr != null ? ptr.node(sub, attr, val) : null;
        } else {
            ptr = internalNode(per);
        }
        return ptr;
    }

    /**
     * Splits at the first dot only: "a.b.c" gives head a and remainder "b.c". A key without dots
     * gives an empty remainder, and a leading dot gives an empty head.
     */
    void getKey(String key) {
        int pos = key.indexOf('.');
        if (pos >= 0) {
            _perkey = key.substring(0, pos);
            _subkey = key.substring(pos + 1);
        } else {
            _perkey = key;
            _subkey = "";
        }
    }

    void getKeyTail(String key) {
        int pos = key.indexOf('.');
        if (pos >= 0) {
            _perkey = key.substring(0, pos);
            _subkey = key.substring(pos + 1);
        } else {
            _perkey = key;
            _subkey = "";
        }
    }

    /**
     * Moves the content of node instead of copying it: this takes over node's map and attribute
     * objects, and node is left null-typed with a fresh empty map and a null _str.
     */
    public void replace(TreeNode node) {
        this.checkType(nullValue);
        if (_attrs != null) _attrs = null;
        _str = node._str;
        _type = node._type;
        _attrs = node._attrs;
        _map = node._map;

        node._str = null;
        node._type = nullValue;
        node._attrs = null;
        node._map = new ArrayMap<>();
    }

    /**
     * Merges src into this node and removes nothing that is already here; a null src, or copying a
     * node onto itself, does nothing.
     */
    public void copy(TreeNode src) {
        if (src != null && this != src) {
            // Scalar source: only a non-empty string value is copied, which makes this a string
            // node, and then its attributes. A scalar of another type reads as "", so it
            // contributes only attributes.
            if ((src.type()&0x01) > 0) {
                String str =src.get("");
                if (!str.isEmpty()) this.internalSet(str);

                Set<String> lst = src.enumerator(treeAll);
                for(String key: lst) {
                    if (!key.isEmpty() && key.charAt(0) == gsAttrPrefixChr) {
                        set(key, src.get(key));
                    }
                }
                return;
            } else {
                // Container or null source: attributes are copied as they are, and each child is
                // copied recursively into a same-keyed child that node() creates here.
                Set<String> lst = src.enumerator(treeAll);
                for (String key : lst) {
                    if (key.isEmpty()) continue;

                    if (key.charAt(0) == gsAttrPrefixChr) {
                        set(key, src.get(key));
                    } else {
                        TreeNode dc = this.node(key);
                        TreeNode ds = src.node(key);
                        dc.copy(ds);
                    }
                }
            }
        }
    }

    /**
     * Serializes this node and its subtree as JSON text. A null or list node yields an empty
     * string, and numeric and boolean nodes write their stored text unquoted.
     */
    public String toJson() {
        String str = "";

        Set<String> keyset;
        Iterator<String> it;
        String key;

        switch (_type) {
            case nullValue:  //数组，对象成员
                break;

            case intValue:
            case uintValue:
            case realValue:
            case booleanValue:
                str += _str;
                break;

            case stringValue:
                str += "\"";
                str += (_str == null) ? "" : escapeJson(_str);
                str += "\"";
                break;

            case listValue:  //列表
                break;

            // Array elements are written through toJsonArray in the map's iteration order, and
            // their keys are dropped.
            case arrayValue:  //数组
                str += "[";
                keyset = _map.keySet();
                it = keyset.iterator();
                for (boolean first = true; it.hasNext();) {
                    key = it.next();
                    if (!first) {
                        str += ",";
                    } else first = false;
                    str += _map.get(key).toJsonArray();
                }
                str += "]";
                break;

            // Attributes come first as quoted string members whose names keep the '#'. For
            // example, attribute #id "1" plus string child name "x" gives {"#id":"1","name":"x"}.
            case objectValue: {
                str += "{";
                if (_attrs != null) {
                    keyset = _attrs.keySet();
                    it = keyset.iterator();
                    for (boolean first = true; it.hasNext(); ) {
                        key = it.next();
                        if (!first) {
                            str += ",";
                        } else {
                            first = false;
                        }
                        str += "\"";
                        str += escapeJson(key);
                        str += "\"";
                        str += ":\"";
                        str += escapeJson(_attrs.get(key));
                        str += "\"";
                    }
                }

                keyset = _map.keySet();
                it = keyset.iterator();
                // The separator flag starts false when attributes were written, so a comma joins
                // the last attribute and the first child.
                for (boolean first = (_attrs == null || _attrs.isEmpty()); it.hasNext();) {
                    key = it.next();
                    if (!first) {
                        str += ",";
                    } else first = false;

                    if (!key.isEmpty()) {
                        if (key.indexOf(0) == '[') {
                            str += _map.get(key).toJson();
                        } else {
                            str += "\"";
                            str += escapeJson(key);
                            str += "\"";
                            str += ":";
                            // A child with no content that is not an object, such as a null-typed
                            // node or an empty array, is written as {}.
                            if (_map.get(key).size() > 0 || _map.get(key).type() == objectValue) {
                                str += _map.get(key).toJson();
                            } else {
                                str += "{}";
                            }
                        }
                    } else {
                        str += "{}";
                    }
                }

                str += "}";
                break;
            }
        }

        return str;
    }

    private static String escapeJson(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Serializer for array elements; it follows the same rules as toJson, and objects nested
     * inside are written by toJson.
     */
    String toJsonArray() {
        String str = "";

        Set<String> keyset;
        Iterator<String> it;
        String key;

        switch (_type) {
            case nullValue:  //数组，对象成员
                break;

            case intValue:
            case uintValue:
            case realValue:
            case booleanValue:
                str += _str;
                break;

            case stringValue:
                str += "\"";
                str += escapeJson(_str);
                str += "\"";
                break;

            case listValue:  //列表
                break;

            case arrayValue:  //数组
                str += "[";
                keyset = _map.keySet();
                it = keyset.iterator();
                for (boolean first = true; it.hasNext();) {
                    key = it.next();
                    if (!first) {
                        str += ",";
                    } else first = false;
                    str += _map.get(key).toJsonArray();
                }
                str += "]";
                break;

            case objectValue: {
                str += "{";
                if (_attrs != null) {
                    keyset = _attrs.keySet();
                    it = keyset.iterator();
                    for (boolean first = true; it.hasNext(); ) {
                        key = it.next();
                        if (!first) {
                            str += ",";
                        } else {
                            first = false;
                        }

                        str += "\"";
                        str += escapeJson(key);
                        str += "\"";
                        str += ":\"";
                        str += escapeJson(_attrs.get(key));
                        str += "\"";
                    }
                }

                keyset = _map.keySet();
                it = keyset.iterator();
                for (boolean first = (_attrs == null || _attrs.isEmpty()); it.hasNext();) {
                    key = it.next();
                    if (!first) {
                        str += ",";
                    } else first = false;

                    if (!key.isEmpty()) {
                        if (key.indexOf(0) == '[') {
                            str += _map.get(key).toJson();
                        } else {
                            str += "\"";
                            str += escapeJson(key);
                            str += "\"";
                            str += ":";
                            if (_map.get(key).size() > 0 || _map.get(key).type() == objectValue) {
                                str += _map.get(key).toJson();
                            } else {
                                str += "{}";
                            }
                        }
                    } else {
                        str += "{}";
                    }
                }
                str += "}";
                break;
            }
        }

        return str;
    }
}
