package com.tencent.mtt.game.internal.gameplayer.view;

/**
 * 加载界面错误按钮的处理
 */
public interface IGamePlayerLoadingErrorListener {
    // 重新加载
    void onRetryLoad();

    // 重启游戏界面
    void onRetryReboot();

    // 关闭
    void onShuttdown();
}
