/*
 * Static file helpers for recursive deletion, reading a whole file as UTF-8, moving with a copy
 * fallback, free space and streaming digests. They share an 8 KB copy loop and a quiet close
 * helper. Failures usually come back as null or false rather than as exceptions, except that copy
 * throws to its callers.
 */
package com.tencent.mtt.game.base.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class GameFileUtils {

    /**
     * 删除文件或整个目录
     */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are deleted first because a directory can only be removed once it is empty. If
        // listFiles returns null, only the final delete is tried.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        file.delete();
    }

    public static boolean deleteQuietly(File file) {
        try {
            delete(file);
            // Success means the path no longer exists afterwards; a null file gives false.
            return file != null && !file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    public static String readFileContent(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole file is held in memory. Any I/O failure, including a missing file, gives
            // null.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * 移动并替换文件，不能直接改名时复制后删除原文件
     */
    public static boolean renameTo(File from, File to) {
        // An existing target is removed first, even a whole directory, because renameTo may not
        // replace it.
        if (to.exists()) {
            delete(to);
        }
        if (from.renameTo(to)) {
            return true;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            copy(in, out);
        } catch (IOException e) {
            // The stream is closed before the delete so the partial target can be removed. The
            // close in finally then acts on a stream that is already closed.
            close(out);
            to.delete();
            return false;
        } finally {
            close(in);
            close(out);
        }
        // The source is deleted only after a full copy, so a failed copy leaves the original in
        // place.
        from.delete();
        return true;
    }

    public static long getDataFreeSpace(Context context) {
        return context.getFilesDir().getUsableSpace();
    }

    /**
     * 文件摘要（小写十六进制），如 "MD5"、"SHA-1"；失败返回null
     */
    public static String getFileDigest(File file, String algorithm) {
        byte[] digest = getFileDigestBytes(file, algorithm);
        if (digest == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xff gives 0..255, so a byte of -1 prints as ff, and %02x pads a value
            // such as 10 to 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * 文件摘要的原始字节；失败返回null
     */
    public static byte[] getFileDigestBytes(File file, String algorithm) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            // An unknown algorithm name or an unreadable file ends in the catch and gives null.
            return digest.digest();
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * Both streams are left open; callers close them.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    public static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }
}
