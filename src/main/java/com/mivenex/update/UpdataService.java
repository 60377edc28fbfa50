package com.mivenex.update;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.mivenex.Utils.Distribute;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update apk on a background thread into the app's download folder, then opens the
 * installer on it and stops. The apk is the one the update reply named (body.path, kept by
 * UpdateManager), else the distribution's fixed download address.
 */
public class UpdataService extends Service {

    /**
     * Authority of the FileProvider that hands the apk to the installer.
     */
    static final String AUTHORITY_SUFFIX = ".fileprovider";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String url = UpdateManager._apkPath.isEmpty() ? Distribute.getDownloadUrl() : UpdateManager._apkPath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File apk = download(url);
                if (apk != null)
                    install(apk);
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Returns the saved file, or null when the download failed.
     */
    File download(String url) {
        File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update.apk");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0)
                    out.write(buf, 0, len);
            } finally {
                conn.disconnect();
            }
            return apk;
        } catch (Exception e) {
            Log.e("lzhUpdataService", "download failed: " + url, e);
            return null;
        }
    }

    void install(File apk) {
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + AUTHORITY_SUFFIX, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
