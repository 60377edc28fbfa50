/*
 * Checks that the launcher's first screen is MainActivity with imageView1 shown. Then, after
 * launch(), checks that the image is gone and the tab bar and login fields are on screen.
 */
package com.mivenex;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivenex.core.R;

import org.junit.Test;

import standin.StartApp;

public class StartTest extends AppTest {

    @Test
    public void launcherShowsTheLoadingScreen() throws Exception {
        Activity activity = StartApp.launch();
        assertTrue(activity instanceof com.mivenex.cyhy.wxapi.MainActivity);
        assertTrue(activity.findViewById(R.id.imageView1).isShown());
    }

    @Test
    public void loadingScreenGivesWayToTheLoginFormOverTheTabs() throws Exception {
        launch();
        assertNull(activity.findViewById(R.id.imageView1));
        assertTrue(shows("首页") && shows("我的"));
        assertTrue(shows("账号") && shows("密码") && shows("登录"));
    }
}
