package com.mivenex.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.export.UtilsDialog;

/**
 * Offers a newer version found by the update check. On OK the apk at apkPath is downloaded by
 * UpdataService (started through DownloadUtils.downPacket), which then opens the installer.
 */
public class UpdateManager {

    /**
     * The apk to download, kept for UpdataService, which is started without extras.
     */
    static String _apkPath = "";

    private Context _context;
    private String _path;

    public UpdateManager(Context context, String apkPath) {
        _context = context;
        _path = apkPath;
    }

    /**
     * The "new version" dialog: lang.alert.update gives title, message and the two buttons.
     */
    public void showNoticeDialog() {
        UtilsDialog.showConfirm("lang.alert.update", hDown, null);
    }

    /**
     * OK starts the download; cancel only closes the dialog.
     */
    Handler hDown = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            _apkPath = _path;
            DownloadUtils.downPacket(_context);
        }
    };
}
