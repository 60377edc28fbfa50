package com.mivenex.Utils;

import java.util.UUID;

/**
 * Client ids. The install id (32 hex) is made once and kept in DbUtil, so it is stable per install.
 */
public class UtilsUUID {
    static final String KEY_SSN = "sys.app.ssn";

    public static String getClientSSN() {
        String ssn = DbUtil.getInstance().getString(KEY_SSN);
        if (ssn.isEmpty()) {
            ssn = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            DbUtil.getInstance().setString(KEY_SSN, ssn);
        }
        return ssn;
    }

    /**
     * DES key for CfgLoader (DESKeySpec needs at least 8 bytes).
     */
    public static String getClientPaswd() {
        return getClientSSN().substring(0, 16);
    }

    /**
     * 14 hex chars, so "03" + 14 + this fills the same 30 hex as the other OF password modes.
     */
    public static String getClientBtMac() {
        return getClientSSN().substring(0, 14);
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
