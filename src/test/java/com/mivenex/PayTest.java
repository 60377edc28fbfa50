/*
 * Exercises the 我的 - 服务 screens for the demo account: the module list, deleting a module by swipe,
 * the expired-service tip, refusal of a remote command, and renewal by WeChat Pay or Alipay. Each
 * test sets or reads the car's expiry on the back end, drives the screens, and checks both the
 * text shown and the requests recorded under each code. PaidPayService decides whether a payment
 * succeeds, and it is reset after each test so the next one starts unpaid.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allure.thirdtools.PaidPayService;
import com.mivenex.Utils.DateTime;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class PayTest extends AppTest {
    /**
     * Seconds in a day. Expiry values are epoch seconds, so expire + 365 * DAY is a year on.
     */
    static final long DAY = 86400;

    @After
    public void unpaid() {
        PaidPayService.reset();
    }

    /**
     * Formats epoch seconds the way the screens show dates, so a test can look for an expiry's
     * text.
     */
    private static String date(long epoch) {
        return DateTime.format(epoch, "Y-m-d", 0);
    }

    /** Logs in and opens 我的 - 服务. */
    private void services() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("服务");
    }

    @Test
    public void modulesShowTheirDatesAndARowLeadsToPayment() throws Exception {
        long expire = backend.expireDate("T0001");
        services();
        tap("服务模块");
        assertTrue(shows("蓝牙模块"));
        assertTrue(shows("Demo car"));
        assertTrue(shows(date(expire)));
        assertEquals("T0001", backend.received("201017").get(0).get("tid"));
        tap("蓝牙模块");
        assertTrue(shows("微信支付"));
    }

    @Test
    public void aModuleIsDeletedBySwipingItsRow() throws Exception {
        services();
        tap("服务模块");
        // the vehicle's own service is no module the back end can delete
        swipe("Demo car", "删除");
        assertTrue(until(3, () -> "该服务模块不存在".equals(toast())));
        assertTrue(shows("Demo car"));
        swipe("蓝牙模块", "删除");
        assertTrue(until(3, () -> !shows("蓝牙模块")));
        // The swiped module, 蓝牙模块, goes out as module_id 01 in the last 201020 body, while the
        // swipe on Demo car was refused with a toast.
        assertEquals("01", backend.lastBody("201020").get("module_id"));
        back();
        tap("服务模块");
        assertFalse(shows("蓝牙模块"));
        assertTrue(shows("Demo car"));
    }

    @Test
    public void anExpiredServiceRefusesRemoteCommands() throws Exception {
        launch();
        login("demo", "123456");
        assertTrue(until(6, () -> shows("已上锁")));
        // the service runs out while the app is open
        long expire = System.currentTimeMillis() / 1000 - 12 * DAY;
        backend.setExpireDate("T0001", expire);
        tap("解锁");
        assertTrue(until(3, () -> "车辆的服务已过期，请续费".equals(toast())));
        run(3);
        assertTrue(shows("已上锁"));
        // the app keeps the expiry the answer carries
        assertEquals("" + expire, com.mivenex.Utils.UtilsField.curdev().get("expire_date"));
    }

    @Test
    public void aVehiclePastItsExpiryShowsTheTipThatLeadsToPayment() throws Exception {
        // A minute past three days, so the tip's day count reads 3. Exactly one 201018 request is
        // expected on opening the services.
        backend.setExpireDate("T0001", System.currentTimeMillis() / 1000 - 3 * DAY - 60);
        services();
        assertEquals(1, backend.received("201018").size());
        tap("Demo car的服务已过期3天，点击续费");
        assertTrue(shows("支付宝"));
    }

    @Test
    public void unpaidWeChatPayKeepsTheExpiry() throws Exception {
        long expire = backend.expireDate("T0001");
        services();
        tap("续费");
        assertTrue(shows("车辆"));
        assertTrue(shows("Demo car"));
        assertTrue(shows("到期日"));
        assertTrue(shows(date(expire)));
        tap("微信支付");
        assertEquals("wxpay", backend.received("201021").get(0).get("pay_chnl"));
        assertEquals("微信支付失败！！", toast());
        // After 30 seconds away exactly one 201019 request has gone out. An unpaid order leaves
        // both the back end's expiry and the date shown unchanged.
        away(Duration.ofSeconds(30));
        assertEquals(1, backend.received("201019").size());
        assertTrue(backend.received("201018").size() < 2);
        assertEquals(expire, backend.expireDate("T0001"));
        assertTrue(shows(date(expire)));
    }

    @Test
    public void paidWeChatPayMovesTheExpiryOnAYear() throws Exception {
        long expire = backend.expireDate("T0001");
        // pay is handed backend::payNotify, so the payment made in this test reaches the back end,
        // which must move the expiry by 365 days.
        PaidPayService.pay(backend::payNotify);
        services();
        tap("续费");
        tap("微信支付");
        assertEquals("微信支付成功！充值成功！！", toast());
        away(Duration.ofSeconds(30));
        assertEquals(1, backend.received("201019").size());
        assertEquals(expire + 365 * DAY, backend.expireDate("T0001"));
        // Reopening 续费 must show the new date, a year on, rather than the one first loaded.
        back();
        tap("续费");
        assertTrue(shows(date(expire + 365 * DAY)));
    }

    @Test
    public void paidAlipayReachesTheSameCheck() throws Exception {
        long expire = backend.expireDate("T0001");
        PaidPayService.pay(backend::payNotify);
        services();
        tap("续费");
        tap("支付宝");
        // Only pay_chnl tells the two channels apart. The rest of the check matches the WeChat
        // case.
        Map<String, Object> order = backend.received("201021").get(0);
        assertEquals("alipay", order.get("pay_chnl"));
        assertEquals("支付成功！充值成功！！", toast());
        away(Duration.ofSeconds(30));
        assertEquals(1, backend.received("201019").size());
        assertEquals(expire + 365 * DAY, backend.expireDate("T0001"));
        back();
        tap("续费");
        assertTrue(shows(date(expire + 365 * DAY)));
    }
}
