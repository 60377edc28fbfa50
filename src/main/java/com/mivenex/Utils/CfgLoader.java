/*
 * Stores a string as DES-encrypted hex text in a file and reads it back, and provides helpers that
 * choose and create storage directories. save and clear encrypt with the key from
 * UtilsUUID.getClientPaswd() and write the result to a file under getPath(). If the write fails,
 * the hex text goes to SpUtil's config instead. load reads the first line of the file, uses that
 * SpUtil config when reading throws, and decrypts. The static password field is shared by these
 * calls and overwritten on each of them. Most path helpers try external storage first, then fall
 * back to app-private directories, appending the distribution name from Distribute.
 */
package com.mivenex.Utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CfgLoader {
    /**
     * Key for encrypt and decrypt here; it is reassigned from UtilsUUID.getClientPaswd() on every
     * save, clear and load call rather than kept from an earlier call.
     */
    protected static String password;

    /**
     * 加密后保存数据
     */
    public static void save(String data, String filename) {
        // When Utils.canWrite() is false the method returns without writing anywhere, not even to
        // the SpUtil fallback.
        if (!Utils.canWrite())
            return;
        password = com.mivenex.Utils.UtilsUUID.getClientPaswd();
        // The hex text, two lowercase characters per cipher byte and no line breaks, is what gets
        // written, so load can read all of it with a single readLine.
        String result = encrypt(data, password);
        String path = getPath();
        try {
            File cacheDir = new File(path);
            // The mkdirs result is ignored; an existing directory or a false return both fall
            // through to the write, which reports any failure through its own exception.
            cacheDir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 程序创建的应用程序数据
            File hf = new File(path, filename);
            // FileOutputStream truncates an existing file, so each save replaces the earlier
            // content rather than appending to it.
            FileOutputStream fos = new FileOutputStream(hf);
            try {
                fos.write(result.getBytes());
                fos.flush();
            } finally {
                // Closed in finally so the descriptor is released even when write or flush throws;
                // that exception still reaches the catches below.
                fos.close();
            }
        } catch (IOException e1) {
            // Fallback store. SpUtil.setConfig takes no filename, so every file's fallback shares
            // one slot, and load reads that slot back when the file can't be opened.
            SpUtil.getInstance().setConfig(result);
            e1.printStackTrace();
        } catch (Exception e) {
            // 程序创建的SP值
            SpUtil.getInstance().setConfig(result);
            e.printStackTrace();
        }
    }

    /**
     * Encrypts and writes exactly as save does, but without the Utils.canWrite() check, so it
     * attempts the write even where save would return early.
     */
    public static void clear(String data, String filename) {
        password = com.mivenex.Utils.UtilsUUID.getClientPaswd();
        String result = encrypt(data, password);
        String path = getPath();
        try {
            File cacheDir = new File(path);
            cacheDir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // 程序创建的应用程序数据
            File hf = new File(path, filename);
            FileOutputStream fos = new FileOutputStream(hf);
            try {
                fos.write(result.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (IOException e1) {
            SpUtil.getInstance().setConfig(result);
            e1.printStackTrace();
        } catch (Exception e) {
            // 程序创建的SP值
            SpUtil.getInstance().setConfig(result);
            e.printStackTrace();
        }
    }

    /**
     * 读取并解密数据
     */
    public static String load(String filename) {
        String path = getPath();
        String rd = "";
        String result = "";
        password = com.mivenex.Utils.UtilsUUID.getClientPaswd();
        // If Utils.canWrite() is false, neither the file nor the SpUtil config is read; result
        // stays empty and becomes "{}" below.
        if (Utils.canWrite()) {
            try {
                File hf = new File(path, filename);
                // Any failure opening or reading the file, a missing file included, goes to the
                // catch, which takes the ciphertext from SpUtil's config instead.
                BufferedReader reader = new BufferedReader(new FileReader(hf));
                try {
                    // Only the first line is read, which holds the whole ciphertext because save
                    // writes none; an empty file yields null here.
                    rd = reader.readLine();
                } finally {
                    reader.close();
                }
            } catch (Exception e1) {
                // 程序创建的SP
                rd = SpUtil.getInstance().getConfig();
                e1.printStackTrace();
            }
            // A null line skips decryption. Hex that was not made with this key makes decrypt
            // throw; the exception is swallowed and result stays empty.
            if (rd != null) {
                try {
                    // decrypt returns the single byte {0} for an empty string, which becomes a
                    // one-character string here rather than an empty one.
                    byte[] decryResult = decrypt(rd, password);
                    result = new String(decryResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // result is never null at this point, but every branch that left it empty turns it into
        // "{}".
        if (result==null || result.isEmpty()) result="{}";
        return result;
    }

    /**
     * 取得保存数据的文件路径
     */
    public static String getPath() {
        String path, sdpath;
        // Only a null external directory, or an exception from mkdirs, switches to getPath2; a
        // mkdirs that just returns false keeps the external path.
        File s = Environment.getExternalStorageDirectory();
        if (s == null) {
            //获取不到SDcard及可用空间情况时，取内部
            path = getPath2();
        } else {
            sdpath = s.getAbsolutePath();
            // Example: external storage at /storage/emulated/0 with distribution name abc gives
            // /storage/emulated/0/abc.
            path = sdpath + "/" + Distribute.getDistribute();
            try {
                File cacheDir = new File(path);
                cacheDir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
                path = getPath2();
            }
        }
        return path;
    }

    /**
     * 取得保存数据的文件路径
     */
    public static String getPath2() {
        String path, sdpath;
        File s = MyApplication.getInstance().getFilesDir();
        // Returns an empty string when getFilesDir() is null.
        if (s == null) {
            path = "";
        } else {
            sdpath = s.getAbsolutePath();
            path = sdpath + "/" + Distribute.getDistribute();
            try {
                File cacheDir = new File(path);
                cacheDir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
                // Second fallback: the app's external files directory plus the distribution name;
                // this path is returned even if creating it also throws.
                File se = MyApplication.getInstance().getExternalFilesDir(null);
                sdpath = se.getAbsolutePath();
                path = sdpath + "/" + Distribute.getDistribute();
                try {
                    File cacheDir = new File(path);
                    cacheDir.mkdirs();
                } catch (Exception e1) {
                    e.printStackTrace();
                }
            }
        }
        return path;
    }

    /**
     * 取得缓存文件路径
     */
    public static String getCatchPath() {
        String path, sdpath;
        // External storage root plus the distribution name; getCatchPath2 is used only when mkdirs
        // throws.
        File s = Environment.getExternalStorageDirectory();
        sdpath = s.getAbsolutePath();
        path = sdpath + "/" + Distribute.getDistribute();
        try {
            File cacheDir = new File(path);
            cacheDir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
            path = getCatchPath2();
        }
        return path;
    }

    /**
     * 取得缓存文件路径
     */
    public static String getCatchPath2() {
        String path, sdpath;
        // Tries the app's external cache directory first, then the internal cache directory, each
        // with the distribution name appended.
        File s = MyApplication.getInstance().getExternalCacheDir();
        sdpath = s.getAbsolutePath();
        path = sdpath + "/" + Distribute.getDistribute();
        try {
            File cacheDir = new File(path);
            cacheDir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
            File se = MyApplication.getInstance().getCacheDir();
            sdpath = se.getAbsolutePath();
            path = sdpath + "/" + Distribute.getDistribute();
            try {
                File cacheDir = new File(path);
                cacheDir.mkdirs();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return path;
    }

    /**
     * 取得缓存文件路径
     */
    public static String getDownPath() {
        String path, sdpath;
        // Unlike the other path helpers, this uses the internal cache directory and a fixed down
        // subfolder, with no distribution name.
        File se = MyApplication.getInstance().getCacheDir();
        sdpath = se.getAbsolutePath();
        path = sdpath + "/down";
        try {
            File cacheDir = new File(path);
            cacheDir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /***
     * 优先获取外置SD卡的路径
     */
    public static String getRealPath() {
        String path = null;
        // Each candidate from getSDCardPaths that passes the checks overwrites path, so the last
        // one that passes wins; null is returned when none does.
        List<String> devMountList = getSDCardPaths();
        // 判断是否可读写
        for (String devMount : devMountList) {
            File file = new File(devMount);
            if (file.isDirectory() && file.canWrite()) {
                String candidate = file.getAbsolutePath();
                String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss")
                        .format(new Date());
                // The probe name is test_ followed by ddMMyyyy_HHmmss. mkdirs returns false if
                // that directory already exists, and the candidate is then skipped.
                File testWritable = new File(candidate, "test_" + timeStamp);
                //判断文件夹是否可以创建
                if (testWritable.mkdirs()) {
                    testWritable.delete();
                    path = candidate;
                }
            }
        }
        if (path != null) {
            File sdCardFile = new File(path);
            path = sdCardFile.getAbsolutePath();
        }
        return path;
    }

    /**
     * 优先获取外置SD卡的路径
     *
     * @return 存储设备的路径
     */
    public static List<String> getSDCardPaths() {
        // Gathers candidate mount points from two sources and keeps only readable, writable
        // directories. The sources are the tokens after dev_mount in /etc/vold.fstab and the mount
        // point of each /proc/mounts line. optimize then drops duplicates and nested paths.
        ArrayList<String> sdcardPaths = new ArrayList<String>();
        // 获取Android存储设备的信息
        String[] toSearch = com.mivenex.Utils.FileUtils.readFile("/etc/vold.fstab").split(" ");
        for (int i = 0; i < toSearch.length; i++) {
            if (toSearch[i].contains("dev_mount")) {
                // The mount point is taken two tokens after the dev_mount keyword in the
                // space-split file text.
                File file = new File(toSearch[i + 2]);
                // 判断文件是否存在，是文件夹，是可读可写的
                if (file.exists() && file.isDirectory() && file.canRead()
                        && file.canWrite()) {
                    sdcardPaths.add(toSearch[i + 2]);
                }
            }
        }

        String cmd = "cat /proc/mounts";
        Runtime run = Runtime.getRuntime();// 返回与当前 Java 应用程序相关的运行时对象
        BufferedInputStream in;
        try {
            // Runs cat in a child process and reads its stdout. Any exception from here on keeps
            // the paths already added and appends the primary external storage directory.
            Process p = run.exec(cmd);// 启动另一个进程来执行命令
            in = new BufferedInputStream(p.getInputStream());
            BufferedReader inBr = new BufferedReader(new InputStreamReader(in));

            String lineStr;
            while ((lineStr = inBr.readLine()) != null) {
                // 获得命令执行后在控制台的输出信息
                Log.i("lzh:getSDCardPath", lineStr);// 打印输出信息
                // 按空格分割，取挂载点
                final String[] temp = TextUtils.split(lineStr, " ");
                // In a /proc/mounts line, field 0 is the device and field 1 is the mount point.
                String result = temp[1];
                File file = new File(result);
                if (file.isDirectory() && file.canRead() && file.canWrite()) {
                    Log.d("dir can r can w:", file.getAbsolutePath());
                    sdcardPaths.add(result);
                }
            }
            // 检查命令是否执行失败。
            if (p.waitFor() != 0) {
                if (p.exitValue() == 1) {// p.exitValue()==0表示正常结束，1：非正常结束
                    Log.e("lzh:getSDCardPath", "命令执行失败!");
                }
            }
            inBr.close();
            in.close();
        } catch (Exception e) {
            Log.e("lzhgetSDCardPath", e.toString());
            sdcardPaths.add(Environment.getExternalStorageDirectory()
                    .getAbsolutePath());
        }

        // optimize edits the list in place; the loop below only logs the entries that remain.
        optimize(sdcardPaths);
        Iterator<String> iterator = sdcardPaths.iterator();
        while (iterator.hasNext()) {
            String string = iterator.next();
            Log.e("lzh清除过后", string);
        }
        return sdcardPaths;
    }

    /**
     * 过滤掉重复的 判断目录包含关系 /a/b 和/a/c 正常 /a/b 和/a/b/c 保留更简单的目录/a/b
     *
     * @param sdcaredPaths
     */
    private static void optimize(List<String> sdcaredPaths) {
        // An empty list returns early because the backward pass below reads the last element.
        if (sdcaredPaths.size() == 0) {
            return;
        }
        // 从前向后
        for (int i = 0; i <= sdcaredPaths.size() - 2; i++) {
            String containsItem = sdcaredPaths.get(i);
            for (int j = i + 1; j < sdcaredPaths.size(); j++) {
                if (isSameOrSub(sdcaredPaths.get(j), containsItem)) {
                    sdcaredPaths.remove(j);
                    j--;
                }
            }
        }

        // 从尾到头
        String lastItem = sdcaredPaths.get(sdcaredPaths.size() - 1);
        // Backward pass: earlier entries equal to the last element or nested under it are removed,
        // e.g. [/a/b, /a] becomes [/a].
        for (int i = sdcaredPaths.size() - 2; i >= 0; i--) {
            if (isSameOrSub(sdcaredPaths.get(i), lastItem)) {
                sdcaredPaths.remove(i);
            }
        }
    }

    private static boolean isSameOrSub(String path, String parent) {
        // Adding the trailing slash keeps siblings apart: /a/bc is not under /a/b, while /a/b/c
        // is.
        String prefix = parent.endsWith("/") ? parent : parent + "/";
        return path.equals(parent) || path.startsWith(prefix);
    }

    /**
     * 加密
     */
    public static String encrypt(String strData, String strKey) {
        String str = null;
        try {
            byte[] datasource = strData.getBytes();
            SecureRandom random = new SecureRandom();
            // DESKeySpec uses the first 8 bytes of the key string's default-charset bytes and
            // throws if there are fewer; any failure here is caught, and null is returned.
            DESKeySpec desKey = new DESKeySpec(strKey.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, securekey, random);
            str = bytesToHexString(cipher.doFinal(datasource));

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 解密
     */
    public static byte[] decrypt(String hexContent, String strKey)
            throws Exception {

        // Returns the single byte {0} instead of an empty array when the hex or key is null or the
        // hex is empty; unlike encrypt, cipher failures propagate to the caller.
        byte[] bt = {0};
        if (hexContent != null && strKey != null && !hexContent.isEmpty()) {
            byte[] src = hexStringToBytes(hexContent);
            SecureRandom random = new SecureRandom();
            DESKeySpec desKey = new DESKeySpec(strKey.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(desKey);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, securekey, random);
            bt = cipher.doFinal(src);
        }
        return bt;
    }

    /**
     * bytes转换成hex字符串.
     */
    public static String bytesToHexString(byte[] src) {
        // Each byte is masked to 0–255 and written as two lowercase hex digits, e.g. {0x0A, 0xFF}
        // gives "0aff"; a null or empty array returns null, not "".
        String ret = null;
        StringBuilder stringBuilder = new StringBuilder("");
        if (src != null && src.length > 0) {
            for (int i = 0; i < src.length; i++) {
                int v = src[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            ret = stringBuilder.toString();
        }
        return ret;
    }

    /**
     * hex字符串转换成bytes.
     */
    public static byte[] hexStringToBytes(String hexString) {
        byte[] baKeyword = null;
        if (hexString != null && !hexString.equals("")) {
            // Upper-casing lets the lowercase output of bytesToHexString decode, because
            // charToByte looks up uppercase digits only. Each pair of characters forms one byte,
            // e.g. "0aff" gives {0x0A, 0xFF}, and len = length / 2 leaves a trailing odd character
            // unused.
            hexString = hexString.toUpperCase();
            int len = hexString.length() / 2;
            char[] hc = hexString.toCharArray(); // 获取数组

            baKeyword = new byte[len];

            for (int i = 0; i < len; i++) {
                int p = 2 * i;
                baKeyword[i] = (byte) (charToByte(hc[p]) << 4 | charToByte(hc[p + 1]));
            }
        }
        return baKeyword;
    }

    private static byte charToByte(char c) {
        // Yields the digit's value 0–15, or -1 for a character not in the table.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

}
