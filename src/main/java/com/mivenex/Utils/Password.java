package com.mivenex.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Password {

    /**
     * SHA-1 of the UTF-8 text as 40 upper-case hex chars (UtilsBt treats 40 chars as encoded).
     */
    public static String encode(String paswd) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return Hex.printHexString(md.digest(paswd.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
