/*
 * Drives two authorisation flows through the app's UI: the owner demo lists a guest's
 * authorisation on Demo car and deletes it by swipe, and the guest sees the lent car marked 授权 and
 * never 车主.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AuthTest extends AppTest {

    @Test
    public void authorisationsAreListedAndDeletedBySwipe() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("授权管理");
        assertTrue(texts(), until(3, () -> shows("guest") && shows("Demo car")));
        swipe("guest", "删除");
        assertTrue(until(3, () -> !shows("guest")));
        // Checks the request itself: the body sent under code 100302 must name the deleted
        // authorisation.
        assertEquals("A0001", backend.lastBody("100302").get("auth_id"));
    }

    @Test
    public void aLentCarIsLabelledAuthorisedInTheGuestsList() throws Exception {
        launch();
        login("guest", "123456");
        tap("我的");
        tap("车辆管理");
        assertTrue(texts(), until(5, () -> shows("Demo car") && shows("授权")));
        assertFalse(shows("车主"));
    }
}
