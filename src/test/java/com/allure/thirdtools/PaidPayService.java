package com.allure.thirdtools;

import java.util.function.Consumer;

/**
 * Test support: makes the pay stand-in complete payments (WeChat Pay succeeds, Alipay answers
 * "9000") and tell the back end of each paid order; reset() makes it answer unpaid again.
 */
public final class PaidPayService {
    private PaidPayService() {
    }

    public static void pay(Consumer<String> backEnd) {
        PayManager.aliPayStatus = "9000";
        PayManager.wxPaid = true;
        PayManager.payService = backEnd;
    }

    public static void reset() {
        PayManager.aliPayStatus = "6001";
        PayManager.wxPaid = false;
        PayManager.payService = null;
    }
}
