/*
 * execute returns at once and reports nothing, while a new thread runs unzip, which streams each
 * zip entry into the target folder. Entries whose canonical path falls outside the folder are
 * skipped, and directory entries only create folders. Any exception ends the whole extraction and
 * is only logged, so entries already written stay.
 */
package com.mivenex.update;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a zip file into a folder on a background thread. With replaceAll false, files that
 * already exist in the folder are kept.
 */
public class ZipExtractor {
    private String _zipFile;
    private String _targetDir;
    private Context _context;
    private boolean _replaceAll;

    public ZipExtractor(String zipFile, String targetDir, Context context, boolean replaceAll) {
        _zipFile = zipFile;
        _targetDir = targetDir;
        _context = context;
        _replaceAll = replaceAll;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                unzip();
            }
        }).start();
    }

    void unzip() {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(_zipFile))) {
            // The trailing separator keeps a sibling such as target2 from passing the prefix test,
            // and an entry like ../x resolves outside base and is skipped.
            String base = new File(_targetDir).getCanonicalPath() + File.separator;
            byte[] buf = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(_targetDir, entry.getName());
                if (!file.getCanonicalPath().startsWith(base))
                    continue;
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                if (file.exists() && !_replaceAll)
                    continue;
                // Parents are created because a zip may list a file before its folder entry, or
                // without one.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int len;
                    // zip.read stops at the end of the current entry.
                    while ((len = zip.read(buf)) > 0)
                        out.write(buf, 0, len);
                }
            }
        } catch (Exception e) {
            Log.e("lzhZipExtractor", "unzip failed: " + _zipFile, e);
        }
    }
}
