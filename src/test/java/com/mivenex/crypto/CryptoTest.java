package com.mivenex.crypto;

import static org.junit.Assert.assertEquals;

import com.mivenex.Utils.MacUtil;
import com.mivenex.Utils.Password;

import org.junit.Test;

/**
 * The rules the server channel and the BLE frames rest on, against published test vectors:
 * HMAC-SHA1 (RFC 2202 case 2), AES-128 (FIPS-197 appendix C.1), SHA-1 ("abc", FIPS 180).
 */
public class CryptoTest {

    @Test
    public void requestMacIsHmacSha1OfTheText() {
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79",
                MacUtil.hmac_sha1("Jefe", "what do ya want for nothing?").toLowerCase());
    }

    @Test
    public void bleFramesAreAes128EcbInHex() {
        String key = "000102030405060708090A0B0C0D0E0F";
        assertEquals("69C4E0D86A7B0430D8CDB78070B4C55A", AESEbcHelper.encrypt("00112233445566778899AABBCCDDEEFF", key));
        assertEquals("00112233445566778899AABBCCDDEEFF", AESEbcHelper.decrypt("69C4E0D86A7B0430D8CDB78070B4C55A", key));
    }

    @Test
    public void passwordsAreSentAsSha1Hex() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Password.encode("abc").toLowerCase());
    }
}
