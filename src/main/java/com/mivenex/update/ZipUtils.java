/*
 * Unzips an archive into a directory by creating and executing a new ZipExtractor on each call.
 */
package com.mivenex.update;

import android.content.Context;

/**
 * <pre>
 *     desc   : Zip相关工具类
 * </pre>
 */
public class ZipUtils {

    public void unzip(String zipFile, String targetDir, Context context) {
        ZipExtractor zipExtractor = new ZipExtractor(zipFile,targetDir,context,true);
        zipExtractor.execute();
    }
}
