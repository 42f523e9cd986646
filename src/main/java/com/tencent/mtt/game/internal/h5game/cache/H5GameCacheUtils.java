/*
 * Verifies H5 game resources: single files against an MD5 hex string or a Base64 SHA-1 value from
 * a jar manifest, and a whole package as a signed jar. Both file checks take their digest from
 * GameFileUtils and fail when either the digest or the expected value is null. checkZipSign reads
 * every entry so that JarFile runs its digest and signature checks, and fails on an unsigned entry
 * or on anything thrown.
 */
package com.tencent.mtt.game.internal.h5game.cache;

import android.util.Base64;

import com.tencent.mtt.game.base.utils.GameFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 资源文件和资源包的校验
 */
public class H5GameCacheUtils {

    /**
     * 文件MD5与给定的十六进制串是否一致
     */
    public static boolean checkResFileMd5(File file, String md5) {
        return checkFileDigest(file, "MD5", md5);
    }

    /**
     * 文件SHA-1与清单中的SHA1-Digest是否一致；JAR格式写的是SHA-1摘要的Base64
     */
    public static boolean checkResFileSha1(File file, String sha1) {
        byte[] digest = GameFileUtils.getFileDigestBytes(file, "SHA-1");
        // Base64 is compared case-sensitively after trimming the expected value, unlike the hex
        // MD5 check.
        return digest != null && sha1 != null && Base64.encodeToString(digest, Base64.NO_WRAP).equals(sha1.trim());
    }

    /**
     * 资源包须是签名的jar，每个条目都要通过签名校验，未签名返回false
     */
    public static boolean checkZipSign(File zipFile) {
        JarFile jarFile = null;
        try {
            // The true flag asks JarFile to verify the entries against the signature files as they
            // are read.
            jarFile = new JarFile(zipFile, true);
            // A jar without a manifest has no digests to check, so it counts as unsigned.
            if (jarFile.getManifest() == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // 条目须读完才会校验摘要和签名
                InputStream in = jarFile.getInputStream(entry);
                try {
                    while (in.read(buffer) != -1) {
                        // read all
                    }
                } finally {
                    in.close();
                }
                // Directories and META-INF files carry no signers of their own, so they are
                // skipped, but only after being read.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // Code signers are filled in only after the entry has been read to the end; null
                // here means this entry is unsigned.
                if (entry.getCodeSigners() == null) {
                    return false;
                }
            }
            return true;
        } catch (Throwable e) {
            // 摘要或签名不符时抛SecurityException
            return false;
        } finally {
            if (jarFile != null) {
                try {
                    jarFile.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    private static boolean checkFileDigest(File file, String algorithm, String expected) {
        String digest = GameFileUtils.getFileDigest(file, algorithm);
        // Hex case is ignored and the expected value is trimmed, so " ABCD " matches "abcd".
        return digest != null && expected != null && digest.equalsIgnoreCase(expected.trim());
    }
}
