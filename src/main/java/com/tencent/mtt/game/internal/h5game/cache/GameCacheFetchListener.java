/*
 * Callbacks for fetching an H5 game's resource package: readiness or end with a version, errors,
 * and the download and unzip stages with progress.
 */
package com.tencent.mtt.game.internal.h5game.cache;

/**
 * H5游戏资源包获取过程的回调，均在资源任务的工作线程上回调
 */
public interface GameCacheFetchListener {

    void onGameCacheReady(int version);

    void onTaskFinished(int version);

    void onError(int errorCode);

    void onStartDownload();

    void onDownloadProgress(int progress);

    void onDownloadFinished();

    void onStartUnzip();

    void onUnzipProgress(int progress);

    void onUnzipFinished();
}
