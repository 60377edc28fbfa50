package com.mivenex.crypto;

import com.mivenex.Utils.Hex;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 ECB without padding over hex text: the caller pads to 16-byte blocks. Key, input and
 * output are hex; the output is upper case like the BLE frames. "" when the input is not usable.
 */
public class AESEbcHelper {

    public static String encrypt(String hexPlain, String hexKey) {
        return run(Cipher.ENCRYPT_MODE, hexPlain, hexKey);
    }

    public static String decrypt(String hexCipher, String hexKey) {
        return run(Cipher.DECRYPT_MODE, hexCipher, hexKey);
    }

    private static String run(int mode, String hexData, String hexKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(Hex.hex2byte(hexKey), "AES"));
            return Hex.printHexString(cipher.doFinal(Hex.hex2byte(hexData)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
