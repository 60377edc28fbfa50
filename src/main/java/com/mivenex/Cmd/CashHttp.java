/*
 * postCash returns at once. Its worker thread reads the whole file into memory, then sends exactly
 * the bytes it read. Any failure, such as a missing file or a network error, only prints a stack
 * trace.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.CfgLoader;
import com.mivenex.Utils.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the BLE log (ble.log, written by InfoFileLogger under CfgLoader.getPath()) to the log
 * URL, as the raw bytes of an HTTP POST, on a background thread.
 */
public class CashHttp {

    public static void postCash() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File f = new File(CfgLoader.getPath(), "ble.log");
                    // The buffer is sized from the file's length at this moment. A missing file
                    // gives length 0, and the open below then throws.
                    byte[] data = new byte[(int) f.length()];
                    FileInputStream in = new FileInputStream(f);
                    int n = 0;
                    // One read may return fewer bytes than asked for, so loop until the buffer is
                    // full or the stream ends; n counts the bytes actually read.
                    while (n < data.length) {
                        int r = in.read(data, n, data.length - n);
                        if (r < 0)
                            break;
                        n += r;
                    }
                    in.close();

                    HttpURLConnection conn = (HttpURLConnection) new URL(Server.getPortLog()).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                    conn.setFixedLengthStreamingMode(n);
                    OutputStream out = conn.getOutputStream();
                    out.write(data, 0, n);
                    out.close();
                    // Waits for the server's answer; the status code itself is not used.
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
