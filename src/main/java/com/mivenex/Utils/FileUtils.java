/*
 * Reads a whole file into a string decoded with the platform default charset.
 */
package com.mivenex.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * The whole file as text, "" when it is missing or cannot be read.
     */
    public static String readFile(String path) {
        File f = new File(path);
        // A missing file has length 0, and the open then throws, giving "".
        byte[] buf = new byte[(int) f.length()];
        try {
            FileInputStream in = new FileInputStream(f);
            int n = 0;
            // Reads until the buffer is full, since one read may return less.
            while (n < buf.length) {
                int r = in.read(buf, n, buf.length - n);
                if (r < 0)
                    break;
                n += r;
            }
            in.close();
            return new String(buf, 0, n);
        } catch (IOException e) {
            return "";
        }
    }
}
