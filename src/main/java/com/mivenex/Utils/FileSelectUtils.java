package com.mivenex.Utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivenex.Activity.PushActivity;
import com.mivenex.Controller.ConfigActivity;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * System file picker. The chosen file comes back through the top activity's onActivityResult
 * (RESULT_FILE), which hands it to the stored caller.
 */
public class FileSelectUtils {

    public interface Call {
        void onFileSelect(Uri uri);
    }

    /**
     * PushActivity reads its static _fileCall (its super call reads the instance field too, so
     * only one of them is set); the other activities read the inherited instance field.
     */
    public static void getFile(Call caller) {
        ConfigActivity act = ConfigActivity.topActivity();
        if (act instanceof PushActivity)
            PushActivity._fileCall = caller;
        else
            act._fileCall = caller;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        act.startActivityForResult(intent, ConfigActivity.RESULT_FILE);
    }

    /**
     * null for a null uri (no file chosen) or a file that cannot be opened.
     */
    public static InputStream getInput(Context context, Uri uri) {
        if (uri == null)
            return null;
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
