/*
 * The manager's load paths call onPrepair first and end with exactly one of onDownloadFail,
 * onDownloadStop, onInstallFail or onInstallSuccess. Download callbacks come before
 * onInstallStart, and a load that reuses the installed jar gets neither the download callbacks nor
 * onInstallStart.
 */
package com.tencent.mtt.game.internal.gameplayer.gameengine;

import android.webkit.ValueCallback;

import com.tencent.mtt.game.internal.gameplayer.GameEngineInfo;
import com.tencent.smtt.gameengine.IGameEngine;

/**
 * 引擎加载过程的回调，在加载线程上调用；onInstallSuccess在主线程调用
 */
public interface IGamePlayerEngineLoadListener {

    void onPrepair(GameEngineInfo engineInfo);

    void onDownloadStart(GameEngineInfo engineInfo);

    /**
     * progress is a whole percent from 0 to 100, sent only when it changes.
     */
    void onDownloadProgress(GameEngineInfo engineInfo, int progress);

    /**
     * error: -2 宿主拒绝下载，-10 空间不足，其它为下载失败
     */
    void onDownloadFail(GameEngineInfo engineInfo, int error, int progress);

    void onDownloadStop(GameEngineInfo engineInfo);

    void onDownloadSuccess(GameEngineInfo engineInfo);

    void onInstallStart(GameEngineInfo engineInfo);

    void onInstallFail(GameEngineInfo engineInfo, int error);

    void onInstallSuccess(GameEngineInfo engineInfo, IGameEngine gameEngine);

    /**
     * 下载前询问；返回true时等callback的答复（true下载，false取消）
     */
    boolean shouldWaitBeforeDownload(GamePlayerEngineDownloader.GameEngineDownloadInfo downloadInfo,
            ValueCallback<Boolean> callback);
}
