package com.mivenex.Utils;

/**
 * Hex text and byte conversions. Byte values come back as chars 0..255 (no sign extension).
 * The byte/hex pair itself is CfgLoader's bytesToHexString/hexStringToBytes.
 */
public class Hex {

    public static char[] decodeHex(char[] data) {
        char[] out = new char[data.length / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (char) (Character.digit(data[2 * i], 16) << 4 | Character.digit(data[2 * i + 1], 16));
        }
        return out;
    }

    /**
     * One char per byte of the hex string; upper and lower case are both accepted.
     */
    public static char[] hex2char(String hex) {
        return decodeHex(hex.toCharArray());
    }

    /**
     * Lower-case hex. An empty array gives "".
     */
    public static String bytesToHexString(byte[] src) {
        String s = CfgLoader.bytesToHexString(src);
        return s == null ? "" : s;
    }

    public static byte[] hexStringToBytes(String hex) {
        return CfgLoader.hexStringToBytes(hex);
    }

    public static byte[] hex2byte(String hex) {
        return CfgLoader.hexStringToBytes(hex);
    }

    public static String encodeHexStr(byte[] data) {
        return bytesToHexString(data).toUpperCase();
    }

    /**
     * Upper-case hex, as used in the BLE frames.
     */
    public static String printHexString(byte[] b) {
        return bytesToHexString(b).toUpperCase();
    }

    public static byte getByte(int v) {
        return (byte) (v & 0xFF);
    }
}
