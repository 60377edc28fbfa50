/*
 * Beacon-library logger that drops verbose and debug messages. Info, warning and error messages go
 * to logcat, with the tag prefixed by lzh, and are appended as lines to ble.log in the directory
 * from CfgLoader.getPath(). Each call first runs check(), which opens the shared FileWriter once
 * and reuses it.
 */
package org.altbeacon.beacon.logging;

import android.util.Log;

import com.mivenex.Utils.CfgLoader;
import com.mivenex.Utils.DateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public final class InfoFileLogger extends AbstractAndroidLogger {
    public FileOutputStream fos;
    public FileWriter file;

    /**
     * A null or empty path returns false without caching anything, so later calls retry. The file
     * size is checked only before opening, not on later writes.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public boolean check() {
        if(file == null) {
            String path = CfgLoader.getPath();
            if(path == null || path.isEmpty())
                return false;
            try {
                File tmp = new File(path, "ble.log");
                // 3 * 1024 * 1024 is 3,145,728 bytes; a larger log is deleted so the append starts
                // fresh. A missing file has length 0 and is left alone.
                if (tmp.length() > 3 * 1024 * 1024)
                    tmp.delete();
                // Append mode keeps earlier entries across restarts; a failure leaves file null,
                // so check() returns false.
                file = new FileWriter(path + "/ble.log", true);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return file != null;
    }

    /**
     * Verbose and debug levels reach neither logcat nor the file.
     */
    public void v(String tag, String message, Object... args) {
    }

    public void v(Throwable t, String tag, String message, Object... args) {
    }

    public void d(String tag, String message, Object... args) {
    }

    public void d(Throwable t, String tag, String message, Object... args) {
    }

    public void i(String tag, String message, Object... args) {
        android.util.Log.i("lzh"+tag, formatString(message, args));
        if(check()) {
            try {
                // The time is followed directly by the tag with no separator. Flushing after each
                // line keeps the file current if the process dies.
                file.write(DateTime.format("H:i:s") + tag + ":" + formatString(message, args) + "\n");
                file.flush();
            } catch (IOException e) {
                // Write errors are only printed; the logcat line is already out and the writer
                // stays open.
                e.printStackTrace();
            }
        }
    }

    public void i(Throwable t, String tag, String message, Object... args) {
        // The throwable reaches logcat only; the file line omits the stack trace.
        android.util.Log.i("lzh"+tag, formatString(message, args), t);
        if(check()) {
            try {
                file.write(DateTime.format("H:i:s") + tag + ":" + formatString(message, args) + "\n");
                file.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void w(String tag, String message, Object... args) {
        android.util.Log.w("lzh"+tag, this.formatString(message, args));
        if(check()) {
            try {
                file.write(DateTime.format("H:i:s") + tag + ":" + formatString(message, args) + "\n");
                file.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void w(Throwable t, String tag, String message, Object... args) {
        android.util.Log.w("lzh"+tag, formatString(message, args), t);
        if(check()) {
            try {
                file.write(DateTime.format("H:i:s") + tag + ":" + formatString(message, args) + "\n");
                file.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void e(String tag, String message, Object... args) {
        android.util.Log.e("lzh"+tag, formatString(message, args));
        if(check()) {
            try {
                file.write(DateTime.format("H:i:s") + tag + ":" + formatString(message, args) + "\n");
                file.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * As in the other throwable overloads, the stack trace is not written to ble.log.
     */
    public void e(Throwable t, String tag, String message, Object... args) {
        android.util.Log.e("lzh"+tag, formatString(message, args), t);
        if(check()) {
            try {
                file.write(DateTime.format("H:i:s") + tag + ":" + formatString(message, args) + "\n");
                file.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
