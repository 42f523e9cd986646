/*
 * Two standalone helpers: one turns a throwable into its printed stack trace text, and the other
 * reads a properties entry from a zip archive, reporting any failure as null.
 */
package com.tencent.mtt.game.internal.gameplayer.utils;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GameInternalUtils {

    /**
     * 异常的完整堆栈文本
     */
    public static String getErrorString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes the message, frames and causes into the StringWriter; the flush
        // makes sure all of it is there before toString.
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * 读取插件包（jar）中的 <engineName>.properties，读不到返回null
     */
    public static Properties getPluginProperty(String path, String engineName) {
        ZipFile zip = null;
        try {
            zip = new ZipFile(path);
            // The entry is looked up at the archive root, so engine name foo needs foo.properties
            // at the top level.
            ZipEntry entry = zip.getEntry(engineName + ".properties");
            if (entry == null) {
                return null;
            }
            InputStream in = zip.getInputStream(entry);
            try {
                Properties properties = new Properties();
                properties.load(in);
                return properties;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Every failure, from a missing or corrupt archive to a read error, ends here as null.
            // The finally blocks close the entry stream and the archive on each path and ignore
            // close errors.
            return null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
