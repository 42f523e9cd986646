package com.tencent.mtt.game.export;

import android.webkit.ValueCallback;

/**
 * Optional host extension: asked before an engine download; the host answers through the callback
 * (true: download).
 */
public interface IGamePlayerClientExtension {

    /**
     * Pass true to the callback to download the engine, false to skip it.
     */
    void onNeedDownloadEngine(long downloadSize, boolean isUpdate, IGamePlayer player, ValueCallback<Boolean> callback);
}
