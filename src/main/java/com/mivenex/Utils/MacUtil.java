package com.mivenex.Utils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MacUtil {

    /**
     * HMAC-SHA1 with the key's ASCII bytes over the UTF-8 data, 40 lower-case hex chars.
     */
    public static String hmac_sha1(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("US-ASCII"), "HmacSHA1"));
            return Hex.bytesToHexString(mac.doFinal(data.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
