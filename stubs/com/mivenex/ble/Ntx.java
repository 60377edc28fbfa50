package com.mivenex.ble;

/**
 * Stand-in for the NX/TQ1/BT5 module maker's own cipher, which is not in the tree and cannot be
 * had; holds only the member this app calls. It is a plain reversible encoding, not the maker's
 * algorithm: each message byte is XORed with the key bytes, cycling through the key, so a
 * stand-in car module undoes it by the same XOR with the same key.
 */
public class Ntx {

    /**
     * Encodes a hex message with the key (the device's module C6 value). The key is read as hex
     * when it is an even-length hex string, otherwise as its ASCII bytes. Hex in, upper-case hex
     * out, same length, so the frame length does not change. Example: key "0F", message "1234"
     * gives "1D3B". An empty key leaves the message as it is.
     */
    public String NtxEncode(String key, String hexMsg) {
        byte[] k = key.length() % 2 == 0 && key.matches("[0-9A-Fa-f]*") ? fromHex(key) : key.getBytes();
        byte[] m = fromHex(hexMsg);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < m.length; i++) {
            int b = k.length > 0 ? m[i] ^ k[i % k.length] : m[i];
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return b;
    }
}
