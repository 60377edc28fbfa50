/*
 * Builds the outgoing request strings and byte frames for each transport and parses delimited
 * response text back into JSON fields. getHttp, getHttp2 and getTcp each fill a tree with sys_head
 * (version, code, serial number, date, time, channel, device build data), app_head and a body
 * copied from the caller's keys. Each serialises the tree to JSON and appends an upper-case
 * HMAC-SHA1 tag. getBle picks a fixed byte frame by code and mode. parserString uses the XML
 * command definitions in _doc, found through cmdNode and rspNode, to split a reply into named
 * fields.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.HardwareUtils;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MacUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.NumberUtils;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CmdBuilder {
    /**
     * Only read here, reduced modulo 10000 into the serial number; nothing in this class
     * increments it.
     */
    public static int _sequence;
    /**
     * Root element of the command definition XML; it must be assigned before cmdNode or
     * parserString run, because cmdNode dereferences it directly.
     */
    public static Element _doc = null;
    /**
     * Shared retry counter: it starts at 0, but resetRetry sets it to 1.
     */
    public static int _retry = 0;
    private static SpUtil _sp = null;
    public static TreeNode _tree;

    public CmdBuilder(MyApplication app) {
        _sp = SpUtil.getInstance();
    }

    /**
     * Returns the signed JSON request for HTTP, built in a fresh local tree, so separate calls
     * share no tree state.
     */
    public static String getHttp(String trcd, TreeNode keys) {
        String ssn;
        String dfdt;
        String dftm;
        TreeNode tree = new TreeNode();
        dfdt = DateTime.format("Ymd");
        dftm = DateTime.format("his");
        // The serial number is uid + hhmmss + sequence modulo 10000 with width 4; for example, a
        // _sequence of 123456 contributes 3456.
        ssn = UtilsField.uid() + dftm + NumberUtils.format(_sequence % 10000, 4);

        tree.clear();
        TreeNode syshead = tree.node("sys_head");
        TreeNode apphead = tree.node("app_head");
        TreeNode body = tree.node("body");

        syshead.set("ver", "1.0");
        syshead.set("code", trcd);
        syshead.set("consumer_ssn", ssn);
        syshead.set("trans_date", dfdt);
        syshead.set("trans_time", dftm);
        syshead.set("chnl", "mobile");
        syshead.set("consumer_id", Distribute.getConsumerID());
        syshead.set("build_make", HardwareUtils.getBuildManufacturer());
        syshead.set("build_model", HardwareUtils.getBuildModel());
        syshead.set("build_release", HardwareUtils.getBuildRelease());
        syshead.set("distribute", Distribute.getDistribute());
        syshead.set("version", Distribute.getAppVersion());

        apphead.set("lang", Distribute.getLanguage());
        apphead.set("ssk", UtilsField.ssk());
        apphead.set("tid", UtilsField.tid());
        apphead.set("uid", UtilsField.uid());

        // With null keys the body node stays empty; otherwise it takes the caller's tree.
        if (keys != null) {
            body.replace(keys);
        }

        String cmd = tree.toJson();
        // The tag is computed over the exact JSON text and is then appended with no separator, so
        // the receiver must split at the fixed tag length.
        String mac = MacUtil.hmac_sha1(UtilsField.txnkey(), cmd).toUpperCase();
        // The HTTP form appends all 40 hex characters when the tag is the full hex string; any
        // other length is replaced by the literal FFFFFFFF.
        if (mac.length() == 40){
            cmd += mac;
        }else{
            cmd += "FFFFFFFF";
        }

        return cmd;
    }
    //set info for head node
    public static String getHttp2(String trcd, TreeNode keys) {
        String ssn;
        String dfdt;
        String dftm;
        dfdt = DateTime.format("Ymd");
        dftm = DateTime.format("his");
        ssn = UtilsField.uid() + dftm + NumberUtils.format(_sequence % 10000, 4);

        // Unlike getHttp, this version writes into the application-wide gsTxnSend tree; it clears
        // that tree first, and the last built request stays readable there after return.
        MyApplication.gsTxnSend().clear();
        TreeNode syshead = MyApplication.gsTxnSend().node("sys_head");
        TreeNode apphead = MyApplication.gsTxnSend().node("app_head");
        TreeNode body = MyApplication.gsTxnSend().node("body");

        syshead.set("ver", "1.0");
        syshead.set("code", trcd);
        syshead.set("chnl", "android");
        syshead.set("consumer_id", Distribute.getConsumerID());
        syshead.set("build_make", HardwareUtils.getBuildManufacturer());
        syshead.set("build_model", HardwareUtils.getBuildModel());
        syshead.set("build_release", HardwareUtils.getBuildRelease());
        syshead.set("distribute", Distribute.getDistribute());
        syshead.set("consumer_ssn", ssn);
        syshead.set("trans_date", dfdt);
        syshead.set("trans_time", dftm);

        apphead.set("lang", Distribute.getLanguage());
        // This head carries a masked phone number instead of ssk, tid and uid.
        apphead.set("phone", UtilsField.maskPhone());

        if (keys != null) {
            body.replace(keys);
        }

        //计算mac值
        String cmd = MyApplication.gsTxnSend().toJson();
        // Signed with the same key and tag rule as getHttp, and the full 40-character tag is
        // appended.
        String mac = MacUtil.hmac_sha1(UtilsField.txnkey(), cmd).toUpperCase();
        if (mac.length() == 40){
            cmd += mac;
        }else{
            cmd += "FFFFFFFF";
        }

        return cmd;
    }

    /**
     * Returns the signed TCP request, or an empty string when a session is needed but missing.
     * trcd must have at least five characters, because the login test takes substring(0, 5).
     */
    public static String getTcp(String trcd, TreeNode keys) {
        String ssn;
        String dfdt;
        String dftm;
        TreeNode tree = new TreeNode();
        dfdt = DateTime.format("Ymd");
        dftm = DateTime.format("his");
        // The serial number comes from UtilsField.ssn() here, not from the uid, time and sequence
        // pattern.
        ssn = UtilsField.ssn();

        tree.clear();
        TreeNode syshead = tree.node("sys_head");
        TreeNode apphead = tree.node("app_head");
        TreeNode body = tree.node("body");

        syshead.set("ver", "1.0");
        syshead.set("code", trcd);
        syshead.set("consumer_id", "281010");
        syshead.set("consumer_ssn", ssn);
        syshead.set("trans_date", dfdt);
        syshead.set("trans_time", dftm);
        syshead.set("chnl", "android");
        syshead.set("consumer_id", Distribute.getConsumerID());
        syshead.set("build_make", HardwareUtils.getBuildManufacturer());
        syshead.set("build_model", HardwareUtils.getBuildModel());
        syshead.set("build_release", HardwareUtils.getBuildRelease());
        syshead.set("distribute", Distribute.getDistribute());

        String cmd;
        // The branch is taken when the code starts with 10001 (e.g. 100012), equals 100021, or
        // starts with 1020 (e.g. 102005).
        String mac;

        // login-type codes are signed with a fixed key and placeholder session
        if (trcd.substring(0, 5).compareTo("10001") == 0 || trcd.equals("100021") || trcd.substring(0, 4).compareTo("1020") == 0) {
            apphead.set("lang", Distribute.getLanguage());
            apphead.set("ssk", UtilsField.ssk());
            apphead.set("tid", UtilsField.tid());
            apphead.set("uid", UtilsField.uid());
            apphead.set("timezone", "" + DateTime.timezone());
            apphead.set("ssk", "aaaaaaaaaaaaaaaaaaaaa");
            apphead.set("uid", "*****");

            if (keys != null) {
                body.replace(keys);
            }

            cmd = tree.toJson();

            mac = MacUtil.hmac_sha1("0000000000000000", cmd).toUpperCase();
        } else {

            // When online with no session key, a login is started and an empty string is returned,
            // so callers must treat "" as "not sent". In offline mode the request is still built
            // with the empty key.
            if (!UtilsField.btOffline() && UtilsField.ssk().isEmpty()) {
                SendAction.login();
                return "";
            }
            apphead.set("lang", Distribute.getLanguage());
            apphead.set("ssk", UtilsField.ssk());
            apphead.set("tid", UtilsField.tid());
            apphead.set("uid", UtilsField.uid());
            apphead.set("timezone", "" + DateTime.timezone());
            apphead.set("ssk", UtilsField.ssk());
            apphead.set("uid", UtilsField.uid());

            if (keys != null) {
                body.replace(keys);
            }

            cmd = tree.toJson();
            mac = MacUtil.hmac_sha1(UtilsField.txnkey(), cmd).toUpperCase();
        }

        // Unlike the HTTP builders, TCP appends only the first 8 hex characters of the tag;
        // FFFFFFFF is used when the tag is not 40 characters long.
        if (mac.length() == 40){

            cmd = cmd + mac.substring(0, 8);
        }else{
            cmd = cmd + "FFFFFFFF";
        }

        return cmd;
    }

    /**
     * Returns a fixed 11-byte frame for the supported codes 303093, 303096, 303097 and 303098, and
     * null for any other code.
     */
    public static byte[] getBle(String trcd, TreeNode keys) {
        byte[] cmd = null;
        // keys must be non-null, because mode is read before the code is checked, even for codes
        // that ignore mode.
        String mode = keys.get("mode");

        // For 303096 and 303098, a mode of "1" selects one frame and any other non-null mode
        // selects the other; a null mode yields null.
        if (trcd.compareTo("303096") == 0 && mode != null) {
            if (mode.compareTo("1") == 0) {
                byte[] buf = {Hex.getByte(0xff), 0x55, 7, 5, 1, 5, Hex.getByte(0xb0), 0, 12, Hex.getByte(0xce), 0};
                cmd = buf;
            } else {
                byte[] buf = {Hex.getByte(0xff), 0x55, 7, 5, 0, 5, Hex.getByte(0xb0), 0, 12, Hex.getByte(0xcd), 0};
                cmd = buf;
            }
        } else if (trcd.compareTo("303097") == 0) {
            byte[] buf = {Hex.getByte(0xff), 0x55, 7, 0x11, 0, 0, 0, 0, 4, Hex.getByte(0x1c), 0};
            cmd = buf;
        } else if (trcd.compareTo("303098") == 0 && mode != null) {
            if (mode.compareTo("1") == 0) {
                byte[] buf = {Hex.getByte(0xff), 0x55, 7, 1, 0, 0, 0, 0, 9, 0x11, 0};
                cmd = buf;
            } else {
                byte[] buf = {Hex.getByte(0xff), 0x55, 7, 1, 1, 0, 0, 0, 9, 0x12, 0};
                cmd = buf;
            }
        } else if (trcd.compareTo("303093") == 0 ) {
            byte[] buf = {Hex.getByte(0xff), 0x55, 7, 0x10, 0, 0, 0, 0, 4, Hex.getByte(0x1b), 0};
            cmd = buf;
        }

        // The returned array is a new literal on each call, so callers may modify it.
        return cmd;
    }

    public static String getSms(String trcd, TreeNode keys) {
        return "";
    }

    public static String btString(String trcd, TreeNode keys) {
        return "";
    }

    /**
     * Returns true when the reply was consumed and false on a short reply, a malformed definition
     * or extra fields. The definition's response children are matched in document order to
     * segments of the reply.
     */
    public static boolean parserString(String trcd, JSONObject keys, String txt) {
        Node cmdEl = cmdNode(trcd);
        Node rspEl = rspNode(cmdEl);
        NodeList nodelist;
        NamedNodeMap attrs;
        String split;
        boolean end = false;
        // Replies shorter than 27 characters are rejected, and a reply of exactly 27 characters
        // has no data and counts as success.
        if (txt.length() >= 27) {
            if (txt.length() == 27) {
                return true;
            } else {
                // The data section drops the first 27 characters and the final character; for
                // example, a 30-character reply leaves characters 27 to 28.
                String rsp = txt.substring(27, txt.length() - 1);
                if (rsp.isEmpty()) {
                    return true;
                }

                String sign = rsp.substring(rsp.length() - 1);

                // With no definition for this code, or no response element, the reply is accepted
                // without filling keys.
                if (cmdEl == null || rspEl == null)
                    return true;

                attrs = cmdEl.getAttributes();

                // Only element children are processed, so whitespace text nodes between them are
                // skipped.
                nodelist = rspEl.getChildNodes();
                int size = nodelist.getLength();
                for (int i = 0; i < size; i++) {

                    Node node = nodelist.item(i);
                    try {
                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            attrs = node.getAttributes();
                            // Each field may declare its own separator; when it is absent or
                            // empty, the separator is a comma.
                            Node attr = attrs.getNamedItem("split");
                            split = null;
                            if (attr != null)
                                split = attr.getNodeValue();
                            if (split == null || split.length() == 0)
                                split = ",";
                            // A field without an id aborts the parse with false, and keys filled
                            // so far are kept.
                            attr = attrs.getNamedItem("id");
                            if (attr == null)
                                return false;

                            if (rsp.length() > 0) {
                                // When the field's separator is missing, a comma is tried next and
                                // then the rest of the text. For example, rsp "A,B|C" with fields
                                // a, b (split "|") and c gives a=A, b=B, c=C.
                                int pos = rsp.indexOf(split);
                                if (pos == -1) {
                                    if (split.compareTo(",") != 0) {
                                        pos = rsp.indexOf(",");
                                        if (pos == -1)
                                            pos = rsp.length();
                                    } else
                                        pos = rsp.length();
                                }
                                // The value excludes the separator, and the next pass starts just
                                // after it, one character past pos.
                                String val = rsp.substring(0, pos);
                                keys.put(attr.getNodeValue(), val);
                                if (rsp.length() > pos)
                                    rsp = rsp.substring(pos + 1);
                                else
                                    rsp = "";
                            } else if (rsp.length() == 0 && !end) {
                                // When the text runs out, exactly one further field gets an empty
                                // value, and any field after that makes the parse return false.
                                keys.put(attr.getNodeValue(), "");
                                rsp = "";
                                end = true;
                            } else {
                                return false;
                            }
                        }
                    } catch (JSONException e) {
                        // A failed put ends the parse with false.
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Resets to 1, not 0; after resetRetry and two addRetry calls, getRetry returns 3.
     */
    public static void resetRetry() {
        _retry = 1;
    }

    public static int getRetry() {
        return _retry;
    }

    public static void addRetry() {
        _retry = _retry + 1;
    }

    /**
     * Returns the first item element whose id equals trcd, or null when none matches. It assumes
     * every item has an id attribute and that _doc is set.
     */
    public static Node cmdNode(String trcd) {
        NodeList nl = _doc.getElementsByTagName("item");
        if (nl == null)
            return null;
        int size = nl.getLength();
        for (int i = 0; i < size; i++) {
            Node node = nl.item(i);
            String name = node.getAttributes().getNamedItem("id").getNodeValue();
            if (name.compareTo(trcd) == 0) {
                return node;
            }
        }

        return null;
    }

    /**
     * Returns the first direct child element named request, or null for null input or when there
     * is none.
     */
    public static Node reqNode(Node nd) {
        if (nd == null)
            return null;
        NodeList nl = nd.getChildNodes();
        int size = nl.getLength();
        for (int i = 0; i < size; i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().compareTo("request") == 0) {
                return node;
            }
        }

        return null;
    }

    /**
     * Returns the first direct child element named response, the field list parserString walks, or
     * null for null input or when there is none.
     */
    public static Node rspNode(Node nd) {
        if (nd == null)
            return null;
        NodeList nl = nd.getChildNodes();
        int size = nl.getLength();
        for (int i = 0; i < size; i++) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().compareTo("response") == 0) {
                return node;
            }
        }

        return null;
    }
}
