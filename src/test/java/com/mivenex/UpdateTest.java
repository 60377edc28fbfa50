/*
 * These tests cover the update check. When the backend reports a newer version, the test follows
 * the dialog, the download service it starts and the installer intent it ends with. When the
 * version is the same, the menu check reports the latest version.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.mivenex.update.UpdataService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UpdateTest extends AppTest {

    @Test
    public void aNewerVersionAtStartIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // 1.0.1 is served as the available version, and the dialog appears only if it is treated
        // as newer.
        backend.setAppVersion("1.0.1");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        run(1);
        assertTrue(shows("发现新版本"));
        tap("更新");
        Intent start;
        // Other started services are skipped; if the update service never started, start becomes
        // null and the loop throws.
        do
            start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(UpdataService.class.getName()));
        // Robolectric does not run a started service by itself, so it is built here and given
        // onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(UpdataService.class, start).create().startCommand(0, 1);
        Intent install = null;
        // the installer's intent, past any other screen started meanwhile
        for (int i = 0; i < 50 && (install == null || install.getType() == null); i++) {
            run(0.2);
            install = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed over as a content URI through the app's file provider.
        assertEquals("com.mivenex.cyhy.fileprovider", install.getData().getAuthority());
        assertTrue(backend.httpGets().contains("/app/cyhy/android/app.apk"));
    }

    @Test
    public void theSameVersionShowsLatestVersionFromTheMenu() throws Exception {
        launch();
        login("demo", "123456");
        assertFalse(shows("发现新版本"));
        tap("我的");
        tap("服务");
        tap("检查更新");
        assertEquals("已是最新版本", toast());
        // update.json is fetched twice: once at start and once from the menu.
        assertEquals(2, backend.httpGets().stream().filter(p -> p.endsWith("update.json")).count());
    }
}
