/*
 * Fetches an engine package from a URL into a file, resuming from the file's current length when
 * an HTTP server answers a range request with 206, and otherwise rewriting it from the start.
 * download() runs on the caller's thread, reports start and whole-percent progress to the
 * listener, and returns 0 or a negative error code. cancel() may be called from another thread and
 * is checked between reads. getProgress() keeps the last reported percent, which the manager
 * passes on when a download fails.
 */
package com.tencent.mtt.game.internal.gameplayer.gameengine;

import android.util.Log;

import com.tencent.mtt.game.base.utils.GameFileUtils;
import com.tencent.mtt.game.internal.gameplayer.GameEngineInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * 引擎插件包下载：http(s)或file地址，已下载的部分从断点继续，可取消
 */
public class GamePlayerEngineDownloader {
    private static final String TAG = "GamePlayerEngineDownloader";

    public static final int ERROR_NETWORK = -1;
    public static final int ERROR_CANCELED = -2;
    /**
     * Returned before anything is written when the directory's usable space is smaller than what
     * remains to fetch.
     */
    public static final int ERROR_NO_SPACE = -10;

    /**
     * 下载前交给宿主判断的信息
     */
    public static class GameEngineDownloadInfo {
        public static final int TYPE_FIRST_INSTALL = 0;
        // 本地/调试引擎，不询问
        public static final int TYPE_OTHER = 1;
        public static final int TYPE_UPDATE = 2;

        public long mDownloadSize;
        public int mDownloadType;
    }

    private GameEngineInfo mInfo;
    private File mFile;
    /**
     * Volatile because cancel() runs on a different thread than the read loop.
     */
    private volatile boolean mCanceled;
    private int mProgress;

    public GamePlayerEngineDownloader(GameEngineInfo info, File file) {
        mInfo = info;
        mFile = file;
    }

    public void cancel() {
        mCanceled = true;
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * 下载到文件，返回0成功，否则错误码
     */
    public int download(IGamePlayerEngineLoadListener listener) {
        URLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Bytes kept on disk from an earlier attempt, or 0 for a fresh download.
            long done = mFile.exists() ? mFile.length() : 0;
            conn = new URL(mInfo.mUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn instanceof HttpURLConnection) {
                // A range is asked for only when something is already on disk; a server that
                // ignores it answers 200 and the download restarts from zero.
                if (done > 0) {
                    conn.setRequestProperty("Range", "bytes=" + done + "-");
                }
                int code = ((HttpURLConnection) conn).getResponseCode();
                // 200 means the full body is coming, so done is reset and the file is later opened
                // without append, dropping the partial data.
                if (code == HttpURLConnection.HTTP_OK) {
                    done = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    Log.w(TAG, "download " + mInfo.mUrl + ": HTTP " + code);
                    return ERROR_NETWORK;
                }
            } else {
                // Non-HTTP connections such as file: URLs have no ranges, so the whole file is
                // copied again.
                done = 0;
            }
            long length = conn.getContentLengthLong();
            // On a 206 the content length counts only the remaining bytes, so total adds what is
            // already on disk: 4 MB on disk plus a 6 MB body gives 10 MB. An unknown length falls
            // back to the size in the engine info.
            long total = length < 0 ? mInfo.mTotalSize : done + length;
            // Takes the larger of the two totals so that an understated header cannot pass the
            // check; with total 10 MB and 4 MB done, 6 MB must be usable in the file's directory.
            if (Math.max(total, mInfo.mTotalSize) - done > mFile.getParentFile().getUsableSpace()) {
                return ERROR_NO_SPACE;
            }
            // Fills in the size when the engine info has none, so listeners see it from
            // onDownloadStart on.
            if (mInfo.mTotalSize <= 0) {
                mInfo.mTotalSize = total;
            }
            listener.onDownloadStart(mInfo);
            in = conn.getInputStream();
            // Append mode only when resuming, matching the range that was requested.
            out = new FileOutputStream(mFile, done > 0);
            byte[] buf = new byte[8192];
            int n;
            // 停止后读到的数据不写入也不回调进度，暂停的界面保持不变
            while ((n = in.read(buf)) != -1 && !mCanceled) {
                out.write(buf, 0, n);
                done += n;
                // The listener is called only when the whole percent changes, so there is one call
                // per step rather than per buffer; nothing is reported when total is unknown.
                if (total > 0 && (int) (done * 100 / total) != mProgress) {
                    mProgress = (int) (done * 100 / total);
                    listener.onDownloadProgress(mInfo, mProgress);
                }
            }
            // A cancel seen by the loop condition wins over a read that reached the end.
            return mCanceled ? ERROR_CANCELED : 0;
        } catch (IOException e) {
            Log.w(TAG, "download " + mInfo.mUrl + " failed", e);
            // A read that fails after cancel() is reported as canceled rather than as a network
            // error.
            return mCanceled ? ERROR_CANCELED : ERROR_NETWORK;
        } finally {
            // Streams are closed and the connection released on every return path, including the
            // early error returns.
            GameFileUtils.close(in);
            GameFileUtils.close(out);
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
    }
}
