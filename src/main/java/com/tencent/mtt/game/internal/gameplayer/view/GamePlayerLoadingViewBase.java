/*
 * Declares what a loading screen must provide. Subclasses expose which base view type, loading
 * type and error type they currently show, all enums of GamePlayerLoadingController. They also
 * implement the updates for loading text with progress, error text, tips, download size, and the
 * loading and retry text views.
 */
package com.tencent.mtt.game.internal.gameplayer.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 加载界面的基类：加载中/错误两种状态
 */
public abstract class GamePlayerLoadingViewBase extends RelativeLayout {

    public GamePlayerLoadingViewBase(Context context) {
        super(context);
    }

    public abstract GamePlayerLoadingController.ViewType getBaseType();

    public abstract GamePlayerLoadingController.ErrorType getErrorType();

    public abstract GamePlayerLoadingController.LoadingType getLoadingType();

    public abstract void setBaseStatus(GamePlayerLoadingController.ViewType status);

    public abstract void setLoadingText(GamePlayerLoadingController.LoadingType status, String text, int progress);

    public abstract void setErrorText(GamePlayerLoadingController.ErrorType status, String message);

    public abstract void setTips(String tipsText);

    public abstract void setDownloadSize(float downloadSize);

    public abstract void addLoadingTextView(boolean isLogoView, boolean force);

    public abstract void removeLoadingTextView();

    public abstract void addErrorRetryTextView(GamePlayerLoadingController.ErrorType status);
}
