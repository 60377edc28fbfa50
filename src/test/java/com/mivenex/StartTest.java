package com.mivenex;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivenex.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StartApp;
import standin.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        backend.start("127.0.0.1", 3050, 3010, 80);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void launcherShowsTheLoadingScreen() throws Exception {
        Activity activity = StartApp.launch();
        assertTrue(activity instanceof com.mivenex.cyhy.wxapi.MainActivity);
        assertTrue(activity.findViewById(R.id.imageView1).isShown());
    }
}
