/*
 * Download contract: a lookup of a completed file answered through a callback, and a start call
 * that returns whether the work began.
 */
package com.tencent.mtt.game.base.interfaces;

import android.webkit.ValueCallback;

import java.io.File;

public interface IGameDownloadProxy {
    void checkFileDownloaded(String url, ValueCallback<File> callback);

    boolean startDownload(String url, String fileName, String folder, IGameDownloadListener listener);
}
