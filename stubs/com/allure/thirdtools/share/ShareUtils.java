// Stand-in for ThirdTools' ShareUtils, which Maven Central does not serve; only the members this
// app calls.
package com.allure.thirdtools.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.allure.thirdtools.observer.LoginEvent;
import com.allure.thirdtools.observer.Observer;
import com.allure.thirdtools.platform.SharePlatform;

import java.util.function.Consumer;

/**
 * Shares a link to QQ, Qzone or WeChat. The QQ and WeChat apps cannot be had here: the share is
 * kept as the last one made (last), and the observers get shareSuccess(platform) when it has a
 * title and a url to share, shareFailed(platform) when not, later, on the main thread.
 */
public class ShareUtils {
    /** The last share made (null before any), for tests to read. */
    public static volatile ShareUtils last;

    public SharePlatform platform;
    public final String title;
    public final String content;
    final String picUrl;
    public final String url;
    public final Bitmap bitmap;

    private ShareUtils(String title, String content, String picUrl, String url, Bitmap bitmap) {
        this.title = title;
        this.content = content;
        this.picUrl = picUrl;
        this.url = url;
        this.bitmap = bitmap;
    }

    public static ShareUtils initShareUtils(Context context, String title, String content, String picUrl,
            String url, Bitmap bitmap) {
        return new ShareUtils(title, content, picUrl, url, bitmap);
    }

    public void shareToQQ(Activity activity, String summary) {
        share(SharePlatform.PLATFORM_QQ);
    }

    public void shareToQzone(Activity activity, String summary) {
        share(SharePlatform.PLATFORM_QZONE);
    }

    /** Scene 0 is a WeChat chat, 1 the moments. */
    public void shareToWX(Context context, int scene) {
        share(scene == 1 ? SharePlatform.PLATFORM_WECHAT_MOMENTS : SharePlatform.PLATFORM_WECHAT);
    }

    private void share(final SharePlatform platform) {
        this.platform = platform;
        last = this;
        final boolean ok = title != null && !title.isEmpty() && url != null && !url.isEmpty();
        LoginEvent.getDefault().post(new Consumer<Observer>() {
            @Override
            public void accept(Observer observer) {
                if (ok)
                    observer.shareSuccess(platform);
                else
                    observer.shareFailed(platform);
            }
        });
    }
}
