/*
 * Downloads a URL to a file on a new thread per request and remembers finished downloads by URL in
 * a map guarded by its own monitor. startDownload checks the arguments and starts the thread.
 * download streams the body to disk and reports start, whole-percent progress, completion or
 * failure to the listener on that worker thread, and it records the file only after success.
 * checkFileDownloaded reads the map and calls back at once on the caller's thread.
 */
package com.tencent.mtt.game.base;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import com.tencent.mtt.game.base.interfaces.IGameDownloadListener;
import com.tencent.mtt.game.base.interfaces.IGameDownloadProxy;
import com.tencent.mtt.game.base.utils.GameFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * 下载器：http(s)和file地址，下载到folder/fileName，回调在下载线程上
 */
public class GameDownloadProxy implements IGameDownloadProxy {
    private static final String TAG = "GameDownloadProxy";
    // 已下载完成的文件，按下载地址
    private final HashMap<String, File> mDownloaded = new HashMap<String, File>();

    @Override
    public void checkFileDownloaded(String url, ValueCallback<File> callback) {
        File file;
        synchronized (mDownloaded) {
            file = mDownloaded.get(url);
        }
        // A recorded file that has since been deleted is reported as null, so callers treat it as
        // not downloaded.
        if (file != null && !file.exists()) {
            file = null;
        }
        callback.onReceiveValue(file);
    }

    @Override
    public boolean startDownload(final String url, final String fileName, final String folder,
                                 final IGameDownloadListener listener) {
        // Returns false without starting anything or calling the listener. True only means the
        // thread was started, not that the download will succeed.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(folder)) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, fileName, folder, listener);
            }
        }, "GameDownload").start();
        return true;
    }

    private void download(String url, String fileName, String folder, IGameDownloadListener listener) {
        listener.onDownloadStart(url);
        File dir = new File(folder);
        // The mkdirs result is not checked. A folder that cannot be written shows up as an
        // exception when the output stream is opened, and that exception is reported as a failure.
        dir.mkdirs();
        File file = new File(dir, fileName);
        InputStream in = null;
        OutputStream out = null;
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Only HTTP(S) connections have a status code, so for file URLs this check is skipped.
            if (conn instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) conn).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + code);
                }
            }
            // This is -1 when the length is unknown, and then no progress is reported.
            long total = conn.getContentLength();
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            long done = 0;
            int lastProgress = -1;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                if (total > 0) {
                    // Example: 1,500,000 of 3,000,000 bytes gives 50. The lastProgress check sends
                    // each percent value at most once.
                    int progress = (int) (done * 100 / total);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        listener.onDownloadProgress(url, progress);
                    }
                }
            }
            // Closed inside the try so that a flush failure counts as a failed download. Setting
            // out to null keeps the catch block from closing it again.
            out.close();
            out = null;
        } catch (Exception e) {
            Log.w(TAG, "download failed: " + url, e);
            GameFileUtils.close(out);
            // The partial file is deleted, so a broken download never leaves a file under the
            // target name.
            file.delete();
            listener.onDownloadFailed(url);
            return;
        } finally {
            GameFileUtils.close(in);
        }
        // The map is keyed by the exact URL string, and a later download of the same URL replaces
        // the entry. The file is recorded before the completion callback, so a listener that calls
        // checkFileDownloaded already sees it.
        synchronized (mDownloaded) {
            mDownloaded.put(url, file);
        }
        listener.onDownloadCompleted(url, dir.getAbsolutePath(), fileName);
    }
}
