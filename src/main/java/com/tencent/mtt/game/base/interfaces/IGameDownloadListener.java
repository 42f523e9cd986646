/*
 * Per-download callbacks keyed by URL; GameDownloadProxy invokes them on its worker thread.
 */
package com.tencent.mtt.game.base.interfaces;

public interface IGameDownloadListener {
    void onDownloadStart(String url);

    void onDownloadProgress(String url, int progress);

    void onDownloadCompleted(String url, String path, String fileName);

    void onDownloadFailed(String url);
}
