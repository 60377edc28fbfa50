package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.allure.thirdtools.platform.SharePlatform;
import com.allure.thirdtools.share.ShareUtils;
import com.karics.library.zxing.android.CaptureActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.UtilsField;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The jobs behind the 工具 (tools) row of the 我的 menu. */
public class ToolsTest extends AppTest {

    /**
     * Most tests start here; the vehicle-binding test reaches its screen through 车辆管理 instead.
     */
    private void openTools() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("工具");
    }

    /** Scans the code with the scanner the app started and hands the result back to the app. */
    private void scan(String code) throws Exception {
        // This takes the app's pending start-for-result; if the app started none, scan is null and
        // the next line throws.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // the scanner stand-in: the code in front of the camera is typed into it
        Activity scanner = Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get();
        first(scanner.getWindow().getDecorView(), EditText.class).setText(code);
        // This uses the local overload, which searches the scanner's window rather than the app's.
        tap(scanner, "OK");
        // Passing the scanner's original intent lets Robolectric match it to the app's request, so
        // onActivityResult gets the right request code along with the scanner's result.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        run(0.5);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, for the button's word
    public void aScannedNumberBindsTheVehicle() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("车辆管理");
        tap("添加");
        // the button's word reads whole, on one line
        assertEquals(1, ((android.widget.TextView) find("扫描")).getLineCount());
        tap("扫描");
        scan("T0002");
        // The scanned code must now appear as text somewhere in the app's window.
        assertNotNull(findIn(activity.getWindow().getDecorView(), "T0002"));
        tap("绑定");
        assertTrue(until(5, () -> shows("New car")));
        // The body the backend last recorded for request 100102 must carry the scanned code in its
        // tid field.
        assertEquals("T0002", backend.lastBody("100102").get("tid"));
    }

    @Test
    public void callAndShopOpenTheDialerAndTheBrowser() throws Exception {
        openTools();
        tap("客服电话");
        // Started activities are read back in the order they were started, so the dial check must
        // come before tapping 商城.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        tap("商城");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/app/cyhy/shop.html", view.getDataString());
        // The shop URL must also serve a real page from the local server, not just be well formed.
        assertTrue(page(view.getDataString()).contains("<h1>商城</h1>"));
    }

    /**
     * This reads the whole response as UTF-8 and closes the stream; any I/O failure propagates and
     * fails the test.
     */
    private static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theHelpPageLoadsWithTheSessionAndAnswersTheBridge() throws Exception {
        openTools();
        tap("帮助");
        WebView web = first(activity.getWindow().getDecorView(), WebView.class);
        assertNotNull("no web page shown", web);
        String url = shadowOf(web).getLastLoadedUrl();
        // Only the start with uid=100001 and the ending with the session key are checked; any
        // parameters in between may vary.
        assertTrue(url, url.startsWith("http://127.0.0.1/app/cyhy/help.html?uid=100001&"));
        assertTrue(url, url.endsWith("&ssk=" + UtilsField.ssk()));
        // what the web view fetches from the stand-in
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("您好，demo"));
        }
        // the page's script calls the "wx" bridge: scan, then close the window
        Object wx = shadowOf(web).getJavascriptInterface("wx");
        // The activity itself is registered as the bridge object, which is why the casts to
        // ConfigActivity below hold.
        assertSame(activity, wx);
        ((ConfigActivity) wx).actionFromJsScanCode();
        // Letting the posted bridge work run first is what puts the scanner's start-for-result in
        // place for scan.
        run(0.5);
        scan("VIN12345678");
        // The scan result goes back into the page as a javascript: URL that calls setSwap with the
        // tag scancode.
        assertEquals("javascript:setSwap('scancode','VIN12345678')", shadowOf(web).getLastLoadedUrl());
        ((ConfigActivity) wx).actionFromJsCloseWnd();
        run(1);
        // Once the page window closes, the tools screen with its 商城 row is shown again.
        assertTrue(shows("商城"));
    }

    @Test
    public void aModuleRowOpensItsHelpPage() throws Exception {
        openTools();
        tap("服务介绍");
        View row = find("远程控车");
        ListView list = first(activity.getWindow().getDecorView(), ListView.class);
        // This climbs from the label to the list's direct child, which performItemClick and
        // getPositionForView need; a label outside the list would climb past the root and fail.
        while (row.getParent() != list)
            row = (View) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        run(1);
        WebView web = first(activity.getWindow().getDecorView(), WebView.class);
        assertNotNull("no web page shown", web);
        String url = shadowOf(web).getLastLoadedUrl();
        // The 远程控车 row resolves to the YZ101 module's info page.
        assertTrue(url, url.startsWith("http://127.0.0.1/app/cyhy/YZ101/info.html?uid=100001&"));
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("<h1>YZ101</h1>") && page.contains("您好，demo"));
        }
    }

    @Test
    public void sharingSharesTheLinkToTheSharePage() throws Exception {
        openTools();
        tap("分享到QQ");
        assertEquals("分享\n已分享", toast());
        // ShareUtils.last holds the most recent share, whose platform, url and bitmap are read
        // directly.
        ShareUtils qq = ShareUtils.last;
        assertEquals(SharePlatform.PLATFORM_QQ, qq.platform);
        assertEquals("http://127.0.0.1/app/cyhy/share.html?uid=100001", qq.url);
        assertNotNull("no image shared", qq.bitmap);
        assertTrue(page(qq.url).contains("<h1>分享</h1>"));
        // Clearing recorded toasts keeps the second check from passing on the first share's toast.
        ShadowToast.reset();
        tap("分享到微信");
        assertEquals("分享\n已分享", toast());
        assertEquals(SharePlatform.PLATFORM_WECHAT, ShareUtils.last.platform);
    }

    @Test
    public void theBleLogIsUploaded() throws Exception {
        openTools();
        tap("发送日志");
        run(1);
        // Exactly one log upload must have reached the backend.
        assertEquals(1, backend.logs().size());
        String log = backend.logs().get(0);
        // what the BLE set-up logged during this run
        assertTrue(log, log.contains("BeaconManager:This device does not support bluetooth LE."));
    }

    @Test
    public void aPickedFileReachesTheFirmwarePage() throws Exception {
        // Write storage permission is held before the app starts, so the pick flow runs with it
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openTools();
        tap("选择文件");
        assertTrue(shows("固件升级"));
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The app asks for the file with request code 0x100 (256).
        assertEquals(0x100, pick.requestCode);
        File file = File.createTempFile("firmware", ".bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes include the version text V2.0.0, which the page must show; 200 zero bytes
            // follow.
            out.write("FW\0\1V2.0.0          ".getBytes(StandardCharsets.US_ASCII));
            out.write(new byte[200]);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        run(1);
        // On failure, the message lists the texts on screen.
        assertTrue(texts(), shows("V2.0.0"));
    }

    /**
     * This taps the first view in the given activity's window whose text matches, and fails when
     * none does.
     */
    private static void tap(Activity a, String text) {
        View v = findIn(a.getWindow().getDecorView(), text);
        assertNotNull(v);
        v.performClick();
    }

    /**
     * The search is depth-first in child order, starting with the root itself. It matches any
     * TextView, buttons included, whose text equals the given text ignoring case, and returns null
     * when nothing matches.
     */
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
