package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.karics.library.zxing.android.CaptureActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.CfgLoader;
import com.mivenex.Utils.UtilsField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The jobs behind the 工具 (tools) row of the 我的 menu. */
public class ToolsTest extends AppTest {

    private void openTools() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("工具");
    }

    @Test
    public void aScannedCodeLandsInTheField() throws Exception {
        openTools();
        tap("扫描");
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // the scanner stand-in: the code in front of the camera is typed into it
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        first(scanner.getWindow().getDecorView(), EditText.class).setText("VIN12345678");
        tap(scanner, "OK");
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        run(0.5);
        assertNotNull(findIn(activity.getWindow().getDecorView(), "VIN12345678"));
    }

    @Test
    public void callAndShopOpenTheDialerAndTheBrowser() throws Exception {
        openTools();
        tap("客服电话");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        tap("商城");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/app/cyhy/shop.html", view.getDataString());
    }

    @Test
    public void theHelpPageLoadsWithTheSessionAndAnswersTheBridge() throws Exception {
        openTools();
        tap("帮助");
        WebView web = first(activity.getWindow().getDecorView(), WebView.class);
        assertNotNull("no web page shown", web);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1/app/cyhy/help.html?uid=100001&"));
        assertTrue(url, url.endsWith("&ssk=" + UtilsField.ssk()));
        // what the web view fetches from the stand-in
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Hello demo"));
        }
        // the page's script calls the "wx" bridge: close the window
        Object wx = shadowOf(web).getJavascriptInterface("wx");
        assertSame(activity, wx);
        ((ConfigActivity) wx).actionFromJsCloseWnd();
        run(1);
        assertTrue(shows("商城"));
    }

    @Test
    public void aModuleRowOpensItsHelpPage() throws Exception {
        openTools();
        tap("服务介绍");
        View row = find("远程控车");
        ListView list = first(activity.getWindow().getDecorView(), ListView.class);
        while (row.getParent() != list)
            row = (View) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        run(1);
        WebView web = first(activity.getWindow().getDecorView(), WebView.class);
        assertNotNull("no web page shown", web);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1/app/cyhy/YZ101/info.html?uid=100001&"));
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("<h1>YZ101</h1>") && page.contains("Hello demo"));
        }
    }

    @Test
    public void sharingReportsBackEvenWhenTheShareFails() throws Exception {
        openTools();
        tap("分享到QQ");
        assertEquals("分享\n已分享", toast());
        ShadowToast.reset();
        tap("分享到微信");
        assertEquals("分享\n已分享", toast());
    }

    @Test
    public void theLogIsUploaded() throws Exception {
        openTools();
        File log = new File(CfgLoader.getPath(), "ble.log");
        try (FileOutputStream out = new FileOutputStream(log)) {
            out.write("scan C0:11:22:33:44:55 rssi -60\n".getBytes(StandardCharsets.UTF_8));
        }
        tap("发送日志");
        run(1);
        assertEquals(List.of("scan C0:11:22:33:44:55 rssi -60\n"), backend.logs());
    }

    @Test
    public void aPickedFileReachesTheRegisteredCallback() throws Exception {
        openTools();
        Uri[] got = { null };
        ((ConfigActivity) activity)._fileCall = uri -> got[0] = uri;
        tap("选择文件");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals(0x100, pick.requestCode);
        Uri file = Uri.parse("content://downloads/firmware.bin");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, got[0]);
    }

    private static void tap(Activity a, String text) {
        View v = findIn(a.getWindow().getDecorView(), text);
        assertNotNull(v);
        v.performClick();
    }

    private static View findIn(View view, String text) {
        if (view instanceof android.widget.TextView && text.equalsIgnoreCase(((android.widget.TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = findIn(((ViewGroup) view).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
    }
}
