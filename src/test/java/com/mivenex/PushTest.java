/*
 * After login, reads the token that XGPushConfig holds for the activity and checks the back end
 * stored it for demo. Also checks that the first 102101 request carries luid 100001 and pushchnl
 * qqxg.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.android.tpush.XGPushConfig;

import java.util.Map;

import org.junit.Test;

public class PushTest extends AppTest {

    @Test
    public void afterLoginThePushTokenReachesTheBackEnd() throws Exception {
        launch();
        login("demo", "123456");
        assertTrue(shows("首页"));
        assertFalse(shows("请稍候..."));
        String token = XGPushConfig.getToken(activity);
        assertNotNull(token);
        assertEquals(token, backend.pushToken("demo"));
        Map<String, Object> sent = backend.received("102101").get(0);
        assertEquals("100001", sent.get("luid"));
        assertEquals("qqxg", sent.get("pushchnl"));
    }
}
